/*
 * Static settings read from SettingsStore once, at class initialization, each with the default
 * passed to getInt; later store changes appear only if a field is reassigned.
 */
package com.callarel.light.storage;

public class Settings {
    public static int userCount = SettingsStore.getInt("user_count", 0);
    public static int minRssi = SettingsStore.getInt("setting_min_rssi", -105);
    public static int hash2Rssi = SettingsStore.getInt("setting_hash2_rssi", -80);
    public static int hash3Rssi = SettingsStore.getInt("setting_hash3_rssi", -80);
    public static int maxConcurrentConnect = SettingsStore.getInt("max_concurrent_connect", 3);
}
