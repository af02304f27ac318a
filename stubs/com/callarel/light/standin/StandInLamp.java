/*
 * Plays a BLE lamp for the tests. It advertises its fields to every running app scan, accepts GATT
 * connections through Robolectric's shadows with a UART service, and answers each frame written to
 * RX with a notification on TX. answer() checks the frame length, then compares the hash at offset
 * 2 with the MAC, the password, or the hidden password plus password, and picks a reply by opcode.
 * Registration, init and scene frames change fields that the next advertisement and the tests
 * read.
 */
package com.callarel.light.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the BLE lamp device, which cannot be had here. It advertises its state to the scans
 * the app runs, accepts the app's connections through Robolectric's Bluetooth shadows, and answers
 * the frames the app writes to its UART service from the frame and its own state: registration,
 * system and device info, init, state queries and LED control.
 */
public class StandInLamp {
    static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String address;
    public final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());

    public int rssi = -50;
    /** Registration: null password and hidden password mean a factory lamp advertising hash -1. */
    public byte[] password, hidden;
    public int group, sub, colorTemperature = 10, ledLevel;
    /** Hardware features (mood 0x01, colour 0x04, security and auto 0x60), software, info, data. */
    public int hw = 0x65, sw = 1, info, data;
    public boolean lightOn = true, mood, master, alarmOn, timerOn;
    public int brightness = 50, intensity = 50, level;
    public int alarmRepeat, alarmTime, alarmDuration = 5, timerMinutes;
    public int sceneId, sceneIndex, userId, userCount;
    /** How many advertisements reached a scan of the app. */
    public int timesSeen;

    public StandInLamp(String address) {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("GnST");
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public synchronized boolean isRegistered() {
        return hidden != null;
    }

    /** Gives the lamp a registration, as set-reg-info would. */
    public synchronized void register(int group, int sub, String password, int hiddenPassword) {
        this.group = group;
        this.sub = sub;
        this.password = password.getBytes();
        this.hidden = new byte[] {(byte) (hiddenPassword >> 24), (byte) (hiddenPassword >> 16), (byte) (hiddenPassword >> 8), (byte) hiddenPassword};
    }

    /** The hash the lamp advertises: its hidden password, or -1 when it is not registered. */
    public synchronized long advertisedHash() {
        return hidden == null ? -1 : (long) int32(hidden, 0);
    }

    private int state() {
        return (master ? 0x80 : 0) | (alarmOn ? 0x40 : 0) | (timerOn ? 0x20 : 0) | (level & 7);
    }

    private int intensityByte() {
        return (mood ? 0x80 : 0) | (intensity & 0x7f);
    }

    private int mask() {
        return (lightOn ? 0x80 : 0) | (brightness & 0x7f);
    }

    /** Delivers one advertisement to every scan the app has running. */
    public void advertise() {
        byte[] record = new byte[43];
        synchronized (this) {
            record[0] = 2;
            record[1] = 1;
            record[2] = 6;
            record[3] = 39;
            record[4] = (byte) 0xff;
            System.arraycopy("GstSL".getBytes(), 0, record, 17, 5);
            byte[] hash = hidden == null ? new byte[] {-1, -1, -1, -1} : hidden;
            System.arraycopy(hash, 0, record, 22, 4);
            byte[] fields = {(byte) group, (byte) sub, (byte) hw, (byte) sw, (byte) info, (byte) data, (byte) state(),
                    (byte) ((lightOn ? 0x80 : 0) | (timerOn ? 0x40 : 0)), (byte) intensityByte(), (byte) mask(), (byte) colorTemperature};
            System.arraycopy(fields, 0, record, 32, fields.length);
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            // Every registered scan callback gets the result, unlike Android, which passes a
            // callback only results matching the filters given to startScan. Each delivery counts
            // toward timesSeen.
            for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                timesSeen++;
            }
        }
    }

    /** A connectGatt from the app: offer the UART service and report the connection, as a lamp would. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);
        shadow.setGattCallback(new Link(gatt, shadow.getGattCallback()));
        BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        main.post(() -> shadow.notifyConnection(address));
    }

    /** The lamp's side of one connection: passes the stack's callbacks on and answers RX writes. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Connection changes and replies are posted to the main looper, and the other
            // callbacks run directly where the shadow calls them. Android instead calls
            // BluetoothGattCallback on a binder thread when connectGatt is given no handler.
            main.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue().clone();
            app.onCharacteristicWrite(g, characteristic, status);
            byte[] reply = answer(frame);
            if (reply != null) {
                main.post(() -> {
                    if (!shadowOf(gatt).isClosed()) {
                        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
                        tx.setValue(reply);
                        app.onCharacteristicChanged(gatt, tx);
                    }
                });
            }
        }
    }

    /** The reply to one request frame, or null where the lamp stays silent. */
    synchronized byte[] answer(byte[] f) {
        if (f.length < 6 || (f[1] & 0xff) != f.length - 2) {
            return null;
        }
        int op = f[0] & 0xff;
        int hash = int32(f, 2);
        boolean byMac = hash == hashPrefix(macBytes());
        boolean byUser = password != null && hash == hashPrefix(password);
        boolean byProtocol = hidden != null && hash == hashPrefix(concat(hidden, password));
        switch (op) {
            case 0x85:
                if (!byMac || f.length < 18) {
                    return reply(0x95, 0x10);
                }
                group = f[6] & 0xff;
                sub = f[7] & 0xff;
                colorTemperature = f[8] & 0xff;
                ledLevel = f[9] & 0xff;
                password = Arrays.copyOfRange(f, 10, 14);
                hidden = Arrays.copyOfRange(f, 14, 18);
                return reply(0x95, 0);
            case 0x86:
                if (byMac) {
                    return reply(0x96);
                }
                if (byUser && hidden != null) {
                    return reply(0x96, hidden[0], hidden[1], hidden[2], hidden[3], password[0], password[1], password[2], password[3]);
                }
                return reply(0x96, 0x10);
            case 0x87:
                if (!byProtocol || f.length < 10) {
                    return reply(0x97, 0x10);
                }
                userId = u16(f, 6);
                userCount = u16(f, 8);
                return reply(0x97, 0);
            case 0x88:
                return byProtocol ? reply(0x98, userId >> 8, userId, userCount >> 8, userCount) : reply(0x98, 0x10);
            case 0x89:
                if (!byProtocol || f.length < 10) {
                    return reply(0x99, 0x10);
                }
                sceneId = u16(f, 6);
                sceneIndex = f[9] & 0xff;
                return reply(0x99, 0);
            case 0x8a:
                return byProtocol ? reply(0x9a, sceneId >> 8, sceneId, 0, sceneIndex) : reply(0x9a, 0x10);
            case 0x82:
                if (!"##INIT##".equals(new String(f, 6, f.length - 6))) {
                    return reply(0x92, 7);
                }
                if (!byMac && !byProtocol) {
                    return reply(0x92, 15);
                }
                password = null;
                hidden = null;
                group = 0;
                sub = 0;
                return reply(0x92, 0);
        }
        // State and LED frames are addressed to a group and sub (FF FF: any lamp) and need the
        // protocol hash; a lamp that is not addressed or not authorised stays silent.
        if (f.length < 10 || !byProtocol || !((f[6] & 0xff) == group && (f[7] & 0xff) == sub
                || (f[6] & 0xff) == 0xff && (f[7] & 0xff) == 0xff)) {
            return null;
        }
        switch (op) {
            case 0x40:
                return reply(0x50, group, sub, 128, 128, 0, intensityByte(), mask(), state(), alarmRepeat,
                        alarmTime >> 8, alarmTime, alarmDuration >> 8, alarmDuration, timerMinutes >> 8, timerMinutes);
            case 0xe9:
                master = true;
                return reply(0xf9, group, sub, 128, 128, 0, intensityByte());
            case 0x41:
                if (f.length < 18) {
                    return null;
                }
                control(f[10] & 0xff, f[11] & 0xff, f[12] & 0xff, f[13] & 0xff, u16(f, 14), u16(f, 16));
                return reply(0x51, group, sub, 128, 128, 0, intensityByte(), mask(), state(), data);
        }
        return null;
    }

    private void control(int control, int green, int blue, int white, int temp, int bright) {
        boolean on = (control & 1) != 0;
        switch (control & 0xfe) {
            case 0x40:
                alarmOn = on;
                alarmRepeat = white;
                alarmTime = temp;
                alarmDuration = bright;
                break;
            case 0x48:
                timerOn = on;
                timerMinutes = bright;
                break;
            case 0x50:
                level = on ? 2 : 0;
                break;
            case 0x58:
                level = on ? 3 : 0;
                break;
            case 0x60:
                level = on ? 4 : 0;
                break;
            case 0:
            case 0x80:
                // 101 (0x65) keeps the current value; a light switched off keeps its levels.
                mood = (green & 0x80) != 0;
                lightOn = (blue & 0x80) != 0;
                if (lightOn && (green & 0x7f) != 0x65) {
                    intensity = green & 0x7f;
                }
                if (lightOn && (blue & 0x7f) != 0x65) {
                    brightness = blue & 0x7f;
                }
                break;
        }
    }

    private byte[] macBytes() {
        String[] parts = address.split(":");
        byte[] mac = new byte[6];
        for (int i = 0; i < 6; i++) {
            mac[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return mac;
    }

    /** The first four bytes of the SHA-256 digest, big-endian. */
    static int hashPrefix(byte[] data) {
        try {
            return int32(MessageDigest.getInstance("SHA-256").digest(data), 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int int32(byte[] b, int at) {
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | b[at + 3] & 0xff;
    }

    private static int u16(byte[] b, int at) {
        return (b[at] & 0xff) << 8 | b[at + 1] & 0xff;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static byte[] reply(int op, int... payload) {
        byte[] out = new byte[payload.length + 2];
        out[0] = (byte) op;
        out[1] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            out[i + 2] = (byte) payload[i];
        }
        return out;
    }
}
