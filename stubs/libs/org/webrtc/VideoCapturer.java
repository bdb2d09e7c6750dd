// Stand-in for WebRTC's org.webrtc.VideoCapturer (native library not available): no camera is opened.
package org.webrtc;

public class VideoCapturer {
    private final String deviceName;

    private VideoCapturer(String deviceName) {
        this.deviceName = deviceName;
    }

    /** Accepts names of the form "Camera N, Facing front|back, Orientation D"; null for any other name. */
    public static VideoCapturer create(String deviceName) {
        if (deviceName == null || !deviceName.matches("Camera \\d+, Facing (front|back), Orientation \\d+")) {
            return null;
        }
        return new VideoCapturer(deviceName);
    }

    @Override
    public String toString() {
        return deviceName;
    }
}
