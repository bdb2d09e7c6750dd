// Stand-in for the Tapjoy SDK's com.tapjoy.TJPlacement (ad/offerwall SDK, not served): a placement with no offer.
// A content request succeeds without content (onRequestSuccess on the main thread, never onContentReady), so
// nothing is shown and nothing is rewarded.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TJPlacement {
    private final TJPlacementListener listener;

    public TJPlacement(Context context, String placementName, TJPlacementListener listener) {
        this.listener = listener;
    }

    public void requestContent() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestSuccess(TJPlacement.this);
            }
        });
    }

    public boolean isContentReady() {
        return false;
    }

    /** There is no content to show. */
    public void showContent() {
    }
}
