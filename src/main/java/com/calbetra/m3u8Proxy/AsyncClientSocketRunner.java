/*
 * Tracks every live client connection handler in one shared list and runs each handler on the
 * thread pool. exec registers a handler before starting it, and the handler removes itself through
 * closed() when it ends. closeAll() empties the list and closes whatever was still running. When
 * RuntimeConfig.CLOSE_SOCKET_IF_THREAD_FULL is set, exec evicts the oldest handlers so that at
 * most eight are tracked, and closeAll closes handlers inline instead of on the pool.
 */
package com.calbetra.m3u8Proxy;

import com.calbetra.ottsdkwrapper.PLg;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class AsyncClientSocketRunner {
    private static final String TAG = "AsyncClientSocketRunner";

    /**
     * Kept in insertion order, so index 0 is the oldest handler; every access synchronizes on the
     * list itself.
     */
    private static final ArrayList<ClientSocketHandler> running = new ArrayList<>();

    public void closeAll() {
        // Handlers are copied out and the list cleared under the lock, and the slow closes happen
        // after the lock is released. A later closed() call from a handler then finds nothing to
        // remove.
        List<ClientSocketHandler> list = new ArrayList<>();
        synchronized (running) {
            list.addAll(running);
            running.clear();
        }

        if (RuntimeConfig.CLOSE_SOCKET_IF_THREAD_FULL) {
            for (ClientSocketHandler handler : list) {
                try {
                    handler.close();
                } catch (Throwable excp) {

                }
            }
        } else {
            for (ClientSocketHandler handler : list) {
                // Each close is queued on the pool through DefaultClose, so closeAll returns
                // without waiting for any socket to close.
                ThreadPool.execute(new DefaultClose(handler));
            }
        }
    }

    public static void closed(ClientSocketHandler handler) {
        synchronized (running) {
            running.remove(handler);
        }
    }

    public static void exec(Socket acceptSocket, InputStream inputStream, OutputStream outputStream) {
        ClientSocketHandler task = new ClientSocketHandler(acceptSocket, inputStream, outputStream);
        List<ClientSocketHandler> close = null;
        synchronized (running) {
            if (PLg.isEnable()) {
                PLg.d(TAG, "before exec, running handler count=" + running.size());
            }
            if (RuntimeConfig.CLOSE_SOCKET_IF_THREAD_FULL) {
                // evict the oldest handlers so at most 8 stay running
                while (running.size() >= 8) {
                    // With eight running, one pass removes index 0, leaving seven, and adding the
                    // new task brings the count back to eight.
                    ClientSocketHandler handler = running.remove(0);
                    if (close == null) {
                        close = new ArrayList<>();
                    }
                    close.add(handler);
                }
            }
            running.add(task);
        }

        // The new task is submitted after the lock is released, and the evicted handlers are
        // closed only after that submission.
        ThreadPool.execute(task);

        if (close != null) {
            for (ClientSocketHandler handler : close) {
                try {
                    handler.close();
                } catch (Throwable excp) {

                }
            }
        }
    }

    public static class DefaultClose implements Runnable {

        private ClientSocketHandler mHandler;
        public DefaultClose(ClientSocketHandler handler) {
            mHandler = handler;
        }

        @Override
        public void run() {
            if (mHandler != null) {
                mHandler.close();
            }
        }
    }
}
