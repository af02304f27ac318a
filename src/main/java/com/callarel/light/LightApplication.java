/*
 * Holds process-wide state: a static instance and application context, plus one-time setup in
 * onCreate of the settings, database, alarm DAO, BLE and lamp managers. onCreate also registers a
 * Bluetooth state receiver, which onTerminate unregisters. The file helpers here empty the app's
 * data directory, and InitAppActivity calls them during a reset.
 */
package com.callarel.light;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.callarel.light.ble.BleManager;
import com.callarel.light.lamp.LampManager;
import com.callarel.light.storage.AppSettings;
import com.callarel.light.storage.DatabaseHelper;
import com.callarel.light.storage.LampAlarmDao;
import com.callarel.light.storage.SettingsStore;

import java.io.File;

public class LightApplication extends Application {

	public static final String TAG = LightApplication.class.getSimpleName();
    public static Context appContext;
    private static LightApplication instance;

	/**
	 * Set in onCreate, so this returns null before the application object has been created.
	 */
	public static LightApplication getInstance() {
        return instance;
    }

	public LightApplication() {
    }

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
				default:
                    break;
                }
            }
        }
    };
    
    // deletes files; directories are emptied but kept
    public static boolean deleteRecursive(File fileOrDirectory) {
    	// A null argument returns true. The recursive call sits before the && so that every entry
    	// is tried even after a failure, and any failure makes the result false.
    	boolean success = true;
    	if (fileOrDirectory != null) {
    		if (fileOrDirectory.isDirectory()) {
    			for (String child : fileOrDirectory.list()) success = deleteRecursive(new File(fileOrDirectory, child)) && success;
    		} else success = fileOrDirectory.delete();
    	}
    	return success;
    }
    
    /**
     * The parent of the cache directory is the app's data directory. Every entry in it except
     * "lib" is deleted or emptied, and the result of deleteRecursive is ignored.
     */
    public void clearAppCache() {
    	File cache = this.getCacheDir();
    	File appDir = new File(cache.getParent());
    	if (appDir.exists()) {
    		String[] files = appDir.list();
    		for(String s : files) if (!s.equals("lib")) deleteRecursive(new File(appDir, s));
    	}
    }    
    
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
        // AppSettings.init runs on every onCreate, before the instance is stored.
        AppSettings.init(this);
        LightApplication.instance = this;
		// The appContext guard limits the rest of the setup and the receiver registration to one
		// run per process.
		if (LightApplication.appContext == null) {
            LightApplication.appContext = getApplicationContext();
            SettingsStore.init(appContext);
            DatabaseHelper.init(appContext);
            LampAlarmDao.init(appContext);
            BleManager.getInstance().init(appContext);
            LampManager.getInstance().setContext(appContext);
            IntentFilter bluetoothReciverfilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(bluetoothReceiver, bluetoothReciverfilter);
		}
    }

    @Override
    public void onTerminate() {
    	unregisterReceiver(bluetoothReceiver);
        super.onTerminate();
    }

}
