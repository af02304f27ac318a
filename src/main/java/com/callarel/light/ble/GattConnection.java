/*
 * One device's gatt, its callback and a state from the ordered constants below; isConnected and
 * isReady compare with thresholds, so e.g. STATE_TX_ENABLED (2) counts as connected but not ready.
 */
package com.callarel.light.ble;

import android.bluetooth.BluetoothGatt;

public class GattConnection {
	
	public static final int STATE_CONNECTED_NONE = 0;
	public static final int STATE_CONNECTED = 1;
	public static final int STATE_TX_ENABLED = 2;
	public static final int STATE_DEVICE_READY = 3;
	
	private int state = STATE_CONNECTED_NONE;
	private BluetoothGatt gatt;
	private BleGattCallback callback;
	
	public GattConnection(BluetoothGatt gatt, BleGattCallback callback)
	{
		this.gatt = gatt;
		this.callback = callback;
	}
	
	public void setState(int state)
	{
		this.state = state;
	}
	
	public boolean isConnected()
	{
		return state >= STATE_CONNECTED;
	}
	
	public boolean isReady()
	{
		return (state >= STATE_DEVICE_READY);
	}
	
	public int getState()
	{
		return state;
	}
	
	public BluetoothGatt getGatt()
	{
		return gatt;
	}
	
	public BleGattCallback getCallback()
	{
		return callback;
	}
}
