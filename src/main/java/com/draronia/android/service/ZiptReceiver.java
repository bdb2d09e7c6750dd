/*
 * Turns ZIPT_RESPONSE broadcasts into app actions, chosen by the string extra "event". An incoming
 * call opens CallActivity, and registration events are only logged. Answer, hangup, balance,
 * stream and hold events are re-sent as separate broadcasts that copy their relevant extras. Each
 * re-sent intent is limited to this app's package with setPackage. Other actions, and unknown or
 * missing event values, are ignored.
 */
package com.draronia.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.draronia.android.CallActivity;
import com.draronia.android.database.models.Users;
import com.draronia.android.utils.UserHelper;

public class ZiptReceiver extends BroadcastReceiver {
    private final String TAG = getClass().getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();


		if("com.draronia.android.intent.action.ZIPT_RESPONSE".equals(action)) {
            // A null event matches no branch, since each comparison calls equals on the constant.
            String event = intent.getStringExtra("event");

            if("registered".equals(event)) {
                onRegistered();
            }
            else if("unregistered".equals(event)) {
                onUnregistered();
            }
            else if("incoming".equals(event)) {
                String remoteNumber = intent.getStringExtra("remoteNumber");
                // A missing flag defaults to a voice call.
                boolean video = intent.getBooleanExtra("video", false);
                onIncoming(context, remoteNumber, video);
            }
            else if("answer".equals(event)) {
                onAnswer(context);
            }
            else if("hangup".equals(event)) {
                String error = intent.getStringExtra("error");
                onHangup(context, error);
            }
            else if("balance".equals(event)) {
                String balance = intent.getStringExtra("balance");
                String bundleMinutes = intent.getStringExtra("bundleMinutes");
                onBalance(context, balance, bundleMinutes);
            }
            else if("localStream".equals(event)) {
                onLocalStream(context);
            }
            else if("remoteStream".equals(event)) {
                onRemoteStream(context);
            }
            else if("onHold".equals(event)) {
                // A missing extra defaults to false, so the event is re-sent as not held.
                boolean hold = intent.getBooleanExtra("hold", false);
                onHold(context, hold);
            }
		}
	}

    /**
     * Only logs; unlike the other events, this and onUnregistered are not re-broadcast.
     */
    public void onRegistered() {
        Log.d(TAG, "Registered");
    }

    public void onUnregistered() {
        Log.d(TAG, "Unregistered");
    }

    /**
     * The number is normalized before the lookup, so the user search and the call screen receive
     * the same form. The video flag picks the incoming call mode.
     */
    public void onIncoming(Context context, String remoteNumber, boolean video) {
        Log.d(TAG, "Incoming: " + remoteNumber);
        remoteNumber = UserHelper.prepareNumber(remoteNumber);
        Users remoteUser = UserHelper.findUser(remoteNumber);

        if(video) {
            CallActivity.startActivity(remoteUser, remoteNumber, 0L, CallActivity.CallMode.INCOMING_CALL_VIDEO, null, context);
        }
        else {
            CallActivity.startActivity(remoteUser, remoteNumber, 0L, CallActivity.CallMode.INCOMING_CALL_VOICE, null, context);
        }
    }

    public void onAnswer(Context context) {
        Log.d(TAG, "Answered");
        // Carries no extras, so receivers learn only that the call was answered.
        Intent i = new Intent("com.draronia.android.intent.action.msg.ZIPT_ANSWER");
        i.setPackage(context.getPackageName());
        context.sendBroadcast(i);
    }

    public void onHangup(Context context, String error) {
        Log.d(TAG, "Hangup");
        Log.d("ZIPT_CLIENT_DEBUG", "ZIPT RECEIVER ON HANG UP");
        Intent i = new Intent("com.draronia.android.intent.action.msg.ZIPT_HANGUP");
        i.setPackage(context.getPackageName());
        // Passed through as received. It is null when the incoming intent had no error extra.
        i.putExtra("error", error);
        context.sendBroadcast(i);
    }

    public void onBalance(Context context, String balance, String bundleMinutes) {
        Log.d(TAG, "Balance");
        Intent i = new Intent("com.draronia.android.intent.action.msg.ZIPT_BALANCE");
        i.setPackage(context.getPackageName());
        // Both values stay the strings received; nothing here parses them.
        i.putExtra("balance", balance);
        i.putExtra("bundleMinutes", bundleMinutes);
        context.sendBroadcast(i);
    }

    public void onLocalStream(Context context) {
        Log.d(TAG, "Remote stream");
        Intent i = new Intent("com.draronia.android.intent.action.msg.ZIPT_LOCAL_STREAM");
        i.setPackage(context.getPackageName());
        context.sendBroadcast(i);
    }

    public void onRemoteStream(Context context) {
        Log.d(TAG, "Remote stream");
        Intent i = new Intent("com.draronia.android.intent.action.msg.ZIPT_REMOTE_STREAM");
        i.setPackage(context.getPackageName());
        context.sendBroadcast(i);
    }

    public void onHold(Context context, boolean hold) {
        Log.d(TAG, "On hold");
        Intent i = new Intent("com.draronia.android.intent.action.msg.ZIPT_ON_HOLD");
        i.setPackage(context.getPackageName());
        // Forwards the boolean read with a false default.
        i.putExtra("hold", hold);
        context.sendBroadcast(i);
    }
}
