/*
 * Keeps a TCP signaling connection to a switch server, registers the local phone number on it, and
 * runs one WebRTC peer connection per voice or video call. Outgoing actions (register, call,
 * answer, hangup, hold, DTMF, SDP, ICE) are JSON objects written through TcpClient. Incoming text
 * reaches handleResponse through didReceiveData or push, which updates clientState and callState
 * and reports to ZiptHandler. This same object is the TCP handler, the PeerConnection observer and
 * the SDP observer, so SDP and ICE callbacks share its call flags with the signaling code, and
 * those flags are also touched by the timer, heartbeat, monitor and delayed-hangup threads. The
 * expected order is connect, then didConnect and register, and once the server confirms register
 * any queued answer or hangup is replayed.
 */
package com.draronia.android.service;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.draronia.android.ZiptApp;
import com.draronia.android.rtc.RTCVideoRenderer;
import com.draronia.android.utils.AlertManager;
import com.draronia.android.utils.DtmfPlayer;
import com.draronia.android.utils.Tools;
import com.draronia.android.utils.inappbilling.Base64;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * One instance receives socket events (didConnect, didReceiveData, didDisconnect), peer connection
 * events and session description results, so every `this` passed to TcpClient,
 * createPeerConnection, createOffer, createAnswer and the set*Description calls routes back here.
 */
public class ZiptClient implements TcpConnectionHandler, PeerConnection.Observer, SdpObserver {

    /**
     * Direction decides several branches: only Incoming creates an SDP answer in onSetSuccess,
     * only Outgoing re-applies a hold SDP in onHold, and an Incoming Ringing call delays the
     * remote hangup and may queue a local one.
     */
    private enum ZiptCallDirection {
        Incoming, Outgoing
    }

    /**
     * Progress is only set by onIceConnectionChange while early media from sdp_progress is active.
     * Disconnecting is assigned in hangup and replaced straight away by Disconnected.
     */
    private enum ZiptCallState {
        Disconnected, Disconnecting, Calling, Connecting, Incall, Progress, Ringing
    }

    /**
     * Only Registered lets answer() act at once; any other value, including null before the first
     * connect, makes answer() queue itself and reconnect.
     */
    private enum ZiptClientState {
        Disconnected, Connecting, Connected, Unregistering, Unregistered, Registering, Registered
    }

    /**
     * Uses the runtime class name, so a subclass would log under its own name.
     */
    private String             TAG                    = getClass().getName();

    /**
     * Separate log tag for debug(), which appends a snapshot of the call flags to each message.
     */
    private String             TAG_DEBUG              = "ZIPT_CLIENT_DEBUG";

    // Messages tagging
    private final int          TAG_MSG_REGISTER       = 1;
    /**
     * Kinds of outgoing message stored in `tag`. Server replies are matched by their "for" field
     * through parseTag, which only knows register, unregister, call, answer, hangup and dtmf.
     */
    private final int          TAG_MSG_UNREGISTER     = 2;
    private final int          TAG_MSG_CALL           = 3;
    private final int          TAG_MSG_ANSWER         = 4;
    private final int          TAG_MSG_SDP_OFFER      = 5;
    private final int          TAG_MSG_SDP_ANSWER     = 6;
    private final int          TAG_MSG_ICE            = 7;
    private final int          TAG_MSG_HANGUP         = 8;
    private final int          TAG_MSG_PING           = 9;
    private final int          TAG_MSG_DTMF           = 10;
    private final int          TAG_MSG_TOKEN          = 11;
    private final int          TAG_MSG_HOLD           = 12;

    // Hangup codes
    private final int          HANGUP_CAUSE_NO_ANSWER = 19;

    // Zipt connection configuration
    private String             zipTServer             = "switch.example";
    /**
     * Candidate ports, passed through Tools.switchPorts before TcpClient receives them.
     */
    private final int[]        zipTPorts              = { 60601, 80, 443 };
    /**
     * BackgroundMonitor disconnects once the app has been in the background this long. It checks
     * every 20000 ms, so with the start time taken just before the monitor starts, the 20000 ms
     * check sees 20000 < 40000 and the 40000 ms check disconnects.
     */
    private final int          maxBackgroundConnectionMs = 40000;
    /**
     * Delay after createSDPOffer before sendCurrentSdp sends whatever local description exists,
     * even if ICE gathering has not completed.
     */
    private final int maxSdpTimeout = 5000;

    // ZipTClient mandatory
    private Context            context;
    /**
     * May be null; every callback to it is null-checked before use.
     */
    private ZiptHandler        ziptHandler;

    // AlertManager object (start and stop ringtone, ringback or busy sound)
    private AlertManager       alertManager;

    // Others objects
    private TcpClient          tcpClient;
    /**
     * heartbeat pings every 20 s while connected and is interrupted in didDisconnect;
     * backgroundMonitor runs only while the app is in the background.
     */
    private Heartbeat          heartbeat;
    private BackgroundMonitor  backgroundMonitor;
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds the client, which must have one. The alert timeout runs on that thread.
     */
    private final Handler      handler;
    private DtmfPlayer         dtmfPlayer;
    private VideoTrack         localVideo;
    private VideoTrack         remoteVideo;
    private MediaStream        localStream;
    /**
     * Same object as `this`; handed to TcpClient as its connection handler.
     */
    private ZiptClient         _instance              = this;

    // ZipTClient optional
    private String             token;
    /**
     * While true, incoming calls are recorded in ziptCallsWhenNetCall and rejected instead of
     * being offered to the handler.
     */
    private boolean            isOnNetCall;

    // Zipt-WebRTC data
    private final String       zipTDefaultSTUNServerUrl  = "stun:turn.example";
    private final String       zipTDefaultTURNServerUrl  = "turn:turn.example";
    private final String       zipTDefaultTURNUsername = "YOUR_TURN_USERNAME";
    private final String       zipTDefaultTURNPassword = "YOUR_TURN_PASSWORD";
    /**
     * Created only when initializeAndroidGlobals reports success in the constructor; every peer
     * connection, stream, track and source is made from it.
     */
    private PeerConnectionFactory factory                    = null;
    private PeerConnection     peerConnection         = null;
    private VideoRenderer.Callbacks localRenderer;
    private VideoRenderer.Callbacks remoteRenderer;
    /**
     * Filled in the constructor as STUN, then TURN over UDP, then TURN over TCP, and given to each
     * new peer connection.
     */
    private List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();
    /**
     * Makes sure the hangup paths that use compareAndSet(false, true) report onHangup only once
     * per call. It is reset to false by call() and by an incoming call message.
     */
    private AtomicBoolean hangingUp = new AtomicBoolean();
    /**
     * videoSource is released by closeLocalVideo and audioSource by stopPeerConnection; each is
     * nulled after disposal.
     */
    private VideoSource videoSource;
    private AudioSource audioSource;

    // Audio ringtones
    private Uri                ringtone, ringback, onhold, busy, unavailable;

    // Client variables
    private long               backgroundStartTime;
    /**
     * _inCall marks a call in progress and blocks background handling. _ziptCall selects the
     * signaling mode: when true, SDP and each ICE candidate are sent as soon as they are made and
     * DTLS-SRTP is off; when false, one SDP with gathered candidates is sent once. _inProgress
     * marks early media from sdp_progress, _sdpReceived that a remote answer is already applied,
     * and _sdpSent that the single SDP has gone out.
     */
    private boolean            _inCall, _ziptCall, _inProgress, _onHold, _sdpReceived, _sdpSent;

    /**
     * clientState stays null until the first connect(); callState starts as Disconnected in the
     * constructor.
     */
    private ZiptClientState    clientState;
    private ZiptCallState      callState;
    private ZiptCallDirection  callDirection;
    private String             phoneNumber;
    private String             remotePhoneNumber;
    private boolean            videoCall;
    /**
     * Kind of the latest outgoing message. Response handling uses the server's "for" field rather
     * than this value.
     */
    private int                tag;

    // When app is launched due a notification click, we queue the action and
    // wait for register, since usually action is like answer or hangup, which
    // are queued until register is done
    private int                _queuedAction;

    // SDP zipt optimizer
    private ZiptSDPMangler ziptSDPMangler         = new ZiptSDPMangler();
    /**
     * Origins of calls rejected during a net call. The list is handed to onAfterNetCall and then
     * cleared, so a handler that keeps the reference will see it emptied.
     */
    private List<String>       ziptCallsWhenNetCall   = new ArrayList<String>();

    // SDP variables
    private int                iceCandidatesCount;
    /**
     * Set only by onIceConnectionChange: true in CONNECTED, false in any other state.
     */
    private boolean            iceConnected;
    /**
     * Fallback timer that createSDPOffer starts; it is cancelled when ICE gathering sends the SDP
     * first, and on disconnect.
     */
    private Timer              _sdpTimer;
    /**
     * Last SDP text and its lower-case type sent through sendSDP. onHold rebuilds the local
     * description from them, so they are cleared whenever a call ends.
     */
    private String             _localSDP, _localSDPtype;

