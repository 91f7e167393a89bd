// Stand-in for the network SDK's device id helper: the device id is the analytics device id.
package anet.channel.n;

import android.content.Context;

import com.ut.device.UTDevice;

public class q {

    public static String a(Context context) {
        return UTDevice.getUtdid(context);
    }
}
