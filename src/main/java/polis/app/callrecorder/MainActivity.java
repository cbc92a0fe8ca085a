/*
 * Hosts the recordings list and a menu with the recording switch and the way to settings. Two
 * static flags let other components see whether an instance exists and ask for the list to be
 * rebuilt. RecordingSaver calls requestRefresh after storing a recording, and onResume then
 * replaces the fragment. The shared AppPreferences singleton is initialised with the application
 * context before any value is read from it.
 */
package polis.app.callrecorder;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import polis.app.callrecorder.notification.NotificationHelper;
import polis.app.callrecorder.recordings.RecordingsFragment;
import polis.app.callrecorder.settings.SettingsActivity;
import polis.app.callrecorder.storage2.AppPreferences;

/**
 * Shows the recordings list; its menu holds the recording switch and the way to the settings.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Process-wide rather than per instance; set in onCreate and cleared in onDestroy.
     */
    private static boolean alive = false;
    /**
     * Set from outside, possibly while the activity is paused, and consumed by onResume or by a
     * direct call to showRecordingsFragment.
     */
    private static boolean refreshRequested = false;
    private AppPreferences settings;

    public static boolean isAlive() {
        return alive;
    }

    /**
     * Marks the list stale; the next onResume shows a new recordings fragment.
     */
    public static void requestRefresh() {
        refreshRequested = true;
    }

    public void showRecordingsFragment() {
        // Cleared before the replacement, so one request leads to one new fragment.
        refreshRequested = false;
        getSupportFragmentManager().beginTransaction().replace(R.id.content_main, new RecordingsFragment()).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate to apply to the inflated views.
        settings = AppPreferences.getInstance();
        settings.init(getApplicationContext());
        if (settings.isDarkTheme())
            setTheme(R.style.AppThemeDark);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.app_name));
        setSupportActionBar(toolbar);
        // The ad view from the shared layout is hidden on this screen.
        findViewById(R.id.adView).setVisibility(View.GONE);
        alive = true;

        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on a fresh start.
        if (savedInstanceState == null) {
            showRecordingsFragment();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A request made while the activity was in the background takes effect when it comes back
        // to the front.
        if (refreshRequested) {
            showRecordingsFragment();
        }
    }

    @Override
    protected void onDestroy() {
        alive = false;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The check mark is taken from the stored switch each time the menu is built.
        menu.findItem(R.id.menu_service).setChecked(settings.isServiceStatus());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.menu_service:
                // Flips the stored switch. CallReceiver reads it only at OFFHOOK, so the change
                // applies from the next call and leaves a recording already under way running.
                boolean status = !settings.isServiceStatus();
                settings.setServiceStatus(status);
                item.setChecked(status);
                // The helper is a singleton that needs the application context before use; after
                // the flip it shows the status notification.
                NotificationHelper notificationHelper = NotificationHelper.getInstance();
                notificationHelper.init(getApplicationContext());
                notificationHelper.showStatusNotification(getApplicationContext());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
