// Stand-in for the maker's GUIDHelper: a random device id, kept in SharedPreferences.
package com.tds.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public enum GUIDHelper {
    INSTANCE;

    private volatile String uid;

    public void init(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("tds_guid", Context.MODE_PRIVATE);
        if (!preferences.contains("uid")) {
            preferences.edit().putString("uid", UUID.randomUUID().toString()).apply();
        }
        uid = preferences.getString("uid", null);
    }

    public boolean initialized() {
        return uid != null;
    }

    public String getUID() {
        return uid;
    }
}
