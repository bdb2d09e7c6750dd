/*
 * Callback interface for call-service events: registration changes, incoming calls, answer, hangup
 * with error, balance, local and remote streams, hold, and a post-call error list.
 */
package com.draronia.android.service;

import java.util.List;

public interface ZiptHandler {
    public void onRegistered();
    public void onUnregistered();
    public void onIncoming(String remoteNumber, boolean isVideo);
    public void onAnswer();
    public void onHangup(String error);
    public void onBalance(String balance, String bundleMinutes);
    public void onLocalStream();
    public void onRemoteStream();
    public void onHold(boolean isLocallyInitiated);
    public void onAfterNetCall(List<String> errorList);
}
