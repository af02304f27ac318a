/*
 * The outcome of a GATT operation, passed back through the result queue; the worker treats status
 * 0 as success, and type -1 as a stop signal.
 */
package com.callarel.light.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

public class CommandResult extends BleCommand {
	private static final String TAG = CommandResult.class.getSimpleName();
	
	private final boolean ready3 = true;
	int status;
	BluetoothGattDescriptor descriptor;
	BluetoothGattCharacteristic characteristic;
	
	CommandResult(Context context) {
		super(context);
	}
}
