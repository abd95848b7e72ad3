/*
 * Stand-in for the device-id SDK (com.mm.mdata), which no registry serves. It gives this install a
 * random id the first time it is asked and keeps it in SharedPreferences, so the id stays the same
 * from then on.
 */
package com.mm.mdata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class MData {

    public static synchronized String getMmuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mm_mdata", Context.MODE_PRIVATE);
        String id = prefs.getString("mmuid", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("mmuid", id).commit();
        }
        return id;
    }
}
