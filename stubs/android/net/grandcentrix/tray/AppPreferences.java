/*
 * Stand-in for Tray's AppPreferences, which no registry here serves: the values live in the
 * platform's SharedPreferences. As in Tray, reading a key that was never put throws.
 */
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.NoSuchElementException;

public class AppPreferences {

    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public void put(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public String getString(String key) {
        requireKey(key);
        return preferences.getString(key, null);
    }

    public boolean getBoolean(String key) {
        requireKey(key);
        return preferences.getBoolean(key, false);
    }

    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }

    private void requireKey(String key) {
        if (!preferences.contains(key)) {
            throw new NoSuchElementException(key);
        }
    }
}
