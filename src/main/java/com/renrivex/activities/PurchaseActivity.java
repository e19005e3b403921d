/*
 * Shows the monthly and yearly premium subscriptions with their store prices, and starts a
 * purchase when a banner is tapped. onCreate creates the IabHelper and starts its asynchronous
 * setup. Once setup succeeds, it queries the inventory for both SKUs, and the inventory listener
 * writes their prices into the two banner labels. A banner click goes through onClick to
 * launchPurchaseFlow with the matching SKU. Each creation of the screen also increments a
 * "pressedBuy" counter in the app's private preferences.
 */
package com.renrivex.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrivex.R;
import com.renrivex.util.IabHelper;
import com.renrivex.util.IabResult;
import com.renrivex.util.Inventory;
import com.renrivex.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class PurchaseActivity extends AppCompatActivity implements View.OnClickListener {

    private SharedPreferences preferences;
    /**
     * Store SKU identifiers; the same strings are used for the inventory query, the price lookup
     * and the purchase flow.
     */
    private static final String PREMIUM_SUBSCRIPTION_MONTHLY = "premium_subscription";
    private static final String PREMIUM_SUBSCRIPTION_YEARLY = "premium_subscription_year";

    private ImageView monthView;
    private ImageView yearView;
    private TextView monthPrice;
    private TextView yearPrice;
    private HorizontalScrollView scrollView;

    IabHelper mHelper;
    /**
     * Request code passed to both purchase flows.
     */
    static final int RC_REQUEST = 10001; // arbitrary code

    /**
     * Purchase results arrive here and are not acted upon.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = (result, purchase) -> { };

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Runs after queryInventoryAsync. A null inventory clears both price labels; otherwise
            // each label gets the price of its own SKU.
            String price;
            if (inventory != null) {
                SkuDetails skuDetails = inventory.getSkuDetails(PREMIUM_SUBSCRIPTION_YEARLY);
                price = skuDetails.getPrice();
                yearPrice.setText(price);

                skuDetails = inventory.getSkuDetails(PREMIUM_SUBSCRIPTION_MONTHLY);
                price = skuDetails.getPrice();
                monthPrice.setText(price);
            } else {
                yearPrice.setText(null);
                monthPrice.setText(null);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);
        final PurchaseActivity activity = this;
        // The callback runs after setup. It queries only if setup succeeded and mHelper is still
        // set.
        mHelper.startSetup(result -> {
            if (!result.isSuccess()) {
                return;
            }
            if (activity.mHelper == null) return;

            try {
                List<String> additionalSkuList = new ArrayList<>();
                additionalSkuList.add(PREMIUM_SUBSCRIPTION_MONTHLY);
                additionalSkuList.add(PREMIUM_SUBSCRIPTION_YEARLY);
                // Both SKUs are passed in the list so that their details, including prices, are
                // part of the returned inventory.
                activity.mHelper.queryInventoryAsync(true, null, additionalSkuList, mGotInventoryListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                // If another asynchronous operation is already running, the query is skipped and
                // the price labels stay as laid out.
                return;
            }
        });

        preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        monthView = (ImageView) findViewById(R.id.activity_purchase_banner_month_image_view);
        monthView.setOnClickListener(this);
        yearView = (ImageView) findViewById(R.id.activity_purchase_banner_year_image_view);
        yearView.setOnClickListener(this);

        monthPrice = (TextView) findViewById(R.id.activity_purchase_banner_month_text);
        yearPrice = (TextView) findViewById(R.id.activity_purchase_banner_year_text);

        scrollView = (HorizontalScrollView) findViewById(R.id.activity_purchase_scroll_view);

        // On every layout pass, the banner strip is scrolled to a horizontal offset of 630.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            activity.scrollView.scrollTo(630, 0);
        });

        // Counts how many times the screen is opened: a missing value reads as 0 and becomes 1,
        // then 2, and so on. apply() writes the value asynchronously.
        int pressedBuyCounter = preferences.getInt("pressedBuy", 0) + 1;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("pressedBuy", pressedBuyCounter);
        editor.apply();
    }

    private void buyMonthSubscription() {
        try {
            mHelper.launchPurchaseFlow(this, PREMIUM_SUBSCRIPTION_MONTHLY, RC_REQUEST, mPurchaseFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void buyYearSubscription() {
        try {
            mHelper.launchPurchaseFlow(this, PREMIUM_SUBSCRIPTION_YEARLY, RC_REQUEST, mPurchaseFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; any other id does nothing.
        switch (view.getId()) {
            case R.id.activity_purchase_banner_month_image_view:
                buyMonthSubscription();
                break;
            case R.id.activity_purchase_banner_year_image_view:
                buyYearSubscription();
                break;
            default:
                break;
        }
    }
}
