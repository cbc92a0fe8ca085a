/*
 * Callback for the user's choice between removable and default recording storage.
 */
package polis.app.callrecorder.storage;

public interface StorageChoiceListener {
    void onStorageChoice(boolean onExternal);
}
