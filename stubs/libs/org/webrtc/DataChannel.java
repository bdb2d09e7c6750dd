// Stand-in for WebRTC's org.webrtc.DataChannel (native library not available): the stand-in never opens one.
package org.webrtc;

public class DataChannel {
    private DataChannel() {
    }
}
