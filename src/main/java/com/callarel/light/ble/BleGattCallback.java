/*
 * Turns GATT events for one device into manager results, connection-state updates and listener
 * calls. Read and write completions go to the manager's enqueueResult with the same type codes
 * BleCommand uses (0 to 3). A successful connect marks the connection and schedules service
 * discovery. Discovery must find the UART service, its RX and TX characteristics and TX's
 * client-config descriptor before RX notification is enabled and the state reaches DEVICE_READY.
 * Drops before readiness and failed discovery or notification re-register an empty connection and
 * enqueue the stored command again until its retries run out, then call onConnectFailed.
 */
package com.callarel.light.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

public class BleGattCallback extends BluetoothGattCallback {
	private static final String TAG = BleGattCallback.class.getSimpleName();
	private BleManager manager;
	/**
	 * The command enqueued again on each retry; its retryCount is the same counter the queue
	 * thread uses.
	 */
	private GattCommand command;

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		Log.d(TAG, "onCharacteristicChanged[" + gatt.getDevice().getAddress() + "] characteristic : " + characteristic.getUuid());

		// Only TX notifications reach the listener; other characteristics are just logged.
		if (characteristic.getUuid().equals(BleManager.UART_TX_UUID))
		{
			StringBuffer msgV100 = new StringBuffer();
			// Each byte is logged as two lowercase hex digits: adding 0x100 forces three digits,
			// e.g. 0x0A gives "10a", and substring(1) drops the leading 1.
			for (int i = 0; i < characteristic.getValue().length; i++) {
				msgV100.append(Integer.toString(
						(characteristic.getValue()[i] & 0xFF) + 0x100, 16)
						.substring(1) + " ");
			}

			Log.i(TAG, "onCharacteristicChanged --> Serial Rx [" + gatt.getDevice().getAddress() + "] " + msgV100.toString());

			listener.onDataReceived(characteristic.getValue());
		}
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		if(status != BluetoothGatt.GATT_SUCCESS){
			Log.e(TAG, "onCharacteristicRead[" + gatt.getDevice().getAddress() + "] characteristic : " + characteristic.getUuid() + " status : " + status);
		} else {
			Log.d(TAG, "onCharacteristicRead[" + gatt.getDevice().getAddress() + "] characteristic : " + characteristic.getUuid() + " status : " + status);
		}
		// The status is forwarded whether or not the read succeeded, with type code 0; writes
		// below use 1.
		manager.enqueueResult(gatt, characteristic, null, 0, status);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		if(status != BluetoothGatt.GATT_SUCCESS){
			Log.e(TAG, "onCharacteristicWrite[" + gatt.getDevice().getAddress() + "] characteristic : " + characteristic.getUuid() + " status : " + status);
		} else {
			Log.d(TAG, "onCharacteristicWrite[" + gatt.getDevice().getAddress() + "] characteristic : " + characteristic.getUuid() + " status : " + status);
		}
		manager.enqueueResult(gatt, characteristic, null, 1, status);
	}
	
	/**
	 * Set just before connectGatt so the next state change is also enqueued as the shared
	 * response; cleared once used.
	 */
	private boolean connectPending;
	public void setConnectPending()
	{
		this.connectPending = true;
	}
	
	public void notifyGattReady(BluetoothGatt connectedGatt)
	{
		listener.onGattReady(connectedGatt);
	}
	
	/**
	 * One response object serves every connect and disconnect report; its status and state are
	 * overwritten each time.
	 */
	private GattResponse response;
	private Handler handler;
	
	public BleGattCallback(BleManager manager, GattCommand command, ConnectionListener listener, GattResponse response, Handler handler){
		this.manager = manager;
		this.command = command;
		this.listener = listener;
		this.response = response;
		this.handler = handler;
	}
	
	private ConnectionListener listener;
	
	public void setListener(ConnectionListener listener)
	{
		this.listener = listener;
	}
	
	private boolean disconnectPending;
	public void setDisconnectPending()
	{
		this.disconnectPending = true;
	}
	
	public ConnectionListener getListener()
	{
		return this.listener;
	}
	
	public void notifyConnectFailed() {
		listener.onConnectFailed();
	}
	
	private final boolean reconnectEnabled = true;
	/**
	* Forces the device's cached services to be refreshed through the hidden
	* BluetoothGatt.refresh() method.
	*/
	private void refreshDeviceCache(BluetoothGatt gatt) {
		try {
			Method refreshMethod = gatt.getClass().getMethod("refresh");
			if (refreshMethod != null) {
				((Boolean) refreshMethod.invoke(gatt)).booleanValue();
				return;
			}
		}
		catch (Exception e) {
			Log.e(TAG, "An exception occured while refreshing device");
		}
	}
	
	private final boolean serviceDiscoveryEnabled = true;
	@Override
	public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
		// Any non-success status takes the error branch, whatever newState is.
		if (status == BluetoothGatt.GATT_SUCCESS) {
			switch(newState){
			case BluetoothProfile.STATE_CONNECTED:
				Log.i(TAG + " connection", "onConnectionStateChange[" + gatt.getDevice().getAddress() + "] STATE CONNECTED");

				if ( serviceDiscoveryEnabled ){
					// Cached services are dropped before discovery so they are read again from the
					// device.
					refreshDeviceCache(gatt);

					// The state and the listener are updated at once. The manager's discoverServices
					// runs 500 ms later on the handler.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							manager.discoverServices(gatt);
						}
					}, 500);
				}
				manager.setConnectionState(gatt.getDevice().getAddress(), GattConnection.STATE_CONNECTED);
				listener.onConnected();
				break;
			case BluetoothProfile.STATE_DISCONNECTED:
				Log.i(TAG + " connection", "onConnectionStateChange[" + gatt.getDevice().getAddress() + "] STATE DISCONNECTED");

				// The gatt is closed on every disconnect; a drop counts as a failed try only if
				// the manager does not report the service ready.
				manager.closeGatt(gatt);
				if (!manager.isServiceReady(gatt.getDevice().getAddress()))
				{
					if ( reconnectEnabled ){
						// From retryCount 0 with maxRetries 2, the first early drop re-registers
						// an empty connection and enqueues the command again, and the next one
						// calls onConnectFailed.
						command.retryCount++;
						if (command.retryCount < command.maxRetries)
						{
							manager.putConnection(command.device.getAddress(), null, this);
							manager.enqueueTask(command);
						}
						else
							listener.onConnectFailed();
					}

					else
						listener.onConnectFailed();
				}
				else
				{
					listener.onDisconnected();
				}
				break;
			default:
				Log.e(TAG + " connection", "onConnectionStateChange[" + gatt.getDevice().getAddress() + "] newState[" + newState + "]");
				break;
			}
		}
		else
		{
			Log.e(TAG + " connection", "onConnectionStateChange[" + gatt.getDevice().getAddress() + "] State[" + manager.getConnectionState(gatt.getDevice().getAddress()) + "] BluetoothGattCallback mGatt error [" + status + "]");
			// Ready gives onError, connected but not ready gives onConnectFailed, and otherwise
			// the gatt is stored and then closed with no listener call; both early returns skip
			// the pending-response posting below.
			if (manager.isServiceReady(gatt.getDevice().getAddress()))
			{
				listener.onError();
				return ;
			}
			if (manager.isConnected(gatt.getDevice().getAddress()))
			{
				listener.onConnectFailed();
				return ;
			}
			manager.updateConnection(gatt.getDevice().getAddress(), gatt, this);
			manager.closeGatt(gatt);
		}
		// Each flag posts the shared response once, filled with this event's raw status and
		// newState.
		if (connectPending){
			connectPending = false;
			response.status = status;
			response.state = newState;
			manager.enqueueTask(response);
		}
		if (disconnectPending){
			disconnectPending = false;
			response.status = status;
			response.state = newState;
			manager.enqueueTask(response);
		}
	}

	@Override
	public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		if(status != BluetoothGatt.GATT_SUCCESS){
			Log.e(TAG, "onDescriptorRead[" + gatt.getDevice().getAddress() + "] descriptor : " + descriptor.getUuid() + " status : " + status);
		} else {
			Log.d(TAG, "onDescriptorRead[" + gatt.getDevice().getAddress() + "] descriptor : " + descriptor.getUuid() + " status : " + status);
		}
		manager.enqueueResult(gatt, null, descriptor, 2, status);
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		if(status != BluetoothGatt.GATT_SUCCESS){
			Log.e(TAG, "onDescriptorWrite[" + gatt.getDevice().getAddress() + "] descriptor : " + descriptor.getUuid() + " status : " + status);
		} else {
			Log.d(TAG, "onDescriptorWrite[" + gatt.getDevice().getAddress() + "] descriptor : " + descriptor.getUuid() + " status : " + status);
		}

		// A status of exactly 1 also calls executeReliableWrite before the result is forwarded.
		if (status == 1)
		{
			Log.e(TAG, "onDescriptorWrite[" + gatt.getDevice().getAddress() + "] executeReliableWrite()");
			gatt.executeReliableWrite();			
		}
		manager.enqueueResult(gatt, null, descriptor, 3, status);
	}

	/**
	 * MTU, RSSI and reliable-write completions are only logged; nothing is forwarded to the
	 * manager.
	 */
	@Override
	public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
		if(status != BluetoothGatt.GATT_SUCCESS){
			Log.e(TAG, "onMtuChanged[" + gatt.getDevice().getAddress() + "] mtu : " + mtu + " status : " + status);
		} else {
			Log.d(TAG, "onMtuChanged[" + gatt.getDevice().getAddress() + "] mtu : " + mtu + " status : " + status);
		}
	}

	@Override
	public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		if(status != BluetoothGatt.GATT_SUCCESS){
			Log.e(TAG, "onReadRemoteRssi[" + gatt.getDevice().getAddress() + "] rssi : " + rssi + " status : " + status);
		} else {
			Log.d(TAG, "onReadRemoteRssi[" + gatt.getDevice().getAddress() + "] rssi : " + rssi + " status : " + status);
		}
	}

	@Override
	public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
		if(status != BluetoothGatt.GATT_SUCCESS){
			Log.e(TAG, "onReliableWriteCompleted[" + gatt.getDevice().getAddress() + "] status : " + status);
		} else {
			Log.d(TAG, "onReliableWriteCompleted[" + gatt.getDevice().getAddress() + "] status : " + status);
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		if(status != BluetoothGatt.GATT_SUCCESS){
			Log.e(TAG, "onServicesDiscovered[" + gatt.getDevice().getAddress() + "] status : " + status);
		} else {
			Log.d(TAG, "onServicesDiscovered[" + gatt.getDevice().getAddress() + "] status : " + status);
		}

		// Discovery stays successful only if the UART service, its RX and TX characteristics and
		// TX's client-config descriptor all exist; any gap turns status into GATT_FAILURE for all
		// the steps below.
		boolean valid = true;
		if (status == BluetoothGatt.GATT_SUCCESS) {

			BluetoothGattService uartService = gatt.getService(BleManager.UART_SERVICE_UUID);

			if (uartService == null)
				valid = false;

			BluetoothGattCharacteristic rxCharacteristic = null;
			BluetoothGattCharacteristic txCharacteristic = null;

			if (valid) {
				rxCharacteristic = uartService
						.getCharacteristic(BleManager.UART_RX_UUID);

				txCharacteristic = uartService
						.getCharacteristic(BleManager.UART_TX_UUID);

				if (rxCharacteristic == null || txCharacteristic == null)
					valid = false;
			}

			if (valid) {
				BluetoothGattDescriptor configDescriptor = txCharacteristic
						.getDescriptor(BleManager.CLIENT_CONFIG_UUID);

				if (configDescriptor == null) {
					valid = false;

				}

			}

			if (!valid)
				status = BluetoothGatt.GATT_FAILURE;
		}

		// The manager learns the result, possibly downgraded to failure, before any state change.
		manager.notifyServicesDiscovered(gatt, status);
		if (status == BluetoothGatt.GATT_SUCCESS) {
			// TX_ENABLED is set before notification is switched on; DEVICE_READY follows only in
			// onSuccess.
			manager.setConnectionState(gatt.getDevice().getAddress(), GattConnection.STATE_TX_ENABLED);
			manager.enableUartRxNotification(gatt, new CommandCallback() {

				@Override
				public void onSuccess() {
					Log.d(TAG,"enableUARTRxNotification[" + gatt.getDevice().getAddress() + "] onSuccess");
					manager.setConnectionState(gatt.getDevice().getAddress(), GattConnection.STATE_DEVICE_READY);
					// Setting retryCount to maxRetries makes the retry checks here fail, so a
					// later failure ends in onConnectFailed rather than a reconnect.
					command.retryCount = command.maxRetries;
					listener.onUartEnabled();
				}

				@Override
				public void onFailure() {
					Log.e(TAG,"enableUARTRxNotification[" + gatt.getDevice().getAddress() + "] cmd fails");

					// The gatt is disconnected and closed only while the manager still holds an
					// entry for the address; the retry then matches the disconnect path above.
					GattConnection connection = manager.getConnection(gatt.getDevice().getAddress());
					if (connection != null)
					{
						manager.disconnect(gatt);
						manager.closeGatt(gatt);
					}

					command.retryCount++;
					if (command.retryCount < command.maxRetries)
					{
						manager.putConnection(command.device.getAddress(), null, BleGattCallback.this);
						manager.enqueueTask(command);
					}
					else
						listener.onConnectFailed();
				}
			});
		} else {
			Log.e(TAG, "mGatt error [" + gatt.getDevice().getAddress() + "] [" + status + "]");

			// Same teardown and retry as when enabling notification fails.
			GattConnection connection = manager.getConnection(gatt.getDevice().getAddress());
			if (connection != null)
			{
				manager.disconnect(gatt);
				manager.closeGatt(gatt);
			}

			command.retryCount++;
			if (command.retryCount < command.maxRetries)
			{
				manager.putConnection(command.device.getAddress(), null, BleGattCallback.this);
				manager.enqueueTask(command);
			}
			else
				listener.onConnectFailed();

		}
	}

}
