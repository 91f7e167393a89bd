// Stand-in for the network SDK's global settings: keeps the app's channel id (ttid).
package anet.channel;

public class e {
    private static volatile String sTtid;

    public static void a(String ttid) {
        sTtid = ttid;
    }
}
