/*
 * Sells the premium product through AppStoreBilling.purchase, whose listener receives the outcome.
 * A paid result stores the flag through setPoint(true) and closes the screen. Any other result
 * shows a toast and leaves the screen open, so the user can try again.
 */
package polis.app.callrecorder.billing;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import polis.app.callrecorder.R;
import polis.app.callrecorder.storage2.AppPreferences;

/**
 * Says what premium unlocks and buys it through the app store's billing.
 */
public class BuyPremiumActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Final so the click listener can reach it; it is initialised before isDarkTheme is read,
        // and the theme is chosen before super.onCreate.
        final AppPreferences settings = AppPreferences.getInstance();
        settings.init(getApplicationContext());
        if (settings.isDarkTheme())
            setTheme(R.style.AppThemeDark);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_premium);
        findViewById(R.id.buy_premium).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppStoreBilling.purchase("premium", new AppStoreBilling.PurchaseListener() {
                    @Override
                    public void onPurchaseResult(boolean paid) {
                        if (paid) {
                            // This is the only place on this screen that stores the premium flag,
                            // and it runs only when the listener reports paid as true.
                            settings.setPoint(true);
                            finish();
                        } else {
                            Toast.makeText(BuyPremiumActivity.this, R.string.purchase_not_completed, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }
}
