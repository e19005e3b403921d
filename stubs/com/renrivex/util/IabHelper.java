/* Stand-in for the in-app billing helper (store not served): setup succeeds, three SKUs with prices, nothing owned, purchases end unpaid. */
package com.renrivex.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    /** The store's catalogue: SKU to its localized price. */
    private static final Map<String, String> PRICES = new HashMap<>();

    static {
        PRICES.put("premium_subscription", "$2.99");
        PRICES.put("premium_subscription_year", "$19.99");
        PRICES.put("lifetimesubs", "$49.99");
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Handler handler;
    private boolean debugLog;
    private String asyncOperation;

    /**
     * base64PublicKey is ignored and no billing service is bound, unlike the real helper, which
     * keeps the key to check purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
        handler = new Handler(context.getMainLooper());
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        log("Setup: billing available.");
        handler.post(() -> listener.onIabSetupFinished(
                new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
            final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        startAsync("queryInventory");
        // The store is never asked: the inventory never holds a Purchase, and details come only
        // for listed SKUs that are found in PRICES.
        final Inventory inventory = new Inventory();
        if (querySkuDetails) {
            addDetails(inventory, moreItemSkus);
            addDetails(inventory, moreSubsSkus);
        }
        handler.post(() -> {
            asyncOperation = null;
            listener.onQueryInventoryFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
        });
    }

    /**
     * No purchase screen opens, and act and requestCode go unused; the listener always gets a
     * canceled result and a null Purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        startAsync("launchPurchaseFlow");
        log("Purchase of " + sku + " ends unpaid.");
        handler.post(() -> {
            asyncOperation = null;
            listener.onIabPurchaseFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        });
    }

    private void startAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
    }

    private static void addDetails(Inventory inventory, List<String> skus) {
        if (skus != null) {
            for (String sku : skus) {
                if (PRICES.containsKey(sku)) {
                    inventory.addSkuDetails(sku, new SkuDetails(PRICES.get(sku)));
                }
            }
        }
    }

    private void log(String message) {
        if (debugLog) {
            Log.d("IabHelper", message);
        }
    }
}
