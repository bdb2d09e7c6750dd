package com.draronia.android.rtc;

import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

/**
 * Hands the video views of the call screen to the call client: the screen sets its local and
 * remote renderers, the client draws the streams into them. Set to null when the views go.
 */
public class RTCVideoRenderer {

    private static final RTCVideoRenderer instance = new RTCVideoRenderer();

    private SurfaceViewRenderer localRender;
    private SurfaceViewRenderer remoteRender;

    private RTCVideoRenderer() {
    }

    public static RTCVideoRenderer getInstance() {
        return instance;
    }

    public synchronized void setLocalRender(SurfaceViewRenderer localRender) {
        this.localRender = localRender;
    }

    public synchronized void setRemoteRender(SurfaceViewRenderer remoteRender) {
        this.remoteRender = remoteRender;
    }

    public synchronized VideoRenderer.Callbacks getLocalRender() {
        return localRender;
    }

    public synchronized VideoRenderer.Callbacks getRemoteRender() {
        return remoteRender;
    }
}
