// Stand-in for WebRTC's org.webrtc.RendererCommon (native library not available).
package org.webrtc;

public class RendererCommon {
    /** Frame events of a renderer; the stand-in renders no frames, so none are reported. */
    public interface RendererEvents {
    }
}
