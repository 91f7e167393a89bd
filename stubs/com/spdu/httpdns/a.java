// Stand-in for the older HTTP-DNS client: resolves through the system resolver.
package com.spdu.httpdns;

public class a {
    private static final a INSTANCE = new a();

    public static a a() {
        return INSTANCE;
    }

    /**
     * Blocking; the first IPv4 address of the host, or "" when it does not resolve.
     */
    public String a(String host) {
        return anet.channel.strategy.b.b(host);
    }
}
