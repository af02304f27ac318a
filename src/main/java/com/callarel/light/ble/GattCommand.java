/*
 * Overrides execute for connect (10), disconnect (5) and service discovery (11), posting each call
 * to the handler rather than running it on the queue thread; every other type returns -2. A
 * connect first stops a pending scan and updates the manager's BLE state under the scan lock. It
 * then calls connectGatt with gattCallback and registers the new gatt with the manager, or
 * enqueues a failure response when connectGatt returns null.
 */
package com.callarel.light.ble;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

public class GattCommand extends BleCommand {
	private static final String TAG = GattCommand.class.getSimpleName();
	private Handler handler;
	private final boolean ready2 = true;

	GattCommand(Context context, BleManager manager, Handler handler) {
		super(context);
		this.manager = manager;
		this.handler = handler;
	}

	public BleGattCallback gattCallback;

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		BleCommand command = (BleCommand) o;

		if (type != command.type)
			return false;
		return device != null ? device.equals(command.device) : command.device == null;
	}

	private BleManager manager;

	@Override
	public int execute() {
		// The handled types return 0 once their work is posted, before it has run.
		boolean result = true;
		switch (type){
			case 10:
				Log.d(TAG + " connection", "try connectGatt(autoConnect false) [" + device.getAddress() + "]");
				synchronized (manager.getScanLock())
				{
					if (manager.isScanPending())
					{
						manager.scanLeDevice(false);
					}
					Log.d(TAG, "set mBleState BLE_STATE_CONNECT");
					manager.setBleState(2);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						BluetoothGatt newGatt = null;
						// Set before connectGatt so the first state change is posted back as a
						// response.
						gattCallback.setConnectPending();
						newGatt = device.connectGatt(context, false, gattCallback);
						if (newGatt != null){
							if (manager.updateConnection(device.getAddress(), newGatt, gattCallback))
								gattCallback.notifyGattReady(newGatt);
						}
						else
						{
							manager.removeConnection(device.getAddress());
							GattResponse r = new GattResponse(context);
							r.type = 10;
							r.gatt = null;
							r.device = device;
							r.status = BluetoothGatt.GATT_FAILURE;
							manager.enqueueTask(r);
						}
					}
				});

				break;
			case 5:
				if (gatt != null)
				{
					Log.d(TAG, "mGatt.disconnect() " + gatt.getDevice().getAddress());
					handler.post(new Runnable() {
						@Override
						public void run() {
							GattConnection gattConnection = BleManager.getInstance().getConnection(gatt.getDevice().getAddress());
							// Marking the disconnect pending makes the callback post a response
							// for the coming state change.
							if (gattConnection != null && gattConnection.getCallback() != null){
								gattConnection.getCallback().setDisconnectPending();
							}
							gatt.disconnect();
						}
					});
				}
				break;
			case 11:
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (gatt != null)
							gatt.discoverServices();
						else
							manager.notifyServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
					}
				});
				break;

			default:
				result = false;
				break;
		}

		if (result)
			return 0;
		return -2;

	}

}
