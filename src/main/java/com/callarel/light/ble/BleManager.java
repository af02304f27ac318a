/*
 * Discovers, connects to and sends commands to lamps over Bluetooth Low Energy through a single
 * shared instance. Scan results from either scan API are funnelled into handleScanResult on the
 * main-looper handler, which filters advertisements, counts sightings of unregistered lamps,
 * updates LampManager and tells the registered ConnectionCallback observers. Scanning runs as a
 * timed cycle driven by scanStartTask and scanCycleTask while bleState is 1. connectDevice,
 * discoverServices and disconnect queue GattCommands on the task queue, while the send* methods
 * build byte frames that writeUartData queues as characteristic writes on the per-gatt queue.
 * init(Context) must run first, because the handler, adapter, scanner and both queues are created
 * there.
 */
package com.callarel.light.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.callarel.light.ble2.ErrorListener;
import com.callarel.light.lamp.DeviceInfo;
import com.callarel.light.lamp.LampDevice;
import com.callarel.light.lamp.LampManager;
import com.callarel.light.storage.AppSettings;
import com.callarel.light.storage.AppUtil;
import com.callarel.light.storage.Settings;
import com.callarel.light.storage.SettingsStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Shared state is plain fields read from the main looper and from callers. Only connectionMap,
 * observers and scanLock are used as locks, and connectDevice is a synchronized method.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleManager {

	private static final String TAG = BleManager.class.getSimpleName();
	private static BleManager instance = null;
	/**
	 * All three UUIDs belong to one service. Outgoing frames are written to UART_RX_UUID, and
	 * notifications are switched on for UART_TX_UUID.
	 */
	public static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID UART_RX_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID UART_TX_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	/**
	 * Descriptor that setNotificationEnabled writes with the enable or disable notification value.
	 */
	public final static UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * These three scan fields are set only on Lollipop and later. Older releases scan through
	 * leScanCallback instead.
	 */
	private ScanCallback scanCallback;
	private List<ScanFilter> scanFilters;
	private ScanSettings scanSettings;

	private final boolean enabled = true;
	/**
	 * Main-looper handler. Scan results and every scan timer task run on it, so they are
	 * serialized with one another.
	 */
	private Handler handler;

	private Context context;
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothLeScanner leScanner;
	/**
	 * taskQueue carries connect, discover and disconnect GattCommands plus GattResponses.
	 * gattQueue carries characteristic and descriptor writes and their results, grouped per gatt.
	 */
	private BleCommandQueue taskQueue;
	private GattQueueManager gattQueue;

	/**
	 * Held around scanLeDevice calls from scanEndTask, setScanPending, closeConnection and
	 * closeAllConnections. It is also exposed through getScanLock.
	 */
	private Object scanLock = new Object();

	/**
	 * Wall-clock times in milliseconds, written when a scan window opens and when it closes.
	 */
	private long scanStartTime;
	private long scanEndTime;

	// 0: idle, 1: scanning, 2: connection in use
	private int bleState = 0;

	/**
	 * True while a caller wants scanning. closeConnection and closeAllConnections read it to
	 * restart the scan once no connection is left.
	 */
	private boolean scanPending = false;
	/**
	 * True from the moment scanStartTask opens a scan window until scanCycleTask or scanLeDevice
	 * closes it.
	 */
	private boolean scanActive = false;

	/**
	 * Keyed by device address string. An entry can hold a null gatt while a connection attempt is
	 * still queued.
	 */
	private HashMap<String, GattConnection> connectionMap = new HashMap<>();

	/**
	 * Sighting counters for unregistered lamps: name holds the device address and index holds how
	 * many times it has been seen. Created lazily on the first matching advertisement.
	 */
	private ArrayList<DeviceInfo> candidateDevices;

	/**
	 * Number of sightings an unregistered lamp needs before it is saved. With the counter starting
	 * at 1, this happens on the 15th sighting.
	 */
	private final int hitThreshold = 15;
	/**
	 * Lazily created singleton. It stays unusable until init(Context) has been called on it.
	 */
	public static BleManager getInstance(){
		if(instance==null){
			instance = new BleManager();
		}
		
		return instance;
	}

	/**
	 * Each observer receives onResult(false, lamp) or onResult(true, lamp) for every accepted
	 * advertisement.
	 */
	private ArrayList<ConnectionCallback> observers = new ArrayList<>();



	/**
	 * Used only below Lollipop. It forwards raw advertisement bytes straight into
	 * handleScanResult.
	 */
	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			handleScanResult(device, rssi, scanRecord);
		}
	};

	/**
	 * Lollipop-and-later callback that unpacks a ScanResult into the same device, RSSI and
	 * raw-bytes triple the legacy callback passes on.
	 */
	private class ScanResultCallback extends ScanCallback {

		@Override
		public void onScanFailed(int errorCode) {
			Log.e("Scan Failed", "Error Code: " + errorCode);
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			for (ScanResult sr : results) {
				Log.v("ScanResult - Results", sr.toString());
			}
		}

		@Override
		public void onScanResult(int callbackType, ScanResult scanResult){
			Log.v("callbackType", String.valueOf(callbackType));
			Log.v("result", scanResult.toString());
			BluetoothDevice btDevice = scanResult.getDevice();
			int rssi = scanResult.getRssi();
			// A result with no scan record has no bytes to parse, so it is dropped before reaching
			// handleScanResult.
			if (scanResult.getScanRecord() == null) {
				return;
			}
			byte[] scanRecord = scanResult.getScanRecord().getBytes();
			handleScanResult(btDevice, rssi, scanRecord);
		}
	}

	/**
	 * Re-posts the work to the main handler, so parsing, LampManager updates, candidate counting
	 * and observer callbacks never overlap with the scan timers.
	 */
	private void handleScanResult(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				// Offsets up to 25 are read below, so any record shorter than 26 bytes is
				// discarded.
				if (device == null || scanRecord == null || scanRecord.length < 26) {
					return;
				}
				String name = device.getName();
				// Reads five bytes starting at offset 17 as a string, decoded with the platform
				// default charset.
				String tag = new String(scanRecord, 17, 5);
				// Builds a big-endian value from bytes 22 to 25. For example, bytes 01 02 03 04
				// give 0x01020304.
				long hash = ((scanRecord[22] & 0xff) << 24) | ((scanRecord[23] & 0xff) << 16) |
				((scanRecord[24] & 0xff) << 8) | (scanRecord[25] & 0xff);

				// Only advertisements whose tag equals "GstSL", whose device name equals "GnST"
				// and whose RSSI exceeds Settings.minRssi go any further.
				if("GstSL".equals(tag) && name != null && name.equals("GnST") && rssi > Settings.minRssi) {

					LampDevice lampDevice = LampManager.getInstance().findLampById(device.getAddress());
					int groupId = 30; // group 30 for new lamp

					// For a known lamp, alarm, timer, mode and data values are captured before
					// parseAdvertisement so a change can be detected and saved.
					if(lampDevice!=null){
						groupId = lampDevice.getGroupId();
						int prevData = lampDevice.getData();
						int prevMode = lampDevice.getMode();
						Log.d(TAG, "parseScanResult state["+prevMode+"],["+lampDevice.getMode()+"]");
						boolean prevAlarmOn = lampDevice.isAlarmOn();
						boolean prevTimerActive = lampDevice.isTimerActive();
						lampDevice.parseAdvertisement(device, rssi, scanRecord);

						boolean changed = false;

						// The else-if chain stops at the first difference, since one difference is
						// enough to trigger the single saveLamp call.
						if(prevAlarmOn != lampDevice.isAlarmOn()){
							changed = true;
						}else if(prevTimerActive != lampDevice.isTimerActive()) {
							changed = true;
						}else if((prevMode != lampDevice.getMode())) {
							changed = true;
						}else if((prevData != lampDevice.getDataVersion())) {
							changed = true;
						}

						if(changed){
							LampManager.getInstance().saveLamp(lampDevice);
						}
					}else{
						// An unknown lamp is built from the advertisement, and its brightness is
						// taken from the low 7 bits of the mask. For example, a mask of 0xB2 gives
						// 0x32, which is 50.
						lampDevice = new LampDevice(context, device, rssi, scanRecord);
						lampDevice.setBrightness(lampDevice.getMask() & 0x7f);
					}

					if (candidateDevices == null) {
						candidateDevices = new ArrayList<>();
					}

					// The default of -1 applies when no advertisement hash has been stored yet.
					long last_hash = SettingsStore.getLong("adv_hash", -1);

					Log.v(TAG, "onLeScan [" + lampDevice.getAddress() + "]"
						+ " name [" + lampDevice.getLabel() + "]"
						+ " color [" + lampDevice.getIntensity() + "]"
						+ " on/off [" + ((lampDevice.getMask() & 0x80)==0x80) + "]"
						+ " mood [" + ((lampDevice.getIntensity() & 0x80)==0x80) + "]"
						+ " level [" + (lampDevice.getMask() & 0x7f) + "]"
						+ " (" + lampDevice.getGroupId() + "/" + lampDevice.getSubId() + ")"
						+ " hash [" + String.format("0x%08x", lampDevice.getHash()) + "]"
						+ " save hash [" + String.format("0x%08x", last_hash) + "]"
						+ " hw [" + lampDevice.getHardware() + "]"
						+ " sw [" + lampDevice.getSoftware() + "]"
						+ " info [" + lampDevice.getInfo() + "]"
						+ " data [" + lampDevice.getData() + "]"
						+ " temperature [" + lampDevice.getTemperature() + "]"
						+ " mode_set [" + lampDevice.isMaster() + "/" + lampDevice.isAlarmOn() + "/" + lampDevice.isTimerActive() + "/" + lampDevice.getLevel() + "]");

					// The first branch runs when the advertised hash differs from the stored
					// adv_hash, or when registration info is not yet initialized. The else branch
					// runs only when both conditions hold.
					if(!((hash == last_hash) && SettingsStore.getBoolean("reg_info_initialized", false))) {
						// new 혹은 password 변경 처리된 lamp를 vector에서 제거한다.
						for (int i = 0; i < candidateDevices.size(); i++){
							// Only the first entry with this address is removed, because the loop
							// breaks straight after the removal.
							if(candidateDevices.get(i).name.equals(lampDevice.getAddress())){
								candidateDevices.remove(i);
								break;
							}
						}
						// 기존에 등록된 lamp인지 검사하여
						if(LampManager.getInstance().hasLamp(lampDevice)) {
							//hash -1 이면 새로 등록된 lamp 로 간주한다.
							if(lampDevice.getHash() == -1) {
								// 등록절차 완료한 경우에만 알람을 보낸다.
								if (SettingsStore.getBoolean("reg_info_initialized", false) && SettingsStore.getBoolean("noti_all", false)) {
									//...Alert user as a smartphone notification, new lamps found
									AppUtil.showLampAddPopup(context, groupId);
								}
							} else {
								// password가 변경된 경우
								if (SettingsStore.getBoolean("reg_info_initialized", false)) {
									AppUtil.showPasswordChangedPopup(context);
								}
							}

							// A registered lamp advertising a different hash is removed from
							// LampManager, and listeners are told about it.
							LampManager.getInstance().removeLamp(lampDevice);
							LampManager.getInstance().notifyListener();
						}
						// Observers are notified with false, because this advertisement did not
						// match the stored hash state.
						synchronized(observers){
							// Iterating a copy lets a callback call addObserver or removeObserver
							// on the same thread without breaking the iteration.
							Iterator<ConnectionCallback> it = new ArrayList<>(observers).iterator();
							while (it.hasNext()) {
								ConnectionCallback itcc = it.next();
								itcc.onResult(false, lampDevice);
							}           		
						}
					} else {
						// 기존에 등록된 lamp인지 검사하여 결과 없으면 recognized...
						if(LampManager.getInstance().hasLamp(lampDevice)) {
							for (int i = 0; i < candidateDevices.size(); i++){
								if(candidateDevices.get(i).name.equals(lampDevice.getAddress())){
									candidateDevices.remove(i);
									break;
								}
							}
							// For a registered lamp, only a brightness change is persisted. The
							// low 7 bits of the mask are compared against the stored brightness.
							if((lampDevice.getMask() & 0x7f) != lampDevice.getBrightness()) {
								lampDevice.setBrightness(lampDevice.getMask() & 0x7f);
								LampManager.getInstance().saveLamp(lampDevice);
								LampManager.getInstance().notifyListener();
							}
						} else {
							// An unregistered lamp is counted only if no stored lamp already uses
							// its group and sub ID.
							LampDevice lamp_ext = LampManager.getInstance().findLamp(lampDevice.getGroupId(), lampDevice.getSubId());

							if(lamp_ext == null) {
								// System info is queried only while sys_info_initialized is false
								// and the advertised info is not 0xffff. Errors from the query are
								// ignored.
								if(!SettingsStore.getBoolean("sys_info_initialized", false) && lampDevice.getInfo() != 0xffff) {
									// system_info 검색 플래그 off이면 검색을 시도한다.
									lampDevice.querySysInfo(new ErrorListener(){
										@Override
										public void onError(int errorCode){
										}
									});
								}
								boolean found = false;
								boolean out = false;
								// Increments the matching counter. For example, an address first
								// seen with index 1 reaches 15 on its 15th sighting, which sets
								// out.
								for (int i = 0; i < candidateDevices.size() && !found; i++) {
									if(candidateDevices.get(i).name.equals(lampDevice.getAddress())){
										candidateDevices.get(i).index++;
										//increase discovery count
										found = true;
										if(candidateDevices.get(i).index >= hitThreshold) {

											out = true;
										}
									}
								}
								// A first sighting creates a counter with index 1.
								if(!found) {
									DeviceInfo info = new DeviceInfo();
									info.name = lampDevice.getAddress();
									info.index = 1;
									candidateDevices.add(info);
								}

								// 15번이상 검색된 경우 "미등록 lamp" 리스트에 고려하여 등록 리스트에 추가
								if(out) {
									// Once saved, later advertisements find the lamp through
									// hasLamp and take the registered-lamp path, which drops its
									// counter.
									LampManager.getInstance().saveLamp(lampDevice);
									LampManager.getInstance().notifyListener();
									// The popup appears only when reg_info_initialized, noti_all
									// and noti_lamp_reg are all true.
									if(SettingsStore.getBoolean("reg_info_initialized", false) && SettingsStore.getBoolean("noti_all", false) && SettingsStore.getBoolean("noti_lamp_reg", false)) {
										//...Alert user as a smartphone notification, new lamps found
										AppUtil.showLampRegisteredPopup(context);
									}
								}
							}
						}
						//notify observers
						synchronized(observers){
							// Observers are notified with true for every advertisement that
							// matched the stored hash.
							Iterator<ConnectionCallback> it = new ArrayList<>(observers).iterator();
							while (it.hasNext()) {
								ConnectionCallback itcc = it.next();
								itcc.onResult(true, lampDevice);

							}  
						}
					}
				}
			}
		});
	}


	/**
	 * Posted by setScanPending(false) with a 500 ms delay. It stops scanning under scanLock and
	 * then clears scanPending.
	 */
	Runnable scanEndTask = new Runnable() {
		@Override
		public void run() {
			//ScanEndTimer
			synchronized(scanLock){
				scanLeDevice(false);
			}
			scanPending = false;
		}
	};

	/**
	 * Opens one scan window. It starts the radio only while bleState is 1, but it always marks the
	 * window active and schedules scanCycleTask.
	 */
	Runnable scanStartTask = new Runnable() {
		@Override
		public void run() {
			//ScanRestartTimer
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				if (bleState == 1) {
					scanStartTime = System.currentTimeMillis();
					bluetoothAdapter.startLeScan(leScanCallback);
				} else {
					Log.d(TAG, "mBleState is not BLE_STATE_SCAN already");
				}

			} else {
				if (bleState == 1) {
					scanStartTime = System.currentTimeMillis();
					// The scanner is fetched again if init could not obtain one, for example while
					// Bluetooth was off at startup.
					if (leScanner == null) {
						leScanner = bluetoothAdapter.getBluetoothLeScanner();
					}
					if (leScanner != null) {
						// startScan throws IllegalStateException when Bluetooth is not on. The
						// exception is ignored, and the cycle continues regardless.
						try{
							leScanner.startScan(scanFilters, scanSettings, scanCallback);
						}catch(IllegalStateException e){
						}
					}
				} else {
					Log.d(TAG, "mBleState is not BLE_STATE_SCAN already");
				}
			}
			scanActive = true;
			Log.d(TAG, "mBleScanActive = true");
			// Each scan window lasts 5 seconds before scanCycleTask closes it.
			handler.postDelayed(scanCycleTask, 5000);
		}
	};

	/**
	 * Closes the current window and schedules the next one, but only while bleState is still 1.
	 * Any other state ends the cycle.
	 */
	Runnable scanCycleTask = new Runnable() {
		@Override
		public void run() {
			//ScanCycleTimer
			if (bleState == 1) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					bluetoothAdapter.stopLeScan(leScanCallback);
				} else if (leScanner != null) {
					leScanner.stopScan(scanCallback);
				}
				if(scanActive){
					scanEndTime = System.currentTimeMillis();
					scanActive = false;
					Log.d(TAG, "mBleScanActive = false");
				}

				// The pause between windows is 10 seconds with fast scan enabled and 50 seconds
				// without it. This gives cycles of 5 s scanning plus 10 s or 50 s idle.
				if(AppSettings.getInstance().isFastScanEnabled()){
					handler.postDelayed(scanStartTask, 10000);
				}else{
					handler.postDelayed(scanStartTask, 50000);
				}
			}
		}
	};


	/**
	 * Queued as command type 3 with 2 retries. The descriptor UUID and value travel in the
	 * descriptor fields, and writeValue is left null.
	 */
	private void writeDescriptor(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid, byte[] value, CommandCallback callback) {
		enqueueGattTask(gatt, serviceUuid, characteristicUuid, null, descriptorUuid, value,
				3, 2, callback);
	}

	/**
	 * Queued as command type 1 with 2 retries, carrying only writeValue.
	 */
	private void writeCharacteristic(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid, byte[] value, CommandCallback callback) {
		enqueueGattTask(gatt, serviceUuid, characteristicUuid, value, null, null,
				1, 2, callback);
	}

	/**
	 * Builds a BleCommand and places it in gattQueue under its gatt, so writes for one connection
	 * are ordered by that queue.
	 */
	private void enqueueGattTask(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid, byte[] value, UUID descriptorUuid, byte[] descriptorValue, int type, int maxRetries, CommandCallback callback) {
		BleCommand cmd = new BleCommand(context);
		cmd.type = type;
		cmd.serviceUuid = serviceUuid;
		cmd.characteristicUuid = characteristicUuid;
		cmd.writeValue = value;
		cmd.descriptorUuid = descriptorUuid;
		cmd.descriptorValue = descriptorValue;
		cmd.gatt = gatt;
		cmd.maxRetries = maxRetries;
		// When the caller passes no callback, a DisconnectCallback bound to the same gatt takes
		// its place.
		if(callback==null){
			cmd.callback = new DisconnectCallback(gatt);
		}else{
			cmd.callback = callback;
		}

		gattQueue.enqueueCommand(gatt, cmd);
	}

	/**
	 * Unlike writes, a disconnect goes through taskQueue as a GattCommand of type 5, with a 2000
	 * ms timeout and a single retry.
	 */
	private void disconnectGatt(BluetoothGatt gatt, CommandCallback callback) {
		GattCommand cmd = new GattCommand(context, this, handler);
		cmd.type = 5;
		cmd.gatt = gatt;
		cmd.device = gatt.getDevice();
		cmd.timeoutMs = 2000;
		cmd.maxRetries = 1;
		cmd.callback = callback;
		enqueueTask(cmd);
	}
	
	/**
	 * Public setter that lets other code move bleState. Only when the state is 2 do
	 * closeConnection and closeAllConnections reset it to 0.
	 */
	public void setBleState(int mBleState) {
		this.bleState = mBleState;
	}
	
	/**
	 * The map entry is torn down only when it holds this exact gatt. A different gatt for the same
	 * address is closed directly, so a newer connection's entry survives.
	 */
	public void closeGatt(BluetoothGatt gatt){
		Log.i(TAG+" connection", "close() ["+gatt.getDevice().getAddress()+"]");
		if(connectionMap != null && connectionMap.containsKey(gatt.getDevice().getAddress()) && gatt.equals(connectionMap.get(gatt.getDevice().getAddress()).getGatt())){
			closeConnection(gatt.getDevice().getAddress());
		}else{
			Log.e(TAG+" connection", "close() ["+gatt.getDevice().getAddress()+"] gatt not equal!!!");
			gatt.close();
		}
	}

	/**
	 * Hands the service discovery status to taskQueue as a type 11 response. The status travels in
	 * the response's mtu field.
	 */
	public void notifyServicesDiscovered(BluetoothGatt gatt, int status) {
		GattResponse response = new GattResponse(context);
		response.type = 11;
		response.gatt = gatt;
		response.device = gatt.getDevice();
		response.mtu = status;
		enqueueTask(response);
	}

	/**
	 * Wraps the outcome of a GATT operation and routes it to the gattQueue for that gatt.
	 */
	public void enqueueResult(BluetoothGatt mGatt, BluetoothGattCharacteristic chara, BluetoothGattDescriptor desc, int type, int status) {
		CommandResult result = new CommandResult(context);
		result.gatt = mGatt;
		result.status = status;
		result.characteristic = chara;
		result.descriptor = desc;
		result.type = type;
		gattQueue.enqueueResult(mGatt, result);
	}

	public void enableUartRxNotification(BluetoothGatt gatt, CommandCallback callback) {
		Log.d(TAG, "enable UARTRx Notification : "+gatt.getDevice().getAddress());
		setNotificationEnabled(gatt, UART_SERVICE_UUID, UART_TX_UUID, true, callback);
	}

	/**
	 * Each missing piece (gatt, device, service or characteristic), or a local enable that fails,
	 * only logs and returns. In those cases the callback is never invoked and nothing is queued.
	 */
	public void setNotificationEnabled(BluetoothGatt gatt, UUID serviceId, UUID charaId, boolean enabled, CommandCallback callback) {
		if(gatt == null){
			Log.d(TAG, "setNotificationEnable failed - gatt == null");
			return;
		}
		if(gatt.getDevice() == null){
			Log.d(TAG, "setNotificationEnable failed - tag == null");
			return;
		}
		BluetoothGattService service = gatt.getService(serviceId);
		if (service == null) {
			Log.d(TAG, "setNotificationEnable failed - service == null");
			return;
		}
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(charaId);
		if (characteristic == null) {
			Log.d(TAG, "setNotificationEnable failed - characteristic == null");
			return;
		}
		// The local notification switch is set before the client configuration descriptor write is
		// queued. The descriptor write is what actually reaches the peer.
		if (!gatt.setCharacteristicNotification(characteristic, enabled)) {
			Log.d(TAG, "setNotificationEnable failed");
			return;
		}

		byte[] value = enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
		writeDescriptor(gatt, serviceId, charaId, CLIENT_CONFIG_UUID, value, callback);
	}

	/**
	 * Logs the frame as hex and then queues it as a characteristic write. Every send* method ends
	 * up here.
	 */
	public void writeUartData(BluetoothGatt gatt, byte[] data, CommandCallback callback) {
		StringBuffer str = new StringBuffer();
		for(int i=0;i<data.length;i++){
			// Adding 0x100 forces three hex digits, and substring(1) keeps the last two. For
			// example, 0x0a becomes "10a" and then "0a", and 0xff becomes "1ff" and then "ff".
			str.append(Integer.toString((data[i] & 0xff) + 0x100, 16).substring(1)+" ");
		}
		Log.i(TAG, "writeUARTDataToCharacteristic Serial Tx ["+gatt.getDevice().getAddress()+"] "+str.toString());
		writeCharacteristic(gatt, UART_SERVICE_UUID, UART_RX_UUID, data, callback);
	}

	/**
	 * Must be called once before anything else. Without it, handler, taskQueue, gattQueue and
	 * bluetoothAdapter stay null.
	 */
	public void init(Context mContext) {

		this.context = mContext;
		taskQueue = new BleCommandQueue();
		taskQueue.start();
		
		gattQueue = new GattQueueManager(context,1);

		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			if(bluetoothManager == null){
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				// Returning here leaves the adapter, scanner, handler and receiver unset, although
				// both queues already exist.
				return;
			}
		}
		bluetoothAdapter = bluetoothManager.getAdapter();


		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			scanCallback = new ScanResultCallback();
			leScanner = bluetoothAdapter.getBluetoothLeScanner();
			// Low-latency mode with an empty filter list reports every advertiser. Matching lamps
			// is left to handleScanResult.
			scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
			scanFilters = new ArrayList<>();
		}

		handler = new Handler(Looper.getMainLooper());

		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Registers a BluetoothStateReceiver for adapter state changes, constructed with this
		// manager.
		context.registerReceiver(new BluetoothStateReceiver(BleManager.this), mIntentFilter);

		// Allows 6 minus the number of already connected GATT devices, capped at 3 when more than
		// 3 are connected. For example, 0 connected gives 6, 2 give 4, and 5 give 3.
		Settings.maxConcurrentConnect = (bluetoothManager.getConnectedDevices(BluetoothProfile.GATT).size()>3)?3:6-bluetoothManager.getConnectedDevices(BluetoothProfile.GATT).size();
		SettingsStore.putInt("max_concurrent_connect", Settings.maxConcurrentConnect);		
	}

	public void enqueueTask(GattCommand command) {
		taskQueue.putCommand(command);
	}

	public void enqueueTask(GattResponse response) {
		taskQueue.putResponse(response);
	}

	/**
	 * Duplicates and null are ignored. The contains check runs outside the lock, and the add runs
	 * inside it.
	 */
	public void addObserver(ConnectionCallback callback){
		if(callback != null && !observers.contains(callback)){
			synchronized (observers){
				observers.add(callback);
			}
		}		
	}
    
    /**
     * Every send* frame shares one layout: byte 0 is the opcode, byte 1 is the total length minus
     * 2, and bytes 2 to 5 are a big-endian hash. Nothing is sent when the lamp or its gatt is
     * null.
     */
    public void sendSetSysInfo(LampDevice dev, int alive, int max, long password, CommandCallback callback) {

		if(dev != null && dev.getGatt()!=null) {
			Log.d(TAG, "sendSetSysInfo ["+dev.getAddress()+"]");
		    // opcode 0x87, payload length, protocol hash, alive (16 bit), max (16 bit)
		    byte[] data = new byte[10];
		    data[0] = (byte)0x87;
		    data[1] = (byte)(10-2);
		    long hash = SettingsStore.getLong("protocol_hash", 1379273021L);
		    // Hash bytes go most significant first. For example, 0x12345678 is written as 12 34 56
		    // 78.
		    data[2] = (byte) (hash >> 24 & 0xff);
		    data[3] = (byte) (hash >> 16 & 0xff);
		    data[4] = (byte) (hash >> 8 & 0xff);
		    data[5] = (byte) (hash >> 0 & 0xff);
		    data[6] = (byte) (alive >> 8 & 0xff);
		    data[7] = (byte) (alive >> 0 & 0xff);
		    data[8] = (byte) (max >> 8 & 0xff);
		    data[9] = (byte) (max >> 0 & 0xff);

		    writeUartData(dev.getGatt(), data, callback);
		}
    }

    public void sendStateInfo(LampDevice dev, int level, int interval, CommandCallback callback) {
		if(dev != null && dev.getGatt()!=null) {
			Log.d(TAG, "sendStateInfo ["+dev.getAddress()+"]");
			// scheduleDisconnect(10000L) is called on the lamp before the frame is queued.
			dev.scheduleDisconnect(10000L);
		    // opcode 0x40, payload length, protocol hash, level, interval, 0x80 0x80
		    byte[] data = new byte[10];
		    data[0] = (byte)0x40;
		    data[1] = (byte)(10-2);
		    long hash = SettingsStore.getLong("protocol_hash", 1379273021L);
		    data[2] = (byte) (hash >> 24 & 0xff);
		    data[3] = (byte) (hash >> 16 & 0xff);
		    data[4] = (byte) (hash >> 8 & 0xff);
		    data[5] = (byte) (hash >> 0 & 0xff);
		    // Only the low 8 bits of level and interval are sent.
		    data[6] = (byte)level;
		    data[7] = (byte)interval;
		    data[8] = (byte)0x80;
		    data[9] = (byte)0x80;

	    	writeUartData(dev.getGatt(), data, callback);
		}
    }

	/**
	 * Only hash types 1 (the stored protocol hash) and 3 (the MAC-derived hash) are accepted. Any
	 * other number logs an error and sends nothing.
	 */
	public void sendSetRegInfo(LampDevice dev, int number, CommandCallback callback) {

		if(dev != null && dev.getGatt()!=null) {
			Log.d(TAG, "sendSetRegInfo ["+dev.getAddress()+"]");
	    // opcode 0x85, payload length, hash, group, sub, color temperature, led level, password, hidden password
	    byte[] data = new byte[18];
	    data[0] = (byte)0x85;
	    data[1] = (byte)(18-2);
	    long hash;
	    switch(number) {
	    case 1:
		    hash = SettingsStore.getLong("protocol_hash", 1379273021L);
		    data[2] = (byte) (hash >> 24 & 0xff);
		    data[3] = (byte) (hash >> 16 & 0xff);
		    data[4] = (byte) (hash >> 8 & 0xff);
		    data[5] = (byte) (hash >> 0 & 0xff);
		    break;
	    case 3:
			// Splits an address such as "AA:BB:CC:DD:EE:FF" into six hex bytes for
			// AppUtil.hashPrefix. It expects exactly six colon-separated parts.
			String[] mac = dev.getAddress().split(":");
			byte[] binmac = new byte[6];
			for(int i=0;i<6;i++){
				binmac[i] = (byte)(Integer.parseInt(mac[i],16) & 0xff);
			}
			hash = AppUtil.hashPrefix(binmac);
		    data[2] = (byte) (hash >> 24 & 0xff);
		    data[3] = (byte) (hash >> 16 & 0xff);
		    data[4] = (byte) (hash >> 8 & 0xff);
		    data[5] = (byte) (hash >> 0 & 0xff);
		    break;
	    default:
	    	Log.e(TAG, "sendGetRegInfo wrong hash type");
	    	return;
	    }
	    data[6]  = (byte)dev.getGroupId();
	    data[7]  = (byte)dev.getSubId();
	    data[8]  = (byte)SettingsStore.getInt("default_color_temperature", 10);
	    // Maps the LED level to a step value. For example, the default 95 gives 95/5+1 = 20, and 0
	    // gives 1.
	    data[9]  = (byte)(SettingsStore.getInt("default_led_level", 95)/5+1);
	    // The stored user_password must encode to at least four bytes, and only the first four are
	    // sent.
	    byte[] pwstr = SettingsStore.getString("user_password", "").getBytes();
	    data[10] = pwstr[0];
	    data[11] = pwstr[1];
	    data[12] = pwstr[2];
	    data[13] = pwstr[3];
	    // Four bytes, big-endian. The default of -1 is sent as ff ff ff ff.
	    long hidden = SettingsStore.getLong("hidden_password", -1);
	    data[14] = (byte) (hidden >> 24 & 0xff);
	    data[15] = (byte) (hidden >> 16 & 0xff);
	    data[16] = (byte) (hidden >> 8 & 0xff);
	    data[17] = (byte) (hidden >> 0 & 0xff);

    	writeUartData(dev.getGatt(), data, callback);
		}
    }

    /**
     * Accepts hash types 1, 2 and 3, where 2 uses the stored user_only_hash. Any other number logs
     * an error and returns without sending.
     */
    public void sendGetRegInfo(LampDevice dev, int number, boolean factory, CommandCallback callback) {

		if(dev != null && dev.getGatt()!=null) {
			Log.d(TAG, "sendGetRegInfo ["+dev.getAddress()+"]");
	    // opcode 0x86, payload length, hash, factory flag
	    byte[] data = new byte[7];
	    data[0] = (byte)0x86;
	    data[1] = (byte)(7-2);
	    long hash;
	    switch(number) {
	    case 1:
		    hash = SettingsStore.getLong("protocol_hash", 1379273021L);
	    	break;
	    case 2:
		    hash = SettingsStore.getLong("user_only_hash", -1999362449L);
	    	break;
	    case 3:
			String[] mac = dev.getAddress().split(":");
			byte[] binmac = new byte[6];
			for(int i=0;i<6;i++){
				binmac[i] = (byte)(Integer.parseInt(mac[i],16) & 0xff);
			}
			hash = AppUtil.hashPrefix(binmac);
	    	break;
	    default:
	    	Log.e(TAG, "sendGetRegInfo wrong hash type");
	    	return;
	    }
	    data[2] = (byte) (hash >> 24 & 0xff);
	    data[3] = (byte) (hash >> 16 & 0xff);
	    data[4] = (byte) (hash >> 8 & 0xff);
	    data[5] = (byte) (hash >> 0 & 0xff);
	    // The final byte is 0x01 when factory is true and 0x00 otherwise.
	    data[6] = (byte)(factory?0x01:0x00);

    	writeUartData(dev.getGatt(), data, callback);

		}
    }

    public void sendGetSysInfo(LampDevice dev, CommandCallback callback) {
		if(dev != null && dev.getGatt()!=null) {
			Log.d(TAG, "sendGetSysInfo ["+dev.getAddress()+"]");

		// opcode 0x88, payload length, protocol hash
		 byte[] data = new byte[6];
		    data[0] = (byte)0x88;
		    data[1] = (byte)(6-2);
		    long hash = SettingsStore.getLong("protocol_hash", 1379273021L);
		    data[2] = (byte) (hash >> 24 & 0xff);
		    data[3] = (byte) (hash >> 16 & 0xff);
		    data[4] = (byte) (hash >> 8 & 0xff);
		    data[5] = (byte) (hash >> 0 & 0xff);

    	writeUartData(dev.getGatt(), data, callback);
		}

    }

    /**
     * The frame is always written over the master lamp's gatt, and scheduleDisconnect(10000L) is
     * called on the master first.
     */
    public void sendLedCtrl(LampDevice master, LampDevice dev, int group, int sub, int red, int green, int blue, int white, int temp, int bright, CommandCallback callback) {
		
		if(master != null && master.getGatt()!=null) {
			Log.d(TAG, "sendLedCtrl ["+master.getAddress()+"]");
			master.scheduleDisconnect(10000L);
	    // opcode 0x41, payload length, hash, group, sub, 0x80 0x80, red, green, blue, white, temperature, brightness
	    byte[] data = new byte[18];

			// With no target lamp, the caller's group and sub values address the frame. Otherwise
			// the target lamp's own group and sub IDs are used.
			if(dev==null)
			{
				// Master mode
				data[0] = (byte)0x41;
				data[1] = (byte)(18-2);
				long hash = SettingsStore.getLong("protocol_hash", 1379273021L);
				data[2] = (byte) (hash >> 24 & 0xff);
				data[3] = (byte) (hash >> 16 & 0xff);
				data[4] = (byte) (hash >> 8 & 0xff);
				data[5] = (byte) (hash >> 0 & 0xff);
				data[6] = (byte)group;
				data[7] = (byte)sub;
				data[8] = (byte)0x80;
				data[9] = (byte)0x80;
			} else {
				// Slave mode
				data[0] = (byte)0x41;
				data[1] = (byte)(18-2);
				long hash = SettingsStore.getLong("protocol_hash", 1379273021L);
				data[2] = (byte) (hash >> 24 & 0xff);
				data[3] = (byte) (hash >> 16 & 0xff);
				data[4] = (byte) (hash >> 8 & 0xff);
				data[5] = (byte) (hash >> 0 & 0xff);
				data[6] = (byte)dev.getGroupId();
				data[7] = (byte)dev.getSubId();
				data[8] = (byte)0x80;
				data[9] = (byte)0x80;
			}

			// Colour channels keep only their low byte.
			data[10] = (byte)(red & 0xff);
			data[11] = (byte)(green & 0xff);
			data[12] = (byte)(blue & 0xff);
			data[13] = (byte)(white & 0xff);
		    // Temperature and brightness are each sent as 16-bit big-endian values.
		    data[14] = (byte)(temp >> 8 & 0xff);
		    data[15] = (byte)(temp >> 0 & 0xff);
		    data[16] = (byte)(bright >> 8 & 0xff);
		    data[17] = (byte)(bright >> 0 & 0xff);

    	writeUartData(master.getGatt(), data, callback);

		}
		
    }

    /**
     * Sends the current Unix time in seconds over the master's gatt, addressed to the master
     * itself or to the given target lamp.
     */
    public void sendSetCurrentTime(LampDevice master, LampDevice dev, CommandCallback callback) {
		
		if(master != null && master.getGatt()!=null) {
			Log.d(TAG, "sendSetCurrentTime ["+master.getAddress()+"]");
	    // opcode 0xE9, payload length, hash, group, sub, 0x80 0x80, 0, unix time high (32 bit), unix time low (32 bit)
	    byte[] data = new byte[19];

			// When dev is null, the master's own group and sub IDs go into bytes 6 and 7.
			if(dev==null)
			{
				// Master mode
			    data[0] = (byte)0xE9;
			    data[1] = (byte)(19-2);
			    long hash = SettingsStore.getLong("protocol_hash", 1379273021L);
			    data[2] = (byte) (hash >> 24 & 0xff);
			    data[3] = (byte) (hash >> 16 & 0xff);
			    data[4] = (byte) (hash >> 8 & 0xff);
			    data[5] = (byte) (hash >> 0 & 0xff);
			    data[6] = (byte)master.getGroupId();
			    data[7] = (byte)master.getSubId();
			    data[8] = (byte)0x80;
			    data[9] = (byte)0x80;
			} else {
				// Slave mode
			    data[0] = (byte)0xE9;
			    data[1] = (byte)(19-2);
			    long hash = SettingsStore.getLong("protocol_hash", 1379273021L);
			    data[2] = (byte) (hash >> 24 & 0xff);
			    data[3] = (byte) (hash >> 16 & 0xff);
			    data[4] = (byte) (hash >> 8 & 0xff);
			    data[5] = (byte) (hash >> 0 & 0xff);
			    data[6] = (byte)dev.getGroupId();
			    data[7] = (byte)dev.getSubId();
			    data[8] = (byte)0x80;
			    data[9] = (byte)0x80;
			}

			// Splits seconds since the epoch into two 32-bit halves. For example, 0x100000005
			// gives a high half of 1 and a low half of 5.
			long currentTime = System.currentTimeMillis()/1000l;
			int currentTimehigh = (int) (currentTime >>32);
			int currentTimelow = (int)(currentTime&0xFFFFFFFF);

			data[10] = 0;
		    data[11] = (byte)(currentTimehigh >> 24 & 0xff);
		    data[12] = (byte)(currentTimehigh >> 16 & 0xff);
		    data[13] = (byte)(currentTimehigh >> 8 & 0xff);
		    data[14] = (byte)(currentTimehigh >> 0 & 0xff);

		    data[15] = (byte)(currentTimelow >> 24 & 0xff);
		    data[16] = (byte)(currentTimelow >> 16 & 0xff);
		    data[17] = (byte)(currentTimelow >> 8 & 0xff);
		    data[18] = (byte)(currentTimelow >> 0 & 0xff);

	    	writeUartData(master.getGatt(), data, callback);
		}

    }

    /**
     * Closes the gatt, releases its gattQueue slot, drops the map entry and purges that address's
     * queued task commands. Exceptions are printed, so the scan-state handling below still runs.
     */
    public void closeConnection(String address){
		Log.i(TAG+" connection", "close() ["+address+"]");
		if(connectionMap!=null && connectionMap.containsKey(address)){
			try{
				if( connectionMap.get(address)!=null && connectionMap.get(address).getGatt() != null ){
					connectionMap.get(address).getGatt().close();
					gattQueue.release(connectionMap.get(address).getGatt());
				}
				removeConnection(address);
				taskQueue.clearCommandsForDevice(address);
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		// When the last connection closes, a bleState of 2 returns to 0, and a pending scan
		// restarts.
		if(connectionMap == null || connectionMap.isEmpty()){
			synchronized(scanLock){
				if (bleState == 2) {
					Log.d(TAG, "set mBleState BLE_STATE_IDLE");
					setBleState(0);
				}
				if(scanPending){
					scanLeDevice(true);
				}
			}	
		}else{
			synchronized (connectionMap){
				Iterator<String> it = connectionMap.keySet().iterator();
				while(it.hasNext()){
					Log.d(TAG+" connection", "remain gatt ["+it.next()+"]");
				}
			}

		}
	}
    
    /**
     * Does nothing for an address with no entry.
     */
    public void setConnectionState(String address, int state) {
		synchronized (connectionMap){
			if(connectionMap.get(address)!=null){
				connectionMap.get(address).setState(state);
			}
		}
	}

	/**
	 * Never overwrites an existing entry. Replacing one goes through updateConnection.
	 */
	public void putConnection(String address, BluetoothGatt gatt, BleGattCallback callback){
		synchronized (connectionMap){
			if(!connectionMap.containsKey(address)){
				connectionMap.put(address, new GattConnection(gatt, callback));
			}
		}
	}

	/**
	 * Reuses or adopts an existing entry where one exists. Otherwise it registers a placeholder
	 * entry and queues a type 10 connect command.
	 */
	public synchronized void connectDevice(final String address, ConnectionListener listener){
		if(address == null || bluetoothAdapter == null) {
			Log.e(TAG, "address is ["+address+"],"+"or mBluetoothAdapter is ["+bluetoothAdapter+"]!!!");
			return;
		}
		
		Log.d(TAG, "connectDevice ["+address+"]");
		// An existing entry cancels the previous listener and hands the new listener to the same
		// BleGattCallback.
		if(connectionMap!=null && connectionMap.containsKey(address)){
			Log.e(TAG, "Trying to use an existing mBluetoothGatt for connection.");
			Log.d(TAG, "mConnectionList : "+connectionMap.get(address));
			if(connectionMap.get(address)!=null){
				if(connectionMap.get(address).getGatt()!=null){
					if(connectionMap.get(address).getCallback()!=null){
						connectionMap.get(address).getCallback().getListener().onCancelled();
						connectionMap.get(address).getCallback().setListener(listener);
						
						// A ready connection reports onConnected and onUartEnabled at once. A
						// merely connected one reports only onConnected.
						if(connectionMap.get(address).isReady()){
							//connected gatt status matching
							Log.e(TAG, "prev connect state is service ready");
							listener.onConnected();
							listener.onUartEnabled();
							return;
						}else if(connectionMap.get(address).isConnected()){
							Log.d(TAG, "prev connect state is only connect");
							listener.onConnected();
							return;
						}else{
							Log.d(TAG, "prev connect state is not connect");
						}
					}
					// A gatt that is neither connected nor ready is left to finish its current
					// attempt. No new connect is queued.
					return;
				}else{
					// A null gatt means the placeholder from an earlier call is still queued, so
					// the new listener simply takes over that attempt.
					Log.d(TAG, "prev connect gatt is null");
					if(connectionMap.get(address).getCallback()!=null){
						connectionMap.get(address).getCallback().getListener().onCancelled();
						connectionMap.get(address).getCallback().setListener(listener);
					}
					return;
				}
			}else{
				// A key that maps to null is dropped, and a fresh connection is created.
				removeConnection(address);
			}					
		}

		Log.d(TAG, "Trying to create a new connection. ["+address+"]");
		final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		
		GattResponse response = new GattResponse(context);
		response.type = 10;
		response.device = device;
		
		final GattCommand command = new GattCommand(context, this, handler);
		command.type = 10;
		command.device = device;
		// One specific device model, matched through Build.MODEL, gets a single 9 s attempt. Every
		// other model gets 3 s with 3 retries.
		if(Build.MODEL.contains("LGM-V300")){
			command.timeoutMs = 9000;
			command.maxRetries = 1;						
		}else{
			command.timeoutMs = 3000;
			command.maxRetries = 3;
		}
		
		// The callback receives the command, the listener and the type 10 response built above.
		command.gattCallback = new BleGattCallback(BleManager.this, command, listener, response, handler);
		command.callback = new CommandCallback(){

			@Override
			public void onSuccess() {
				// nothing
			}

			// A connect command that finally fails reaches the listener through
			// notifyConnectFailed.
			@Override
			public void onFailure() {
				Log.d(TAG, "Connection Fail ["+command.device.getAddress()+"]");
				command.gattCallback.notifyConnectFailed();
			}

		};

		// Registering the placeholder before queueing means a second connectDevice for the same
		// address adopts this attempt instead of starting another.
		putConnection(device.getAddress(), null, command.gattCallback);
		enqueueTask(command);		
	}
    
    /**
     * Passing true cancels any queued stop and starts scanning, which has no effect unless
     * bleState is 0. Passing false stops scanning after 500 ms, so a true arriving within that
     * time keeps the scan running.
     */
    public void setScanPending(boolean pending){
		if(pending) {
			handler.removeCallbacks(scanEndTask);
			synchronized(scanLock){
				scanLeDevice(true);
			}
			scanPending = true;
		}else{
			handler.postDelayed(scanEndTask, 500);
		}
	}

	/**
	 * May return null when the address has no entry.
	 */
	public GattConnection getConnection(String address){
		synchronized (connectionMap){
			return connectionMap.get(address);
		}
	}

	/**
	 * Closes every gatt, resets gattQueue, empties the map and clears all task commands. It then
	 * resets bleState 2 to 0 and restarts a pending scan.
	 */
	public void closeAllConnections(){
		Log.d(TAG+" connection", "close all");
		if(connectionMap!=null){
			try{
				synchronized (connectionMap){
					// The values are copied to an array before the gatts are closed, so the map is
					// not iterated while those calls run.
					Object[] connectionList = connectionMap.values().toArray();
					for(Object connection : connectionList){
						BluetoothGatt gatt = ((GattConnection)connection).getGatt();
						if(gatt!= null){
							gatt.close();
						}
					}					
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			synchronized (connectionMap){
				Iterator<String> it = connectionMap.keySet().iterator();
				while(it.hasNext()){
					Log.i(TAG+" connection", "remain gatt ["+it.next()+"]");
				}
			}
			gattQueue.reset();
			synchronized (connectionMap){
				connectionMap.clear();
			}
			taskQueue.clearCommands();
		}
		synchronized(scanLock){
			if (bleState == 2) {
				Log.d(TAG, "set mBleState BLE_STATE_IDLE");
				setBleState(0);
			}
			if(scanPending){
				scanLeDevice(true);
			}
		}
	}

	/**
	 * Queues the disconnect through disconnectGatt. Success is ignored, and failure is reported as
	 * onConnectFailed to that address's listener.
	 */
	public void disconnect(BluetoothGatt gatt){
		if(gatt!=null){
			Log.d(TAG+" connection", "disconnect() "+gatt.getDevice().getAddress());
			final String address = gatt.getDevice().getAddress();
			disconnectGatt(gatt, new CommandCallback(){

				@Override
				public void onSuccess() {
					// ignore
				}

				@Override
				public void onFailure() {
					// Any exception from the listener lookup or the callback is printed and
					// swallowed.
					if(connectionMap != null && connectionMap.containsKey(address)){
						try{
							connectionMap.get(address).getCallback().getListener().onConnectFailed();
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			});
		}else{
			Log.d(TAG+" connection", "disconnect "+gatt);
		}
	}

	public void removeObserver(ConnectionCallback callback){
		if(callback != null){
			synchronized (observers){
				observers.remove(callback);
			}
		}		
	}

    /**
     * Timeout is sent as a 16-bit big-endian value, followed by a zero byte and the low byte of
     * auto_on.
     */
    public void sendSetDevInfo(LampDevice dev, int timeout, int auto_on, CommandCallback callback) {

		if(dev != null && dev.getGatt()!=null) {
			Log.d(TAG, "sendSetDevInfo [" + dev.getAddress() + "]");
		// opcode 0x89, payload length, protocol hash, timeout (16 bit), 0, auto_on
		byte[] data = new byte[10];
		data[0] = (byte) 0x89;
		data[1] = (byte) (10 - 2);
		long hash = SettingsStore.getLong("protocol_hash", 1379273021L);
		data[2] = (byte) (hash >> 24 & 0xff);
		data[3] = (byte) (hash >> 16 & 0xff);
		data[4] = (byte) (hash >> 8 & 0xff);
		data[5] = (byte) (hash >> 0 & 0xff);
		data[6] = (byte) (timeout >> 8 & 0xff);
		data[7] = (byte) (timeout >> 0 & 0xff);
		data[8] = (byte) 0;
		data[9] = (byte) (auto_on & 0xff);

		writeUartData(dev.getGatt(), data, callback);
	}

	}

    /**
     * Accepts the same hash types 1, 2 and 3 as sendGetRegInfo. Any other number logs an error and
     * returns without sending.
     */
    public void sendInit(LampDevice dev, int number, CommandCallback callback) {

		if(dev != null && dev.getGatt()!=null) {
			Log.d(TAG, "sendInit [" + dev.getAddress() + "]");
	    // opcode 0x82, payload length, hash, "##INIT##"
	    byte[] data = new byte[14];
	    data[0] = (byte)0x82;
	    data[1] = (byte)(14-2);
	    long hash;
	    switch(number) {
	    case 1:
		    hash = SettingsStore.getLong("protocol_hash", 1379273021L);
	    	break;
	    case 2:
		    hash = SettingsStore.getLong("user_only_hash", -1999362449L);
	    	break;
	    case 3:
			String[] mac = dev.getAddress().split(":");
			byte[] binmac = new byte[6];
			for(int i=0;i<6;i++){
				binmac[i] = (byte)(Integer.parseInt(mac[i],16) & 0xff);
			}
			hash = AppUtil.hashPrefix(binmac);
	    	break;
	    default:
	    	Log.e(TAG, "sendInit wrong hash type");
	    	return;
	    }
	    data[2] = (byte) (hash >> 24 & 0xff);
	    data[3] = (byte) (hash >> 16 & 0xff);
	    data[4] = (byte) (hash >> 8 & 0xff);
	    data[5] = (byte) (hash >> 0 & 0xff);
	    data[6] = (byte)0x23;
	    data[7] = (byte)0x23;
	    data[8] = (byte)0x49;
		data[9] = (byte)0x4E;
		data[10] = (byte)0x49;
		data[11] = (byte)0x54;
		data[12] = (byte)0x23;
		data[13] = (byte)0x23;

    	writeUartData(dev.getGatt(), data, callback);

	}

    }

    /**
     * Carries no payload beyond the protocol hash.
     */
    public void sendGetDevInfo(LampDevice dev, CommandCallback callback) {

		if(dev != null && dev.getGatt()!=null) {
			Log.d(TAG, "sendGetDevInfo [" + dev.getAddress() + "]");

	// opcode 0x8a, payload length, protocol hash
	byte[] data = new byte[6];
	data[0] = (byte)0x8a;
	data[1] = (byte)(6-2);
	long hash = SettingsStore.getLong("protocol_hash", 1379273021L);
	data[2] = (byte) (hash >> 24 & 0xff);
	data[3] = (byte) (hash >> 16 & 0xff);
	data[4] = (byte) (hash >> 8 & 0xff);
	data[5] = (byte) (hash >> 0 & 0xff);

	writeUartData(dev.getGatt(), data, callback);

	}

    }

	/**
	 * Enabling is possible only from bleState 0. Disabling always cancels both timer tasks but
	 * stops the radio only while bleState is 1.
	 */
	public void scanLeDevice(final boolean enable) {
		Log.d(TAG, "scanLeDevice enable = "+enable+" mBleScanState = "+scanPending);

		if (enable) {
			// Returns without acting while scanning (1) or while a connection is in use (2).
			if (bleState == 0) {
				Log.d(TAG, "set mBleState BLE_STATE_SCAN");
				bleState = 1;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					// Before Lollipop, any leftover legacy scan is stopped before the cycle
					// begins.
					bluetoothAdapter.stopLeScan(leScanCallback);
				}
				handler.postDelayed(scanStartTask, 500);
			}
		} else {
			// Pending tasks are removed first, so no timer can restart the scan after this point.
			handler.removeCallbacks(scanStartTask);
			handler.removeCallbacks(scanCycleTask);
			if (bleState == 1) {
				Log.d(TAG, "set mBleState BLE_STATE_IDLE");
				bleState = 0;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					bluetoothAdapter.stopLeScan(leScanCallback);
				} else if (leScanner != null) {
					try{
						leScanner.stopScan(scanCallback);
					}catch(IllegalStateException e){
						e.printStackTrace();
					}
				}
				// The end time is recorded only if a window was actually open.
				if(scanActive){
					scanEndTime = System.currentTimeMillis();
					scanActive = false;
					Log.d(TAG, "mBleScanActive = true");
				}
			}
		}
	}

	/**
	 * Only an existing entry is replaced, with a new GattConnection for the given gatt and
	 * callback. The return value tells whether the address was present.
	 */
	public boolean updateConnection(String address, BluetoothGatt gatt, BleGattCallback callback){
		boolean contains = false;
		if(connectionMap.containsKey(address)){
			Log.d(TAG, "updateConnectionList() ["+address+"] found");
			contains = true;
			synchronized (connectionMap){
				connectionMap.remove(address);
				connectionMap.put(address, new GattConnection(gatt, callback));
			}			
		}else{
			Log.d(TAG, "updateConnectionList() ["+address+"] not found");
		}
		return contains;
	}

	/**
	 * Only the queued commands are cleared, and the queue itself stays in place.
	 */
	public void stopTaskQueue() {
		if(taskQueue!=null){
			taskQueue.clearCommands();
		}
	}

	/**
	 * Queued as a type 11 GattCommand with an 8 s timeout and a single retry. Its result comes
	 * back through notifyServicesDiscovered.
	 */
	public void discoverServices(BluetoothGatt gatt) {
		GattCommand cmd = new GattCommand(context, this, handler);
		cmd.type = 11;
		cmd.gatt = gatt;
		cmd.device = gatt.getDevice();
		cmd.timeoutMs = 8000;
		cmd.maxRetries = 1;
		enqueueTask(cmd);
	}

	/**
	 * Returns false for an address with no entry.
	 */
	public boolean isConnected(String address) {
		synchronized (connectionMap){
			if(connectionMap.get(address)!=null){
				return connectionMap.get(address).isConnected();
			}else{
				return false;
			}
		}
	}

	public boolean isScanPending() {
		return scanPending;
	}

	/**
	 * Returns false for an address with no entry.
	 */
	public boolean isServiceReady(String address) {
		synchronized (connectionMap){
			if(connectionMap.get(address)!=null){
				return connectionMap.get(address).isReady();
			}else{
				return false;
			}
		}
	}

	public int getBleState() {
		return bleState;
	}

	/**
	 * Returns GattConnection.STATE_CONNECTED_NONE for an address with no entry.
	 */
	public int getConnectionState(String address) {
		synchronized (connectionMap){
			if(connectionMap.get(address)!=null){
				return connectionMap.get(address).getState();
			}else{
				return GattConnection.STATE_CONNECTED_NONE;
			}
		}
	}

	public long getScanStartTime() {
		return scanStartTime;
	}

	/**
	 * Has no effect when the address is absent.
	 */
	public void removeConnection(String address) {
		if(connectionMap.containsKey(address)){
			Log.d(TAG, "removeConnectionList() ["+address+"]");
			synchronized (connectionMap){
				connectionMap.remove(address);
			}
		}		
	}

	/**
	 * Returns the current time while a window is open, so callers measuring elapsed time always
	 * get a value that is up to date.
	 */
	public long getScanEndTime() {
		return (!scanActive)?scanEndTime:System.currentTimeMillis(); 
	}

	public Object getScanLock() {
		return scanLock;
	}

}
