/*
 * Hosts the storage screen. It applies the dark theme from preferences and sets up a toolbar whose
 * up arrow acts like Back. refreshStorageFragment lets the preference fragment make the statistics
 * fragment recount after a storage change.
 */
package polis.app.callrecorder.storage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.R;
import polis.app.callrecorder.storage2.AppPreferences;

public class StorageActivity extends AppCompatActivity {

    public void refreshStorageFragment() {
        // Finds the statistics fragment by its layout id, so storage_activity must hold a
        // StorageFragment under R.id.storage_fragment.
        StorageFragment fragment = (StorageFragment) getSupportFragmentManager().findFragmentById(R.id.storage_fragment);
        fragment.refreshStats();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.init(getApplicationContext());
        // setTheme has to come before super.onCreate and setContentView; otherwise the views
        // inflate with the default theme.
        if (prefs.isDarkTheme()) setTheme(R.style.AppThemeDark);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.storage_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.storage));
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
