/*
 * Keeps one instance that reads a private preferences file; getInstance returns null until init
 * has run, and a later init replaces the instance.
 */
package com.callarel.light.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide options read from the app's preferences file. init runs before SettingsStore.init, so
 * the file is opened here from the given context.
 */
public class AppSettings {

    private static AppSettings instance;
    private final SharedPreferences prefs;

    private AppSettings(Context context) {
        prefs = context.getSharedPreferences("com.callarel.light", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new AppSettings(context);
    }

    public static AppSettings getInstance() {
        return instance;
    }

    /**
     * Chooses the scan cycle: 5 s on and 10 s off when set, 5 s on and 50 s off otherwise.
     */
    public boolean isFastScanEnabled() {
        // A key that was never written reads as false, so the slower 50 s cycle is the default.
        return prefs.getBoolean("fast_scan", false);
    }
}
