/*
 * Stand-in for Google Play in-app billing (the Play Store billing service and its helper). There is
 * no store behind it: setup succeeds, the inventory holds no purchase and lists no product, and every
 * purchase flow ends unpaid with "user cancelled". Nothing is ever granted. Only tests may set
 * testPurchase to play through a paid purchase.
 */
package com.draronia.android.utils.inappbilling;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Test hook, set only by tests: the purchase the store reports as owned and paid. Null (always,
     * outside tests) means the user owns nothing and pays for nothing.
     */
    static Purchase testPurchase;

    /**
     * Callbacks arrive on the main thread, later, as they do from the store.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public IabHelper(Activity activity, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /**
     * Drops every callback not delivered yet.
     */
    public void dispose() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The stand-in starts no store activity, so no activity result is ever its own.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        final Purchase purchase = testPurchase;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (purchase != null && purchase.getSku().equals(sku)) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
                }
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        if (testPurchase != null) {
            inventory.addPurchase(testPurchase);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final boolean owned = purchase != null && purchase == testPurchase;
        if (owned) {
            testPurchase = null;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (owned) {
                    listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume"));
                } else {
                    listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned"));
                }
            }
        });
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
