// Stand-in for the Google Play in-app billing helper IabHelper (Google billing is not part of this build).
// It answers unpaid: setup succeeds, the inventory holds no purchase, and a purchase flow ends at once, not paid,
// with a failure result and no purchase. No flow is ever left pending, so handleActivityResult takes no result.
// Operations run on the calling thread and call their listener before they return.
package com.google.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public static final String ITEM_TYPE_INAPP = "inapp";

    private static final String TAG = "IabHelper";

    protected boolean mDebugLog = false;
    protected boolean mSetupDone = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        mSetupDone = true;
        logDebug("Setup successful.");
        if (listener != null) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        }
    }

    public Inventory queryInventory() throws IabException {
        return queryInventory(false, null, null);
    }

    /** Nothing is owned and no product is known here, so the inventory is empty. */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus)
            throws IabException {
        checkSetupDone("queryInventory");
        return new Inventory();
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkSetupDone("queryInventory");
        Inventory inv = null;
        IabResult result;
        try {
            inv = queryInventory(false, null, null);
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        } catch (IabException e) {
            result = e.getResult();
        }
        if (listener != null) {
            listener.onQueryInventoryFinished(result, inv);
        }
    }

    /** No store takes payments in this build: the flow ends here, not paid, and the listener gets no purchase. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        checkSetupDone("launchPurchaseFlow");
        String message = "Not paid: no store takes payments in this build (sku " + sku + ", payload " + extraData + ")";
        System.out.println("[IabHelper] " + message);
        if (listener != null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, message), null);
        }
    }

    /** A purchase flow here never waits for a result, so none is taken. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Consumes a purchase that queryInventory() holds (same sku and token); any other is not owned. */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        checkSetupDone("consume");
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
        try {
            for (Purchase owned : queryInventory().getAllPurchases()) {
                if (owned.getSku().equals(purchase.getSku()) && owned.getToken().equals(purchase.getToken())) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successfully consumed sku: " + purchase.getSku());
                }
            }
        } catch (IabException e) {
            result = e.getResult();
        }
        logDebug(result.toString());
        if (listener != null) {
            listener.onConsumeFinished(purchase, result);
        }
    }

    protected void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    protected void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
