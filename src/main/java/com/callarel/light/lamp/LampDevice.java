/*
 * Models one Bluetooth LE lamp. Its fields are filled from advertisement records by
 * parseAdvertisement or restored from a Parcel, and its command methods send control, status and
 * setup requests through the BleManager singleton. Relayed commands build a SingleScanCommand:
 * onLampReady sends to one lamp, onLampsReady sends to several lamps (in every method except
 * queryStatus, only those whose subtree holds this lamp), and onResponse judges reply frames.
 * Direct commands build a SingleLampCommand that sends once onConnected fires, parses frames of
 * code byte, length byte and payload, and stores registration results in SettingsStore. Each
 * callback's onFinished passes only its first code to the ErrorListener, and a Timer can drop the
 * link after a delay.
 */
package com.callarel.light.lamp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.callarel.light.R;
import com.callarel.light.ble.BleManager;
import com.callarel.light.ble.CommandCallback;
import com.callarel.light.ble.ConnectionListener;
import com.callarel.light.ble2.ConnectionManager;
import com.callarel.light.ble2.ErrorListener;
import com.callarel.light.ble2.LightProtocolHandler;
import com.callarel.light.ble2.SingleLampCommand;
import com.callarel.light.ble2.SingleScanCommand;
import com.callarel.light.storage.AppUtil;
import com.callarel.light.storage.SettingsStore;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also a node in a tree of lamps, where a parent relays commands to lamps below it. Every node in
 * the tree is a LampDevice.
 */
public class LampDevice implements Parcelable {
	/**
	 * Tree operations log under this tag with " Tree" appended, so they can be filtered apart from
	 * command logs.
	 */
	static final String TAG = LampDevice.class.getSimpleName();

	/**
	 * Unparcelling goes through the Parcel constructor, which also reattaches the object to a BLE
	 * connection that BleManager already holds for the address.
	 */
	public static final android.os.Parcelable.Creator<LampDevice> CREATOR = new android.os.Parcelable.Creator<LampDevice>() {

		@Override
		public LampDevice createFromParcel(Parcel parcel) {
			return new LampDevice(parcel);
		}

		@Override
		public LampDevice[] newArray(int size) {
			return new LampDevice[size];
		}
	};
	/**
	 * Set to the current time on every parseAdvertisement call and on disconnect, so it records
	 * the last sighting or the last drop of the link.
	 */
	private long lastUpdateTime;
	/**
	 * Taken from BleManager's connection in the Parcel constructor or given through setGatt.
	 * disconnect sets it back to null.
	 */
	private BluetoothGatt gatt;
	private String address;
	private String label;
	private int brightness;
	private int groupId;
	private int subId;
	/**
	 * Advertisement bytes 22 to 25, packed big-endian into an int and then widened. A record whose
	 * byte 22 has bit 7 set therefore gives a negative value. sendInit compares this value with
	 * the stored "adv_hash".
	 */
	private long hash;
	/**
	 * Raw advertisement byte 41. Its bit 7 also decides mode, and sendPowerState compares it with
	 * brightness.
	 */
	private int mask;
	private int intensity;
	private int hardware;
	private int software;
	private int info;
	private int data;
	private int dataVersion;
	private boolean on;
	private boolean timerOn;
	private boolean flashing;
	private int temperature;
	private int alarmRepeat;
	private int alarmTime;
	private int alarmDuration;
	private int timerTime;
	private int rssi;
	private boolean master;
	private boolean alarmOn;
	private boolean timerActive;
	private int level;
	private boolean moodOn;
	private int mode;
	/**
	 * parseAdvertisement sets this to -3 for a matching record. The onResponse of queryStatus
	 * accepts any response lamp whose status is not -2.
	 */
	private int status;
	/**
	 * Starts equal to subId: the constructor copies it only after parseAdvertisement has run.
	 */
	private int orderId;
	private boolean connecting;
	private boolean notified;
	private long connectTimeout;
	private long sendTimeout;
	private int notiOnOff;
	/**
	 * Package-private flag that lets only one querySysInfo run at a time. It is cleared when that
	 * command finishes or fails.
	 */
	boolean sending;
	private int notiVib;
	private String extraInfo;
	private int extra;
	private int channel;
	private Context context;
	/**
	 * Set to true in both constructors and never changed.
	 */
	private final boolean ready;
	/**
	 * The parent link and the children list together form the relay tree. addChild, removeChild
	 * and clearChildren keep both sides in step, and addChild refuses to create a cycle.
	 */
	private LampDevice parent;
	private ArrayList<LampDevice> children;
	private boolean autoDay;
	/**
	 * Filled by the reply that getDevInfo parses and sent by setDevInfo. Neither field is written
	 * to the parcel.
	 */
	int sceneId;
	int sceneIndex;
	/**
	 * The lengths are fixed at 7, 6, 7 and 6 in both constructors. readFromParcel fills these
	 * existing arrays in place, which needs the written arrays to have the same lengths.
	 */
	private int slotsA[];
	private int slotsB[];
	private int slotsC[];
	private int slotsD[];
	/**
	 * Holds at most one pending Timer. scheduleDisconnect cancels the old one before making a new
	 * one.
	 */
	private Timer disconnectTimer;
	private ConnectionManager connectionState;
	/**
	 * Holds the command from the latest sendBrightnessDirect call. The write-success callback
	 * completes it with code 0 and clears this field.
	 */
	private SingleLampCommand pendingTask;

	/**
	 * With no device and no scan record, address stays null and parseAdvertisement only stamps
	 * rssi -100 and the time. Every other field takes its constructor default.
	 */
	public LampDevice(Context context) {
		this(context, null, -100, null);
	}

	/**
	 * A record that matches fills groupId and subId first, and orderId then copies subId.
	 * Otherwise both stay 0. The alarm, timer and notification fields start at fixed defaults, and
	 * the label comes from the string resource.
	 */
	public LampDevice(Context context, BluetoothDevice bluetoothdevice,
			int rssi, byte scanRecord[]) {
		ready = true;
		this.context = context;
		if (bluetoothdevice != null)
			address = bluetoothdevice.getAddress();
		parent = null;
		children = new ArrayList<LampDevice>();
		this.rssi = rssi;
		// bluetoothdevice may be null here: parseAdvertisement reads only rssi and scanRecord.
		parseAdvertisement(bluetoothdevice, rssi, scanRecord);
		connecting = false;
		orderId = subId;
		sending = false;
		label = this.context.getResources().getString(R.string.lamp);
		autoDay = true;
		alarmRepeat = 127;
		alarmTime = 1792;
		alarmDuration = 5;
		timerTime = 60;
		notiOnOff = 0;
		notiVib = 0;
		extraInfo = "";
		slotsA = new int[7];
		slotsB = new int[6];
		slotsC = new int[7];
		slotsD = new int[6];
		disconnectTimer = null;
	}

