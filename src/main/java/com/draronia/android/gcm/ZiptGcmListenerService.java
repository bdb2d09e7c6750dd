/*
 * Receives each downstream push and routes it by its payload keys. A payload with "mp_message" is
 * tracked as an event and handed to a separate notification handler. A payload with no pushType
 * but a "data" string is forwarded to ZiptService with the stored phone number and push token.
 * Typed payloads go to PushHandle: type 100 is a plain notification, 101 a bonus and 1 a chat
 * message, and any other type is ignored.
 */
package com.draronia.android.gcm;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.draronia.android.ZiptApp;
import com.draronia.android.service.ZiptService;
import com.draronia.android.utils.HandleMixpanelURLActivity;
import com.draronia.android.utils.Tools;

import java.util.Set;

public class ZiptGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d("ZiptPush", "received push " + data.toString());

        Set<String> keys = data.keySet();
        for (String key : keys) {
            // Logs every key and value of the payload for debugging.
            Log.d("ZiptPush",  String.format("data: %s value: %s", data.get(key).toString(), key));
        }

        if (data.containsKey("mp_message")) {
            Tools.trackEvent(this, "Notification - mixpanel opened", null);
            HandleMixpanelURLActivity.showNotificationFromMixpanel(data, this);
        }
        else{
            String pushType = (String)data.get("pushType");

            if( TextUtils.isEmpty(pushType) ) {
                if (data.containsKey("data")) {
                    String truData = (String) data.get("data");
                    if(truData != null) {
                        // The stored phone number and push token are attached, with the raw
                        // payload and action "push", for the service to process.
                        String ourNumber = ZiptApp.getSharedPreferences().getCustomString("my_phone_number");
                        String token = ZiptApp.getSharedPreferences().getCustomString("push_token");

                        Intent service = new Intent(this, ZiptService.class);
                        service.putExtra("action", "push");
                        service.putExtra("msg", truData);
                        service.putExtra("phoneNumber", ourNumber);
                        service.putExtra("token", token);
                        this.startService(service);
                    }
                }
            }
            else {

                // pushType arrives as a string; a non-numeric value makes parseInt throw
                // NumberFormatException out of this method.
                switch (Integer.parseInt(pushType)) {
                    case 100:
                        String textDefault = (String) data.get("message");

                        // Each typed handler runs only when a "message" string is present.
                        if (textDefault != null) {
                            PushHandle.handleDefaultPushNotification(textDefault, this);
                        }

                        break;
                    case 101:

                        String textBonus = (String) data.get("message");

                        if (textBonus != null) {
                            PushHandle.handlePushBonusNotification(textBonus, this);
                        }
                        break;
                    case 1:

                        String textUserNotify = (String) data.get("message");

                        if (textUserNotify != null) {
                            PushHandle.handlePushNewMessageNotification(textUserNotify, this);
                        }

                        break;
                    default:
                        break;
                }
            }
        }
    }
}
