/*
 * Serves one accepted client connection by running a ClientSocketHttpSession on its streams. When
 * the session ends, it closes the streams and the socket and unregisters itself from
 * AsyncClientSocketRunner. close() can be called from another thread by the runner to tear the
 * connection down early.
 */
package com.calbetra.m3u8Proxy;

import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.ottsdkwrapper.PLg;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ClientSocketHandler implements Runnable {

    private static final String TAG = "ClientSocketHandler";

    private Socket mAcceptSocket;

    private InputStream mInputStream;
    private OutputStream mOutputStream;

    public ClientSocketHandler(Socket acceptSocket, InputStream inputStream, OutputStream outputStream) {
        mAcceptSocket = acceptSocket;
        mInputStream = inputStream;
        mOutputStream = outputStream;
    }

    /**
     * Closes output, input and then the socket, nulling each field so later closes skip it.
     */
    public void close() {
        ProxyUtils.safeClose(mOutputStream);
        mOutputStream = null;

        ProxyUtils.safeClose(mInputStream);
        mInputStream = null;

        ProxyUtils.safeClose(mAcceptSocket);
        mAcceptSocket = null;
    }

    @Override
    public void run() {
        try {
            ClientSocketHttpSession session = new ClientSocketHttpSession(mInputStream, mOutputStream);
            if (PLg.isEnable()) {
                PLg.d(TAG, "ClientHandler acceptSocket=" + mAcceptSocket + ", inputStream=" + mInputStream + ", outputStream=" + mOutputStream);
            }

            // The output stream is closed and nulled after each execute, so this loop body runs at
            // most once per connection.
            while ((mOutputStream != null) && !mAcceptSocket.isClosed() && mAcceptSocket.isConnected()) {
                session.execute(mAcceptSocket);

                ProxyUtils.safeClose(mOutputStream);
                mOutputStream = null;

                if (PLg.isEnable()) {
                    PLg.d(TAG, "ClientHandler session.execute()");
                }
            }
        } catch (Exception ioe) {
            // Any exception ends the connection; the finally block still releases everything.
            PLg.e(TAG, "ClientHandler start Server exec exception", ioe);
        } finally {
            if (PLg.isEnable()) {
                PLg.d(TAG, "ClientHandler start Server close socket");
            }

            ProxyUtils.safeClose(mOutputStream);
            mOutputStream = null;

            ProxyUtils.safeClose(mInputStream);
            mInputStream = null;

            ProxyUtils.safeClose(mAcceptSocket);
            mAcceptSocket = null;

            // Unregistering comes last, after every resource has been released.
            AsyncClientSocketRunner.closed(this);
        }
    }
}