	/**
	 * context is not part of the parcel, so it stays null until setContext is called. parent also
	 * starts null and the child list starts empty.
	 */
	public LampDevice(Parcel parcel) {
		ready = true;
		// The arrays must exist before readFromParcel, because readIntArray copies into arrays
		// already allocated.
		slotsA = new int[7];
		slotsB = new int[6];
		slotsC = new int[7];
		slotsD = new int[6];
		readFromParcel(parcel);
		children = new ArrayList<LampDevice>();
		// If BleManager still holds a link for this address, the new object takes over its gatt. A
		// new LightProtocolHandler bound to this instance then becomes the listener for that
		// connection's protocol events.
		if (BleManager.getInstance().getConnection(address) != null) {
			gatt = BleManager.getInstance().getConnection(address).getGatt();
			if (BleManager.getInstance().getConnection(address).getCallback() != null)
				BleManager.getInstance().getConnection(address).getCallback()
						.setListener(new LightProtocolHandler(this));
		}
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Booleans travel as ints, and
	 * any nonzero value reads as true. Changing the order on one side alone shifts every later
	 * field.
	 */
	private void readFromParcel(Parcel parcel) {
		address = parcel.readString();
		label = parcel.readString();
		brightness = parcel.readInt();
		groupId = parcel.readInt();
		subId = parcel.readInt();
		hash = parcel.readLong();
		mask = parcel.readInt();
		intensity = parcel.readInt();
		hardware = parcel.readInt();
		software = parcel.readInt();
		info = parcel.readInt();
		data = parcel.readInt();
		dataVersion = parcel.readInt();
		on = parcel.readInt() != 0;
		timerOn = parcel.readInt() != 0;
		flashing = parcel.readInt() != 0;
		temperature = parcel.readInt();
		alarmRepeat = parcel.readInt();
		alarmTime = parcel.readInt();
		alarmDuration = parcel.readInt();
		timerTime = parcel.readInt();
		rssi = parcel.readInt();
		lastUpdateTime = parcel.readLong();
		orderId = parcel.readInt();
		connecting = parcel.readInt() != 0;
		notified = parcel.readInt() != 0;
		connectTimeout = parcel.readLong();
		sendTimeout = parcel.readLong();
		mode = parcel.readInt();
		moodOn = parcel.readInt() != 0;
		status = parcel.readInt();
		master = parcel.readInt() != 0;
		alarmOn = parcel.readInt() != 0;
		timerActive = parcel.readInt() != 0;
		level = parcel.readInt();
		autoDay = parcel.readInt() != 0;
		extra = parcel.readInt();
		channel = parcel.readInt();
		parcel.readIntArray(slotsA);
		parcel.readIntArray(slotsB);
		parcel.readIntArray(slotsC);
		parcel.readIntArray(slotsD);
	}

	/**
	 * Storing a new timeout also restarts the 10000 ms disconnect timer, replacing any one already
	 * pending.
	 */
	public void setConnectTimeout(long connectTimeout) {
		this.connectTimeout = connectTimeout;
		scheduleDisconnect(10000L);
	}

	public void setSendTimeout(long sendTimeout) {
		this.sendTimeout = sendTimeout;
		scheduleDisconnect(10000L);
	}

	public boolean isAlarmOn() {
		return alarmOn;
	}

	public boolean isTimerActive() {
		return timerActive;
	}

	public int getLevel() {
		return level;
	}

	public boolean isAutoDay() {
		return autoDay;
	}

	public int getSceneId() {
		return sceneId;
	}

	public int getSceneIndex() {
		return sceneIndex;
	}

	public int getRssi() {
		return rssi;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public int getOrderId() {
		return orderId;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public boolean isNotified() {
		return notified;
	}

	/**
	 * Unlike scheduleDisconnect, this leaves the field null, so no timer stays pending afterwards.
	 */
	public void cancelTimer() {
		if (disconnectTimer != null) {
			disconnectTimer.cancel();
			disconnectTimer.purge();
			disconnectTimer = null;
		}
	}

	public LampDevice getParent() {
		return parent;
	}

	/**
	 * Works depth-first. Each child first loses its parent link and then clears its own subtree,
	 * so every node below this one ends detached with connecting set to false. Only this node's
	 * lock is held while each child takes its own lock in turn.
	 */
	public synchronized void clearChildren() {
		Log.d(TAG + " Tree", (new StringBuilder("clearChild [")).append(
				getAddress()).append("] (").append(getGroupId()).append("/")
				.append(getSubId()).append(")").toString());
		for (Iterator<LampDevice> iterator = children.iterator(); iterator
				.hasNext();) {
			LampDevice child = iterator.next();
			child.setParent(null);
			child.clearChildren();
		}

		setConnecting(false);
		children.clear();
	}

	/**
	 * Follows parent links until one is null, for example child to parent to root. This ends only
	 * because addChild never creates a cycle.
	 */
	public LampDevice getRoot() {
		LampDevice parent = this;
		for (; parent.getParent() != null; parent = parent.getParent())
			;
		return parent;
	}

	public ConnectionManager getConnectionState() {
		return connectionState;
	}

	public int getMode() {
		return mode;
	}

	public boolean isMoodOn() {
		return moodOn;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Also detaches this node from its parent's side and empties its subtree, so a dropped lamp no
	 * longer relays or is relayed through. This runs from the disconnect timer and from many reply
	 * handlers.
	 */
	public void disconnect() {
		BleManager.getInstance().disconnect(gatt);
		gatt = null;
		setParent(null);
		clearChildren();
		setLastUpdateTime(System.currentTimeMillis());
	}

	public BluetoothGatt getGatt() {
		return gatt;
	}

	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}

	/**
	 * index must be 0 to 6. slotsB and slotsD take 0 to 5.
	 */
	public void setSlotA(int index, int value) {
		slotsA[index] = value;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	// Reads the fields of a "GstSL" advertisement record.
	public void parseAdvertisement(BluetoothDevice bluetoothdevice, int rssi,
			byte scanRecord[]) {
		this.rssi = rssi;
		lastUpdateTime = System.currentTimeMillis();
		if (scanRecord != null && scanRecord.length > 42
				&& "GstSL".equals(new String(scanRecord, 17, 5))) {
			status = -3;
			// For example, bytes 12 34 56 78 give 0x12345678.
			hash = (scanRecord[22] & 0xff) << 24 | (scanRecord[23] & 0xff) << 16
					| (scanRecord[24] & 0xff) << 8 | scanRecord[25] & 0xff;
			groupId = scanRecord[32] & 0xff;
			subId = scanRecord[33] & 0xff;
			hardware = scanRecord[34] & 0xff;
			software = scanRecord[35] & 0xff;
			info = scanRecord[36] & 0xff;
			data = scanRecord[37] & 0xff;
			// Byte 38 packs three flags in bits 7, 6 and 5 and level in bits 0 to 2. For example,
			// 0xA3 gives master true, alarmOn false, timerActive true and level 3.
			master = (scanRecord[38] & 0x80) != 0;
			alarmOn = (scanRecord[38] & 0x40) != 0;
			timerActive = (scanRecord[38] & 0x20) != 0;
			level = scanRecord[38] & 7;
			// Byte 39 carries on, timerOn and flashing in bits 7, 6 and 5. Its lower five bits are
			// not read.
			on = (scanRecord[39] & 0x80) != 0;
			timerOn = (scanRecord[39] & 0x40) != 0;
			flashing = (scanRecord[39] & 0x20) != 0;
			// Byte 40 carries intensity in bits 0 to 6 (0 to 127) and the mood flag in bit 7.
			intensity = scanRecord[40] & 0x7f;
			moodOn = (scanRecord[40] & 0x80) != 0;
			mask = scanRecord[41] & 0xff;
			// mode copies bit 7 of the same byte that fills mask. For example, 0x85 gives mask 133
			// and mode 1.
			mode = (scanRecord[41] & 0x80) == 0 ? 0 : 1;
			temperature = scanRecord[42] & 0xff;
		}
	}

	public void setGatt(BluetoothGatt gatt) {
		this.gatt = gatt;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Connects by address alone, so it works even on an instance created without a
	 * BluetoothDevice, as long as setAddress was called.
	 */
	public void register(ConnectionListener connectionlistener) {
		BleManager.getInstance().connectDevice(address, connectionlistener);
	}

	/**
	 * Sends a state-info request carrying this lamp's group and sub ids. Unlike the other relayed
	 * commands, onLampsReady sends through every ready lamp without a hasDescendant check.
	 */
	public void queryStatus(final ErrorListener listener) {
		(new SingleScanCommand(context, true, this,
				new SingleScanCommand.Callback() {
					// Nulling the listener after the first onFinished means it hears at most one
					// code, however many times onFinished is called.
					private ErrorListener callback = listener;

					@Override
					public void onFinished(int errcode) {
						if (callback != null) {
							callback.onError(errcode);
							callback = null;
						}
					}

					@Override
					public void onLampReady(LampDevice lamp,
							boolean flag) {
						BleManager.getInstance().sendStateInfo(lamp,
								groupId, subId, null);
					}

					@Override
					public void onLampsReady(
							ArrayList<LampDevice> lamps,
							boolean flag) {
						for (LampDevice l : lamps) {
							BleManager.getInstance().sendStateInfo(l,
									groupId, subId, null);
						}

					}

					@Override
					public boolean onResponse(LampDevice lamp,
							LampDevice lampresp, byte rawdata[]) {
						// The response lamp is not compared with this lamp, so any lamp whose
						// status is not -2 satisfies the query.
						if (lampresp != null
								&& lampresp.getStatus() != -2) {
							return true;
						}
						return false;
					}

				})).startCommand();
	}

	public void setConnectionState(ConnectionManager connectionManager) {
		connectionState = connectionManager;
	}

	public void setParent(LampDevice newParent) {
		if (newParent != null) {
			Log.d(TAG + " Tree",
					(new StringBuilder("setParent [")).append(getAddress())
							.append("] (").append(getGroupId()).append("/")
							.append(getSubId()).append(") [")
							.append(newParent.getAddress()).append("] (")
							.append(newParent.getGroupId()).append("/")
							.append(newParent.getSubId()).append(")")
							.toString());
		} else {
			Log.d(TAG + " Tree",
					(new StringBuilder("setParent [")).append(getAddress())
							.append("] (").append(getGroupId()).append("/")
							.append(getSubId()).append(")").toString());
		}
		parent = newParent;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setMaster(boolean master) {
		this.master = master;
	}

	/**
	 * The parameters alarmRepeat and alarmTime shadow the fields of the same names, so the stored
	 * values are neither sent nor changed. alarmDuration, brightness and intensity come from the
	 * fields. The control value is 0x40 or 0x41.
	 */
	public void sendAlarm(final boolean on, final int alarmRepeat,
			final int alarmTime, final ErrorListener errorlistener) {
		(new SingleScanCommand(context, !on, this,
				new SingleScanCommand.Callback() {
					private ErrorListener callback = errorlistener;

					@Override
					public void onFinished(int errcode) {
						if (callback != null) {
							callback.onError(errcode);
							callback = null;
						}
					}

					@Override
					public void onLampReady(LampDevice lamp,
							boolean flag) {
						BleManager.getInstance().sendLedCtrl(lamp,
								LampDevice.this, groupId, subId, (0x40 | (on ? 1
										: 0)), brightness, intensity, alarmRepeat,
								alarmTime, alarmDuration, null);
					}

					// Sends only through lamps whose subtree contains this lamp, so each relay
					// path gets one copy.
					@Override
					public void onLampsReady(
							ArrayList<LampDevice> lamps,
							boolean flag) {
						for (LampDevice l : lamps) {
							if (l.hasDescendant(LampDevice.this)) {
								BleManager.getInstance().sendLedCtrl(l,
										LampDevice.this, groupId, subId,
										(0x40 | (on ? 1 : 0)), brightness,
										intensity, alarmRepeat, alarmTime, alarmDuration,
										null);
							}
						}

					}

					// A reply counts only if it comes from this lamp, has code 0x51, at least 9
					// payload bytes and a complete frame. Bit 0x40 of byte 9 is then compared with
					// the requested state. For example, on=true with byte 9 = 0x41 reports 0, and
					// byte 9 = 0x01 reports 2.
					@Override
					public boolean onResponse(LampDevice lamp,
							LampDevice lampresp, byte rawdata[]) {
						if (rawdata.length < 2)
							return false;
						int rspcode = rawdata[0] & 0xff;
						int rsplen = rawdata[1] & 0xff;
						if (!LampDevice.this.equals(lampresp) || rspcode != 0x51 || rsplen < 9
								|| rawdata.length < rsplen + 2)
							return false;
						boolean reportedOn = (rawdata[9] & 0x40) != 0;
						if (reportedOn && on || !reportedOn && !on) {
							// Both branches return true, so a matching or mismatching state ends
							// the command. Only the code passed to the listener differs.
							onFinished(0);
							return true;
						} else {
							onFinished(2);
							return true;
						}
					}

				})).startCommand();
	}

	/**
	 * Unlike sendAlarm, this passes true in the second constructor argument whatever the requested
	 * state.
	 */
	public void sendTimer(final boolean on, final int minutes,
			final ErrorListener errorlistener) {
		(new SingleScanCommand(context, true, this,
				new SingleScanCommand.Callback() {
					private ErrorListener callback = errorlistener;

					@Override
					public void onFinished(int errcode) {
						if (callback != null) {
							callback.onError(errcode);
							callback = null;
						}
					}

					@Override
					public void onLampReady(LampDevice lamp,
							boolean flag) {
						// The control value is 0x48 or 0x49, and the requested minutes are passed in
						// the last value slot.
						BleManager.getInstance().sendLedCtrl(lamp,
								LampDevice.this, groupId, subId,
								(0x48 | (on ? 1 : 0)), brightness, intensity,
								0, 0, minutes, null);
					}

					@Override
					public void onLampsReady(
							ArrayList<LampDevice> lamps,
							boolean flag) {
						for (LampDevice l : lamps) {
							if (l.hasDescendant(LampDevice.this))
								BleManager.getInstance().sendLedCtrl(l, LampDevice.this,
												groupId,
												subId,
												(0x48 | (!on ? 0 : 1)),
												brightness, intensity, 0, 0,
												minutes, null);
						}
					}

					@Override
					public boolean onResponse(LampDevice lamp,
							LampDevice lampresp, byte rawdata[]) {
						if (rawdata.length < 2)
							return false;
						int rspcode = rawdata[0] & 0xff;
						int rsplen = rawdata[1] & 0xff;
						// A too-short frame returns false rather than reporting, so the command
						// keeps waiting for a later reply.
						if (!LampDevice.this.equals(lampresp) || rspcode != 0x51 || rsplen < 9)
							return false;
						if (rawdata.length >= rsplen + 2) {
							// Same check as sendAlarm, but it compares bit 0x20 of byte 9
							// with the requested state.
							boolean reportedOn = (rawdata[9] & 0x20) != 0;
							if (reportedOn && on || !reportedOn && !on) {
								onFinished(0);
								return true;
							} else {
								onFinished(2);
								return true;
							}
						} else {
							return false;
						}
					}

				})).startCommand();
	}

	/**
	 * Turning on is refused with code 2, and nothing is sent, when mode is not 0 and brightness
	 * equals mask. Turning off is sent only in mode 1 and refused with code 2 otherwise. Both
	 * refusals call errorlistener directly, so it must not be null on those paths.
	 */
	public void sendPowerState(final boolean newOn,
			final ErrorListener errorlistener) {
		if (newOn) {
			if (getMode() != 0 && brightness == mask) {
				errorlistener.onError(2);
			} else {
				SingleScanCommand.Callback callback = new SingleScanCommand.Callback() {
					private ErrorListener callback = errorlistener;

					@Override
					public void onFinished(int errcode) {
						if (callback != null) {
							callback.onError(errcode);
							callback = null;
						}
					}

					@Override
					public void onLampReady(LampDevice lamp,
							boolean flag) {
						// 0x65 (101) with bit 7 added when mood is on gives 229 (0xE5). The next
						// argument is always 229.
						BleManager.getInstance().sendLedCtrl(lamp, LampDevice.this,
								groupId, subId, 0,
								(isMoodOn() ? 128 : 0) | 0x65,
								229, 0, 0, 0, null);
					}

					@Override
					public void onLampsReady(
							ArrayList<LampDevice> lamps,
							boolean flag) {
						for (LampDevice l : lamps) {
							if (l.hasDescendant(LampDevice.this))
								BleManager.getInstance().sendLedCtrl(l, LampDevice.this,
										groupId,
										subId,
										0,
										(isMoodOn() ? 128 : 0) | 0x65,
										229, 0, 0, 0, null);
						}
					}

					@Override
					public boolean onResponse(LampDevice lamp,
							LampDevice lampresp, byte rawdata[]) {
						if (rawdata.length >= 2) {
							int rspcode = rawdata[0] & 0xff;
							int rsplen = rawdata[1] & 0xff;
							// rsplen >= 7 with length >= rsplen + 2 only validates the frame. The payload is
							// not inspected, so any well-formed 0x51 reply from this lamp's
							// address is accepted.
							if (rspcode != 0x51 || rsplen < 7 || rawdata.length < rsplen + 2
									|| !LampDevice.this.equals(lampresp))
								return false;
							else
								return true;
						} else {
							return false;
						}
					}
				};

				(new SingleScanCommand(context, true, this, callback))
						.startCommand();
			}
		} else {
			// In mode 1 the off command sends control 0 with 128 or 0 depending on mood. Replies
			// are accepted by the same frame-only check as the switch-on path.
			if (getMode() == 1) {
				(new SingleScanCommand(context, true, this,
						new SingleScanCommand.Callback() {
							private ErrorListener callback = errorlistener;

							@Override
							public void onFinished(int errcode) {
								if (callback != null) {
									callback.onError(errcode);
									callback = null;
								}
							}

							@Override
							public void onLampReady(LampDevice lamp,
									boolean flag) {
								BleManager.getInstance().sendLedCtrl(lamp,
										LampDevice.this, groupId, subId, 0,
										isMoodOn() ? 128 : 0, 0, 0, 0,
										0, null);
							}

							@Override
							public void onLampsReady(
									ArrayList<LampDevice> lamps,
									boolean flag) {
								for (LampDevice l : lamps) {
									if (l.hasDescendant(LampDevice.this))
										BleManager.getInstance().sendLedCtrl(l, LampDevice.this,
												groupId, subId, 0,
												!isMoodOn() ? 0 : 128,
												0, 0, 0, 0, null);
								}
							}

							@Override
							public boolean onResponse(LampDevice lamp,
									LampDevice lampresp, byte rawdata[]) {
								if (rawdata.length >= 2) {
									int rspcode = rawdata[0] & 0xff;
									int rsplen = rawdata[1] & 0xff;
									if (rspcode != 0x51 || rsplen < 7
											|| rawdata.length < rsplen + 2
											|| !LampDevice.this.equals(lampresp))
										return false;
									else
										return true;
								} else {
									return false;
								}
							}
						})).startCommand();
			} 
			else {
					// This refusal calls the listener directly and skips any link setup.
					errorlistener.onError(2);
			}
		}
	}

	public String getAddress() {
		return address;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public void setSlotB(int index, int value) {
		slotsB[index] = value;
	}

	/**
	 * The current brightness and intensity are copied into the callback when it is built. A later
	 * change before the lamp is ready does not alter what is sent.
	 */
	public void sendBrightness(final ErrorListener listener) {
		(new SingleScanCommand(context, true, this,
				new SingleScanCommand.Callback() {
					private ErrorListener callback = listener;
					private int savedBrightness = brightness;
					private int savedIntensity = intensity;

					@Override
					public void onFinished(int errcode) {
						if (callback != null) {
							callback.onError(errcode);
							callback = null;
						}
					}

					@Override
					public void onLampReady(LampDevice lamp,
							boolean flag) {
						// Brightness is sent with bit 7 set: 40 goes out as 168 (0xA8). Intensity
						// sits in the position before it.
						BleManager.getInstance().sendLedCtrl(lamp,
								LampDevice.this, groupId, subId, 0,
								savedIntensity, savedBrightness | 0x80, 0, 0,
								0, null);
					}

					@Override
					public void onLampsReady(
							ArrayList<LampDevice> lamps,
							boolean flag) {
						for (LampDevice l : lamps) {
							if (l.hasDescendant(LampDevice.this))
								BleManager.getInstance().sendLedCtrl(l,
										LampDevice.this, groupId, subId, 0,
										savedIntensity, savedBrightness | 0x80,
										0, 0, 0, null);
						}
					}

					// Accepts any complete 0x51 frame with at least 7 payload bytes from this
					// lamp, without reading the payload.
					@Override
					public boolean onResponse(LampDevice lamp,
							LampDevice lampresp, byte rawdata[]) {
						if (rawdata.length >= 2) {
							int rspcode = rawdata[0] & 0xff;
							int rsplen = rawdata[1] & 0xff;
							if (rspcode != 0x51 || rsplen < 7 || rawdata.length < rsplen + 2
									|| !LampDevice.this.equals(lampresp))
								return false;
							else
								return true;
						} else {
							return false;
						}
					}
				})).startCommand();
	}

	/**
	 * Ignores null and any child already listed. contains uses equals, so another object with the
	 * same address also counts as listed. A child that belongs to another parent is taken from it
	 * and its subtree cleared. A child whose subtree already holds this lamp is cleared first, so
	 * linking it cannot create a cycle.
	 */
	public void addChild(LampDevice child) {
		if (child != null && !children.contains(child)) {
			if (child.getParent() != null
					&& child.getParent() != this) {
				Log.e(TAG + " Tree",
						"addChild child.getParent() != null && child.getParent() != this");
				child.getParent().removeChild(child);
				child.clearChildren();
			}
			if (child.hasDescendant(this)) {
				Log.e(TAG + " Tree", "child.findChild(this)");
				child.clearChildren();
			}
			Log.d(TAG + " Tree",
					(new StringBuilder("addChild [")).append(getAddress())
							.append("] (").append(getGroupId()).append("/")
							.append(getSubId()).append(") [")
							.append(child.getAddress()).append("] (")
							.append(child.getGroupId()).append("/")
							.append(child.getSubId()).append(")")
							.toString());
			child.setParent(this);
			children.add(child);
		}
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setAlarmOn(boolean alarmOn) {
		this.alarmOn = alarmOn;
	}

	/**
	 * The control value is command with bit 0 set for on. For example, command 0x10 with on=true
	 * sends 0x11.
	 */
	public void sendSwitchCommand(final boolean on, final int command,
			final ErrorListener listener) {
		(new SingleScanCommand(context, true, this,
				new SingleScanCommand.Callback() {
					private ErrorListener callback = listener;

					@Override
					public void onFinished(int errcode) {
						if (callback != null) {
							callback.onError(errcode);
							callback = null;
						}
					}

					@Override
					public void onLampReady(LampDevice lamp,
							boolean flag) {
						BleManager.getInstance().sendLedCtrl(lamp, LampDevice.this,
								groupId, subId, command | (on ? 1 : 0), brightness,
								intensity, 0, 0, 0, null);
					}

					@Override
					public void onLampsReady(
							ArrayList<LampDevice> lamps,
							boolean flag) {
						for (LampDevice l : lamps) {
							if (l.hasDescendant(LampDevice.this)) {
								BleManager.getInstance().sendLedCtrl(l, LampDevice.this,
										groupId, subId,
										(on ? 1 : 0) | command,
										brightness, intensity, 0, 0, 0, null);
							}
						}
					}

					@Override
					public boolean onResponse(LampDevice lamp,
							LampDevice lampresp, byte rawdata[]) {
						if (rawdata.length < 2) {
							return false;
						}
						
						int rspcode = rawdata[0] & 0xff;
						int rsplen = rawdata[1] & 0xff;
						// Bits 0 to 2 of byte 9 show the lamp's state: any nonzero value counts as
						// on. For example, on=true with byte 9 = 0x04 reports 0, and byte 9 = 0x08
						// gives state 0 and reports 2.
						if (LampDevice.this.equals(lampresp) && rspcode == 0x51 && rsplen >= 9) {
							if (rawdata.length >= rsplen + 2) {
								int state = rawdata[9] & 7;
								if (state != 0 && on || state == 0 && !on) {
									onFinished(0);
								}
								else{
									onFinished(2);
								}
								return true;
							} 
							else {
								return false;
							}
						}
						return false;
					}
				})).startCommand();
	}

	public void sendMood(boolean on, final ErrorListener errorlistener) {
		if (on) {
			// When already in the requested state nothing is sent and the listener is never
			// called. The same holds for switching mood off when it is already off, below.
			if (!moodOn)
				(new SingleScanCommand(context, true, this, new SingleScanCommand.Callback() {
					private ErrorListener callback = errorlistener;

					@Override
					public void onFinished(int errcode) {
						if (callback != null) {
							callback.onError(errcode);
							callback = null;
						}
					}

					@Override
					public void onLampReady(LampDevice lamp, boolean flag) {
						// Mood on sends 229 (0xE5) and mood off 101 (0x65) in this position. The
						// next value carries bit 7 when the lamp is in mode 1.
						BleManager.getInstance().sendLedCtrl(lamp, LampDevice.this,
										groupId, subId, 0, 229,
										(getMode() == 1 ? 128 : 0) | 0x65,
										0, 0, 0, null);
					}

					@Override
					public void onLampsReady(ArrayList<LampDevice> arraylist,
							boolean flag) {
						for (LampDevice l : arraylist) {
							if (l.hasDescendant(LampDevice.this))
								BleManager.getInstance().sendLedCtrl(l, LampDevice.this,
												groupId,
												subId,
												0,
												229,
												(getMode() == 1 ? 128 : 0) | 0x65,
												0, 0, 0, null);
						}
					}

					// Accepts any complete 0x51 frame with at least 7 payload bytes from this
					// lamp. The mood state in the payload is not checked.
					@Override
					public boolean onResponse(LampDevice lamp,
							LampDevice lampresp, byte rawdata[]) {
						if (rawdata.length >= 2) {
							int rspcode = rawdata[0] & 0xff;
							int rsplen = rawdata[1] & 0xff;
							if (rspcode != 0x51 || rsplen < 7 || rawdata.length < rsplen + 2
									|| !LampDevice.this.equals(lampresp))
								return false;
							else
								return true;
						} else {
							return false;
						}
					}
				})).startCommand();
		} else {
			if (moodOn) {
				(new SingleScanCommand(context, true, this, new SingleScanCommand.Callback() {
					private ErrorListener callback = errorlistener;

					@Override
					public void onFinished(int errcode) {
						if (callback != null) {
							callback.onError(errcode);
							callback = null;
						}
					}

					@Override
					public void onLampReady(LampDevice lamp, boolean flag) {
						BleManager.getInstance().sendLedCtrl(lamp, LampDevice.this,
										groupId, subId, 0, 101,
										(getMode() == 1 ? 128 : 0) | 0x65,
										0, 0, 0, null);
					}

					@Override
					public void onLampsReady(ArrayList<LampDevice> arraylist,
							boolean flag) {
						for (LampDevice l : arraylist) {
							if (l.hasDescendant(LampDevice.this))
								BleManager.getInstance().sendLedCtrl(l, LampDevice.this,
												groupId,
												subId,
												0,
												101,
												(getMode() == 1 ? 128 : 0) | 0x65,
												0, 0, 0, null);
						}
					}

					@Override
					public boolean onResponse(LampDevice lamp,
							LampDevice lampresp, byte rawdata[]) {
						if (rawdata.length >= 2) {
							int rspcode = rawdata[0] & 0xff;
							int rsplen = rawdata[1] & 0xff;
							if (rspcode != 0x51 || rsplen < 7 || rawdata.length < rsplen + 2
									|| !LampDevice.this.equals(lampresp))
								return false;
							else
								return true;
						} else {
							return false;
						}
					}
				})).startCommand();
			}
		}
	}

	public String getLabel() {
		return label;
	}

	public void setSubId(int subId) {
		this.subId = subId;
	}

	public void setSlotC(int index, int value) {
		slotsC[index] = value;
	}

	// Sends the current brightness over a direct connection.
	public void sendBrightnessDirect(final ErrorListener listener) {
		// Uses a direct command with keep-alive set, and sends control 128 where the relayed
		// sendBrightness sends 0.
		SingleLampCommand command = new SingleLampCommand(this, new SingleLampCommand.Callback() {
			private ErrorListener callback = listener;
			private int savedBrightness = brightness;
			private int savedIntensity = intensity;

			@Override
			public void onConnected() {
				// onSuccess finishes whatever pendingTask holds at that moment, which is the
				// command from the latest call. onFailure only drops the link: it reports nothing
				// to the listener and leaves the gatt field set.
				BleManager.getInstance().sendLedCtrl(LampDevice.this,
						LampDevice.this, groupId, subId, 128, savedIntensity,
						savedBrightness | 0x80, 0, 0, 0, new CommandCallback() {

							@Override
							public void onSuccess() {
								if (pendingTask != null) {
									pendingTask.onFinished(0);
									pendingTask = null;
								}
							}

							@Override
							public void onFailure() {
								BleManager.getInstance().disconnect(gatt);
							}

						});
			}

			@Override
			public void onFinished(int errcode) {
				if (callback != null) {
					callback.onError(errcode);
					callback = null;
				}
			}

			@Override
			public boolean onResponse(byte rawdata[]) {
				// Any complete 0x51 frame with at least 9 payload bytes ends the command. The
				// payload is not read.
				if (rawdata.length >= 2) {
					int rspcode = rawdata[0] & 0xff;
					int rsplen = rawdata[1] & 0xff;
					if (rspcode != 0x51 || rsplen < 9 || rawdata.length < rsplen + 2)
						return false;
					else
						return true;
				} else {
					return false;
				}
			}
		});
		// pendingTask is assigned before startCommand() so that onSuccess can find it, even if the send
		// completes quickly.
		pendingTask = command;
		command.setKeepAlive(true);
		command.startCommand();
	}

	/**
	 * Removes by equals, that is by address, and clears the removed lamp's parent link. The
	 * removed lamp keeps its own children.
	 */
	public void removeChild(LampDevice lamp) {
		if (lamp != null) {
			Log.d(TAG + " Tree",
					(new StringBuilder("removeChild [")).append(getAddress())
							.append("] (").append(getGroupId()).append("/")
							.append(getSubId()).append(") [")
							.append(lamp.getAddress()).append("] (")
							.append(lamp.getGroupId()).append("/")
							.append(lamp.getSubId()).append(")")
							.toString());
			children.remove(lamp);
			lamp.setParent(null);
		}
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public void setTimerActive(boolean timerActive) {
		this.timerActive = timerActive;
	}

	public int getBrightness() {
		return brightness;
	}

	public void setMask(int mask) {
		this.mask = mask;
	}

	public void setSlotD(int index, int value) {
		slotsD[index] = value;
	}

	/**
	 * Each call replaces the pending timer, so only the last requested delay counts. For example,
	 * setConnectTimeout restarts a 10000 ms countdown. The task runs on the Timer's own thread.
	 */
	public void scheduleDisconnect(long delay) {
		if (disconnectTimer != null) {
			disconnectTimer.cancel();
			disconnectTimer.purge();
		}
		disconnectTimer = new Timer();
		disconnectTimer.schedule(new DisconnectTimerTask(), delay);
	}

	/**
	 * Every reply ends the command. Code 0x96 with no payload reports 0, payload byte 0x10 reports
	 * 4, 0x06 reports 5, and anything else, including frames under two bytes, reports 2. For
	 * example, 96 00 gives 0 and 96 01 10 gives 4. The link is not dropped on these paths.
	 */
	public void queryRegInfo(final ErrorListener listener) {
		(new SingleLampCommand(this, new SingleLampCommand.Callback() {
			private ErrorListener callback = listener;

			@Override
			public void onConnected() {
				BleManager.getInstance().sendGetRegInfo(LampDevice.this,
						3, true, new CommandCallback() {
							
							@Override
							public void onSuccess() {
								Log.d(TAG, "sendGetRegInfo onSuccess");
							}

							@Override
							public void onFailure() {
								disconnect();
								onFinished(1);
							}
						});
			}

			@Override
			public void onFinished(int errcode) {
				if (callback != null) {
					callback.onError(errcode);
					callback = null;
				}
			}

			@Override
			public boolean onResponse(byte rawdata[]) {
				if (rawdata.length < 2) {
					onFinished(2);
					return true;
				} else {
					int rspcode = rawdata[0] & 0xff;
					int rsplen = rawdata[1] & 0xff;
					
					if (rspcode != 0x96 || rsplen != 0 || rawdata.length < rsplen + 2) {
						if (rspcode == 0x96 && rsplen >= 1 && rawdata.length >= rsplen + 2
								&& (rawdata[2] & 0xff) == 0x10) {
							onFinished(4);
							return true;
						}
						
						if (rspcode == 0x96 && rsplen >= 1
								&& rawdata.length >= rsplen + 2
								&& (rawdata[2] & 0xff) == 0x06) {
							onFinished(5);
							return true;
						}
						
						onFinished(2);
						return true;
					}
					else {
						onFinished(0);
						return true;
					}
				}
			}
		})).startCommand();
	}

	public void setAutoDay(boolean autoDay) {
		this.autoDay = autoDay;
	}

	/**
	 * Includes the lamp itself: equal addresses return true at once. Otherwise each child's
	 * subtree is searched depth-first, and the search stops at the first match.
	 */
	public boolean hasDescendant(LampDevice lamp) {
		if (!lamp.equals(this)) {
			for (LampDevice child : children) {
				if (child.hasDescendant(lamp))
					return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setIntensity(int intensity) {
		this.intensity = intensity;
	}

	/**
	 * Sends registration data, generating it first if none is stored, then waits for code 0x95 and
	 * later 0x97. Replies with other codes return false and are ignored.
	 */
	public void setRegInfo(final ErrorListener listener) {
		(new SingleLampCommand(this, new SingleLampCommand.Callback() {
			private ErrorListener callback = listener;
			private boolean done = false;

			@Override
			public void onConnected() {
				SecureRandom random = new SecureRandom();
				// -1 means no value is stored. Each generated byte is 32 to 125, so the packed
				// value is positive and never -1. The loop therefore runs at most once.
				while (-1L == SettingsStore.getLong("hidden_password", -1L)) {
					// The bytes are below 0x80, so the signed casts keep them positive and the
					// shifted sums equal a bitwise OR. For example, 0x41 0x42 0x43 0x44 gives
					// 0x41424344.
					long hidden_pwd = ((byte) (random.nextInt(94) + 32) << 24)
							+ ((byte) (random.nextInt(94) + 32) << 16)
							+ ((byte) (random.nextInt(94) + 32) << 8)
							+ (byte) (random.nextInt(94) + 32);
					
					String session_pwd = SettingsStore.getString("user_password", "");
					SettingsStore.putLong("hidden_password", hidden_pwd);
					SettingsStore.putLong("adv_hash", hidden_pwd);

					// The 8-byte buffer holds the four generated bytes followed by the first four
					// bytes of the stored user password. The password must encode to at least four
					// bytes.
					byte byts[] = new byte[8];
					byts[0] = (byte) ((hidden_pwd >> 24) & 0xff);
					byts[1] = (byte) ((hidden_pwd >> 16) & 0xff);
					byts[2] = (byte) ((hidden_pwd >> 8) & 0xff);
					byts[3] = (byte) ((hidden_pwd >> 0) & 0xff);
					
					byte[] in = session_pwd.getBytes();
					byts[4] = in[0];
					byts[5] = in[1];
					byts[6] = in[2];
					byts[7] = in[3];
					
					SettingsStore.putLong("protocol_hash", AppUtil
							.hashPrefix(byts));
				}

				BleManager.getInstance().sendSetRegInfo(LampDevice.this,
						3, new CommandCallback() {

							@Override
							public void onSuccess() {
								Log.d(TAG,"sendSetRegInfo onSuccess");
							}

							@Override
							public void onFailure() {
								disconnect();
								onFinished(1);
							}

						});
			}

			@Override
			public void onFinished(int errcode) {
				// Once a 0x95 reply has been handled, done stops any later code from reaching the
				// listener.
				if (callback != null && !done) {
					callback.onError(errcode);
					callback = null;
				}
			}

			@Override
			public boolean onResponse(byte rawdata[]) {
				if (rawdata.length < 2) {
					onFinished(2);
					return true;
				}
				int rspcode = rawdata[0] & 0xff;
				int rsplen = rawdata[1] & 0xff;
				switch (rspcode) {
				case 0x95:
					// A complete 0x95 frame with status 0 records that registration is set. A
					// nonzero status drops the link and reports 2. Either way done is set.
					if (rsplen >= 1 && rawdata.length >= rsplen + 2) {
						if ((rawdata[2] & 0xff) == 0) {
							int userId;
							int userCount = 65535;
							SettingsStore.putBoolean("reg_info_initialized",
									true);
							
							// With no lamps in LampManager, this is the first user: id 1 and count
							// 1 are sent and the count is stored. Otherwise both values sent are
							// 65535 and nothing is stored.
							if(LampManager.getInstance().getLampCount() == 0)
							{
								SettingsStore.putInt("user_count", 1);
								userCount = 1;
								userId = 1;
							}
							else
							{
								userId = 65535;
							}
							
							BleManager.getInstance().sendSetSysInfo(
											LampDevice.this,
											userId,
											userCount,
											System.currentTimeMillis(),
											new CommandCallback() {

												@Override
												public void onSuccess() {
													Log.d(TAG,"sendSetSysInfo onSuccess");
												}

												@Override
												public void onFailure() {
													disconnect();
													onFinished(2);
												}

											});
							// Success is reported without waiting for the system-info write. The
							// break then returns false, so the command keeps listening for the
							// 0x97 reply.
							onFinished(0);
						} else {
							disconnect();
							onFinished(2);
						}
						done = true;
						break;
					}
					// A 0x95 frame that is too short drops the link without reporting to the
					// listener.
					disconnect();
					break;
					
				// The flag is stored only for status 0, but the link is dropped and the command
				// ends on any 0x97 reply.
				case 0x97:
					if (rsplen >= 1 && rawdata.length >= rsplen + 2
							&& (rawdata[2] & 0xff) == 0)
						SettingsStore.putBoolean("sys_info_initialized", true);
					disconnect();
					return true;
					
				default:
					break;
				}

				return false;
			}
		})).startCommand();
	}

	public void setConnecting(boolean connecting) {
		this.connecting = connecting;
	}

	/**
	 * Two lamps are equal when they are of the same class and have the same address. The tree
	 * lookups and every reply check rely on this. Both addresses must be set for the comparison to
	 * run.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		else
			return address.equals(((LampDevice) obj).getAddress());
	}

	public int getSubId() {
		return subId;
	}

	public void setData(int data) {
		this.data = data;
	}

	public void sendInit(final ErrorListener listener) 
	{
		(new SingleLampCommand(this, new SingleLampCommand.Callback() {
			private ErrorListener callback = listener;

			@Override
			public void onConnected() {
				// Mode 1 is sent when the advertised hash matches the stored "adv_hash", and mode
				// 3 otherwise, including when no value is stored under that key.
				int mode = getHash() == SettingsStore.getLong("adv_hash", -1L) ? 1 : 3;
				BleManager.getInstance().sendInit(LampDevice.this, mode,
						new CommandCallback() {

							@Override
							public void onSuccess() {
								Log.d(TAG, "sendInit onSuccess");
							}

							@Override
							public void onFailure() {
								disconnect();
								onFinished(1);
							}

						});
			}

			@Override
			public void onFinished(int errcode) {
				if (callback != null) {
					callback.onError(errcode);
					callback = null;
				}
			}

			@Override
			public boolean onResponse(byte rawdata[]) {
				if (rawdata.length < 2) {
					onFinished(2);
					return true;
				}
				
				int rspcode = rawdata[0] & 0xff;
				int rsplen = rawdata[1] & 0xff;
				
				// Status 0 removes this lamp from LampManager, notifies its listener and reports
				// 0. Status 7 reports 2, status 15 reports 6, and any other frame reports 2. Every
				// path then drops the link and ends the command.
				if (rspcode == 0x92 && rsplen >= 1 && rawdata.length >= rsplen + 2
						&& rawdata[2] == 0) {
					LampManager.getInstance().removeLamp(LampDevice.this);
					LampManager.getInstance().notifyListener();
					onFinished(0);
				}
				else if (rspcode == 0x92 && rsplen >= 1 && rawdata.length >= rsplen + 2
						&& rawdata[2] == 7) {
					onFinished(2);
				}
				else if (rspcode == 0x92 && rsplen >= 1 && rawdata.length >= rsplen + 2
						&& rawdata[2] == 15) {
					onFinished(6);
				} 
				else {
					onFinished(2);
				}
				
				disconnect();
				return true;
			}

		})).startCommand();
	}

	public void setNotified(boolean notified) {
		this.notified = notified;
	}

	public long getHash() {
		return hash;
	}

	public void setDataVersion(int dataVersion) {
		this.dataVersion = dataVersion;
	}

	/**
	 * Reads registration data (request argument 2) and stores what the lamp returns. It then
	 * handles codes 0x97 and 0x98 on the same link, because several paths return false and keep
	 * the command listening.
	 */
	public void queryRegAndSysInfo(final ErrorListener listener) {
		(new SingleLampCommand(this, new SingleLampCommand.Callback() {
			private ErrorListener callback = listener;

			@Override
			public void onConnected() {
				BleManager.getInstance().sendGetRegInfo(LampDevice.this,
						2, true,
						new CommandCallback() {
							@Override
							public void onSuccess() {
								Log.d(TAG, "sendGetRegInfo onSuccess");
							}

							@Override
							public void onFailure() {
								disconnect();
								onFinished(2);
							}
						});
			}

			@Override
			public void onFinished(int errcode) {
				if (callback != null) {
					callback.onError(errcode);
					callback = null;
				}
			}

			@Override
			public boolean onResponse(byte rawdata[]) {
				if (rawdata.length < 2) {
					onFinished(2);
					return true;
				}
				int rspcode = rawdata[0] & 0xff;
				int rsplen = rawdata[1] & 0xff;
				switch (rspcode) {
				case 0x96:
					// Needs at least 8 payload bytes, and the first four are packed big-endian.
					// For example, 96 08 12 34 56 78 ... gives 0x12345678. The temporary password
					// is promoted to the stored password, and the same 8-byte hash input as in
					// setRegInfo is built from the two.
					if (rsplen >= 8 && rawdata.length >= rsplen + 2) {
						long hidden_pwd = (rawdata[2] & 0xff) << 24
								| (rawdata[3] & 0xff) << 16
								| (rawdata[4] & 0xff) << 8
								| rawdata[5] & 0xff;
						String user_pwd = SettingsStore.getString("user_password_temp", "");
						// The lamp confirmed the password: setRegInfo sends it to the next lamps.
						SettingsStore.putString("user_password", user_pwd);
						SettingsStore.putBoolean("reg_info_initialized", true);
						SettingsStore.putLong("hidden_password", hidden_pwd);
						SettingsStore.putLong("adv_hash", hidden_pwd);
						byte byts[] = new byte[8];
						byts[0] = (byte) ((hidden_pwd >> 24) & 0xff);
						byts[1] = (byte) ((hidden_pwd >> 16) & 0xff);
						byts[2] = (byte) ((hidden_pwd >> 8) & 0xff);
						byts[3] = (byte) ((hidden_pwd >> 0) & 0xff);
						byte b[] = user_pwd.getBytes();
						byts[4] = b[0];
						byts[5] = b[1];
						byts[6] = b[2];
						byts[7] = b[3];
						SettingsStore.putLong("protocol_hash", AppUtil.hashPrefix(byts));
						Log.d(TAG, "recv hidden password");
						// Success is reported before the system-info request, so later failures on
						// this link no longer reach the listener.
						onFinished(0);
						// When info is not 65535, system info is requested and the break returns
						// false to wait for it. Otherwise the link is dropped and the command
						// ends.
						if (LampDevice.this.getInfo() != 65535) {
							BleManager.getInstance().sendGetSysInfo(LampDevice.this,
											new CommandCallback() {
												@Override
												public void onSuccess() {
													Log.d(TAG,"sendGetSysInfo onSuccess");
												}

												@Override
												public void onFailure() {
													disconnect();
												}
											});
							break;
						}
						disconnect();
						return true;
					} else if (rsplen >= 1 && rawdata.length >= rsplen + 2
							&& (rawdata[2] & 0xff) == 0x10) {
						disconnect();
						onFinished(4);
					} else if (rsplen >= 1 && rawdata.length >= rsplen + 2
							&& (rawdata[2] & 0xff) == 0x06) {
						disconnect();
						onFinished(5);
					} else {
						disconnect();
						onFinished(2);
					}
					break;

				case 0x97:
					if (rsplen >= 1 && rawdata.length >= rsplen + 2
							&& (rawdata[2] & 0xff) == 0)
						SettingsStore.putBoolean("sys_info_initialized", true);
					disconnect();
					return true;

				case 0x98:
					// The user id and count are 16-bit big-endian values in bytes 2 to 5. For
					// example, 98 04 00 02 00 05 gives id 2 and count 5, so 6 is stored and id 3
					// with count 6 is sent.
					if (rsplen >= 4 && rawdata.length >= rsplen + 2) {
						int userId = (rawdata[2] & 0xff) << 8
								| rawdata[3] & 0xff;
						int userCount = (rawdata[4] & 0xff) << 8
								| rawdata[5] & 0xff;
						SettingsStore.putInt("user_count", userCount + 1);
						BleManager.getInstance().sendSetSysInfo(LampDevice.this,
								userId + 1, userCount + 1,
								System.currentTimeMillis(),
								new CommandCallback() {
									@Override
									public void onSuccess() {
										Log.d(TAG,"sendSetSysInfo onSuccess");
									}

									@Override
									public void onFailure() {
										disconnect();
									}
								});
					} else if (rsplen >= 1 && rawdata.length >= rsplen + 2
							&& rawdata[2] == 16) {
						disconnect();
					}
					break;

				default:
					break;
				}
				return false;
			}
		})).startCommand();
	}

	public void setMoodOn(boolean moodOn) {
		this.moodOn = moodOn;
	}

	public int getMask() {
		return mask;
	}

	public void setAlarmRepeat(int alarmRepeat) {
		this.alarmRepeat = alarmRepeat;
	}

	/**
	 * A call made while another is still running returns at once, and its listener is never
	 * called. onFinished clears the flag again, and so does each path that ends the command.
	 */
	public void querySysInfo(final ErrorListener listener) {
		if (!sending) {
			sending = true;
			(new SingleLampCommand(this, new SingleLampCommand.Callback() {
				private ErrorListener callback = listener;

				@Override
				public void onConnected() {
					BleManager.getInstance().sendGetSysInfo(LampDevice.this,
							new CommandCallback() {
								@Override
								public void onSuccess() {
									Log.d(TAG, "sendGetRegInfo onSuccess");
								}

								@Override
								public void onFailure() {
									disconnect();
									onFinished(2);
									sending = false;
								}
							});
				}

				@Override
				public void onFinished(int errcode) {
					if (callback != null) {
						callback.onError(errcode);
						callback = null;
					}
					sending = false;
				}

				@Override
				public boolean onResponse(byte rawdata[]) {
					if (rawdata.length < 2) {
						onFinished(2);
						sending = false;
						return true;
					}
					int rspcode = rawdata[0] & 0xff;
					int rsplen = rawdata[1] & 0xff;
					switch (rspcode) {
					// Status 0 stores the flag and reports 0, and any other status reports 2. Both
					// drop the link and end the command.
					case 0x97:
						if (rsplen >= 1 && rawdata.length >= rsplen + 2
								&& (rawdata[2] & 0xff) == 0) {
							SettingsStore.putBoolean("sys_info_initialized", true);
							onFinished(0);
						} else {
							onFinished(2);
						}
						disconnect();
						sending = false;
						return true;

					// As in queryRegAndSysInfo, the next user id and count are written back. The
					// break then returns false so the 0x97 reply can end the command.
					case 0x98:
						if (rsplen >= 4 && rawdata.length >= rsplen + 2) {
							int userId = (rawdata[2] & 0xff) << 8
									| rawdata[3] & 0xff;
							int userCount = (rawdata[4] & 0xff) << 8
									| rawdata[5] & 0xff;
							SettingsStore.putInt("user_count", userCount + 1);
							BleManager.getInstance().sendSetSysInfo(LampDevice.this,
									userId + 1, userCount + 1,
									System.currentTimeMillis(),
									new CommandCallback() {
										@Override
										public void onSuccess() {
											Log.d(TAG,"sendSetSysInfo onSuccess");
										}

										@Override
										public void onFailure() {
											disconnect();
											onFinished(2);
											sending = false;
										}
									});
							break;
						}
						// Status 16 drops the link and reports 4. Any other short 0x98 frame is
						// ignored and the command keeps waiting.
						if (rsplen >= 1 && rawdata.length >= rsplen + 2
								&& rawdata[2] == 16) {
							disconnect();
							onFinished(4);
							sending = false;
						}
						break;

					default:
						break;
					}
					
					return false;
				}
			})).startCommand();
		}
	}

	public int getIntensity() {
		return intensity;
	}

	public void setAlarmTime(int alarmTime) {
		this.alarmTime = alarmTime;
	}

	/**
	 * Sends the stored sceneId and sceneIndex. Every reply drops the link and ends the command.
	 */
	public void setDevInfo(final ErrorListener listener) {
		(new SingleLampCommand(this, new SingleLampCommand.Callback() {
			private ErrorListener callback = listener;

			@Override
			public void onConnected() {
				BleManager.getInstance().sendSetDevInfo(LampDevice.this,
						sceneId, sceneIndex, new CommandCallback() {

							@Override
							public void onSuccess() {
								Log.d(TAG, "sendSetDevInfo onSuccess");
							}

							@Override
							public void onFailure() {
								disconnect();
								onFinished(1);
							}

						});
			}

			@Override
			public void onFinished(int errcode) {
				if (callback != null) {
					callback.onError(errcode);
					callback = null;
				}
			}

			@Override
			public boolean onResponse(byte rawdata[]) {
				if (rawdata.length < 2) {
					onFinished(2);
					return true;
				}

				int rspcode = rawdata[0] & 0xff;
				int rsplen = rawdata[1] & 0xff;
				switch (rspcode) {					
				case 0x99:
					// For code 0x99, an empty payload or status 0 reports 0, 16 reports 4 and 6
					// reports 5. Other statuses and incomplete frames report 2, and so does any
					// other code.
					if (rsplen == 0 && rawdata.length >= rsplen + 2) {
						onFinished(0);
					} 
					else if (rsplen >= 1 && rawdata.length >= rsplen + 2) {
						if ((rawdata[2] & 0xff) == 0)
							onFinished(0);
						else if ((rawdata[2] & 0xff) == 16) {
							onFinished(4);
						} else if ((rawdata[2] & 0xff) == 6) {
							onFinished(5);
						} else
							onFinished(2);
					}
					else
						onFinished(2);
					break;
					
				default:
					onFinished(2);
					break;
				}
				
				disconnect();
				return true;
			}

		})).startCommand();
	}

	public int getHardware() {
		return hardware;
	}

	// Feature bits of the hardware byte: 0x01 mood, 0x04 colour, 0x60 security and auto.
	public boolean supportsMood() {
		return (hardware & 0x01) != 0;
	}

	public boolean supportsColor() {
		return (hardware & 0x04) != 0;
	}

	/**
	 * True if either bit 0x20 or bit 0x40 is set. For example, hardware 0x20 gives true and 0x80
	 * gives false.
	 */
	public boolean supportsSensor() {
		return (hardware & 0x60) != 0;
	}

	public void setAlarmDuration(int alarmDuration) {
		this.alarmDuration = alarmDuration;
	}

	/**
	 * Requests device info and waits for code 0x9a. Other codes, and 0x9a frames that are neither
	 * complete nor status 16, are ignored while the command keeps waiting.
	 */
	public void getDevInfo(final ErrorListener listener) {
		(new SingleLampCommand(this, new SingleLampCommand.Callback() {
			private ErrorListener callback = listener;

			@Override
			public void onConnected() {
				BleManager.getInstance().sendGetDevInfo(LampDevice.this,
						new CommandCallback() {

							@Override
							public void onSuccess() {
								Log.d(TAG, "sendGetDevInfo onSuccess");
							}

							@Override
							public void onFailure() {
								disconnect();
								onFinished(2);
							}

						});
			}

			@Override
			public void onFinished(int errcode) {
				if (callback != null) {
					callback.onError(errcode);
					callback = null;
				}
			}

			@Override
			public boolean onResponse(byte rawdata[]) {
				if (rawdata.length < 2) {
					onFinished(2);
					return true;
				}

				int rspcode = rawdata[0] & 0xff;
				int rsplen = rawdata[1] & 0xff;
				switch (rspcode) {
				case 0x9a:
					// rsplen >= 3 alone only guarantees five bytes, indexes 0 to 4. The extra length
					// check covers byte 5. For example, 9a 04 01 02 xx 07 gives sceneId 0x0102 =
					// 258 and sceneIndex 7. Byte 4 is skipped.
					if (rsplen >= 3 && rawdata.length >= rsplen + 2 && rawdata.length > 5) {
						LampDevice.this.sceneId = (rawdata[2] & 0xff) << 8
								| rawdata[3] & 0xff;
						LampDevice.this.sceneIndex = rawdata[5] & 0xff;
						disconnect();
						onFinished(0);
						return true;
					}
					// Status 16 drops the link and reports 4. The break then returns false.
					if (rsplen >= 1 && rawdata.length >= rsplen + 2 && rawdata[2] == 16) {
						disconnect();
						onFinished(4);
					}
					break;

				default:
					break;
				}
				return false;
			}

		})).startCommand();
	}

	public int getSoftware() {
		return software;
	}

	public void setTimerTime(int timerTime) {
		this.timerTime = timerTime;
	}

	public int getInfo() {
		return info;
	}

	public void setNotiOnOff(int notiOnOff) {
		this.notiOnOff = notiOnOff;
	}

	public int getData() {
		return data;
	}

	public void setNotiVib(int notiVib) {
		this.notiVib = notiVib;
	}

	public int getDataVersion() {
		return dataVersion;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setExtra(int extra) {
		this.extra = extra;
	}

	public boolean isOn() {
		return on;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public boolean isTimerOn() {
		return timerOn;
	}

	public void setSceneId(int sceneId) {
		this.sceneId = sceneId;
	}

	public boolean isFlashing() {
		return flashing;
	}

	public int getTemperature() {
		return temperature;
	}

	public void setSceneIndex(int sceneIndex) {
		this.sceneIndex = sceneIndex;
	}

	public int getAlarmRepeat() {
		return alarmRepeat;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public int getAlarmTime() {
		return alarmTime;
	}

	/**
	 * Logs the subtree in pre-order, one line per node, indented five spaces per level. For
	 * example, depth 2 gives ten spaces before "groupId/subId". The do-while loop simply walks
	 * each child once.
	 */
	public void logTree(int depth) {
		String indent = "";
		for (int j = 0; j < depth; j++)
			indent = (new StringBuilder()).append(indent).append("     ").toString();

		Log.i(TAG + " Tree",
				(new StringBuilder()).append(indent).append(getGroupId())
						.append("/").append(getSubId()).toString());
		Iterator<LampDevice> iterator = children.iterator();
		do {
			if (!iterator.hasNext())
				return;
			LampDevice child = iterator.next();
			child.logTree(depth + 1);
		} while (true);
	}

	public int getAlarmDuration() {
		return alarmDuration;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getTimerTime() {
		return timerTime;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getNotiOnOff() {
		return notiOnOff;
	}

	/**
	 * Writes in the same order readFromParcel reads. gatt, context, the tree links, timers,
	 * extraInfo, sceneId, sceneIndex, notiOnOff and notiVib are not written, so a restored copy
	 * holds Java defaults for them.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(address);
		parcel.writeString(label);
		parcel.writeInt(brightness);
		parcel.writeInt(groupId);
		parcel.writeInt(subId);
		parcel.writeLong(hash);
		parcel.writeInt(mask);
		parcel.writeInt(intensity);
		parcel.writeInt(hardware);
		parcel.writeInt(software);
		parcel.writeInt(info);
		parcel.writeInt(data);
		parcel.writeInt(dataVersion);
		parcel.writeInt(!on ? 0 : 1);
		parcel.writeInt(!timerOn ? 0 : 1);
		parcel.writeInt(!flashing ? 0 : 1);
		parcel.writeInt(temperature);
		parcel.writeInt(alarmRepeat);
		parcel.writeInt(alarmTime);
		parcel.writeInt(alarmDuration);
		parcel.writeInt(timerTime);
		parcel.writeInt(rssi);
		parcel.writeLong(lastUpdateTime);
		parcel.writeInt(orderId);
		parcel.writeInt(!connecting ? 0 : 1);
		parcel.writeInt(!notified ? 0 : 1);
		parcel.writeLong(connectTimeout);
		parcel.writeLong(sendTimeout);
		parcel.writeInt(mode);
		parcel.writeInt(!moodOn ? 0 : 1);
		parcel.writeInt(status);
		parcel.writeInt(!master ? 0 : 1);
		parcel.writeInt(!alarmOn ? 0 : 1);
		parcel.writeInt(!timerActive ? 0 : 1);
		parcel.writeInt(level);
		parcel.writeInt(!autoDay ? 0 : 1);
		parcel.writeInt(extra);
		parcel.writeInt(channel);
		parcel.writeIntArray(slotsA);
		parcel.writeIntArray(slotsB);
		parcel.writeIntArray(slotsC);
		parcel.writeIntArray(slotsD);
	}

	public int getNotiVib() {
		return notiVib;
	}

	public String getExtraInfo() {
		// An unparcelled lamp never sets extraInfo, so null is mapped to an empty string here.
		return extraInfo == null ? "" : extraInfo;
	}

	public boolean isMaster() {
		return master;
	}

	/**
	 * Runs on the Timer's thread and calls the enclosing lamp's disconnect. It leaves
	 * disconnectTimer set; cancelTimer or the next scheduleDisconnect replaces it.
	 */
	private class DisconnectTimerTask extends TimerTask {
		@Override
		public void run() {
			Log.d(TAG, "DisconnectTimerTask.run() [" + address + "]");
			disconnect();
		}
	}

}
