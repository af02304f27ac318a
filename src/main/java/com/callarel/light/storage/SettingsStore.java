/*
 * Wraps one private SharedPreferences file in static getters and setters keyed by string. Until
 * init has run, every getter returns the default it is given and every setter does nothing, so
 * early reads see defaults and early writes are dropped. Each put commits at once as a synchronous
 * write. resetDefaults reuses those setters to write a fixed starting value for each of its keys.
 */
package com.callarel.light.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsStore {

    /**
     * Null until init, and every method checks this before touching the file.
     */
    private static SharedPreferences prefs;

    /**
     * Returns defaultVal before init or when the key is absent. A key stored with another type
     * makes SharedPreferences throw ClassCastException.
     */
    public static int getInt(String key, int defaultVal) {
        if (prefs != null) {
            return prefs.getInt(key, defaultVal);
        }
        return defaultVal;
    }

    public static long getLong(String key, long defaultVal) {
        if (prefs != null) {
            return prefs.getLong(key, defaultVal);
        }
        return defaultVal;
    }

    public static String getString(String key, String defaultVal) {
        if (prefs != null) {
            return prefs.getString(key, defaultVal);
        }
        return defaultVal;
    }

    /**
     * Does nothing before init. Otherwise it writes each listed key with its start value, one
     * commit per key, so a reset makes as many disk writes as there are keys. Keys not listed keep
     * their stored values.
     */
    public static void resetDefaults() {
        if (prefs != null) {
            putBoolean("reg_info_initialized", false);
            putBoolean("sys_info_initialized", false);
            putInt("user_count", 0);
            putString("user_password", "");
            putString("user_password_temp", "");
            putLong("hidden_password", -1L);
            putLong("user_only_hash", -1999362449L);
            putLong("adv_hash", -1L);
            putLong("protocol_hash", 1379273021L);
            putInt("setting_on_time", 900);
            putInt("setting_off_time", 900);
            putInt("setting_rssi_limit", -105);
            putInt("setting_pwm_period", 250);
            putInt("setting_min_rssi", -105);
            putInt("setting_hash2_rssi", -80);
            putInt("setting_hash3_rssi", -80);
            putInt("setting_led_duty_ms", 5);
            putInt("setting_led_min_duty", 10);
            putInt("conn_time_sec_after_apdu", 15);
            putInt("debug_activate", 0);
            putInt("max_concurrent_connect", 3);
            putInt("default_led_level", 95);

            putBoolean("dont_show_help", false);
            putBoolean("dont_show_guide_no_connect", false);

            putBoolean("noti_all", false);
            putBoolean("noti_lamp_reg", false);
            putBoolean("noti_lamp_init", false);
            putBoolean("noti_timer", false);
            putBoolean("setting_alarm_sound", false);
        }
    }

    public static boolean getBoolean(String key, boolean defaultVal) {
        if (prefs != null) {
            return prefs.getBoolean(key, defaultVal);
        }
        return defaultVal;
    }

    /**
     * Opens the private "com.callarel.light" file once; later contexts are ignored.
     */
    public static void init(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("com.callarel.light", Context.MODE_PRIVATE);
        }
    }

    public static void putInt(String key, int val) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, val);
            // commit writes to disk before returning, so the value is stored once putInt returns;
            // its success result is ignored.
            editor.commit();
        }
    }

    public static void putLong(String key, long val) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, val);
            editor.commit();
        }
    }

    public static void putString(String key, String val) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, val);
            editor.commit();
        }
    }

    public static void putBoolean(String key, boolean val) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, val);
            editor.commit();
        }
    }
}
