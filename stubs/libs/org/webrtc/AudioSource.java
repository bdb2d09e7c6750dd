// Stand-in for WebRTC's org.webrtc.AudioSource (native library not available): a source that captures nothing.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }

    public void dispose() {
        // nothing is captured, so there is nothing to release
    }
}
