/*
 * Keeps one in-progress in-app purchase in shared preferences until the backend confirms it, so an
 * interrupted top-up can be resent later. saveCurrentPurchase writes the purchase fields and
 * clears the done flag. checkUncompletedPurchase reads those fields back, sends them to the
 * backend, and on a reply that carries a balance calls currentPurchaseCompleted, which sets the
 * flag and blanks the fields. It then calls saveNewBalance, which updates the stored user balance,
 * broadcasts it and opens the success screen. The context passed in must be a BaseActivity,
 * because it is cast to one.
 */
package com.draronia.android.utils.inappbilling;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.draronia.android.ChargeSuccessfulActivity;
import com.draronia.android.ZiptApp;
import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.models.crm.MeApiResponse;
import com.draronia.android.networking.api.BillingApi;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.networking.spice.CustomSpiceManager;
import com.draronia.android.networking.spice.SpringService;
import com.draronia.android.utils.Tools;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * All members are static and share the "CurrentPurchase..." preference keys, so there is only one
 * pending purchase slot.
 */
public class BillingManager {


    /**
     * Saving data about current purchase
     */
    public static void saveCurrentPurchase(Purchase purchase, float valueToPay){
        // The done flag is cleared first so checkUncompletedPurchase treats this purchase as
        // pending; a second save overwrites the slot instead of queuing another purchase.
        ZiptApp.getSharedPreferences().setCustomBoolean("CurrentPurchaseDone", false);
        ZiptApp.getSharedPreferences().setCustomString("CurrentPurchaseOrderId", purchase.getOrderId());
        ZiptApp.getSharedPreferences().setCustomString("CurrentPurchaseDeveloperPayload", purchase.getDeveloperPayload());
        ZiptApp.getSharedPreferences().setCustomString("CurrentPurchaseDeveloperOriginalJson", purchase.getOriginalJson());
        ZiptApp.getSharedPreferences().setCustomString("CurrentPurchasePackageName", purchase.getPackageName());
        ZiptApp.getSharedPreferences().setCustomString("CurrentPurchaseSignature", purchase.getSignature());
        ZiptApp.getSharedPreferences().setCustomString("CurrentPurchaseSku", purchase.getSku());
        ZiptApp.getSharedPreferences().setCustomInt("CurrentPurchaseState", purchase.getPurchaseState());
        ZiptApp.getSharedPreferences().setCustomLong("CurrentPurchaseTime", purchase.getPurchaseTime());
        ZiptApp.getSharedPreferences().setCustomString("CurrentPurchaseToken", purchase.getToken());
        // The paid value is kept only for the analytics "Amount" and "af_revenue" fields that are
        // sent once the purchase resolves.
        ZiptApp.getSharedPreferences().setCustomFloat("CurrentPurchaseValueToPay", valueToPay);
    }

    /**
     * Method that clean all current saved in Shared Preferences purchase data
     */
    public static void currentPurchaseCompleted(){
        // Setting the flag to true is what stops checkUncompletedPurchase from resending; the
        // other keys are overwritten with empty or zero values rather than removed.
        ZiptApp.getSharedPreferences().setCustomBoolean("CurrentPurchaseDone", true);
        ZiptApp.getSharedPreferences().setCustomString("CurrentPurchaseOrderId", "");
        ZiptApp.getSharedPreferences().setCustomString("CurrentPurchaseDeveloperPayload", "");
        ZiptApp.getSharedPreferences().setCustomString("CurrentPurchaseDeveloperOriginalJson", "");
        ZiptApp.getSharedPreferences().setCustomString("CurrentPurchasePackageName", "");
        ZiptApp.getSharedPreferences().setCustomString("CurrentPurchaseSignature", "");
        ZiptApp.getSharedPreferences().setCustomString("CurrentPurchaseSku", "");
        ZiptApp.getSharedPreferences().setCustomInt("CurrentPurchaseState", 0);
        ZiptApp.getSharedPreferences().setCustomLong("CurrentPurchaseTime", 0);
        ZiptApp.getSharedPreferences().setCustomString("CurrentPurchaseToken", "");
        ZiptApp.getSharedPreferences().setCustomFloat("CurrentPurchaseValueToPay", 0);
    }


