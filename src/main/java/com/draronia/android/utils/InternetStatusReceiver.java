package com.draronia.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.draronia.android.ZiptApp;

/**
 * Watches the connection for the whole app. It keeps "InternetOnlineGlobalStatus" current and
 * tells the screens through the local broadcast "NoInternerSnack" (extra "InternetStatusOffline").
 * "SnackbarNoInternetTimestamp" holds when the last offline notice went out, and -1 once online
 * again; screens show no new no-internet notice within 12 minutes of the last one.
 */
public class InternetStatusReceiver extends BroadcastReceiver {

    static final String STATUS = "InternetOnlineGlobalStatus";
    static final String NOTICE_TIMESTAMP = "SnackbarNoInternetTimestamp";
    static final long NOTICE_INTERVAL = 720000L;

    /** Stores the current status and starts watching (on the main thread). */
    public static void register(Context context) {
        ZiptApp.getSharedPreferences().setCustomBoolean(STATUS, isOnline(context));
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Not exported: only the system sends this action.
        Tools.registerNotExported(context, new InternetStatusReceiver(), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean online = isOnline(context);
        ZiptSharedPreferences preferences = ZiptApp.getSharedPreferences();
        preferences.setCustomBoolean(STATUS, online);

        Intent notice = new Intent("NoInternerSnack");
        notice.putExtra("InternetStatusOffline", !online);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        if (online) {
            preferences.setCustomLong(NOTICE_TIMESTAMP, -1L);
            broadcastManager.sendBroadcast(notice);
        } else {
            long last = preferences.getCustomLong(NOTICE_TIMESTAMP);
            boolean noticeDue = last == -1L || System.currentTimeMillis() - last >= NOTICE_INTERVAL;
            // Delivered at once, so the screens read the time of the previous notice.
            broadcastManager.sendBroadcastSync(notice);
            if (noticeDue) {
                preferences.setCustomLong(NOTICE_TIMESTAMP, System.currentTimeMillis());
            }
        }
    }

    private static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
