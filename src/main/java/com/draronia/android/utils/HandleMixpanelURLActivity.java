/*
 * Turns a deep-link "screen" number into a launch of HomeActivity with a "Screen" extra, or into a
 * view of the app's store listing when the number is 0. The activity does this from its incoming
 * URI and finishes itself on every path, so it never shows its own UI. The static helper applies
 * the same mapping to a push payload and posts a notification whose tap performs the launch,
 * choosing a notification builder by API level.
 */
package com.draronia.android.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.draronia.android.HomeActivity;
import com.draronia.android.R;
import com.draronia.android.extendables.BaseActivity;

public class HandleMixpanelURLActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A null URI skips to the else branch, which only finishes.
        Uri mixpanelUri = intent.getData();

        // getQueryParameter will efficiently extract the value of any key. Value is only ever
        // returned for the first occurrence.
        if (mixpanelUri != null) {

            try {
                // A missing parameter gives -1; a non-numeric value such as "screen=abc" throws
                // NumberFormatException, caught below, so the activity finishes without launching
                // anything.
                int screen = mixpanelUri.getQueryParameter("screen") == null ? -1: Integer.valueOf(mixpanelUri.getQueryParameter("screen"));

                // Mapping: 1→7, 2→3, 3→10, 4→2, 5→9, 6→11; e.g. screen=3 launches HomeActivity
                // with Screen 10. Any other number, or none, keeps -1, and HomeActivity is still
                // launched with that value.
                int withScreenToLaunch = -1;

                if(screen == 1){
                    withScreenToLaunch = 7;
                } else if(screen == 3){
                    withScreenToLaunch = 10;
                } else if(screen == 2){
                    withScreenToLaunch = 3;
                } else if(screen == 0){
                    // Screen 0 opens the store listing instead of HomeActivity and returns early,
                    // so the launch below is skipped.
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("https://play.google.com/store/apps/details?id=com.draronia.android"));
                    startActivity(marketIntent);
                    finish();
                    return;
                } else if(screen == 4){
                    withScreenToLaunch = 2;
                } else if(screen == 5){
                    withScreenToLaunch = 9;
                } else if(screen == 6){
                    withScreenToLaunch = 11;
                }

                Intent in = new Intent(getActivity(), HomeActivity.class);
                in.putExtra("from_push_deep_link", true);
                in.putExtra("Screen", withScreenToLaunch);
                in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // makes sure that if this activity is anywhere in the heirarchy, it is immediately cleared and is the first to launch
                in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); // clears the existing task before launching
                startActivity(in);
                finish();
            } catch (Exception ignore) {
                // TODO: handle improper url, for now do nothing and exit activity
                finish();
            }
        } else {
            // TODO: handle improper url, for now do nothing and exit activity
            finish();
        }
    }

    /**
     * Builds and posts one notification from push extras; extras must not be null, and a missing
     * "mp_message" leaves the text null.
     */
    public static void showNotificationFromMixpanel(Bundle extras, Context context) {
        String pushMessage = extras.getString("mp_message");
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Default tap target; without a "mixpanel" key no Screen extra is added.
        Intent in = new Intent(context, HomeActivity.class);
        in.putExtra("from_push_deep_link", true);
        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // makes sure that if this activity is anywhere in the heirarchy, it is immediately cleared and is the first to launch
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); // clears the existing task before launching

        if (extras.containsKey("mixpanel")) {
            Uri mixpanelUri = Uri.parse(extras.getString("mixpanel"));

            // Same parsing as onCreate but uncaught here, so a non-numeric screen throws out of
            // this method and no notification is posted.
            int screen = mixpanelUri.getQueryParameter("screen") == null ? -1: Integer.valueOf(mixpanelUri.getQueryParameter("screen"));

            int withScreenToLaunch = -1;

            if(screen == 1){
                withScreenToLaunch = 7;
            } else if(screen == 3){
                withScreenToLaunch = 10;
            } else if(screen == 2){
                withScreenToLaunch = 3;
            } else if(screen == 0){
                Intent marketIntent = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("https://play.google.com/store/apps/details?id=com.draronia.android"));
                in = marketIntent;
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else if(screen == 4){
                withScreenToLaunch = 2;
            } else if(screen == 5){
                withScreenToLaunch = 9;
            } else if(screen == 6){
                withScreenToLaunch = 11;
            }

            // Added to whichever intent was chosen; the store intent also gets -1.
            in.putExtra("Screen", withScreenToLaunch);
        }

        // With FLAG_UPDATE_CURRENT and fixed request code 99, each new notification's intent
        // overwrites the extras of the previous one; FLAG_ONE_SHOT lets it fire only once.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 99, in, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Uri sound;
        // The LED blinks 2000 ms on and 5000 ms off.
        int ledOn = 2000, ledOff = 5000, rgbColorLed = 0x43A5DA;

        // The sound is a raw app resource addressed through an android.resource URI built from the
        // package name.
        sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.zip_notification);
        Notification notification;
        // Lollipop and later add the category and high priority; the Jelly Bean branch adds a
        // ticker; older versions set only icon, title and tap intent, with the rest set as fields
        // afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Notification.Builder builderLollipop = new Notification.Builder(context);
            builderLollipop.setContentTitle(context.getResources().getString(R.string.app_name));
            builderLollipop.setWhen(System.currentTimeMillis());
            builderLollipop.setCategory("promo");
            builderLollipop.setContentIntent(contentIntent);
            builderLollipop.setAutoCancel(true);
            builderLollipop.setContentText(pushMessage);
            builderLollipop.setPriority(Notification.PRIORITY_HIGH);
            builderLollipop.setStyle(new Notification.BigTextStyle().bigText(pushMessage));
            builderLollipop.setSmallIcon(R.drawable.img_intro_logo);
            builderLollipop.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
            builderLollipop.setDefaults(Notification.DEFAULT_VIBRATE);
            builderLollipop.setLights(rgbColorLed, ledOn, ledOff);
            builderLollipop.setSound(sound);
            notification = builderLollipop.build();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder builderJellyBean = new Notification.Builder(context);
            builderJellyBean.setContentTitle(context.getResources().getString(R.string.app_name));
            builderJellyBean.setWhen(System.currentTimeMillis());
            builderJellyBean.setContentIntent(contentIntent);
            builderJellyBean.setAutoCancel(true);
            builderJellyBean.setContentText(pushMessage);
            builderJellyBean.setStyle(new Notification.BigTextStyle().bigText(pushMessage));
            builderJellyBean.setTicker(pushMessage);
            builderJellyBean.setSmallIcon(R.drawable.img_intro_logo);
            builderJellyBean.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
            builderJellyBean.setDefaults(Notification.DEFAULT_VIBRATE);
            builderJellyBean.setLights(rgbColorLed, ledOn, ledOff);
            builderJellyBean.setSound(sound);
            notification = builderJellyBean.build();
        } else {
            Notification.Builder notificationBuilder = new Notification.Builder(context);
            notificationBuilder.setSmallIcon(R.drawable.img_intro_logo)
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setContentIntent(contentIntent);
            notification = notificationBuilder.getNotification();
            notification.defaults = Notification.DEFAULT_VIBRATE;
            notification.ledARGB = rgbColorLed;
            notification.ledOnMS = ledOn;
            notification.ledOffMS = ledOff;
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.sound = sound;
        }
        // Fixed id 0, so each call replaces the notification posted by the previous one.
        mNotificationManager.notify(0, notification);
    }
}
