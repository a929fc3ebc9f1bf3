/*
 * Copies every key of a server settings JSON object into the shared preferences, then commits and
 * has the account reload them. The stored type comes from the key lists first and from the JSON
 * value's own type otherwise. saveAckUsers stores the acknowledgement users JSON as one string.
 */
package com.telvotec.nationale.core;

import android.content.SharedPreferences;

import com.telvotec.nationale.core.basecore.NationaleApplication;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Keeps the settings the server sends in the app's preferences, where the account reads them.
 */
public class SettingsStore {
    /** The keys the account reads, by the type it reads them as, whatever JSON type the server used. */
    private static final List<String> STRING_KEYS = Arrays.asList("username", "password", "xmppdomain", "serverjid", "apiurl", "displayname", "deviceid", "profileformxml");
    private static final List<String> FLAG_KEYS = Arrays.asList("notify", "quietmode");
    private static final List<String> INT_KEYS = Arrays.asList("xmppport", "acceptmessages");
    private static final List<String> LONG_KEYS = Arrays.asList("userid", "profileformid");

    public void save(JSONObject settings) {
        SharedPreferences.Editor editor = NationaleApplication.prefs.edit();
        Iterator<String> keys = settings.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = settings.opt(key);
            // A listed key wins over the value's JSON type: "xmppport" sent as the string "5222"
            // still goes through optInt, which converts numeric strings, and is stored as the int
            // 5222.
            if (STRING_KEYS.contains(key)) {
                editor.putString(key, String.valueOf(value));
            } else if (FLAG_KEYS.contains(key)) {
                // Example: notify sent as 1 gives optBoolean false but optInt 1, so true is
                // stored; the string "true" passes through optBoolean.
                editor.putBoolean(key, settings.optBoolean(key) || settings.optInt(key) != 0);
            } else if (INT_KEYS.contains(key)) {
                editor.putInt(key, settings.optInt(key));
            } else if (LONG_KEYS.contains(key)) {
                editor.putLong(key, settings.optLong(key));
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else {
                // Unlisted longs, doubles and nested objects are stored as their string form, and
                // a JSON null becomes "null".
                editor.putString(key, String.valueOf(value));
            }
        }
        // commit writes before it returns, so reloadAccount reads the new values.
        editor.commit();
        NationaleApplication.instance.accountSettings.reloadAccount();
    }

    public void saveAckUsers(String ackUserJson) {
        NationaleApplication.prefs.edit().putString("ackusers", ackUserJson).commit();
    }
}
