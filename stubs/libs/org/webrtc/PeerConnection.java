// Stand-in for WebRTC's org.webrtc.PeerConnection (native library not available). It negotiates without media:
// offers/answers are small SDP texts (an opus audio m-line, and a VP8 video m-line when video is asked for or
// offered), setting a local description gathers one host candidate per m-line, and once both descriptions are
// set ICE reports CHECKING then CONNECTED. Every callback runs on the connection's own signaling thread.
package org.webrtc;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return uri + "[" + username + ":" + password + "]";
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Observer observer;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "signaling_thread");
        t.setDaemon(true);
        return t;
    });
    private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private final String ufrag = randomToken(4);
    private final String icePwd = randomToken(24);
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile boolean closed;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private IceGatheringState gatheringState = IceGatheringState.NEW;
    private MediaStream remoteStream;
    private int sdpVersion;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public boolean addStream(MediaStream stream) {
        synchronized (localStreams) {
            localStreams.add(stream);
        }
        post(observer::onRenegotiationNeeded);
        return true;
    }

    public void removeStream(MediaStream stream) {
        synchronized (localStreams) {
            localStreams.remove(stream);
        }
    }

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(() -> {
            boolean video = hasLocalVideo() || "true".equalsIgnoreCase(constraint(constraints, "OfferToReceiveVideo"));
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildSdp(true, video)));
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            SessionDescription offer = remoteDescription;
            if (offer == null || offer.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer.");
                return;
            }
            boolean video = offer.description.contains("m=video");
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, buildSdp(false, video)));
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(() -> {
            if (!isValid(sdp)) {
                sdpObserver.onSetFailure("SetLocalDescription failed: session description is not valid.");
                return;
            }
            localDescription = sdp;
            changeSignaling(sdp.type, true);
            sdpObserver.onSetSuccess();
            if (gatheringState == IceGatheringState.NEW) {
                gatherCandidates();
            }
            checkConnectivity();
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(() -> {
            if (!isValid(sdp)) {
                sdpObserver.onSetFailure("SetRemoteDescription failed: session description is not valid.");
                return;
            }
            remoteDescription = sdp;
            changeSignaling(sdp.type, false);
            // Unlike the library, which builds streams from the description's msid lines, one
            // ARDAMS stream is made on the first remote description only, and later ones change no
            // tracks.
            if (remoteStream == null) {
                remoteStream = new MediaStream("ARDAMS");
                remoteStream.addTrack(new AudioTrack("remote-audio"));
                if (sdp.description.contains("m=video")) {
                    remoteStream.addTrack(new VideoTrack("remote-video"));
                }
                observer.onAddStream(remoteStream);
            }
            sdpObserver.onSetSuccess();
            checkConnectivity();
        });
    }

    /** Accepted only once a remote description is set, as in the real library. */
    public boolean addIceCandidate(IceCandidate candidate) {
        // The candidate is only checked, then dropped: it is never stored and plays no part in
        // connectivity.
        return !closed && remoteDescription != null && candidate != null && candidate.sdp != null;
    }

    public boolean getStats(final StatsObserver statsObserver, MediaStreamTrack track) {
        if (closed) {
            return false;
        }
        // One session report with two values, far fewer than the library gives; googInitiator is
        // true in every signaling state but HAVE_REMOTE_OFFER.
        post(() -> statsObserver.onComplete(new StatsReport[] {
                new StatsReport("googLibjingleSession_" + sessionId, "googLibjingleSession", System.currentTimeMillis(),
                        new StatsReport.Value[] {
                                new StatsReport.Value("googInitiator", String.valueOf(signalingState != SignalingState.HAVE_REMOTE_OFFER)),
                                new StatsReport.Value("iceConnectionState", iceState.name()) })
        }));
        return true;
    }

    public void close() {
        closed = true;
        signalingThread.shutdownNow();
    }

    /**
     * Unlike the library's dispose, which also disposes every added local stream, this only
     * closes, so added streams keep their tracks.
     */
    public void dispose() {
        close();
    }

    private void post(final Runnable task) {
        if (closed) {
            return;
        }
        signalingThread.execute(() -> {
            if (!closed) {
                task.run();
            }
        });
    }

    /**
     * Any type is taken in any state, so a remote answer with no local offer goes straight to
     * STABLE; the library fails such a call.
     */
    private void changeSignaling(SessionDescription.Type type, boolean local) {
        SignalingState next;
        if (type == SessionDescription.Type.OFFER) {
            next = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        } else if (type == SessionDescription.Type.PRANSWER) {
            next = local ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.HAVE_REMOTE_PRANSWER;
        } else {
            next = SignalingState.STABLE;
        }
        if (next != signalingState) {
            signalingState = next;
            observer.onSignalingChange(next);
        }
    }

    private void gatherCandidates() {
        gatheringState = IceGatheringState.GATHERING;
        observer.onIceGatheringChange(gatheringState);
        StringBuilder withCandidates = new StringBuilder();
        int index = -1;
        String mid = null;
        for (String line : localDescription.description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                if (index >= 0) {
                    addHostCandidate(withCandidates, mid, index);
                }
                index++;
                mid = String.valueOf(index);
            } else if (line.startsWith("a=mid:")) {
                mid = line.substring("a=mid:".length());
            }
            withCandidates.append(line).append("\r\n");
        }
        if (index >= 0) {
            addHostCandidate(withCandidates, mid, index);
        }
        localDescription = new SessionDescription(localDescription.type, withCandidates.toString());
        gatheringState = IceGatheringState.COMPLETE;
        observer.onIceGatheringChange(gatheringState);
    }

    private void addHostCandidate(StringBuilder sdp, String mid, int index) {
        // Unlike the library, which gathers addresses of real interfaces, each m-line gets one
        // loopback host candidate: the first has foundation 1001 and every port falls in 40000 to
        // 59999.
        String candidate = "candidate:" + (1001 + index) + " 1 udp 2122260223 " + InetAddress.getLoopbackAddress().getHostAddress()
                + " " + (40000 + RANDOM.nextInt(20000)) + " typ host generation 0";
        observer.onIceCandidate(new IceCandidate(mid, index, candidate));
        sdp.append("a=").append(candidate).append("\r\n");
    }

    private void checkConnectivity() {
        // No checks run: once both descriptions are set, CHECKING and CONNECTED are reported back
        // to back, and COMPLETED, FAILED or DISCONNECTED never follow.
        if (iceState == IceConnectionState.NEW && localDescription != null && remoteDescription != null) {
            iceState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(iceState);
            iceState = IceConnectionState.CONNECTED;
            observer.onIceConnectionReceivingChange(true);
            observer.onIceConnectionChange(iceState);
        }
    }

    private boolean hasLocalVideo() {
        synchronized (localStreams) {
            for (MediaStream stream : localStreams) {
                if (!stream.videoTracks.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String constraint(MediaConstraints constraints, String key) {
        if (constraints != null) {
            // Only mandatory pairs are searched, while the library also consults the optional
            // list.
            for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
                if (key.equals(pair.getKey())) {
                    return pair.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Far looser than the library's SDP parser: text that starts with v= and has a later line
     * starting m= passes.
     */
    private static boolean isValid(SessionDescription sdp) {
        return sdp != null && sdp.type != null && sdp.description != null && sdp.description.trim().startsWith("v=")
                && sdp.description.contains("\nm=");
    }

    private String buildSdp(boolean offer, boolean video) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n")
                .append("o=- ").append(sessionId).append(' ').append(++sdpVersion).append(" IN IP4 ")
                .append(InetAddress.getLoopbackAddress().getHostAddress()).append("\r\n")
                .append("s=-\r\nt=0 0\r\n")
                .append("a=group:BUNDLE audio").append(video ? " video" : "").append("\r\n")
                .append("a=msid-semantic: WMS ARDAMS\r\n");
        appendMedia(sdp, "audio", "111 0", offer);
        sdp.append("a=rtpmap:111 opus/48000/2\r\n")
                .append("a=fmtp:111 minptime=10; useinbandfec=1\r\n")
                .append("a=rtpmap:0 PCMU/8000\r\n")
                .append("a=ssrc:").append(RANDOM.nextInt() & 0x7fffffff).append(" msid:ARDAMS ARDAMSa0\r\n");
        if (video) {
            appendMedia(sdp, "video", "100", offer);
            sdp.append("a=rtpmap:100 VP8/90000\r\n")
                    .append("a=ssrc:").append(RANDOM.nextInt() & 0x7fffffff).append(" msid:ARDAMS ARDAMSv0\r\n");
        }
        return sdp.toString();
    }

    private void appendMedia(StringBuilder sdp, String kind, String payloads, boolean offer) {
        sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(payloads).append("\r\n")
                .append("c=IN IP4 0.0.0.0\r\n")
                .append("a=rtcp:9 IN IP4 0.0.0.0\r\n")
                .append("a=ice-ufrag:").append(ufrag).append("\r\n")
                .append("a=ice-pwd:").append(icePwd).append("\r\n")
                .append("a=setup:").append(offer ? "actpass" : "active").append("\r\n")
                .append("a=mid:").append(kind).append("\r\n")
                .append("a=sendrecv\r\n")
                .append("a=rtcp-mux\r\n");
    }

    private static String randomToken(int length) {
        String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder token = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            token.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return token.toString();
    }
}
