/*
 * Fetches a push token for this app instance on the IntentService worker thread, saves it in
 * shared preferences as "push_token" and announces it with a local broadcast under REG_INTENT_TAG.
 * The broadcast is marked as refreshed when the starting intent carries the refreshed key, as the
 * token-refresh listener sends it, or when the new token differs from the stored one.
 * initRegistration starts the service from an activity.
 */
package com.draronia.android.gcm;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.draronia.android.ZiptApp;

public class RegistrationIntentService extends IntentService {

    /**
     * Action of the completion broadcast; REG_INTENT_FILTER matches it for local receivers.
     */
    public static final String REG_INTENT_TAG = "PushRegistrationIntent";
    public static final String REG_INTENT_TOKEN = "PushToken";
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String REG_INTENT_TOKEN_REFRESHED = "TokenRefreshed";

    public static IntentFilter REG_INTENT_FILTER = new IntentFilter(REG_INTENT_TAG);

    public RegistrationIntentService() {
        super(RegistrationIntentService.class.toString());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // Blocking call that runs here because onHandleIntent executes off the main thread.
            String token = instanceID.getToken("YOUR_GCM_SENDER_ID",
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            Intent registrationComplete = new Intent(REG_INTENT_TAG);
            // A null or empty token leaves the extra off, so receivers find no token key.
            if (!TextUtils.isEmpty(token)) {
                registrationComplete.putExtra(REG_INTENT_TOKEN, token);
            }

            Log.d("ZiptPush", "gcm token received");

            // Only the presence of the key matters, not its boolean value.
            if(intent != null && intent.getExtras() != null && intent.getExtras().containsKey(REG_INTENT_TOKEN_REFRESHED)){
                registrationComplete.putExtra(REG_INTENT_TOKEN_REFRESHED, true);
            }
            // Also flags a refresh whenever the new token differs from the stored one, so
            // receivers learn of changes even on a plain start.
            if(!TextUtils.equals(token, ZiptApp.getSharedPreferences().getCustomString("push_token"))){
                registrationComplete.putExtra(REG_INTENT_TOKEN_REFRESHED, true);
            }

            // Saved before broadcasting, so receivers that read preferences see the new token.
            ZiptApp.getSharedPreferences().setCustomString("push_token", token);
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initiates the registration intent service
     *
     * @param currentActivity the calling Activity
     */
    public static void initRegistration(Activity currentActivity) {
        Intent intent = new Intent(currentActivity, RegistrationIntentService.class);
        currentActivity.startService(intent);
    }
}
