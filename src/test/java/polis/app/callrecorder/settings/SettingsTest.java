/*
 * Exercises the settings screens under Robolectric. It checks the main settings list's summaries
 * and the activities its entries start, the dark theme every screen uses after the theme toggle,
 * and that one fragment remains after recreation. It also checks the change listeners on
 * recording, notification and player preferences. Each test builds the activity it needs, drives
 * preferences by click or by calling their listeners, then checks prefs, dialogs or the next
 * started intent. The premium test switches the billing answer to paid in a static field, so an
 * @After hook puts it back to unpaid.
 */
package polis.app.callrecorder.settings;

import android.app.Activity;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import polis.app.callrecorder.AppTest;
import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.billing.AppStoreBilling;
import polis.app.callrecorder.billing.BuyPremiumActivity;
import polis.app.callrecorder.info.InfoActivity;
import polis.app.callrecorder.notification.KeepRecord;
import polis.app.callrecorder.passcode.PasscodeActivity;
import polis.app.callrecorder.recordings.Player;
import polis.app.callrecorder.storage.StorageActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

    /**
     * Runs after every test: AppStoreBilling keeps its answer in a static field, so a paid answer
     * set in saveRecordQuestionIsPremiumOnly would otherwise carry into later tests in the same
     * JVM.
     */
    @After
    public void unpaid() {
        AppStoreBilling.answerPaidForTest(false);
    }

    /**
     * Builds the screen through setup() and returns the fragment held in R.id.content_main, cast
     * without a check to the caller's type; a wrong type only fails where the caller uses it.
     */
    private static <T extends PreferenceFragmentCompat> T preferences(Class<? extends AppCompatActivity> screen) {
        AppCompatActivity activity = Robolectric.buildActivity(screen).setup().get();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
        return (T) fragment;
    }

    /**
     * Calls the change listener directly instead of clicking, so the result is the listener's
     * verdict: false means the new value is refused. A preference without a listener throws
     * NullPointerException here.
     */
    private static boolean change(Preference preference, Object value) {
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    /**
     * Activity has no public getter for its theme, so the resource id is read by reflection
     * through getThemeResId.
     */
    private static int theme(Activity activity) {
        return ReflectionHelpers.callInstanceMethod(activity, "getThemeResId");
    }

    @Test
    public void settingsLinkEveryScreenShowSummariesAndSwitchTheTheme() {
        // commit() writes synchronously, so the filter flag and token are stored before the screen
        // is built and its summaries are computed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_filter", true).commit();
        prefs.setDropboxAccessToken("token");
        PreferenceFragmentCompat settings = preferences(SettingsActivity.class);
        assertEquals(app.getString(R.string.enabled), settings.findPreference("recording_filter").getSummary().toString());
        // The summary is compared exactly, so the trailing space in "Dropbox " is part of the
        // expected text.
        assertEquals("Dropbox ", settings.findPreference("cloud").getSummary().toString());

        // keys and screens are parallel arrays: clicking keys[i] must start screens[i]; for
        // example "storage" starts StorageActivity.
        String[] keys = {"recording", "recording_filter", "notifications", "player", "storage", "info"};
        Class<?>[] screens = {RecordingActivity.class, RecordingFilterActivity.class, NotificationActivity.class,
                MediaPlayerActivity.class, StorageActivity.class, InfoActivity.class};
        for (int i = 0; i < keys.length; i++) {
            settings.findPreference(keys[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // activity started by its own click.
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }

        // One click on the theme entry turns the dark theme on; every screen created after this
        // must pick it up.
        settings.findPreference("theme").performClick();
        assertTrue(prefs.isDarkTheme());
        Class<?>[] all = {PasscodeActivity.class, MainActivity.class, SettingsActivity.class, RecordingActivity.class,
                RecordingFilterActivity.class, NotificationActivity.class, MediaPlayerActivity.class,
                StorageActivity.class, InfoActivity.class, BuyPremiumActivity.class};
        for (Class<?> screen : all) {
            // create() is enough here because the theme is read only after creation, and no screen
            // needs to be shown.
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) screen).create().get();
            assertEquals(screen.getName(), R.style.AppThemeDark, theme(activity));
        }
        // Player and KeepRecord use PlayerDarkTheme rather than AppThemeDark.
        assertEquals(R.style.PlayerDarkTheme, theme(Robolectric.buildActivity(Player.class).create().get()));
        assertEquals(R.style.PlayerDarkTheme, theme(Robolectric.buildActivity(KeepRecord.class).create().get()));
    }

    @Test
    public void recreatedScreensShowTheirSettingsOnce() {
        // recreate() destroys and rebuilds each screen; a count of exactly one fragment shows the
        // rebuilt screen doesn't add a second settings fragment on top of the restored one.
        for (Class<? extends AppCompatActivity> screen : java.util.Arrays.asList(
                SettingsActivity.class, NotificationActivity.class, MediaPlayerActivity.class)) {
            AppCompatActivity activity = Robolectric.buildActivity(screen).setup().recreate().get();
            assertEquals(screen.getName(), 1, activity.getSupportFragmentManager().getFragments().size());
        }
    }

    @Test
    public void recordingMethodChangesTheFormatsAndDelaysNeedANumber() {
        // This screen uses the platform android.preference fragment and getFragmentManager, not
        // the support classes the other screens use.
        Activity activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        android.preference.PreferenceFragment fragment =
                (android.preference.PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_main);
        ListPreference method = (ListPreference) fragment.findPreference("recording_method");
        ListPreference format = (ListPreference) fragment.findPreference("fileFormat");
        assertEquals("3gp", format.getValue());

        // Choosing the "audio" method narrows the formats to wav and mp3, stores wav as the file
        // format and sets the audio source to "line".
        assertTrue(method.getOnPreferenceChangeListener().onPreferenceChange(method, "audio"));
        assertArrayEquals(new CharSequence[]{"wav", "mp3"}, format.getEntryValues());
        assertEquals("wav", prefs.getFileFormat());
        assertEquals("line", ((ListPreference) fragment.findPreference("audioSource")).getValue());

        EditTextPreference delay = (EditTextPreference) fragment.findPreference("in_call_delay");
        // "" and "." are refused as numbers; "2.5" is accepted and becomes the summary.
        assertFalse(delay.getOnPreferenceChangeListener().onPreferenceChange(delay, ""));
        assertFalse(delay.getOnPreferenceChangeListener().onPreferenceChange(delay, "."));
        assertTrue(delay.getOnPreferenceChangeListener().onPreferenceChange(delay, "2.5"));
        assertEquals("2.5", delay.getSummary().toString());
    }

    @Test
    public void saveRecordQuestionIsPremiumOnly() {
        PreferenceFragmentCompat notifications = preferences(NotificationActivity.class);
        Preference question = notifications.findPreference("saveReocrdQuestion");
        // Without premium the switch-on is refused and BuyPremiumActivity is started instead.
        assertFalse(change(question, true));
        assertEquals(BuyPremiumActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        BuyPremiumActivity buy = Robolectric.buildActivity(BuyPremiumActivity.class).setup().get();
        // The billing answer is still unpaid here, so the click shows the not-completed toast,
        // isPoint stays false and the screen stays open.
        buy.findViewById(R.id.buy_premium).performClick();
        assertEquals(app.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.isPoint());
        assertFalse(buy.isFinishing());

        // Once the answer is paid, the same click stores isPoint true and finishes the screen, and
        // the listener now accepts the change.
        AppStoreBilling.answerPaidForTest(true);
        buy.findViewById(R.id.buy_premium).performClick();
        assertTrue(prefs.isPoint());
        assertTrue(buy.isFinishing());
        assertTrue(change(question, true));
    }

    @Test
    public void notificationSwitchesAndTheDisableDialog() {
        PreferenceFragmentCompat notifications = preferences(NotificationActivity.class);
        // Turning notificationStatus off disables the save question preference that depends on it.
        assertTrue(change(notifications.findPreference("notificationStatus"), false));
        assertFalse(notifications.findPreference("saveReocrdQuestion").isEnabled());

        SwitchPreferenceCompat recording = (SwitchPreferenceCompat) notifications.findPreference("recording_notification");
        // Clicking the switch opens a confirmation dialog. The neutral button leaves it checked;
        // the positive button turns it off and stores false. idle() is called after each button
        // before the state is read.
        recording.performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(recording.isChecked());
        recording.performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(recording.isChecked());
        assertFalse(prefs.isRecordingNotification());
    }

    @Test
    public void externalPlayerTurnsTheProximitySwitchOff() {
        PreferenceFragmentCompat player = preferences(MediaPlayerActivity.class);
        Preference proximity = player.findPreference("use_proximity_sensor");
        assertTrue(proximity.isEnabled());
        // Turning useExternalPlayer on disables the proximity switch and turning it off enables it
        // again; the listener accepts both changes.
        assertTrue(change(player.findPreference("useExternalPlayer"), true));
        assertFalse(proximity.isEnabled());
        assertTrue(change(player.findPreference("useExternalPlayer"), false));
        assertTrue(proximity.isEnabled());
    }
}
