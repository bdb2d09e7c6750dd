/*
 * Receives a broadcast carrying sign-up details (country, formatted and confirmed number, owner
 * flag) and decides whether the app's own screens can react or a system notification is needed
 * instead. If the app is in the foreground and the screen is interactive, it sends a local
 * "SignUpSignal" broadcast for in-app listeners. Otherwise it builds a notification whose tap
 * reopens SignUp3Activity with the same extras, and posts it only while the "is_registered"
 * preference is false. Either way the wake-up alarm is cancelled afterwards through
 * SignUpAlarmManager.
 */
package com.draronia.android.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.draronia.android.R;
import com.draronia.android.SignUp3Activity;
import com.draronia.android.ZiptApp;
import com.draronia.android.gcm.PushHandle;
import com.draronia.android.models.Country;

public class SignUpReceiver extends BroadcastReceiver {

    /**
     * Extras are read under the same keys that handleSignUpLocalPush writes into the activity
     * intent, so the notification path hands SignUp3Activity exactly what arrived; a missing owner
     * flag defaults to false.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        Country country = intent.getParcelableExtra("SignUpCountry");
        String format = intent.getStringExtra("SignUpFormattedNumber");
        String number = intent.getStringExtra("SignUpConfirmedNumber");
        boolean isOwner = intent.getBooleanExtra("OwnerInformation", false);
        // True comes back only when the app is active and the screen interactive, and the
        // notification branch returns false in both of its cases, so the local broadcast and the
        // notification never both happen.
        if (handleSignUpLocalPush(context, country, format, number, isOwner)) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("SignUpSignal"));
        }
        // Runs after either path, so the alarm is cancelled even when nothing is shown because the
        // user is already registered.
        SignUpAlarmManager.cancelWakeUpSignal();
    }

    /**
     * The suppression covers getRunningTasks, isScreenOn, getNotification and the public
     * Notification fields used on the older API paths.
     */
    @SuppressWarnings("deprecation")
    private boolean handleSignUpLocalPush(Context context, Country selectedCountry, String formattedPhoneNumber, String confirmedNumber, boolean isOwnerInformation) {

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isActiveApp;

        // Past the KitKat check, foreground state comes from PushHandle.isAppInForeground; below
        // it, the top activity of the most recent task is compared with this package name,
        // ignoring case.
        if (Tools.isBuildOver(Build.VERSION_CODES.KITKAT))
            isActiveApp = PushHandle.isAppInForeground(am, context);
        else {
            ActivityManager.RunningTaskInfo taskInfo = am.getRunningTasks(1).get(0);
            ComponentName componentInfo = taskInfo.topActivity;
            isActiveApp = (componentInfo.getPackageName()).equalsIgnoreCase(context.getPackageName());
        }
        PowerManager powermanager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isInteractive;
        if (Tools.isBuildOver(Build.VERSION_CODES.KITKAT)) {
            isInteractive = powermanager.isInteractive();
        } else {
            isInteractive = powermanager.isScreenOn();
        }
        if (!isActiveApp || !isInteractive) {
            // if app is not active or Screen is off
            Notification notification;
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // pending intent
            Intent signUpIntent = new Intent(context, SignUp3Activity.class);
            // NEW_TASK is required to start an activity from a receiver context, and CLEAR_TASK
            // with it replaces any existing task so sign-up opens fresh.
            signUpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            signUpIntent.putExtra("SignUpCountry", selectedCountry);
            signUpIntent.putExtra("SignUpFormattedNumber", formattedPhoneNumber);
            signUpIntent.putExtra("SignUpConfirmedNumber", confirmedNumber);
            signUpIntent.putExtra("OwnerInformation", isOwnerInformation);
            // Intents differing only in extras match an existing PendingIntent unless the request
            // code differs; here the code comes from PushHandle.randInt(0, 9999999).
            PendingIntent contentIntent = PendingIntent.getActivity(context, PushHandle.randInt(0, 9999999), signUpIntent, 0);

            // Shared by all three builder branches: LED colour, then 2000 ms on and 5000 ms off
            // per blink cycle.
            int color = 0x0043A5DA;
            int onTime = 2000;
            int offTime = 5000;
            // The custom sound is addressed as an android.resource URI built from the package name
            // and the raw resource id.
            Uri notificationUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification_sound_1);

            // Three builds by API level: Lollipop and up adds category and high priority, Jelly
            // Bean adds a ticker, and both use big-text style; older levels set LED, sound and
            // auto-cancel straight on the fields and show no body text.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

                Notification.Builder notificationBuilder = new Notification.Builder(context);

                notificationBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
                notificationBuilder.setWhen(System.currentTimeMillis());
                notificationBuilder.setCategory("promo");
                notificationBuilder.setContentIntent(contentIntent);
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setContentText(context.getString(R.string.app_registration_time_out));
                notificationBuilder.setPriority(Notification.PRIORITY_HIGH);

                Notification.BigTextStyle mBigStyle = new Notification.BigTextStyle();
                mBigStyle.bigText(context.getString(R.string.app_registration_time_out));
                notificationBuilder.setStyle(mBigStyle);

                notificationBuilder.setSmallIcon(R.drawable.img_intro_logo);
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));

                notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                notificationBuilder.setLights(color, onTime, offTime);
                notificationBuilder.setSound(notificationUri);

                notification = notificationBuilder.build();

            } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {

                Notification.Builder builder = new Notification.Builder(context);

                builder.setContentTitle(context.getResources().getString(R.string.app_name));
                builder.setWhen(System.currentTimeMillis());
                builder.setContentIntent(contentIntent);
                builder.setAutoCancel(true);
                builder.setContentText(context.getString(R.string.app_registration_time_out));

                Notification.BigTextStyle mBigStyle = new Notification.BigTextStyle();
                mBigStyle.bigText(context.getString(R.string.app_registration_time_out));
                builder.setStyle(mBigStyle);

                builder.setTicker(context.getString(R.string.app_registration_time_out));

                builder.setSmallIcon(R.drawable.img_intro_logo);
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));

                builder.setDefaults(Notification.DEFAULT_VIBRATE);
                builder.setLights(color, onTime, offTime);
                builder.setSound(notificationUri);

                notification = builder.build();
            } else {

                Notification.Builder builder = new Notification.Builder(context);

                builder.setSmallIcon(R.drawable.img_intro_logo)
                        .setContentTitle(context.getResources()
                                .getString(R.string.app_name))
                        .setContentIntent(contentIntent);

                // Older levels have no build(), so getNotification supplies the object; assigning
                // flags replaces any flags it already had.
                notification = builder.getNotification();

                notification.defaults = Notification.DEFAULT_VIBRATE;
                notification.ledARGB = color;
                notification.ledOnMS = onTime;
                notification.ledOffMS = offTime;
                notification.flags = Notification.FLAG_AUTO_CANCEL;

                notification.sound = notificationUri;

            }
            // Posted under tag "LocalSignUpPush" with id 999, so a repeat replaces the earlier
            // notification instead of stacking.
            if (!ZiptApp.getSharedPreferences().getCustomBoolean("is_registered")) {
                mNotificationManager.notify("LocalSignUpPush", 999, notification);
                return false;
            } else {
                return false;
            }

        } else
            return true;
    }
}