    /**
     * Method that check if there is purchases that wasn't done yet
     */
    public static void checkUncompletedPurchase(final Context context){
        // Both checks must pass: nothing is sent before any purchase has been saved, or after
        // currentPurchaseCompleted has set the done flag.
        if (ZiptApp.getSharedPreferences().isExist("CurrentPurchaseOrderId") && !ZiptApp.getSharedPreferences().getCustomBoolean("CurrentPurchaseDone")){
            final float valueToPay = ZiptApp.getSharedPreferences().getCustomFloat("CurrentPurchaseValueToPay");
            // Time and state are stored as numbers but passed to the request as strings, for
            // example 0 becomes "0".
            BillingApi.GoogleApi googleApi = new BillingApi.GoogleApi(
                    ZiptApp.getSharedPreferences().getCustomString("CurrentPurchaseOrderId"),
                    ZiptApp.getSharedPreferences().getCustomString("CurrentPurchasePackageName"),
                    ZiptApp.getSharedPreferences().getCustomString("CurrentPurchaseSku"),
                    String.valueOf(ZiptApp.getSharedPreferences().getCustomLong("CurrentPurchaseTime")),
                    String.valueOf(ZiptApp.getSharedPreferences().getCustomInt("CurrentPurchaseState")),
                    ZiptApp.getSharedPreferences().getCustomString("CurrentPurchaseDeveloperPayload"),
                    ZiptApp.getSharedPreferences().getCustomString("CurrentPurchaseToken"),
                    ZiptApp.getSharedPreferences().getCustomString("CurrentPurchaseSignature"),
                    ZiptApp.getSharedPreferences().getCustomString("CurrentPurchaseDeveloperOriginalJson")
            );
            // A new manager is created and started on the application context for each check
            // rather than tied to the activity.
            final CustomSpiceManager spiceManager = new CustomSpiceManager(SpringService.class);
            spiceManager.start(ZiptApp.getAppContext());
            // The cast throws ClassCastException if the caller's context is not a BaseActivity.
            spiceManager.execute(googleApi, new CustomSpiceListener<MeApiResponse>((BaseActivity) context){

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    super.onRequestFailure(spiceException);
                    Map<String, Object> params = new HashMap<>();
                    // Formats with two decimals in the device locale, so 4.99f becomes "4.99", or
                    // "4,99" in a locale that uses a decimal comma.
                    params.put("Amount", String.format(Locale.getDefault(), "%.2f", valueToPay));
                    params.put("Balance before", GlobalMe.getMe().getBalance());
                    params.put("Balance after", GlobalMe.getMe().getBalance());
                    params.put("Payment method", "Google");
                    params.put("Result", "Error");
                    Tools.trackEvent(context, "Topup - transaction failed", params);
                    // On failure the done flag is left false, so the next call to
                    // checkUncompletedPurchase sends the same purchase again.
                    if (spiceManager.isStarted()) {
                        spiceManager.shouldStop();
                    }
                }

                @Override
                public void onRequestSuccess(final MeApiResponse response) {
                    super.onRequestSuccess(response);
                    // A reply counts as success only if it carries a non-empty balance; any other
                    // reply leaves the purchase pending for another attempt.
                    if (response!=null && response.data!=null && !TextUtils.isEmpty(response.data.balance)){
                        // The purchase is marked done before tracking and balance handling, so an
                        // exception in the block below cannot cause it to be sent again.
                        BillingManager.currentPurchaseCompleted();
                        try{
                            Map<String, Object> params = new HashMap<>();
                            params.put("Amount", String.format(Locale.getDefault(), "%.2f", valueToPay));
                            params.put("Balance before", GlobalMe.getMe().getBalance());
                            params.put("Balance after", response.data.balance);
                            params.put("Payment method", "Google");
                            params.put("Result", "Success");
                            params.put("af_revenue", String.format(Locale.getDefault(), "%.2f", valueToPay));
                            Tools.trackEvent(context, "Topup - transaction successful", params);


                            // A balance that does not parse as a number throws here and is
                            // absorbed by the surrounding catch.
                            saveNewBalance(response, context);

                            // A stored bonus sum of -1 is reset to 0 after a successful top-up.
                            if (ZiptApp.getSharedPreferences().getCustomInt("Top up bonus sum") == -1){
                                ZiptApp.getSharedPreferences().setCustomInt("Top up bonus sum", 0);
                            }

                            ZiptApp.tracker().send(new HitBuilders.EventBuilder("Purchase", "Initiated Purchase").build());

                            // Records that the user has completed at least one top-up.
                            ZiptApp.getSharedPreferences().setCustomBoolean("IsTopUpDoneOnce", true);

                        } catch (Exception e) {

                        }

                    }
                }
            });
            if (spiceManager.isStarted()) {
                spiceManager.shouldStop();
            }
        }
    }


    /**
     * Saving new balance from successful user response
     */
    private static void saveNewBalance(final MeApiResponse response, final Context context){
        //saving new balance
        double newBalanceValue = Double.parseDouble(response.data.balance);
        // The two balances are compared as doubles, so "10.00" and "10" count as equal, and then
        // nothing is saved, broadcast or shown.
        double currentBalanceValue = Double.parseDouble(GlobalMe.getMe().getBalance());
        if (currentBalanceValue!=newBalanceValue){
            // The Handler is bound to the calling thread's Looper, so the balance update runs
            // after this callback returns, while the activity launch below happens immediately.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    GlobalMe.getMe().setBalance(response.data.balance);
                    // The balance is persisted before the broadcast, so receivers that reload the
                    // user record see the new value.
                    GlobalMe.getMe().save();
                    //sending local broadcast
                    Intent intent = new Intent("action_change_balance_intent");
                    // Receivers registered for this action get the new balance as a string extra
                    // named "balance".
                    intent.putExtra("balance", String.valueOf(response.data.balance));
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    ZiptApp.tracker().send(new HitBuilders.EventBuilder("Purchase", "Initiated Purchase").build());
                }
            });

            // The success screen receives the new balance and is started for a result on the same
            // BaseActivity.
            Intent intent = new Intent(context, ChargeSuccessfulActivity.class);
            intent.putExtra("balance", response.data.balance);
            ((BaseActivity) context).startActivityForResult(intent, 66);
        }
    }
}
