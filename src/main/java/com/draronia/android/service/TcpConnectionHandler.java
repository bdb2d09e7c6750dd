/*
 * Callbacks TcpClient invokes on connect, on disconnect with its cause, and per received message.
 */
package com.draronia.android.service;

public interface TcpConnectionHandler {
    public void didConnect();
    public void didDisconnect(Exception exception);
    public void didReceiveData(String data);
}
