/*
 * Stand-in for com.google.android.gms.iid.InstanceID (the push-token service of Google Play
 * services), which can't be had here. It hands out a registration token made for this install and
 * keeps it in the app's private preferences, so the same install always gets the same token (for
 * the same sender and scope). No push service is behind it.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static final String PREFS = "com.google.android.gms.iid.InstanceID";
    private static final String ID_KEY = "id";

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /** A token for this install, for the given sender (authorizedEntity) and scope. */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        synchronized (InstanceID.class) {
            String key = "token|" + authorizedEntity + "|" + scope;
            String token = prefs.getString(key, null);
            if (token == null) {
                token = getId() + ":" + newRandom();
                prefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }

    /** This install's id, made on first use. */
    private String getId() {
        String id = prefs.getString(ID_KEY, null);
        if (id == null) {
            id = newRandom().substring(0, 16);
            prefs.edit().putString(ID_KEY, id).commit();
        }
        return id;
    }

    private static String newRandom() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