    // Init ZiptClient
    public ZiptClient(Context context, String phoneNumber, String token, ZiptHandler ziptHandler)
    {
        // Only sets up objects; nothing touches the network until connect(). phoneNumber must not
        // be null, because removeIllegalCharacters calls contains on it.
        this._instance = this;
        this.phoneNumber = removeIllegalCharacters(phoneNumber);
        this.token = token;
        this.ziptHandler = ziptHandler;
        // The server address from Tools replaces the field's initial value before the TcpClient is
        // built with it.
        this.zipTServer = Tools.getSwitchUrl();
        // The TcpClient is built here but only started by connect(), which runs it on its own
        // thread.
        this.tcpClient = new TcpClient(zipTServer, Tools.switchPorts(zipTPorts), TcpClient.DEFAULT_CONNECTION_TIMEOUT_MS, 0, _instance);

        // Init and load peer connection factory
        if (PeerConnectionFactory.initializeAndroidGlobals(context.getApplicationContext(), true, true, false))
        {
            this.factory = new PeerConnectionFactory();
        }

        // Add application context, ice servers and initial state
        this.context = context.getApplicationContext();
        // Order matters only as the order the servers are listed to WebRTC: STUN first, then TURN
        // with UDP and TCP transports.
        this.iceServers.add(defaultSTUNServer());
        this.iceServers.add(defaultTURNServer(false));
        this.iceServers.add(defaultTURNServer(true));
        // clientState is left null here; answer() treats null as "not registered".
        this.callState = ZiptCallState.Disconnected;

        // Init alert manager, DTMF manager
        this.alertManager = new AlertManager();
        // The DTMF player plays digits received from the remote side; it is released in dispose().
        this.dtmfPlayer = new DtmfPlayer(false);

        // Parse ringtones
        this.ringtone = Uri.parse("android.resource://com.draronia.android/raw/ringtone");
        // Alert sounds are raw resources of the app package, addressed by android.resource URIs.
        this.ringback = Uri.parse("android.resource://com.draronia.android/raw/ringback");
        this.onhold = Uri.parse("android.resource://com.draronia.android/raw/onhold");
        this.busy = Uri.parse("android.resource://com.draronia.android/raw/busy");
        this.unavailable = Uri.parse("android.resource://com.draronia.android/raw/unavailable");

        // Init and set handler
        this.handler = new Handler();
    }

    // Connect client
    public synchronized void connect() {

        // Check if already enqueued or connected
        if (tcpClient.isStartingOrStarted())
        {
            // Already enqueued or connected to server
            return;
        }

        // Mark tcp client as enqueued
        tcpClient.setStarting(true);

        // Set client state
        this.clientState = ZiptClientState.Connecting;

        // connect is synchronized and checks isStartingOrStarted before setStarting, so repeated
        // calls from state(), connection(), answer() and hangup() start at most one connection
        // thread. The SDP timer reference is dropped so a new session starts without one.
        _sdpTimer = null;

        // Start new thread to connect and keep alive connection
        new Thread() {

            @Override
            public void run() {
                // tcpClient.run() keeps this thread busy for the life of the connection; the
                // handler methods below are what it reports back to.
                Log.d(TAG, "Start Zipt client tcp connection!");

                // Run client
                tcpClient.run();
            }

        }.start();
    }

    // Dispose of client
    public void dispose() {

        // Dispose DTMF player
        if (dtmfPlayer != null) {
            // Only the DTMF player is released; the socket and peer connection are closed by
            // disconnect() and hangup().
            dtmfPlayer.dispose();
        }
    }

    // Disconnect client
    public void disconnect() {

        // Reset variables
        this._inCall = false;
        // Call data is cleared first so a later onHold or sendSDP cannot reuse the previous call's
        // SDP.
        this._localSDP = null;
        this._localSDPtype = null;
        this._onHold = false;

        // Stop sdp timer
        if (_sdpTimer != null) {
            _sdpTimer.cancel();
            _sdpTimer = null;
        }

        // Try unregister
        unregister();

        // Disconnect tcp client connection with zipt server
        if (tcpClient != null) {
            // Runs after unregister() so the unregister message is written while the socket is
            // still open; the reply may never be processed once it closes.
            tcpClient.disconnect();
        }

        // Close local video
        closeLocalVideo();

        // Handle disconnected
        handleDisconnected();
    }

    // Handle disconnected
    private void handleDisconnected() {

        // Reset audio and video track
        this.localVideo = null;
        // Only drops the references to the tracks; disposal is done by stopPeerConnection and
        // closeLocalVideo.
        this.remoteVideo = null;
    }

    // Debug function
    private void debug(String msg)
    {
        // Snapshot of the main state fields appended to every debug line.
        String flags = "flags=[_inCall=" + _inCall + ", _ziptCall=" + _ziptCall + ",_inProgress=" + _inProgress + ",_sdpReceived=" + _sdpReceived + ",ziptClientState=" + clientState + ",ziptCallState=" + callState + ",ziptCallDirection=" + callDirection + ",phoneNumber=" + phoneNumber + ",remotePhoneNumber=" + remotePhoneNumber;
        Log.d(TAG_DEBUG, msg + " " + flags);
    }

    // Set if current active call is a net call
    public void setIsOnNetCall(boolean val)
    {
        // Example: two calls from +A and +B arrive while the flag is true, so the list holds [+A,
        // +B]; setting it to false passes that list to onAfterNetCall and then clears it. Setting
        // false with an empty list does nothing more.
        this.isOnNetCall = val;
        debug("NET_CALL, Net call flag set to: " + this.isOnNetCall);

        debug("NET_CALL, ziptCallsWhenNetCall: " + this.ziptCallsWhenNetCall);

        // If net call is finished then pass queued messages to ZiptService
        if (!val && this.ziptCallsWhenNetCall.size() > 0)
        {
            if (this.ziptHandler != null) {
                this.ziptHandler.onAfterNetCall(this.ziptCallsWhenNetCall);
            }

            this.ziptCallsWhenNetCall.clear();
        }
    }

    // Register
    void register() {

        // Set
        this.tag = TAG_MSG_REGISTER;

        // Update client state
        this.clientState = ZiptClientState.Registering;

        // Write message
        JSONObject msg = new JSONObject();
        // A null token is sent as an empty string. A failed write is only logged, and clientState
        // stays Registering until a result or error for "register" arrives.
        try {
            msg.put("msg", "register");
            msg.put("origin", this.phoneNumber);
            msg.put("token"
                    , this.token != null ? this.token : "");
            msg.put("type", "android");
            // write reports whether the message went out; nothing retries it.
            boolean res = this.tcpClient.write(String.valueOf(msg));
            if (res) {
                debug("Written: " + msg);
            }
            else {
                debug("NOT written !!: " + msg);
            }
        }
        catch (JSONException e) {
            Log.e(TAG, "Error registering", e);
        }
    }

    // Unregister
    void unregister()
    {
        // Update client state
        this.tag = TAG_MSG_UNREGISTER;

        // Moves to Unregistered on an ok result and back to Connected on an error reply.
        this.clientState = ZiptClientState.Unregistering;

        // Write message
        JSONObject msg = new JSONObject();
        try {
            msg.put("msg", "unregister");
            msg.put("origin", this.phoneNumber);
            boolean res = this.tcpClient.write(String.valueOf(msg));
            if (res) {
                debug("Written: " + msg);
            }
            else {
                debug("NOT written !!: " + msg);
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "Error unregistering", e);
        }
    }

    // Token
    void token(String token)
    {
        // Update token
        this.token = token;

        // Update tag
        this.tag = TAG_MSG_TOKEN;

        // Write message
        JSONObject msg = new JSONObject();
        // The new token is stored before sending, so the next register() after a reconnect also
        // carries it. The message is written whatever the clientState is.
        try {
            msg.put("msg", "token");
            msg.put("origin", this.phoneNumber);
            msg.put("token", token == null ? "" : token);
            msg.put("type", "android");
            boolean res = this.tcpClient.write(String.valueOf(msg));
            if (res) {
                debug("Written: " + msg);
            }
            else {
                debug("NOT written !!: " + msg);
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "Error updating token", e);
        }
    }

    // Get timestamp
    private long now()
    {
        // Milliseconds since the epoch, the same clock used for backgroundStartTime.
        return new Date().getTime();
    }

    // State (background / foreground monitoring)
    void state(boolean isBackground)
    {
        // Calls during an active call are ignored, so backgrounding the app mid-call keeps the
        // connection and starts no monitor.
        debug("STATE CALLED, isBackground: " + isBackground);

        // Do nothing if we are in call
        if (_inCall) return;

        if (isBackground)
        {
            // Go to background
            backgroundStartTime = new Date().getTime();

            // The start time is recorded before the monitor starts, so its first check already
            // measures from this moment.
            backgroundMonitor = new BackgroundMonitor();
            backgroundMonitor.start();

            debug("Background state monitor started");
        }
        else
        {
            // Go to foreground
            if (backgroundMonitor != null)
            {
                // Interrupting wakes the monitor from its sleep and ends its loop.
                backgroundMonitor.interrupt();
            }

            // Zero is the "in foreground" marker tested by connection() and by the monitor.
            backgroundStartTime = 0;

            // Reconnect
            connect();

            debug("Background state monitor stopped");
        }
    }

    // Connection (connectivity changes)
    void connection(boolean isConnected)
    {
        // If we are not in background and connection gets back, reconnect
        if (isConnected && backgroundStartTime == 0)
        {
            // Reconnects only in the foreground; in the background a restored network waits until
            // state(false) calls connect().
            connect();
        }
    }

