package com.telvotec.nationale.core;

import android.content.SharedPreferences;

import com.telvotec.nationale.core.basecore.NationaleApplication;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Keeps the settings the server sends in the app's preferences, where the account reads them.
 */
public class SettingsStore {

    public void save(JSONObject settings) {
        SharedPreferences.Editor editor = NationaleApplication.prefs.edit();
        Iterator<String> keys = settings.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = settings.opt(key);
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else {
                editor.putString(key, String.valueOf(value));
            }
        }
        editor.commit();
        NationaleApplication.instance.accountSettings.reloadAccount();
    }

    public void saveAckUsers(String ackUserJson) {
        NationaleApplication.prefs.edit().putString("ackusers", ackUserJson).commit();
    }
}
