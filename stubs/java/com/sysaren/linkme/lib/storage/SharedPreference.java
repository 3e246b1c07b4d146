// Replacement for the maker's storage library: one preference file, read and written through SharedPreferences.
package com.sysaren.linkme.lib.storage;

import android.content.SharedPreferences;

public class SharedPreference {

    private final SharedPreferences preferences;

    SharedPreference(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void put(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /** Writes alternating keys and values in one edit: put("k1", "v1", "k2", "v2"). */
    public void put(String... keysAndValues) {
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("keys and values must come in pairs");
        }
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            editor.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        editor.apply();
    }

    public boolean get(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public float get(String key, float defValue) {
        return preferences.getFloat(key, defValue);
    }

    public String get(String key, String defValue) {
        return preferences.getString(key, defValue);
    }
}
