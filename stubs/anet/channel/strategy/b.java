// Stand-in for the network SDK's host -> IP strategy lookup: asks the system resolver.
package anet.channel.strategy;

import java.net.Inet4Address;
import java.net.InetAddress;

public class b {

    /**
     * The first IPv4 address of the host, or "" when it does not resolve.
     */
    public static String b(String host) {
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (address instanceof Inet4Address) {
                    return address.getHostAddress();
                }
            }
        } catch (Exception e) {
        }
        return "";
    }
}
