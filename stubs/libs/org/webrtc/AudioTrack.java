// Stand-in for WebRTC's org.webrtc.AudioTrack (native library not available).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
