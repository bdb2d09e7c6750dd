package com.draronia.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.draronia.android.CallActivity;

/**
 * Tells the app about the phone's own calls: a ringing phone becomes PHONE_CALL_INCOMING_START and
 * an idle one PHONE_CALL_INCOMING_END, which ZiptService and CallActivity listen for.
 */
public class PhoneCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String action;
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            action = CallActivity.PhoneCallMessageReceiver.INTENT_PHONE_CALL_INCOMING_START;
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            action = CallActivity.PhoneCallMessageReceiver.INTENT_PHONE_CALL_INCOMING_END;
        } else {
            return;
        }
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
    }
}
