// Stand-in for the Tapjoy SDK's com.tapjoy.Tapjoy (ad/offerwall SDK, not served): it never connects to an offer
// server, so isConnected() stays false.
package com.tapjoy;

import android.app.Activity;

public class Tapjoy {
    private Tapjoy() {
    }

    public static boolean isConnected() {
        return false;
    }

    /** Nothing to track while unconnected. */
    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }
}
