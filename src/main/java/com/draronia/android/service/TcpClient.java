/*
 * Keeps one TCP connection to a host open, reconnecting after drops and rotating through the given
 * ports after failed connects. run blocks its thread in a connect-read-reconnect loop and reports
 * to the TcpConnectionHandler: didConnect after each connect, didReceiveData for every
 * '}'-terminated message, and didDisconnect when an established connection ends. Because run
 * blocks, write and disconnect act from another thread on the socket and stream fields it sets,
 * and the volatile flags carry state between them. Callers set startingOrStarted through
 * setStarting, and run clears it when it returns.
 */
package com.draronia.android.service;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class TcpClient {
    private final String TAG = getClass().getName();
    public static final int RECONNECT_DELAY_MS = 3000;
    public static final int DEFAULT_SO_TIMEOUT_MS = 60000;
    public static final int DEFAULT_CONNECTION_TIMEOUT_MS = 60000;

    private String host;
    /**
     * Must hold at least one port. lastPort indexes it and advances only after a connect attempt
     * fails.
     */
    private int[] ports;
    private int lastPort;
    private int soTimeout;
    private int connectionTimeout;
    private TcpConnectionHandler connectionHandler;

    private Socket socket;
    private OutputStream out;
    private InputStream in;

    /**
     * True from a successful connect until just before didDisconnect. run also uses it to tell a
     * dropped connection from a failed connect.
     */
    private volatile boolean connected;
    private volatile boolean startingOrStarted;
    /**
     * Set by disconnect and reset at the start of run. Once it is set, errors are not passed to
     * didDisconnect and the loop ends instead of reconnecting.
     */
    private volatile boolean interrupted;
    /**
     * Counts reconnect attempts since the last successful connect; only log output uses it.
     */
    private int retry;

    public TcpClient(String host, int[] ports, int connectionTimeout, int soTimeout, TcpConnectionHandler connectionHandler) {
        this.host = host;
        this.ports = ports;
        // A soTimeout of 0 is kept and disables the read timeout. A connectionTimeout of 0 is
        // replaced by the 60000 ms default.
        if(soTimeout < 0) soTimeout = DEFAULT_SO_TIMEOUT_MS;
        if(connectionTimeout <= 0)  connectionTimeout = DEFAULT_CONNECTION_TIMEOUT_MS;
        this.connectionTimeout = connectionTimeout;
        this.soTimeout = soTimeout;
        this.connectionHandler = connectionHandler;
    }

    public TcpClient(String host, int[] port, TcpConnectionHandler connectionHandler) {
        this(host, port, DEFAULT_CONNECTION_TIMEOUT_MS, DEFAULT_SO_TIMEOUT_MS, connectionHandler);
    }

    public void setStarting(boolean starting) {
        this.startingOrStarted = starting;
    }

    public boolean isStartingOrStarted() {
        return startingOrStarted;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Blocks until disconnect is called or the thread is interrupted during the reconnect wait. A
     * failed connect or a dropped connection leads to a 3000 ms pause and another attempt.
     */
    public void run() {
        interrupted = false;

        while(true) {
            Exception disconnectError = null;
            try {
                Log.d(TAG, "Opening connection...");
                Log.d(TAG, "Using port " + ports[lastPort] + " to connect to " + host);

                socket = new Socket();
                // Blocks for up to connectionTimeout. On failure connected is still false, so the
                // port rotates below.
                socket.connect(new InetSocketAddress(host, ports[lastPort]), connectionTimeout);

                // With the 60000 ms default, 60 s without a single byte raises a timeout
                // IOException. It is handled as a dropped connection and triggers a reconnect.
                socket.setSoTimeout(soTimeout); // Set read timeout
                in = socket.getInputStream();
                out = socket.getOutputStream();
                // out is assigned before didConnect, so the handler may write from inside it. The
                // flag tells the code after the loop that the connection was up.
                connected = true;

                if(connectionHandler != null) {
                    try {
                        // Handler exceptions are logged and do not abort the connection.
                        connectionHandler.didConnect();
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Error handling didConnect", e);
                    }
                }

                Log.d(TAG, "Connection opened.");
                retry = 0; // Reset retry-counter

                // Messages are delimited by '}'
                String msg = "";
                String data;
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // Reads one byte at a time into buffer, and every '}' byte ends a message. For
                // example, the bytes {"a":1}{"b":2} give two didReceiveData calls, and a '}'
                // inside a payload also ends the message there.
                while(true) {
                    int bytesRead = in.read();
                    // End of stream becomes an EOFException, so it takes the same disconnect path
                    // as read errors.
                    if(bytesRead < 0) throw new EOFException("Connection reset.");

                    buffer.write(bytesRead);
                    if(bytesRead != '}') continue;
                    // Decoding only at a '}' keeps multi-byte UTF-8 characters whole, because the
                    // byte for '}' never occurs inside a multi-byte sequence.
                    data = buffer.toString("UTF-8");
                    buffer.reset();

                    // data always ends with its only '}', so msg receives the whole chunk and is
                    // reset to empty after dispatch.
                    int ender = data.indexOf("}");
                    if(ender != -1) {
                        msg += data.substring(0, ender+1);

                        if(connectionHandler != null) {
                            Log.d(TAG, "Received server message: [" + msg + "]");
                            // An exception thrown here leaves the read loop and is handled as a
                            // disconnect followed by a reconnect.
                            connectionHandler.didReceiveData(msg);
                        }

                        msg = data.substring(ender+1);
                    }
                    else {
                        msg += data;
                    }
                }
            }
            catch(UnknownHostException ex) {
                Log.e(TAG, "run(): " + ex.toString());
                // When disconnect caused the failure, disconnectError stays null, so the handler
                // sees didDisconnect(null) for a requested close.
                if(!interrupted) disconnectError = ex;
            }
            catch(EOFException ex) {
                Log.d(TAG, "run(): " + ex.toString());
                if(!interrupted) disconnectError = ex;
            }
            catch(IOException ex) {
                Log.d(TAG, "run(): " + ex.toString());
                if(!interrupted) disconnectError = ex;
            }
            catch(Exception ex) {
                Log.e(TAG, "run(): " + ex.toString());
                if(!interrupted) disconnectError = ex;
            }
            finally {
                // After a failed first connect out and in are still null. The exception this
                // raises, like any other exception here, is ignored.
                try {
                    socket.close();
                    out.close();
                    in.close();
                } catch (Exception e) {}
            }

            // If we haven't done a clean shutdown (calling disconnect) it means we got kicked for some reason.
            // Try to reconnect
            if(connected) {
                // Only an established connection produces didDisconnect; a failed connect never
                // does.
                connected = false;
                if(connectionHandler != null) {
                    try {
                        connectionHandler.didDisconnect(disconnectError);
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Error handling didDisconnect", e);
                    }
                }
            }
            // Failed to connect so change port
            else {
                // Simple round robin
                lastPort = (lastPort+1) % ports.length;
                // The port advanced only because this attempt never connected. For example, with
                // ports {4000, 4001} and lastPort 1, (1+1) % 2 wraps back to 0.
                Log.d(TAG, "Switching to " + ports[lastPort] + " for next try");
            }

            // Interrupt was called, so don't reconnect
            if(interrupted) break;

            // Wait a bit before reconnect
            try {
                // interrupted is checked again after the wait because disconnect may be called
                // during the sleep. At that point no read is blocked, so only the flag stops the
                // loop.
                Thread.sleep(RECONNECT_DELAY_MS);
                if(interrupted) break;
                Log.d(TAG, "Reconnecting #" + ++retry);
            }
            catch (InterruptedException e) {
                // Thread was interrupted so don't reconnect
                break;
            }
        }

        // Cleared only on exit, so isStartingOrStarted stays true across reconnect cycles.
        startingOrStarted = false;
    }

    /**
     * Returns false before the first connect, when out is null and the NullPointerException is
     * caught. It also returns false when writing fails; after a drop out still refers to the
     * closed stream, so the write raises an IOException.
     */
    public boolean write(String data) {
        try {
            out.write(data.getBytes("UTF-8"));
            out.flush();
            Log.d(TAG, "Data written:" + data);
            return true;
        } catch (IOException ex) {
            Log.e(TAG, "write(): " + ex.toString());
        } catch (NullPointerException ex) {
            Log.e(TAG, "write(): " + ex.toString());
        }

        return false;
    }

    public void disconnect() {
        try {
            Log.d(TAG, "Closing the socket connection.");
            // Set before the socket is closed so that run, whose blocking read fails when the
            // socket closes, sees the flag and stops instead of reconnecting.
            interrupted = true;

            if(socket != null) socket.close();

            if((out != null) & (in != null)) {
                out.close();
                in.close();
            }
        } catch (IOException ex) {
            Log.e(TAG, "disconnect(): " + ex.toString());
        }
    }
}
