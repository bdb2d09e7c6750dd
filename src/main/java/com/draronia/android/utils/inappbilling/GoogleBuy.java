package com.draronia.android.utils.inappbilling;

import android.app.Activity;
import android.util.Log;

/**
 * Holds one IabHelper shared by the whole app; every call except initBuy goes through getBuyHelper
 * and fails with IAP_ERROR until setup succeeds.
 */
public class GoogleBuy {

    // The helper object
    private static IabHelper gHelper;
    public static final int IAP_ERROR = 9999; //created by application
    /**
     * Request code the purchase activity is launched with; results carrying it belong to this
     * flow.
     */
    public static final int GOOGLE_IN_APP_BUY_RESPONSE_CODE = 10001;
    private static final String TAG = "GoogleBuy";
    public static final String ITEM_TOP_UP_3 = "top_up_1";
    public static final String ITEM_TOP_UP_5 = "top_up_2";
    public static final String ITEM_TOP_UP_10 = "top_up_3";
    public static final String ITEM_TOP_UP_25 = "top_up_4";
    public static final String ITEM_TOP_UP_50 = "top_up_5";
    public static final String ITEM_TOP_UP_100 = "top_up_6";
    private static final String IN_APP_BILLING_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * Creating the helper object, connecting to the google server and
     * verifying if it is available and working
     */
    public static void initBuy(final IabHelperInitListener iabSetListener, Activity act) {
        gHelper = new IabHelper(act, IN_APP_BILLING_KEY);
        gHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // There is some error, and we want to disable buy
                    gHelper = null;
                    Log.d(TAG, "In-app Billing error " + result.getMessage());
                } else {
                    Log.d(TAG, "In-app Billing is set up OK");
                }
                // The listener is optional and receives the same success flag.
                if (iabSetListener != null) {
                    iabSetListener.iabIsSetResponse(result.isSuccess());
                }
            }
        });
    }

    public static IabHelper getBuyHelper() throws IabException {
        if (gHelper == null) {
            throw new IabException(IAP_ERROR, "You need to call initBuy first or there was a bigger error!");
        }
        return gHelper;
    }

    public interface IabHelperInitListener {
        void iabIsSetResponse(boolean isSet);
    }

    /**
     * Launching the Google flow on buy some item
     */
    public static void buy(String item, IabHelper.OnIabPurchaseFinishedListener onBuyListener, Activity act) throws IabException {
        getBuyHelper().launchPurchaseFlow(act, item, GOOGLE_IN_APP_BUY_RESPONSE_CODE, onBuyListener, null);
    }

    /**
     * Getting information about all the items that we have in our system or that was sold by user
     * But after some passing time
     */
    public static void getInventoryAsync(IabHelper.QueryInventoryFinishedListener getInventoryListener) throws IabException {
        getBuyHelper().queryInventoryAsync(getInventoryListener);
    }

    /**
     * Consuming item that was bought by user from server in case we gave it to him
     */
    public static void consumeItem(final String itemId, final IabHelper.OnConsumeFinishedListener onConsumeListener) throws IabException {
        // Consuming needs the Purchase object, so inventory is queried first; if the query fails,
        // nothing is consumed and onConsumeListener is never called.
        getInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                if (!result.isFailure()) {
                    try {
                        getBuyHelper().consumeAsync(inv.getPurchase(itemId), onConsumeListener);
                    } catch (IabException e) {
                        // If the helper was released between the query and this callback, the
                        // error is only logged and the listener is not called.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Releasing the helper object in case if it is no longer used
     */
    public static void releaseHelper() {
        if (gHelper != null)
            gHelper.dispose();
        // Can be called when no helper exists; afterwards initBuy must run again before any
        // purchase call.
        gHelper = null;
    }
}