    // Push
    void push(String msg)
    {
        // A payload that is not valid JSON leaves an empty object, so reading "msg" throws,
        // msgType stays "", and handleResponse receives the empty object, where its own catch logs
        // the failure.
        JSONObject jsonMessage = new JSONObject();
        try
        {
            jsonMessage = new JSONObject(msg);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        String msgType = "";
        try
        {
            msgType = (String)jsonMessage.get("msg");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // A pushed "call" is handled only when no call is active, so it cannot overwrite
        // remotePhoneNumber, direction or state of a call in any other state.
        if ("call".equalsIgnoreCase(msgType))
        {
            // Check if current state is disconnected before handling response
            if (this.callState == ZiptCallState.Disconnected)
            {
                // Handle response
                handleResponse(jsonMessage);
            }
            else
            {
                Log.d(TAG, "Push message with call action arrived, but callState is: " + this.callState);
            }
        }
        else
        {
            // Handle response
            handleResponse(jsonMessage);
        }
    }

    /**
     * Starts the ringback only while a call exists and arms the 45 s alert timeout so the sound
     * cannot play forever.
     */
    void startRingback() {
        // Start ringback
        if (callState != ZiptCallState.Disconnected) {
            debug("DEBUG STARTING RINGBACK!");
            alertManager.start(context, ringback, true, false);
            startMonitorAlert();
        } else {
            debug("SKIPPING AND NOT STARTING RINGBACK! Call is disconnected.");
        }
    }

    /**
     * If the call is already Disconnected, it reports onHangup(null) directly; this path does not
     * go through the hangingUp guard.
     */
    void startRingtone() {
        // Start ringtone
        if (callState != ZiptCallState.Disconnected) {
            debug("DEBUG STARTING RINGTONE!");
            alertManager.start(context, ringtone, true, true);
            startMonitorAlert();
        } else {
            debug("SKIPPING AND NOT STARTING RINGTONE! Call is disconnected.");
            // Hangup if ziptHandler is present
            if (this.ziptHandler != null) {
                debug("IMMEDIATELY HANGING UP CALL, ringtone requested but call is already disconnected!");
                this.ziptHandler.onHangup(null);
            }
        }
    }

    void startOnHold()
    {
        Log.d("HOLD_DEBUG", "DEBUG STARTING ON_HOLD!");
        // Uses a five-argument start of AlertManager that the other tones do not use.
        alertManager.start(context, onhold, true, false, 5000);
    }

    void stopOnHold()
    {
        Log.d("HOLD_DEBUG", "DEBUG STOPPING ON_HOLD!");
        alertManager.stop(context);
    }

    /**
     * Busy and unavailable tones start no alert timeout.
     */
    void startBusy() {

        // Start busy tone
        debug("DEBUG BUSY MSG!");
        alertManager.start(context, busy, false, false);
    }

    void startUnavailable() {

        // Start unavailable tone
        debug("DEBUG UNAVAILABLE MSG!");
        alertManager.start(context, unavailable, false, false);
    }

    void onHold(boolean hold, boolean propagate)
    {
        // Needs an active call, an SDP already sent through sendSDP, and a live peer connection;
        // otherwise the request is dropped and nothing is sent, even when propagate is true.
        if (this._inCall && this._localSDP != null && this.peerConnection != null)
        {
            // Only the outgoing side re-applies its local description; an incoming call only
            // forwards the hold message when propagate is true.
            if (this.callDirection == ZiptCallDirection.Outgoing)
            {
                // On hold sdp
                tag = TAG_MSG_HOLD;
                _onHold = hold;
                SessionDescription r;
                if (hold)
                {
                    // Hold swaps in the mangler's hold version of the stored SDP; _localSDPtype is
                    // "offer" or "answer" in lower case, as fromCanonicalForm expects.
                    r = new SessionDescription(
                            SessionDescription.Type.fromCanonicalForm(_localSDPtype),
                            this.ziptSDPMangler.getLocalHoldSDP(_localSDP));
                }
                else
                {
                    r = new SessionDescription(
                            SessionDescription.Type.fromCanonicalForm(_localSDPtype),
                            _localSDP);
                }

                // The result comes back through onSetSuccess or onSetFailure; for an outgoing call
                // onSetSuccess does nothing more.
                this.peerConnection.setLocalDescription(this, r);
            }

            // False when the change came from the remote "hold" message, so that change is not
            // echoed back.
            if (propagate)
            {
                // Send hold command to the remote side
                this.hold(hold);
            }
        }
    }

    void hold(boolean hold)
    {
        //Write message
        JSONObject msg = new JSONObject();
        try
        {
            msg.put("msg", "hold");
            msg.put("origin", this.phoneNumber);
            msg.put("destination", this.remotePhoneNumber);
            // hold is sent as the string "true" or "false"; incoming hold messages are read with
            // getBoolean, which accepts that form.
            msg.put("hold", hold ? "true" : "false");
            this.tcpClient.write(String.valueOf(msg));
        }
        catch (JSONException e)
        {
            Log.e(TAG, "Error sending ping", e);
        }
    }

    // Send ping to keep alive TCP connection
    private void sendPing()
    {
        // Write message
        JSONObject msg = new JSONObject();
        // Sent by the heartbeat every 20 s; the write result is ignored and the reply "pong" is
        // only kept out of the log.
        try
        {
            msg.put("msg", "ping");
            msg.put("origin", this.phoneNumber);
            this.tcpClient.write(String.valueOf(msg));
        }
        catch (JSONException e)
        {
            Log.e(TAG, "Error sending ping", e);
        }
    }

    // Call
    public void call(String number, boolean video, boolean ziptCall)
    {
        // State is reset before anything is sent, including hangingUp, so this call's hangup can
        // report onHangup once.
        debug("Calling " + number);

        // Update
        this.tag = TAG_MSG_CALL;
        this._ziptCall = ziptCall;
        this._inCall = true;
        this._inProgress = false;
        this._sdpReceived = false;
        this.hangingUp.set(false);
        debug("MAKING CALL hangingUp set to: " + this.hangingUp);
        this.videoCall = video;

        // Normalises before removing separators. Example: "0044 123-456" becomes "+44 123-456",
        // keeps its "+", and removeIllegalCharacters gives "+44123456"; "12345" becomes "+12345".
        if (number.startsWith("00"))
        {
            number = '+' + number.substring(2);
        }

        if (!number.startsWith("+"))
        {
            number = '+' + number;
        }

        // Start peer connection
        startPeerConnection(_ziptCall, _ziptCall == true ? false : true);

        // The peer connection is already built when the call message goes out, so an offer can be
        // created as soon as the server replies.
        this.remotePhoneNumber = removeIllegalCharacters(number);
        this.callDirection = ZiptCallDirection.Outgoing;
        this.callState = ZiptCallState.Calling;

        // Write message
        try
        {
            JSONObject msg = new JSONObject();

            msg.put("msg", "call");
            msg.put("origin", phoneNumber);
            msg.put("destination", this.remotePhoneNumber);
            msg.put("video", video ? "true" : "false");
            msg.put("ziptCall", ziptCall ? "true" : "false");

            boolean res = this.tcpClient.write(String.valueOf(msg));
            if (res) {
                debug("Written: " + msg);
            }
            else {
                debug("NOT written !!: " + msg);
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "Error calling", e);
        }
    }

    /**
     * Removes only hyphens and spaces; other characters are kept, and a null number throws.
     */
    private String removeIllegalCharacters(String number) {
        if (number.contains("-")) {
            number = number.replaceAll("-", "");
        }
        if (number.contains(" ")) {
            number = number.replaceAll(" ", "");
        }
        return number;
    }

    // Answer
    public void answer()
    {
        // Before registration, including a null clientState, the answer is queued and connect() is
        // called; the register result replays answer() with the queue cleared.
        debug("Answering..., clientState: " + this.clientState);

        // Check if action must be queued for registration
        if (this.clientState != ZiptClientState.Registered)
        {
            this._queuedAction = TAG_MSG_ANSWER;

            debug("Answering..., TAG_MSG_ANSWER queued and connecting...");

            // Connect client only
            this.connect();

        }
        else
        {
            // Answer
            debug("Answering...");

            // Clears any old local SDP so onHold cannot reuse it before this call's SDP is sent.
            this.tag = TAG_MSG_ANSWER;
            this._inCall = true;
            this._localSDP = null;
            this._localSDPtype = null;

            debug("ALERT_DEBUG, answer called");
            // Cancels the alert timeout and stops the ringtone before the media path is rebuilt.
            stopMonitorAlert();
            alertManager.stop(this.context);

            // Stop and restart ice/stun server
            this.stopPeerConnection();

            // Start peer connection
            this.startPeerConnection(this._ziptCall, false);

            // The incoming side builds its peer connection only now; the remote sdp_offer then
            // goes to setRemoteDescription and onSetSuccess creates the answer.
            this.callState = ZiptCallState.Connecting;

            JSONObject msg = new JSONObject();
            try
            {
                msg.put("msg", "answer");
                msg.put("origin", phoneNumber);
                msg.put("destination", remotePhoneNumber);

                boolean res = this.tcpClient.write(String.valueOf(msg));
                if (res) {
                    debug("Written: " + msg);
                }
                else {
                    debug("NOT written !!: " + msg);
                }
            }
            catch (JSONException e)
            {
                Log.e(TAG, "Error answering call", e);
            }
        }
    }

    // Hangup
    public void hangup()
    {
        // Queuing applies only to an incoming call still ringing while not registered, so the
        // register result can send the hangup; any other case tears down at once.
        debug("Hanging-up..., clientState: " + this.clientState);

        // Check if action must be queued for registration
        if ((this.callState == ZiptCallState.Ringing) && (this.callDirection == ZiptCallDirection.Incoming) && this.clientState != ZiptClientState.Registered)
        {
            this._queuedAction = TAG_MSG_HANGUP;

            debug("Hanging-up..., TAG_MSG_HANGUP queued and connecting...");

            // Connect client only
            this.connect();
        }
        else
        {
            // Hangup
            debug("Hanging-up...");

            this.tag = TAG_MSG_HANGUP;
            // was in call
            boolean wasInCall = this.callState == ZiptCallState.Connecting || this.callState == ZiptCallState.Incall;
            // Both flags are captured before the state is reset because the message built below
            // depends on them.
            debug("wasInCall:" + wasInCall);
            // was incoming
            boolean wasIncoming = this.callDirection == ZiptCallDirection.Incoming;
            debug("wasIncoming:" + wasIncoming);

            // Local teardown, alert stop and onHangup all happen before the hangup message is
            // written, so a write failure does not delay the local end of the call.
            this._inCall = false;
            this._localSDP = null;
            this._localSDPtype = null;

            // Reset audio and video track
            this.localVideo = null;
            this.remoteVideo = null;

            // Stop peer connection
            stopPeerConnection();

            this.callState = ZiptCallState.Disconnecting;
            this.callState = ZiptCallState.Disconnected;

            debug("ALERT_DEBUG, hangup called");
            stopMonitorAlert();
            alertManager.stop(this.context);

            // Reset local video
            closeLocalVideo();

            if (this.ziptHandler != null) {
                debug("DOUBLE_HANGUP, onHangup click!, hangingUp: " + this.hangingUp);

                // Only the first of hangup, phoneHangup or a remote hangup to get here reports
                // onHangup for this call.
                if (this.hangingUp.compareAndSet(false, true))
                {
                    debug("DOUBLE_HANGUP, Really calling onHangup!");

                    this.ziptHandler.onHangup(null);
                }
            }

            JSONObject msg = new JSONObject();
            try {
                msg.put("msg", "hangup");
                msg.put("origin", phoneNumber);
                msg.put("destination", remotePhoneNumber);

                // Example: rejecting a ringing incoming call gives wasIncoming true and wasInCall
                // false, so CALL_REJECTED is added; ending an answered call or cancelling an
                // outgoing one sends no code.
                if (wasIncoming && !wasInCall)
                    msg.put("code", "CALL_REJECTED");

                boolean res = this.tcpClient.write(String.valueOf(msg));
                if (res) {
                    debug("Written: " + msg);
                }
                else {
                    debug("NOT written !!: " + msg);
                }
            }
            catch (JSONException e)
            {
                Log.e(TAG, "Error hanging-up call", e);
            }
        }
    }

    // DTMF
    public void dtmf(String phoneNumber, String remotePhoneNumber, String key)
    {
        // Origin and destination come from the arguments, not from the stored numbers.
        debug("Sending dtmf " + key + " to " + remotePhoneNumber);

        // Outside Incall the key is dropped without a message or error.
        if (this.callState == ZiptCallState.Incall)
        {
            this.tag = TAG_MSG_DTMF;

            // Send dtmf
            JSONObject msg = new JSONObject();
            try {
                msg.put("msg", "dtmf");
                msg.put("origin", phoneNumber);
                msg.put("destination", remotePhoneNumber);
                msg.put("key", key);
                boolean res = this.tcpClient.write(String.valueOf(msg));
                if (res) {
                    debug("Written: " + msg);
                }
                else {
                    debug("NOT written !!: " + msg);
                }

            }
            catch (JSONException e)
            {
                Log.e(TAG, "Error sending dtmf", e);
            }
        }
    }

    // Phone hangup
    private void phoneHangup(String error)
    {
        // Local teardown for failures. It sends nothing to the server and leaves _inCall to its
        // callers.
        this.callState = ZiptCallState.Disconnected;

        stopPeerConnection();

        // Reset local video
        closeLocalVideo();

        debug("ALERT_DEBUG, phoneHangup called");
        stopMonitorAlert();
        alertManager.stop(this.context);

        // Passes the error text to onHangup, guarded so that only one report is made per call.
        if (this.ziptHandler != null) {
            debug("DOUBLE_HANGUP, phoneHangup!, hangingUp: " + this.hangingUp);

            if (this.hangingUp.compareAndSet(false, true)) {
                debug("DOUBLE_HANGUP, Really calling onHangup!");

                this.ziptHandler.onHangup(error);
            }
        }
    }

    // Parse from string to tag int
    private int parseTag(String tag)
    {
        // Any other or null value gives -1 and ends in the default branch; "ice", "token",
        // "sdp_offer" and "sdp_answer" replies map to -1 too.
        return "register".equals(tag) ? TAG_MSG_REGISTER : "unregister".equals(tag) ? TAG_MSG_UNREGISTER : "call".equals(tag) ? TAG_MSG_CALL : "answer".equals(tag) ? TAG_MSG_ANSWER : "hangup".equals(tag) ? TAG_MSG_HANGUP : "dtmf".equals(tag) ? TAG_MSG_DTMF : -1;
    }

    // Handle response
    private void handleResponse(JSONObject response) {

        // Catch every exception to avoid crashes due to uncatched exceptions
        boolean isPong = false;
        // Dispatches on "msg". Any exception from a missing field, a bad number or a WebRTC call
        // is caught at the end, so one bad message is logged and the next is handled normally.
        try {

            // Ignore print if message is a pong
            isPong = ("pong".equals(response.getString("msg")) ? true : false);

            if (!isPong) {
                debug("Got data from server: " + response);
            }

            // Check type
            if ("result".equals(response.getString("msg")) && "ok".equals(response.getString("result"))) {

                // Response
                int tag = parseTag(response.getString("for"));

                // Only replies with result "ok" reach this switch; any other result value falls
                // through to the "error" check and is ignored.
                switch (tag) {

                    // Register
                    case TAG_MSG_REGISTER:
                        debug("Response TAG_MSG_REGISTER");
                        // Registration is the point where queued actions from notification clicks
                        // can run.
                        this.clientState = ZiptClientState.Registered;
                        if (this.ziptHandler != null) this.ziptHandler.onRegistered();

                        // Check if had queued actions
                        if (this._queuedAction > 0)
                        {
                            debug("Handling _queuedAction: " + this._queuedAction);

                            switch (this._queuedAction)
                            {

                                // Answer
                                case TAG_MSG_ANSWER:
                                    // The queue is cleared before the replay, so answer() or
                                    // hangup() sees Registered and does not queue itself again.
                                    // The early return also skips the final log line.
                                    this._queuedAction = 0;
                                    this.answer();
                                    return;

                                // Hangup
                                case TAG_MSG_HANGUP:
                                    this._queuedAction = 0;
                                    this.hangup();
                                    return;
                            }

                            // Reset
                            this._queuedAction = 0;
                            // Any other queued value is discarded.
                            debug("Resetted _queuedAction to 0");
                        }

                        break;

                    case TAG_MSG_UNREGISTER:
                        debug("Response TAG_MSG_UNREGISTER");
                        this.clientState = ZiptClientState.Unregistered;
                        if (this.ziptHandler != null) this.ziptHandler.onUnregistered();
                        break;

                    case TAG_MSG_CALL:
                        debug("Response TAG_MSG_CALL");

                        // The server accepted our call. Ringing is not set if an answer already
                        // moved the call to Connecting or Incall.
                        if (this.callState != ZiptCallState.Incall && this.callState != ZiptCallState.Connecting) {
                            this.callState = ZiptCallState.Ringing;
                        }
                        // Non-zipt calls create their offer now; zipt calls create it when the
                        // remote "answer" message arrives.
                        if (!_ziptCall) {
                            this.createSDPOffer();
                        }
                        break;

                    case TAG_MSG_ANSWER:
                        debug("Response TAG_MSG_ANSWER");
                        // Server confirmed our answer; the SDP exchange still follows.
                        this.callState = ZiptCallState.Connecting;

                        if (this.ziptHandler != null) this.ziptHandler.onAnswer();
                        break;

                    case TAG_MSG_HANGUP:
                        debug("Response TAG_MSG_HANGUP");

                        // Our hangup was confirmed; the rest of the teardown was already done in
                        // hangup().
                        this.callState = ZiptCallState.Disconnected;
                        this._inCall = false;

                        // Reset local video
                        closeLocalVideo();
                        break;

                    // DTMF
                    case TAG_MSG_DTMF:
                        debug("Response TAG_MSG_DTMF");
                        break;

                    default:
                        debug("Response TAG (nothing done on response): " + (tag == TAG_MSG_ICE ? "TAG_MSG_ICE" : (tag == TAG_MSG_TOKEN ? "TAG_MSG_TOKEN" : tag)));
                }

                // Error handling
            } else if ("error".equals(response.getString("msg"))) {

                // Handle error
                int tag = parseTag(response.getString("for"));
                switch (tag) {

                    // Register
                    case TAG_MSG_REGISTER:
                        // A failed register or unregister returns to Connected without retrying.
                        this.clientState = ZiptClientState.Connected;
                        break;

                    case TAG_MSG_UNREGISTER:
                        this.clientState = ZiptClientState.Connected;
                        this.handleDisconnected();
                        break;

                    // Call / Answer
                    case TAG_MSG_CALL:
                    // A failed call or answer tears the media down; the hangup notice comes from
                    // the code or error field below.
                    case TAG_MSG_ANSWER:
                        this.callState = ZiptCallState.Disconnected;
                        stopPeerConnection();
                        break;

                    // Hangup
                    case TAG_MSG_HANGUP:
                        this.callState = ZiptCallState.Disconnected;
                        break;
                }

                // Hangup with the error
                if (response.has("code")) {
                    // A non-empty "code" takes priority over "error"; either runs phoneHangup so
                    // the handler gets the reason once. A reply with neither only changes state.
                    String code = response.getString("code");
                    if (!TextUtils.isEmpty(code)) {
                        debug("DOUBLE_HANGUP, phoneHangup calling, code: (" + code + "), response error!");
                        phoneHangup(code);
                        this._inCall = false;
                        this._localSDP = null;
                        this._localSDPtype = null;
                    }
                } else if (response.has("error")) {
                    String error = response.getString("error");
                    if (!TextUtils.isEmpty(error)) {
                        debug("DOUBLE_HANGUP, phoneHangup calling, response error!");
                        phoneHangup(error);
                        this._inCall = false;
                        this._localSDP = null;
                        this._localSDPtype = null;
                    }
                }

                // Received call
            } else if ("call".equals(response.getString("msg"))) {
                // Every call received from the server is marked as a zipt call, so its SDP and ICE
                // are sent as soon as they are made.
                this._ziptCall = true;
                this._inCall = true;
                this._inProgress = false;
                this._sdpReceived = false;
                this.hangingUp.set(false);
                debug("MSG CALL hangingUp set to: " + this.hangingUp);
                this.remotePhoneNumber = response.getString("origin");
                this.callDirection = ZiptCallDirection.Incoming;
                this.callState = ZiptCallState.Ringing;
                // "video" must be present: without it this throws after the fields above are set,
                // and the outer catch ends handling before any handler callback.
                this.videoCall = Boolean.parseBoolean(response.getString("video"));

                debug("NET_CALL Incoming call, isOnNetCall: " + this.isOnNetCall);

                // On net call do nothing if a call arrives
                if (this.isOnNetCall) {
                    debug("NET_CALL, silently skipping onIncoming");

                    // The caller is recorded for onAfterNetCall and hangup() rejects the call. If
                    // this came by push before registering, hangup() queues instead and connects.
                    this.ziptCallsWhenNetCall.add(this.remotePhoneNumber);

                    debug("NET_CALL, silently hanging-up call on onIncoming");
                    this.hangup();
                } else {
                    if (this.ziptHandler != null) {
                        this.ziptHandler.onIncoming(this.remotePhoneNumber, this.videoCall);
                    }
                }

                // Answer
            } else if ("answer".equals(response.getString("msg"))) {
                // The remote side answered our call. Zipt calls create the offer now; other calls
                // go straight to Incall, as their offer was made when the server accepted the
                // call.
                this.callState = ZiptCallState.Connecting;

                if (_ziptCall) {
                    this.createSDPOffer();
                } else {
                    this.callState = ZiptCallState.Incall;
                }

                debug("ALERT_DEBUG, answer msg called");
                stopMonitorAlert();
                alertManager.stop(this.context);

                if (this.ziptHandler != null) this.ziptHandler.onAnswer();

                // Hangup
            } else if ("hangup".equals(response.getString("msg"))) {
                // If it's an incoming call and it's ringing we delay handling the hangup
                if (callState == ZiptCallState.Ringing && callDirection == ZiptCallDirection.Incoming) {
                    // A remote hangup while our incoming call still rings is handled 700 ms later
                    // on its own thread, with the same teardown as below but no error text.
                    debug("DELAYING HANGUP MESSAGE FOR 700 ms!!");

                    Thread t = new Thread() {
                        @Override
                        public void run() {

                            try {
                                //Wait extra 700 ms!!
                                Thread.sleep(700);
                            }
                            catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            debug("RUNNING DELAYED HANGUP MESSAGE!");
                            // Runs on the delay thread, so these fields change outside the TCP
                            // handling thread.
                            callState = ZiptCallState.Disconnected;
                            tag = TAG_MSG_HANGUP;

                            _inCall = false;

                            stopPeerConnection();

                            // Reset local video
                            closeLocalVideo();

                            debug("ALERT_DEBUG, hangup msg called");
                            stopMonitorAlert();
                            alertManager.stop(context);

                            if (ziptHandler != null) {
                                debug("DOUBLE_HANGUP, msg hangup!, hangingUp: " + hangingUp);

                                if (hangingUp.compareAndSet(false, true)) {
                                    debug("DOUBLE_HANGUP, Really calling onHangup!");

                                    ziptHandler.onHangup(null);
                                }
                            }
                        }
                    };
                    t.start();
                } else {
                    // Any other remote hangup tears down at once.
                    debug("CALLING IMMEDIATE HANGUP MESSAGE!");
                    String rejectedMsg = null;
                    // A remote hangup while our outgoing call rings is reported as CALL_REJECTED
                    // unless the message has its own reason.
                    if (callState == ZiptCallState.Ringing && callDirection == ZiptCallDirection.Outgoing) {
                        rejectedMsg = "CALL_REJECTED";
                    }
                    callState = ZiptCallState.Disconnected;

                    tag = TAG_MSG_HANGUP;

                    _inCall = false;

                    stopPeerConnection();

                    // Reset local video
                    closeLocalVideo();

                    debug("ALERT_DEBUG, hangup msg called");
                    stopMonitorAlert();
                    alertManager.stop(context);

                    if (ziptHandler != null) {
                        debug("DOUBLE_HANGUP, msg hangup!, hangingUp: " + hangingUp);

                        if (hangingUp.compareAndSet(false, true)) {
                            debug("DOUBLE_HANGUP, Really calling onHangup!");

                            String error;
                            // Reason priority is "text", then "code", then the rejection marker;
                            // for example, a message with only a code passes that code to
                            // onHangup.
                            if (response.has("text")) {
                                error = response.getString("text");
                            } else if (response.has("code")) {
                                error = response.getString("code");
                            } else {
                                error = rejectedMsg;
                            }

                            debug("DOUBLE_HANGUP, phoneHangup, hangup error message: " + error);

                            ziptHandler.onHangup(error);
                        }
                    }
                }

                // SDP offer
            } else if ("sdp_offer".equals(response.getString("msg"))) {
                // For low-bandwidth video, the remote offer's video bitrate is set to "300" by the
                // mangler before it is applied.
                String sdp = response.getString("sdp");
                if (videoCall) {

                    if (isLowBandwidth()) {
                        debug("LOW BANDWIDTH VIDEO CALL USED!");
                        sdp = this.ziptSDPMangler.setVideoBitrate(sdp, "300");
                    } else {
                        debug("HIGH BANDWIDTH VIDEO CALL USED!");
                    }
                }
                SessionDescription description = new SessionDescription(SessionDescription.Type.OFFER, sdp);
                // peerConnection must exist here, which answer() ensures; a null throws and the
                // outer catch logs it. onSetSuccess then creates the answer for an incoming call.
                this.peerConnection.setRemoteDescription(this, description);

                // SDP progress
            } else if ("sdp_progress".equals(response.getString("msg"))) {

                // Early media: the ringback stops because the remote side now supplies audio.
                debug("ALERT_DEBUG, sdp_progress msg called");
                stopMonitorAlert();
                alertManager.stop(this.context);

                // The early answer is applied at once; _sdpReceived stops the final sdp_answer
                // from being applied a second time, and _inProgress makes ICE CONNECTED move to
                // Progress.
                this._inProgress = true;
                this._sdpReceived = true;
                String sdp = response.getString("sdp");
                SessionDescription description = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
                this.peerConnection.setRemoteDescription(this, description);

                // SDP answer
            } else if ("sdp_answer".equals(response.getString("msg"))) {

                // For low-bandwidth video the remote answer gets bitrate "100", lower than the
                // "300" used for offers.
                String sdp = response.getString("sdp");

                if (videoCall) {

                    if (isLowBandwidth()) {
                        debug("LOW BANDWIDTH VIDEO CALL USED!");
                        sdp = this.ziptSDPMangler.setVideoBitrate(sdp, "100");
                    } else {
                        debug("HIGH BANDWIDTH VIDEO CALL USED!");
                    }
                }

                SessionDescription description = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
                // Skipped when sdp_progress already set a remote answer.
                if (!_sdpReceived) {
                    this._sdpReceived = true;
                    this.peerConnection.setRemoteDescription(this, description);
                }

                // The final answer after early media moves the call from Progress to Incall.
                if (this._inProgress) {
                    this._inProgress = false;
                    this.callState = ZiptCallState.Incall;
                }

                // If received sdp answer and not from ziptCall and handler was set then call onAnswer
                if (!_ziptCall && this.ziptHandler != null) {
                    this.ziptHandler.onAnswer();
                }
                // Ice candidate
            } else if ("ice".equals(response.getString("msg"))) {
                String id = response.getString("id");
                String label = response.getString("label");
                String candidate = response.getString("candidate");
                // The "label" field must be numeric; NumberFormatException ends in the outer catch
                // and the candidate is lost.
                IceCandidate iceCandidate = new IceCandidate(id, Integer.parseInt(label), candidate);
                boolean added = this.peerConnection.addIceCandidate(iceCandidate);
                Log.d(TAG, "Ice candidate added: " + added);

                // Balance
            } else if ("balance".equals(response.getString("msg"))) {

                // Balance
                String data = response.getString("data");
                // The payload is base64 JSON decoded as UTF-8; missing fields are passed to the
                // handler as empty strings.
                String value = new String(Base64.decode(data), "UTF-8");
                JSONObject json = new JSONObject(value);

                String balance = getBalance(json);
                String bundleMinutes = getBundleMinutes(json);

                if (this.ziptHandler != null) {
                    this.ziptHandler.onBalance(balance, bundleMinutes);
                }
            } else if ("hold".equals(response.getString("msg"))) {

                Log.d("ZIPT_CLIENT_DEBUG", "HOLD MESSAGE!");
                // onHold(hold, false) does not echo the change back; the handler is told even if
                // onHold had no call to change.
                boolean hold = response.getBoolean("hold");
                Log.d("ZIPT_CLIENT_DEBUG", "HOLD MESSAGE! hold? " + hold);

                // Set new on hold
                onHold(hold, false);

                // Notify hold to zipt service
                if (this.ziptHandler != null) {
                    this.ziptHandler.onHold(hold);
                }
            } else if ("dtmf".equals(response.get("msg"))) {

                // A DTMF key from the remote side is played locally through the DTMF player.
                Log.d("ZIPT_CLIENT_DEBUG", "DTMF MESSAGE!");
                String key = response.getString("key");
                Log.d("ZIPT_CLIENT_DEBUG", "DTMF MESSAGE! key? " + key);

                onDtmf(key);
            }
        } catch (Throwable t) {
            // Catching Throwable keeps any handling failure inside this method, even if it leaves
            // state half updated.
            Log.e(TAG, "Error handling response:" + response, t);
        }

        // Do not log pong, otherwise too verbose
        if (!isPong) {
            debug("After response handled");
        }
    }

    /**
     * 750 is the second argument to DtmfPlayer.start, with the key to play.
     */
    private void onDtmf(String key) {
        this.dtmfPlayer.start(key, 750);
    }

    // Parse balance
    private String getBalance(JSONObject json)
    {
        // Example: {"balance":"5.00"} gives "5.00"; a missing key or a null object gives "".
        if (json != null && json.has("balance"))
        {
            try
            {
                return json.getString("balance");
            }
            catch (JSONException e)
            {
                Log.d(TAG, "Error parsing balance", e);
            }
        }
        return "";
    }

    // Parse bundle minutes
    private String getBundleMinutes(JSONObject json) {

        // The bundle value sits one level down, as in {"bundles":{"balance":"120"}}, which gives
        // "120"; anything else gives "".
        if (json != null && json.has("bundles")) {

            try {
                JSONObject bundles = json.getJSONObject("bundles");
                if (bundles != null && bundles.has("balance")) {

                    return bundles.getString("balance");
                }
            }
            catch (JSONException e) {
                Log.d(TAG, "Error parsing balance", e);
            }
        }
        return "";
    }

    @Override
    public void didReceiveData(String message) {
        // Handle response
        try {
            // Each message from TcpClient must be one JSON object; text that fails to parse is
            // logged and dropped.
            JSONObject response = new JSONObject(message);
            this.handleResponse(response);
        }
        catch (Throwable t) {
            Log.e(TAG, "Error handling response: [" + message + "]", t);
        }
    }

    @Override
    public void didDisconnect(Exception ex) {

        // Log
        debug("Disconnected from signaling server!");
        // Stops the heartbeat and the SDP timer and clears call data. The peer connection is left
        // as is, and nothing reconnects here; reconnection waits for state(false),
        // connection(true), answer() or hangup().
        Log.d(TAG, "Zipt client disconnected!");

        // Interrupt current hearbeat
        if (this.heartbeat != null) {
            this.heartbeat.interrupt();
        }

        // Stop sdp sending
        if (this._sdpTimer != null) {
            this._sdpTimer.cancel();
            this._sdpTimer = null;
        }

        // Update client state
        this.clientState = ZiptClientState.Disconnected;

        // Handle disconnect
        handleDisconnected();

        // Reset client variables
        this._inCall = false;
        this._localSDP = null;
        this._localSDPtype = null;
    }

    @Override
    public void didConnect() {

        // Log
        debug("Connected to signaling server!");

        // Update client state
        this.clientState = ZiptClientState.Connected;

        // Create hearbeat
        this.heartbeat = new Heartbeat();
        // A new heartbeat starts on each connection, after the previous one was interrupted in
        // didDisconnect.
        this.heartbeat.start();

        // Register current account
        register();
    }

    // Media constants
    private MediaConstraints zipt_mediaConstraints()
    {
        // Used for both createOffer and createAnswer; video is requested only when videoCall is
        // set.
        debug("zipt_mediaConstraints called!");
        String boolVideo = "false";
        if (this.videoCall) {
            boolVideo = "true";
        }
        MediaConstraints sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", boolVideo));
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("VoiceActivityDetection", "true"));
        return sdpMediaConstraints;
    }

    // Create local mediastream constraints
    private MediaConstraints webrtc_peerConnectionConstraints(boolean ziptcall)
    {
        debug("webrtc_peerConnectionConstraints called!");
        // DTLS-SRTP is off for zipt calls and on for the rest; it is an optional constraint, so
        // the engine may ignore it.
        MediaConstraints pcConstraints = new MediaConstraints();
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", ziptcall ? "false" : "true"));
        return pcConstraints;
    }

    // Close local video
    private void closeLocalVideo() {
        // stop comes before dispose; once nulled, further calls do nothing.
        if (this.videoSource != null) {
            this.videoSource.stop();
            this.videoSource.dispose();
            this.videoSource = null;
        }
    }

    // Create local video track
    private VideoTrack webrtc_createLocalVideoTrack()
    {
        VideoCapturer videoCapturer = getVideoCapturer(true);
        MediaConstraints mediaConstraints = new MediaConstraints();

        // Any previous camera source is closed first so only one capture source exists at a time.
        closeLocalVideo();

        this.videoSource = factory.createVideoSource(videoCapturer, mediaConstraints);
        // Track id "ARDAMSv0"; the audio track uses "ARDAMSa0".
        return factory.createVideoTrack("ARDAMSv" + "0", this.videoSource);
    }

    // Create instance of video capturer
    private VideoCapturer getVideoCapturer(boolean useFrontFacing)
    {
        // Tries 2 facings × 2 indices × 4 orientations, 16 names, and returns the first that
        // opens. With front preferred, the first try is "Camera 0, Facing front, Orientation 0",
        // then orientation 90 and so on, then camera 1, then the back facing ones. It returns null
        // if none open.
        String[] cameraFacing = { "front", "back" };
        if (!useFrontFacing) {
            cameraFacing[0] = "back";
            cameraFacing[1] = "front";
        }
        for (String facing : cameraFacing) {
            int[] cameraIndex = { 0, 1 };
            int[] cameraOrientation = { 0, 90, 180, 270 };
            for (int index : cameraIndex) {
                for (int orientation : cameraOrientation) {
                    // this name constructed here in the same way how cameraEnumerationAndroid enumerate camera
                    String name = "Camera " + index + ", Facing " + facing + ", Orientation " + orientation;
                    VideoCapturer videoC = VideoCapturer.create(name);
                    if (videoC != null) {
                        Log.d(TAG, "Using camera: " + name);
                        return videoC;
                    }
                }
            }
        }

        Log.d(TAG, "Failed to open capturer");

        return null;
    }

    // Create local media stream
    private MediaStream webrtc_createLocalMediaStream()
    {
        debug("webrtc_createLocalMediaStream called!");
        // The stream always gets an audio track, added last; a video track is added only for video
        // calls.
        MediaStream localStream = factory.createLocalMediaStream("ARDAMS");

        if (this.videoCall) {
            VideoTrack localVideoTrack = webrtc_createLocalVideoTrack();
            if (localVideoTrack != null) {
                localStream.addTrack(localVideoTrack);
                this.localVideo = localVideoTrack;
                this.localVideo.setEnabled(true);
                // The local track is drawn by the renderer held by the RTCVideoRenderer singleton,
                // then onLocalStream tells the handler.
                this.localRenderer = RTCVideoRenderer.getInstance().getLocalRender();

                Log.d(TAG, "LOCAL RENDERER: " + this.localRenderer);

                this.localVideo.addRenderer(new VideoRenderer(this.localRenderer));

                Log.d(TAG, "LOCAL RENDERING: " + this.localRenderer);

                if (this.ziptHandler != null)
                    ziptHandler.onLocalStream();
            }
        }

        this.audioSource = factory.createAudioSource(new MediaConstraints());
        localStream.addTrack(factory.createAudioTrack("ARDAMSa0", this.audioSource));
        return localStream;
    }

    private void startPeerConnection(boolean ziptcall, boolean enableEncryption) {

        // Reset for each new peer connection, so every call can send its single SDP once.
        this.iceCandidatesCount = 0;
        this._sdpSent = false;
        debug("startPeerConnection called!");

        // Local constraints
        MediaConstraints constraints = this.webrtc_peerConnectionConstraints(ziptcall);
        PeerConnection.RTCConfiguration rtc = new PeerConnection.RTCConfiguration(this.iceServers);

        // `this` is the observer, so ICE, stream and signaling events for this call come back to
        // the onX methods below.
        this.peerConnection = factory.createPeerConnection(this.iceServers, constraints, this);
        // Create local media stream
        this.localStream = webrtc_createLocalMediaStream();

        // Add local stream to peer connection
        this.peerConnection.addStream(this.localStream);
    }

    private void stopPeerConnection()
    {
        try
        {
            // With peerConnection already null, as on a second hangup, only the alert stop runs.
            debug("stopPeerConnection called!");
            debug("ALERT_DEBUG, stopPeerConnection called");
            stopMonitorAlert();
            alertManager.stop(this.context);
            // This also silences alerts. The first video track of the local stream is removed and
            // disposed, then the local stream, the peer connection and the audio source are
            // disposed. peerConnection is set to null in finally even if closing throws, so later
            // code sees null.
            if (this.peerConnection != null) {
                if (this.localStream != null) {
                    peerConnection.removeStream(this.localStream);
                    if (this.localStream.videoTracks.size() > 0) {
                        VideoTrack currentTrack = this.localStream.videoTracks.get(0);
                        this.localStream.removeTrack(currentTrack);
                        currentTrack.dispose();
                    }
                    this.localStream.dispose();
                }
                if (this.peerConnection != null) {
                    this.peerConnection.dispose();
                }
                if (this.audioSource != null) {
                    this.audioSource.dispose();
                    this.audioSource = null;
                }
            }
        }
        catch (Throwable t) {
            Log.d(TAG, "Error stopping peer connection", t);
        }
        finally {
            this.peerConnection = null;
        }
    }

    // Create offer
    private void createSDPOffer()
    {
        // createOffer is asynchronous; its result arrives in onCreateSuccess. peerConnection must
        // not be null here.
        debug("createSDPOffer called!");

        // mediaconstraints
        this.peerConnection.createOffer(this, this.zipt_mediaConstraints());

        if (this._sdpTimer != null) {
            this._sdpTimer.cancel();
            this._sdpTimer = null;
        }
        // Any earlier timer is cancelled so only one fallback send is pending. For zipt calls the
        // fallback does nothing, because sendCurrentSdp skips them.
        this._sdpTimer = new Timer();
        this._sdpTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Send sdp
                sendCurrentSdp();

            }
        }, maxSdpTimeout);
    }

    // Send current sdp
    private void sendCurrentSdp()
    {
        // Send sdp answer (if not sent yet)
        if (this.peerConnection != null) {
            // Locks on the same peer connection as onIceGatheringChange, so the timer and
            // gathering complete cannot both send. Example: gathering finishes at 2 s, sends and
            // cancels the timer; if it is not done by 5 s, this sends the SDP with the candidates
            // gathered so far.
            synchronized (this.peerConnection) {
                if (!this._sdpSent && !this._ziptCall && this.callState != ZiptCallState.Disconnected) {
                    this._sdpSent = true;

                    debug("SENDING CURRENT SDP!");

                    if (this.peerConnection != null && this.peerConnection.getLocalDescription() != null &&
                            this.peerConnection.getLocalDescription().description != null && this.peerConnection.getLocalDescription().type != null) {
                        String description  = this.peerConnection.getLocalDescription().description;

                        // Reads back the description set in onCreateSuccess; in low-bandwidth mode
                        // the Opus settings are applied again before sending.
                        if (isLowBandwidth()) {
                            debug("LOW BANDWIDTH CALL USED!");

                            description = this.ziptSDPMangler.setOpusLowBandwidth
                                    (description);
                        }
                        else {
                            debug("HIGH BANDWIDTH CALL USED!");
                        }
                        sendSDP(description, String.valueOf(this.peerConnection.getLocalDescription().type).toLowerCase());
                    }
                }
            }
        }
    }

    // Send SDP
    public void sendSDP(String sdp, String type)
    {
        // Send SDP
        debug("sending SDP! Type: " + type);
        // The message name is "sdp_" plus "offer" or "answer". The text is stored for onHold
        // before it is sent.
        String msgType = "sdp_" + type;
        this._localSDP = sdp;
        this._localSDPtype = type;

        String number = this.remotePhoneNumber;
        // Non-zipt calls send the number without "+", so "+44123" goes out as "44123".
        if (!this._ziptCall && number.startsWith("+")) {
            number = number.replaceAll("\\+", "");
        }
        JSONObject msg = new JSONObject();

        try {
            msg.put("msg", msgType);
            msg.put("origin", this.phoneNumber);
            msg.put("destination", number);
            msg.put("sdp", sdp);

            if ("answer".equals(type)) {
                this.tag = TAG_MSG_SDP_ANSWER;
            }
            else {
                this.tag = TAG_MSG_SDP_OFFER;
            }
            this.tcpClient.write(String.valueOf(msg));
        }
        catch (JSONException e) {

            Log.e(TAG, "Error hanging-up call", e);
        }
    }

    public void sendICECandidate(IceCandidate candidate)
    {
        // Send ICE candidate
        debug("sendICECandidate called!");

        // The message is always built but only written for zipt calls; other calls carry their
        // candidates inside the SDP.
        this.tag = TAG_MSG_ICE;
        JSONObject msg = new JSONObject();

        try {
            msg.put("msg", "ice");
            msg.put("origin", this.phoneNumber);
            msg.put("destination", this.remotePhoneNumber);
            msg.put("label", candidate.sdpMLineIndex);
            msg.put("id", candidate.sdpMid);
            msg.put("candidate", candidate.sdp);

            if (this._ziptCall)
            {
                boolean res = this.tcpClient.write(String.valueOf(msg));
                if (res) {
                    debug("Written: " + msg);
                }
                else {
                    debug("NOT written !!: " + msg);
                }
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "Error hanging-up call", e);
        }
    }

    // Default STUN server
    private PeerConnection.IceServer defaultSTUNServer()
    {
        debug("defaultSTUNServer called!");
        // STUN needs no credentials, so both are empty.
        return new PeerConnection.IceServer(this.zipTDefaultSTUNServerUrl, "", "");
    }

    // Default TURN server
    private PeerConnection.IceServer defaultTURNServer(boolean tcp)
    {
        // The same TURN host is listed twice, once with "?transport=udp" and once with
        // "?transport=tcp", sharing one set of credentials.
        String transportQuery = "?transport=udp";
        if (tcp)
            transportQuery = "?transport=tcp";

        String urlString = "turn:turn.example" + transportQuery;
        return new PeerConnection.IceServer(urlString, this.zipTDefaultTURNUsername, this.zipTDefaultTURNPassword);
    }

    // On signaling change
    @Override
    public void onSignalingChange(PeerConnection.SignalingState newSignalingState) {

        // Log
        debug("onSignalingChange: " + newSignalingState);
        Log.d(TAG, "Signaling state changed: " + newSignalingState);
    }

    // On ice connection change
    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newIceConnectionState) {

        // Log
        debug("onIceConnectionChange: " + newIceConnectionState);
        Log.d(TAG, "Ice connection changed: " + newIceConnectionState);

        // CONNECTED means Progress during early media and Incall otherwise. Every other state only
        // clears iceConnected and leaves callState alone.
        if (newIceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
            this.iceConnected = true;
            if (this._inProgress) {
                this.callState = ZiptCallState.Progress;
            }
            else {
                this.callState = ZiptCallState.Incall;
            }
        } else {
            this.iceConnected = false;
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {

        // Log
        debug("onIceConnectionReceivingChange: " + receiving);
        Log.d(TAG, "on Ice connection receiving change: " + receiving);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newIceGatheringState)
    {
        // Log
        debug("onIceGatheringChange: " + newIceGatheringState);
        Log.d(TAG, "Ice gathering change: " + newIceGatheringState);

        // Send sdp answer (if not sent yet)
        if (this.peerConnection != null) {
            // For non-zipt calls, the SDP goes out once gathering is COMPLETE, so it carries all
            // candidates. The timer is cancelled here because the fallback is no longer needed.
            synchronized (this.peerConnection) {
                if (!this._sdpSent && !this._ziptCall && newIceGatheringState == PeerConnection.IceGatheringState.COMPLETE && this.callState != ZiptCallState.Disconnected) {
                    this._sdpSent = true;

                    // Stop sdp timer
                    if (this._sdpTimer != null) {
                        this._sdpTimer.cancel();
                        this._sdpTimer = null;
                    }

                    if (this.peerConnection != null && this.peerConnection.getLocalDescription() != null &&
                            this.peerConnection.getLocalDescription().description != null && this.peerConnection.getLocalDescription().type != null) {
                        String description  = this.peerConnection.getLocalDescription().description;

                        if (isLowBandwidth()) {
                            debug("LOW BANDWIDTH CALL USED!");

                            description = this.ziptSDPMangler.setOpusLowBandwidth
                                    (description);
                        }
                        else {
                            debug("HIGH BANDWIDTH CALL USED!");
                        }

                        sendSDP(description, String.valueOf(this.peerConnection.getLocalDescription().type).toLowerCase());
                    }

                }
            }
        }
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {

        // Log
        debug("onIceCandidate: " + iceCandidate);
        // Counted for every call; sent one by one only for zipt calls.
        this.iceCandidatesCount++;

        // Send ice candidate when using zipt
        if (this._ziptCall) {
            this.sendICECandidate(iceCandidate);
        }
    }

    @Override
    public void onAddStream(MediaStream stream)
    {
        // Log
        debug("onAddStream called!");
        Log.d(TAG, "MediaStram video tracks count: " + stream.videoTracks.size());
        Log.d(TAG, "MediaStram audio tracks count: " + stream.audioTracks.size());

        // Only the first remote video track is shown, through the singleton's remote renderer;
        // audio needs no handling here.
        if (stream.videoTracks.size() > 0)
        {
            VideoTrack currentTrack = stream.videoTracks.get(0);
            this.remoteVideo = currentTrack;
            this.remoteVideo.setEnabled(true);
            this.remoteRenderer = RTCVideoRenderer.getInstance().getRemoteRender();

            Log.d(TAG, "REMOTE RENDERER: " + this.remoteRenderer);

            this.remoteVideo.addRenderer(new VideoRenderer(this.remoteRenderer));

            Log.d(TAG, "REMOTE RENDERING: " + this.remoteRenderer);

            if (this.ziptHandler != null) {
                ziptHandler.onRemoteStream();
            }
        }
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream)
    {
        // Log
        debug("onRemoveStream called!");
        Log.d(TAG, "Removed stream: " + mediaStream);
        // Audio-only streams have no video track to dispose
        if (mediaStream.videoTracks.size() > 0) {
            mediaStream.videoTracks.get(0).dispose();
        }
        Log.d(TAG, "VIDEO stream REMOVED!");
    }

    @Override
    public void onDataChannel(DataChannel dataChannel)
    {
        // Log
        debug("onDataChannel called!");
        Log.d(TAG, "On data channel: " + dataChannel);
    }

    @Override
    public void onRenegotiationNeeded()
    {
        // Log
        debug("onRenegotiationNeeded called!");
        Log.d(TAG, "onRenegotiationNeeded");
    }

    // SDP Observer

    @Override
    public void onCreateSuccess(SessionDescription sdp)
    {
        // Log
        debug("onCreateSessionDescriptionSuccess called!");
        // Audio calls in low-bandwidth mode get the mangler's Opus settings, video calls the "300"
        // video bitrate; otherwise the SDP is used unchanged.
        String sdpDescription  = "";

        if (!this.videoCall) {
            if (isLowBandwidth()) {
                debug("LOW BANDWIDTH CALL USED!");
                sdpDescription = this.ziptSDPMangler.setOpusLowBandwidth(sdp.description);
            }
            else {
                debug("HIGH BANDWIDTH CALL USED!");
                sdpDescription = sdp.description;
            }
        }
        else if (isLowBandwidth()) {
            debug("LOW BANDWIDTH CALL USED!");
            sdpDescription = this.ziptSDPMangler.setVideoBitrate(sdp.description, "300");

        }
        else {
            debug("HIGH BANDWIDTH CALL USED!");
            sdpDescription = sdp.description;
        }

        SessionDescription r = new SessionDescription(sdp.type, sdpDescription);

        // The modified description becomes the local one, so the non-zipt path later reads this
        // version back through getLocalDescription.
        peerConnection.setLocalDescription(this, r);
        // Zipt calls send at once; other calls wait for gathering complete or the 5 s timer.
        if (this._ziptCall) {
            sendSDP(sdpDescription, String.valueOf(sdp.type).toLowerCase());
        }
    }

    @Override
    public void onCreateFailure(String error)
    {
        // Log
        debug("onCreateSessionDescriptionFAILURE called!");
        // An empty error is only logged; a non-empty one during a call ends it through
        // phoneHangup.
        Log.d(TAG, "onCreateFailure: " + error);

        // Handle error
        if (!TextUtils.isEmpty(error)) {
            Log.d(TAG, "Failed to create session description. Error: " + error);

            // On error notify hangup to ZiptService
            if (this._inCall) {
                debug("DOUBLE_HANGUP, phoneHangup - onCreateFailure!");
                this.phoneHangup(error);
            }
        }
    }

    @Override
    public void onSetSuccess()
    {
        // Log
        debug("onSetSessionDescriptionSuccess called!");

        // For an incoming call, setting the remote offer leads here with no local description yet,
        // so an answer is created; setting that answer comes back here with one and stops.
        // Outgoing calls do nothing.
        if (this.callDirection == ZiptCallDirection.Incoming && peerConnection.getLocalDescription() == null) {
            // Add constraints
            MediaConstraints constraints = this.zipt_mediaConstraints();
            this.peerConnection.createAnswer(this, constraints);
        }
    }

    @Override
    public void onSetFailure(String error)
    {
        // Log
        debug("onSetSessionDescriptionFailure called!");
        // Same handling as onCreateFailure: a non-empty error during a call ends it and is passed
        // to onHangup.
        Log.d(TAG, "onSetFailure: " + error);

        // Handle error
        if (!TextUtils.isEmpty(error)) {
            Log.d(TAG, "Failed to set session description. Error: " + error);

            // On error notify hangup to ZiptService
            if (this._inCall) {
                debug("DOUBLE_HANGUP, phoneHangup - onSetFailure!");
                this.phoneHangup(error);
            }
        }
    }

    /**
     * Sleeps 20 s between pings and ends only when interrupted during its sleep.
     */
    private class Heartbeat extends Thread {

        @Override
        public void run()
        {
            Log.d(TAG, "Heartbeat started.");
            while (true) {
                try {
                    Thread.sleep(20000);
                }
                catch (InterruptedException e) {
                    Log.d(TAG, "Heartbeat finished.");
                    break;
                }

                // Send ping
                sendPing();
            }
        }
    }

    /**
     * Wakes every 20 s. It disconnects once the app has been in the background for
     * maxBackgroundConnectionMs with no call, then ends; state(false) interrupts it sooner.
     */
    private class BackgroundMonitor extends Thread {

        @Override
        public void run()
        {
            debug("BackgroundMonitor started.");
            boolean disconnected = false;
            while (!disconnected) {
                try {
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                    break;
                }

                // Checked at every wake, so a call that ends while in the background lets the
                // disconnect happen at a later check.
                if (!_inCall && backgroundStartTime > 0 && now() - backgroundStartTime >= maxBackgroundConnectionMs) {
                    debug("Unregistering and disconnecting Zipt client connection");
                    disconnected = true;
                    try {
                        debug("Background monitor - disconnecting");
                        disconnect();
                    }
                    catch (Throwable t) {
                        // Ignore
                    }
                }
            }
            debug("BackgroundMonitor finished.");
        }
    }

    // Start
    private void startMonitorAlert() {
        debug("ALERT_DEBUG, started alert monitor");
        // After 45000 ms the alert is stopped, even if the call is still ringing.
        handler.postDelayed(monitorAlertRunnable, 45000);
    }

    // Stop
    private void stopMonitorAlert() {
        debug("ALERT_DEBUG, stopped alert monitor");
        // removeCallbacks removes every pending post of this runnable, so several starts are all
        // cancelled here.
        handler.removeCallbacks(monitorAlertRunnable);
    }

    // Monitor alert runnable
    private Runnable monitorAlertRunnable = new Runnable() {
        // Runs on the Looper thread of `handler` and only stops the sound; call state is not
        // changed.
        @Override
        public void run() {
            debug("ALERT_DEBUG, monitor alert timeout called");
            alertManager.stop(context);
        }
    };
    /**
     * Requests stats every 1000 ms until its thread is interrupted, and blocks whatever thread it
     * runs on the whole time. Results arrive in onComplete, which logs each report and its values.
     */
    final Runnable repeatedStatsLogger = new Runnable() {
        @Override
        public void run() {
            while (true) {
                if (peerConnection == null) {
                    // Do nothing
                } else {
                    boolean success = peerConnection.getStats(new StatsObserver() {
                        @Override
                        public void onComplete(StatsReport[] statsReports) {
                            Log.d(TAG, "Reports onComplete!");
                            if (statsReports == null) {
                                return;
                            }

                            Log.d(TAG, "Reports size: " + statsReports.length);

                            for (StatsReport statsReport : statsReports) {
                                if (statsReport == null) {
                                    continue;
                                }

                                Log.d(TAG, "Stats report id: " + statsReport.id);
                                Log.d(TAG, "Stats report type: " + statsReport.type);
                                Log.d(TAG, "Stats report time: " + statsReport.timestamp);
                                Log.d(TAG, "Stats report values: ");

                                if (statsReport.values == null) {
                                    continue;
                                }

                                for (StatsReport.Value value : statsReport.values) {
                                    Log.d(TAG, "Stats report value -> " + value);
                                }
                            }
                        }
                    }, null);
                    if (!success) {
                        Log.e(TAG, "getStats() return false!");
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    };

    // Get is low bandwidth selected from custom shared properties
    private boolean isLowBandwidth() {
        // Read on each call, so a changed setting applies to the next SDP built or received.
        return ZiptApp.getSharedPreferences().getCustomBoolean("lowBandwidthCalls");
    }
}
