package com.lorvavo.fonad.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Access to the app's default shared preferences, the ones the settings screen writes, for the
 * activity, the service and the receivers alike.
 */
public class MultiprocessPreferences {

    public static MultiProcessSharedPreferences getDefaultSharedPreferences(Context context) {
        return new MultiProcessSharedPreferences(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public static class MultiProcessSharedPreferences {

        private final SharedPreferences preferences;

        MultiProcessSharedPreferences(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        public String getString(String key, String defaultValue) {
            return preferences.getString(key, defaultValue);
        }

        public boolean getBoolean(String key, boolean defaultValue) {
            return preferences.getBoolean(key, defaultValue);
        }

        public SharedPreferences.Editor edit() {
            return preferences.edit();
        }
    }
}
