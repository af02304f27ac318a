/*
 * Holds one GATT operation, chosen by an integer type code, and starts it on a BluetoothGatt when
 * execute is called. execute resolves the service, characteristic and descriptor from the UUIDs.
 * It then checks through the system BluetoothManager that the device is connected and issues the
 * read, write or RSSI request for its type. It reports only whether the request was started; the
 * outcome arrives later through the GATT callback.
 */
package com.callarel.light.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class BleCommand
{
	private static final String TAG = BleCommand.class.getSimpleName();
	protected int type;
	protected BluetoothDevice device;
	protected UUID serviceUuid, characteristicUuid, descriptorUuid;
	protected byte[] writeValue, descriptorValue;
	protected CommandCallback callback;
	private final boolean ready = true;
	protected Context context;
	/**
	 * Retry checks increment retryCount and retry only while it stays below maxRetries, so from 0
	 * with maxRetries 2 a command gets at most two attempts.
	 */
	protected int retryCount = 0;
	protected int maxRetries = 2;
	/**
	 * Time the queue thread waits for a response after a successful start.
	 */
	protected int timeoutMs = 10000;
	protected BluetoothGatt gatt;
	protected BluetoothManager mBluetoothManager;

	/**
	 * Codes other than 0 to 5, 10 and 11 give "Unknown".
	 */
	public String getTypeName() {
		String typeName = "Unknown";
		switch (type){
			case 0:
				typeName = "readCharacteristic";
				break;
			case 1:
				typeName = "writeCharacteristic";
				break;
			case 2:
				typeName = "readDescriptor";
				break;
			case 3:
				typeName = "writeDescriptor";
				break;
			case 4:
				typeName = "readRemoteRSSI";
				break;
			case 5:
				typeName = "DISCONNECT";
				break;
			case 10:
				typeName = "CONNECT";
				break;
			case 11:
				typeName = "DISCOVER SERVICES";
				break;
		}
		return typeName;
	}

	BleCommand(Context context) {
		this.context = context;
		mBluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
	}

	/**
	 * Starts the GATT operation of this command.
	 * 
	 * @return 0 if the operation was started, -1 if it could not be started,
	 *         -2 if the device is not connected and -3 if the command is
	 *         incomplete.
	 */
	public int execute()
	{
		boolean result = false;
		// A type of -1 or a missing gatt both count as incomplete and return -3 before any lookup.
		if (type == -1){
			return -3;
		}
		if (null == gatt){
			return -3;
		}
		BluetoothGattService service = null;
		BluetoothGattCharacteristic characteristic = null;
		BluetoothGattDescriptor descriptor = null;
		service = gatt.getService(serviceUuid);
		// Each lookup needs the level above and its own UUID, so a missing service leaves both
		// lower levels null and the request branches below leave result false.
		if (service != null && characteristicUuid != null){
			characteristic = service.getCharacteristic(characteristicUuid);
		}
		if (characteristic != null && descriptorUuid != null){
			descriptor = characteristic.getDescriptor(descriptorUuid);
		}
		// The state is asked of BluetoothManager for the gatt's device, so a dropped link returns
		// -2 with no request sent.
		if (mBluetoothManager.getConnectionState(gatt.getDevice(), BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED){
			switch(type)
			{
			case 0:
				if (gatt != null)
				{
					if (service != null && characteristic != null){
						result = gatt.readCharacteristic(characteristic);
					}
				}
				break;
			case 1:
				if (gatt != null)
				{
					if (service != null && characteristic != null){
						// The value is copied into the characteristic first, since this
						// writeCharacteristic overload sends the characteristic's stored value.
						characteristic.setValue(writeValue);
						result = gatt.writeCharacteristic(characteristic);
					}
				}
				break;
			case 2:
				if (gatt != null)
				{
					if (service != null && characteristic != null && descriptor != null){
						result = gatt.readDescriptor(descriptor);
					}
				}
				break;
			case 3:
				if (gatt != null)
				{
					if (service != null && characteristic != null && descriptor != null){
						descriptor.setValue(descriptorValue);
						result = gatt.writeDescriptor(descriptor);
					}
				}
				break;
			case 4:
				if (gatt != null)
				{
					result = gatt.readRemoteRssi();
				}
				break;
			// Connect and disconnect send nothing here, so they return -1.
			case 10:
				break;
			case 5:
				break;
			}
		}else{
			Log.d(TAG, "BleCommand -> Tag is not connected status.[" + mBluetoothManager.getConnectionState(gatt.getDevice(), BluetoothProfile.GATT) + "]");
			return -2;
		}
		
		if (result)
			return 0;
		return -1;

	}

}
