/*
 * Shows a lifetime-purchase offer screen, fills in its localized price from billing, and counts
 * visits to choose the dialog text. onCreate starts billing setup, which asynchronously asks for
 * details of the lifetime product; the inventory listener then writes the price into the text
 * view. Tapping the offer image starts the purchase flow. Each visit adds one to pressedBuy in the
 * named preference file.
 */
package com.renrivex.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrivex.R;
import com.renrivex.util.IabHelper;
import com.renrivex.util.IabResult;
import com.renrivex.util.Inventory;
import com.renrivex.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class SpecialOfferActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView lifetimeView;
    private TextView lifetimePrice;
    private static final String PREMIUM_SUBSCRIPTION_LIFETIME = "lifetimesubs";
    private SharedPreferences preferences;

    IabHelper mHelper;
    /**
     * Request code that identifies this purchase flow's result.
     */
    static final int RC_REQUEST = 10001;

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = (result, purchase) -> {

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_offer);
        lifetimeView = findViewById(R.id.lifetime_offer);
        lifetimeView.setOnClickListener(this);
        lifetimePrice = findViewById(R.id.lifetime_offer_text);
        mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        mHelper.startSetup(result -> {
            if (!result.isSuccess()) {
                return;
            }
            if (mHelper == null) {
                return;
            }

            try {
                List<String> skuList = new ArrayList<>();
                skuList.add(PREMIUM_SUBSCRIPTION_LIFETIME);

                // The true flag and the one-item list ask for the lifetime product's details,
                // which mGotInventoryListener reads to get the price.
                mHelper.queryInventoryAsync(true, skuList, null, mGotInventoryListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
            }
        });

        preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        int pressedPurchase = preferences.getInt("pressedBuy", 0);
        int yourLuck;
        // Maps the visit count to the number shown: 3 gives 1, 5 gives 2, and any other count
        // gives 3. For example, the first visit reads 0, gives 3, and picks the last-time message.
        if (pressedPurchase == 3) {
            yourLuck = 1;
        } else if (pressedPurchase == 5) {
            yourLuck = 2;
        } else {
            yourLuck = 3;
        }

        int messageRes = (yourLuck == 3) ? R.string.special_offer_dialog_last_time_message :
                         R.string.special_offer_dialog_default_message;
        // yourLuck is passed as the format argument of the chosen string resource.
        new AlertDialog.Builder(this)
                .setMessage(getString(messageRes, yourLuck))
                .setPositiveButton(android.R.string.ok, null)
                .create().show();

        SharedPreferences.Editor editor = preferences.edit();
        // Incremented after it is read, so the next visit sees one more; a first visit stores 1.
        editor.putInt("pressedBuy", pressedPurchase + 1);
        editor.apply();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.lifetime_offer) {
            buyLifetime();
        }
    }

    private void buyLifetime() {
        try {
            // On failure the exception is only printed and the screen stays open.
            mHelper.launchPurchaseFlow(this, PREMIUM_SUBSCRIPTION_LIFETIME, RC_REQUEST,
                    mPurchaseFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                return;
            }
            SkuDetails lifetime = inventory.getSkuDetails(PREMIUM_SUBSCRIPTION_LIFETIME);
            // The price comes already formatted for the store's locale and goes into the text view
            // as it is.
            String price = lifetime.getPrice();
            lifetimePrice.setText(price);
        }
    };
}
