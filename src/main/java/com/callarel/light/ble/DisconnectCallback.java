package com.callarel.light.ble;

import android.bluetooth.BluetoothGatt;

/**
 * Used as a disconnect command's callback.
 */
public class DisconnectCallback implements CommandCallback {
	BluetoothGatt gatt;
	public DisconnectCallback(BluetoothGatt gatt){
		this.gatt = gatt;
	}
	@Override
	public void onSuccess() { }

	/**
	 * On failure, falls back to the manager's disconnect for the same gatt. Success needs nothing
	 * more.
	 */
	@Override
	public void onFailure() {
		BleManager manager = BleManager.getInstance();
		manager.disconnect(gatt);
	}

}
