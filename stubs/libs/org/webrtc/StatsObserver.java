// Stand-in for WebRTC's org.webrtc.StatsObserver (native library not available).
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
