/*
 * Schedules and cancels a wake-up broadcast to SignUpReceiver that fires about 45 seconds later
 * carrying sign-up details. Both methods build a PendingIntent for the same receiver with request
 * code 69, so the cancel finds the alarm that setWakeUpSignal set.
 */
package com.draronia.android.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.draronia.android.ZiptApp;
import com.draronia.android.models.Country;

import java.util.Calendar;

public class SignUpAlarmManager {

    public static void setWakeUpSignal(Country mSelectedCountry,String formattedPhoneNumber,String confirmedNumber,boolean isOwnerInformation) {
        Intent i = new Intent(ZiptApp.getAppContext(), SignUpReceiver.class);
        i.putExtra("SignUpCountry", mSelectedCountry);
        i.putExtra("SignUpFormattedNumber", formattedPhoneNumber);
        i.putExtra("SignUpConfirmedNumber", confirmedNumber);
        i.putExtra("OwnerInformation", isOwnerInformation);

        // FLAG_UPDATE_CURRENT makes a repeat call replace the stored extras, and setting an alarm
        // for the same PendingIntent replaces the earlier alarm.
        PendingIntent pi = PendingIntent.getBroadcast(ZiptApp.getAppContext(), 69, i, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        // A lenient Calendar rolls overflowing seconds into minutes: at 12:00:30 the second
        // becomes 75, giving 12:01:15.
        calendar.set(Calendar.SECOND, calendar.get(Calendar.SECOND) + 45); // 45 seconds.
        AlarmManager alarmManager = (AlarmManager) ZiptApp.getAppContext().getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
    }

    public static void cancelWakeUpSignal() {
        try {
            Intent i = new Intent(ZiptApp.getAppContext(), SignUpReceiver.class);
            // No extras are needed, since PendingIntent matching ignores extras; the component and
            // request code match the scheduled one.
            PendingIntent pi = PendingIntent.getBroadcast(ZiptApp.getAppContext(), 69, i, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) ZiptApp.getAppContext().getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pi);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

}
