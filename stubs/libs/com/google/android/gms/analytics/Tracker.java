// Stand-in for Google Play services' com.google.android.gms.analytics.Tracker (analytics SDK): hits are dropped.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    Tracker() {
    }

    /** Keeps and sends nothing. */
    public void send(Map<String, String> params) {
    }
}
