// Stand-in for the HTTP-DNS service: resolves through the system resolver.
package com.alibaba.sdk.android.httpdns;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class c {
    private static final String TAG = "httpdns";
    private volatile boolean mLogEnabled = false;

    public void a(boolean logEnabled) {
        mLogEnabled = logEnabled;
    }

    /**
     * Every IPv4 address of the host; empty when it does not resolve.
     */
    public String[] b(String host) {
        List<String> ips = new ArrayList<String>();
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (address instanceof Inet4Address) {
                    ips.add(address.getHostAddress());
                }
            }
        } catch (Exception e) {
            if (mLogEnabled) {
                Log.d(TAG, "resolve " + host + " failed: " + e);
            }
        }
        String[] result = ips.toArray(new String[0]);
        if (mLogEnabled) {
            Log.d(TAG, "resolve " + host + " -> " + Arrays.toString(result));
        }
        return result;
    }
}
