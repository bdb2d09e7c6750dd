// Stand-in for WebRTC's org.webrtc.EglBase (native library not available): no EGL context is created.
package org.webrtc;

public class EglBase {
    /** The shared rendering context handed to renderers. */
    public static class Context {
    }

    private Context context = new Context();

    /** Null once released. */
    public Context getContext() {
        return context;
    }

    public void release() {
        context = null;
    }
}
