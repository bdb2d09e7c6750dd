// Stand-in for WebRTC's org.webrtc.VideoRenderer (native library not available).
package org.webrtc;

public class VideoRenderer {
    /** Receives frames in the real library; the stand-in produces none. */
    public interface Callbacks {
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
