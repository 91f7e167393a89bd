/*
 * Runs a loopback-only TCP listener for the proxy and hands every accepted connection to
 * AsyncClientSocketRunner. The first successful init stores the cache root, application context
 * and app key in shared static fields, then binds. Any later call only repeats the bind check.
 * SERVER, SERVERTHREAD and INIT are shared between init, which holds the class lock, and the
 * accept thread. When that thread crashes it clears SERVER and SERVERTHREAD under the same lock,
 * so a later init can bind and start a fresh loop.
 */
package com.calbetra.m3u8Proxy;

import android.content.Context;
import android.text.TextUtils;

import anet.channel.e;

import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.ottsdkwrapper.PLg;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class LocalServer {
	private static final String TAG = "LocalServer";

	private static boolean INIT = false;
	private static ServerSocket SERVER = null;
	private static Thread SERVERTHREAD = null;

	public static void init(Context context, String appkey) {
		init(context, appkey, null);
	}

	/**
	 * 可以重试，因为有可能监听的服务端被释放，这种情况可能无法建立服务端
	 */
	public synchronized static void init(Context context, String appkey, File cacheDir) {
		if (context == null) {
			throw new NullPointerException("ServerRunner init Context is null.");
		}
		if (TextUtils.isEmpty(appkey)) {
			throw new IllegalArgumentException("appkey is null.");
		}
		if (INIT) {
			checkAndStartServerSocket();
			return;
		}
		try {
			// A cacheDir that is null or not an existing directory falls back to the default cache
			// directory from ProxyUtils.
			if (null!=cacheDir && cacheDir.isDirectory()) {
				LocalServerHelp.rootDir = cacheDir.getAbsolutePath();
			}
			else {
				LocalServerHelp.rootDir = ProxyUtils.getCacheDir(context);
			}
			ProxyConfig.sContext = context.getApplicationContext();
			ProxyConfig.appKey = appkey;
			e.a(ProxyUtils.getTTID(context));
			if (PLg.isEnable())
				PLg.d(TAG, "rootDir : " + LocalServerHelp.rootDir);
			checkAndStartServerSocket();
			// Reached even when checkAndStartServerSocket found no free port, so later init calls
			// skip setup and only retry the bind.
			INIT = true;
		} catch (Throwable e) {
			PLg.e(TAG, "error initialized", e);
		}
	}

	/**
	 * 有可能监听的服务端被释放，这种情况可能无法建立服务端
	 */
	private static void checkAndStartServerSocket() {
		// The search starts at the configured or last bound port. For example, starting at 8999
		// with every port busy, it tries 8999 and 9000, then 8191 through 9000, and stops when it
		// passes 9000 a second time.
		int myPort = ProxyConfig.PROXY_LOCAL_PORT;
		boolean wrapped = false;
		while (SERVER == null) {
			ServerSocket serverSocket = null;
			// Ports above 9000 wrap back to 8191 once, so the search covers 8191-9000 and then
			// gives up if none can be bound.
			if (myPort > 9000) { // 1023-49151
				if (wrapped) {
					break;
				}
				wrapped = true;
				myPort = 8191;
			}
			try {
				if (ProxyInnerConfig.DEBUG) PLg.e(TAG,
					 "bindServer start bind success host=127.0.0.1, myPort=" + myPort);
				serverSocket = new ServerSocket();
				serverSocket.setReuseAddress(true); // 端口复用
				serverSocket.bind(new InetSocketAddress("127.0.0.1", myPort));
				if (ProxyInnerConfig.DEBUG) PLg.e(TAG,
					 "bindServer end bind success host=127.0.0.1, myPort=" + myPort);
				if (serverSocket.isBound()) {
					// Writing the port back makes the next search begin at the port that worked.
					ProxyConfig.PROXY_LOCAL_PORT = myPort;
					SERVER = serverSocket;
					break;
				}
			} catch (Throwable e) {
				ProxyUtils.safeClose(serverSocket);
				PLg.e(TAG, "error bind socket", e);
			}
			myPort++;
		}
		if (SERVER == null) {
			PLg.e(TAG, "no port could be bound");
			return;
		}
		// A new thread is created when none is running, so a rebound socket gets its own
		// accept loop.
		if (SERVERTHREAD == null || !SERVERTHREAD.isAlive()) {
			SERVERTHREAD = new Thread() {
				public void run() {
					try {
						accept();
					} catch (Throwable e) { // java.lang.Error OutofMemory
						PLg.e(TAG, "server thread crash", e);
						// Taking the class lock keeps this reset from interleaving with a
						// synchronized init call that is rebinding.
						synchronized (LocalServer.class) {
							ProxyUtils.safeClose(SERVER);
							SERVER = null;
							SERVERTHREAD = null;
						}
					}
				}
			};
			SERVERTHREAD.start();
		}
	}

	private static void accept() {
		while (true) {
			Socket clientSocket = null;
			try {
				if (ProxyInnerConfig.DEBUG) {
					PLg.e(TAG,
						 "ServerSocket:" + SERVER + "; isBound=" + SERVER.isBound() + "; isClosed=" + SERVER.isClosed());
				}
				if (SERVER.isBound() && !SERVER.isClosed()) {
					// Blocks until a client connects; closing SERVER makes this throw, and the
					// check at the loop's end then ends the thread.
					clientSocket = SERVER.accept();
					if (ProxyInnerConfig.DEBUG) PLg.e(TAG, "ServerSocket accept()");
					// 客户端读取数据使用了同步读，所以服务端需要设置读超时，超时时间定为50s
					clientSocket.setSoTimeout(ProxyConfig.PROXY_SOCKET_TIMEOUT);
					if (ProxyInnerConfig.DEBUG) PLg.e(TAG,
						 "ServerSocket setSoTimeout(timeout) timout=50000");
					// With linger on, close on this socket waits up to 5 seconds for unsent data
					// before resetting.
					clientSocket.setSoLinger(true, 5);//SO_LINGER
					if (ProxyInnerConfig.DEBUG) PLg.e(TAG, "ServerSocket setSoLinger(true, 5)");
					InputStream inputStream = clientSocket.getInputStream();
					OutputStream outputStream = clientSocket.getOutputStream();
					if (ProxyInnerConfig.DEBUG) PLg.e(TAG,
						 "ServerSocket inputStream=" + inputStream + "; outputStream=" + outputStream);
					if (null != inputStream && null != outputStream) {
						// On this path the socket is not closed here; AsyncClientSocketRunner
						// receives it along with its streams.
						AsyncClientSocketRunner.exec(clientSocket, inputStream, outputStream);
					} else {
						ProxyUtils.safeClose(clientSocket);
					}
				}
			} catch (Throwable e) {
				ProxyUtils.safeClose(clientSocket);
				PLg.e(TAG, "ServerSocket: error accept", e);
			}
			// The thread leaves SERVERTHREAD set when it returns here, but a dead thread fails the
			// isAlive check, so the next checkAndStartServerSocket starts a new one.
			if (SERVER == null || SERVER.isClosed()) { // 监听的服务端被释放，这种情况可能无法建立服务端
				return;
			}
		}
	}

}
