package com.draronia.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Hands each incoming SMS to the open code screen (InsertPasswordActivity), which keeps its
 * digits: the broadcast "SmsMessage.intent.PASSWORD" with the text as "msg_body", sent to this app
 * only.
 */
public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        StringBuilder body = new StringBuilder();
        // A long message arrives in parts, in order.
        for (SmsMessage part : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            if (part != null) {
                body.append(part.getMessageBody());
            }
        }
        Intent password = new Intent("SmsMessage.intent.PASSWORD");
        password.setPackage(context.getPackageName());
        password.putExtra("msg_body", body.toString());
        context.sendBroadcast(password);
    }
}
