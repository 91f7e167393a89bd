// Stand-in for the API gateway client: one instance per instance id, handing out a call (intf.a)
// per request object.
package mtopsdk.mtop.intf;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Mtop {
    private static final Map<String, Mtop> INSTANCES = new HashMap<String, Mtop>();

    public static synchronized Mtop a(String instanceId, Context context) {
        Mtop mtop = INSTANCES.get(instanceId);
        if (mtop == null) {
            mtop = new Mtop();
            INSTANCES.put(instanceId, mtop);
        }
        return mtop;
    }

    public a a(mtopsdk.mtop.domain.a request, String ttid) {
        return new a(request);
    }
}
