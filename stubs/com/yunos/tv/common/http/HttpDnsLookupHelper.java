// Stand-in for the host library's OkHttp resolver: hosts pinned in a host -> IP table resolve to
// their pinned address, others through the system resolver. The host pins its servers to a fixed
// address; on this machine the system property proxy.pinned.ip (default 127.0.0.1) stands for it.
package com.yunos.tv.common.http;

import android.content.Context;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Dns;

public class HttpDnsLookupHelper implements Dns {
    public static final Map<String, String> c = new ConcurrentHashMap<String, String>();

    private final boolean mUsePinned;

    public HttpDnsLookupHelper(Context context, boolean usePinned) {
        mUsePinned = usePinned;
    }

    public static void a(String host, String ip) {
        c.put(host, System.getProperty("proxy.pinned.ip", "127.0.0.1"));
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        String ip = mUsePinned ? c.get(hostname) : null;
        if (ip != null) {
            return Collections.singletonList(InetAddress.getByName(ip));
        }
        return Dns.SYSTEM.lookup(hostname);
    }
}
