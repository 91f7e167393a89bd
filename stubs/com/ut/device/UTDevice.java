// Stand-in for the analytics device id: a random id made once and kept in SharedPreferences.
package com.ut.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UTDevice {
    private static String sUtdid;

    public static synchronized String getUtdid(Context context) {
        if (sUtdid == null && context != null) {
            SharedPreferences sp = context.getSharedPreferences("utdevice", Context.MODE_PRIVATE);
            String id = sp.getString("utdid", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                sp.edit().putString("utdid", id).apply();
            }
            sUtdid = id;
        }
        return sUtdid == null ? "" : sUtdid;
    }
}
