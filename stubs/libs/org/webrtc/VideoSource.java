// Stand-in for WebRTC's org.webrtc.VideoSource (native library not available): a source that captures nothing.
package org.webrtc;

public class VideoSource {
    VideoSource() {
    }

    /** Nothing is being captured, so there is nothing to stop. */
    public void stop() {
    }

    public void dispose() {
        // nothing is captured, so there is nothing to release
    }
}
