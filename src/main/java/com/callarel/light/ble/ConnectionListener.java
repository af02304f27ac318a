/*
 * Receives one device connection's lifecycle events: connection, GATT readiness, UART data and
 * enablement, disconnects, errors and failed connects.
 */
package com.callarel.light.ble;

import android.bluetooth.BluetoothGatt;

public interface ConnectionListener {

    public void onConnected();
    public void onGattReady(BluetoothGatt connectedGatt);
    public void onDataReceived(byte[] data);
    public void onDisconnected();
    public void onError();
    public void onCancelled();
    public void onConnectFailed();

	void onUartEnabled();
}
