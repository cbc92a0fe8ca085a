/*
 * Stands between the launcher and MainActivity. An empty stored passcode forwards at once, without
 * inflating a layout. Otherwise, each OK click compares the entered text with the passcode that
 * onCreate read once.
 */
package polis.app.callrecorder.passcode;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.storage2.AppPreferences;

/**
 * The launcher: opens MainActivity at once when no passcode is stored, otherwise only after the
 * stored passcode is entered.
 */
public class PasscodeActivity extends AppCompatActivity {

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing takes this screen off the back stack, so Back from MainActivity leaves the app
        // instead of returning here.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppPreferences settings = AppPreferences.getInstance();
        settings.init(getApplicationContext());
        if (settings.isDarkTheme())
            setTheme(R.style.AppThemeDark);

        super.onCreate(savedInstanceState);
        final String passcode = settings.getPasscode();
        // An empty string means no passcode is set; isEmpty would throw on null, so getPasscode
        // has to return a string.
        if (passcode.isEmpty()) {
            openMain();
            return;
        }

        setContentView(R.layout.activity_passcode);
        final EditText input = (EditText) findViewById(R.id.passcode_input);
        findViewById(R.id.passcode_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An exact, case-sensitive comparison; a wrong entry puts an error on the field
                // and keeps the screen open.
                if (passcode.equals(input.getText().toString())) {
                    openMain();
                } else {
                    input.setError(getString(R.string.wrong_passcode));
                }
            }
        });
    }
}
