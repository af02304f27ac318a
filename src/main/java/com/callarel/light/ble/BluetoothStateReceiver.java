/*
 * Reacts to Bluetooth adapter state broadcasts by driving the BleManager it was built with. When
 * the adapter reports STATE_ON it restarts a scan only if one is pending. When it reports
 * STATE_OFF it calls closeAllConnections and stops scanning. Other states are only logged.
 */
package com.callarel.light.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BluetoothStateReceiver extends BroadcastReceiver {

    private static final String TAG = BluetoothStateReceiver.class.getSimpleName();

    private final boolean registered = true;

    BleManager controller;

    public BluetoothStateReceiver(BleManager controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
            int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            Log.i(TAG, "BT STATE_CHANGED " + prevState + " --> " + newState);
            // EXTRA_STATE is read again with a -1 default, so a broadcast without it matches
            // neither branch. Transitional states such as turning on or off also do nothing here.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                if (controller.isScanPending()) {
                    controller.scanLeDevice(true);
                }
            } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                controller.closeAllConnections();
                controller.scanLeDevice(false);
            }
        }
    }
}
