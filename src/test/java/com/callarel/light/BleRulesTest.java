package com.callarel.light;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import com.callarel.light.ble.BleManager;
import com.callarel.light.ble2.ErrorPopupNotifier;
import com.callarel.light.ble2.FinishListener;
import com.callarel.light.ble2.LightProtocolHandler;
import com.callarel.light.ble2.SingleLampCommand;
import com.callarel.light.ble2.SingleScanCommand;
import com.callarel.light.lamp.LampDevice;
import com.callarel.light.lamp.LampManager;
import com.callarel.light.standin.StandInLamp;
import com.callarel.light.storage.AppUtil;
import com.callarel.light.storage.Settings;
import com.callarel.light.storage.SettingsStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules of the BLE parts: the scan filter, the frames, reply parsing, lamp choice and error popups. */
public class BleRulesTest extends HostTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Finish reasons in arrival order; tests compare it with exact lists, so one extra finish
     * fails them.
     */
    private final List<Integer> finished = new ArrayList<>();

    private final SingleScanCommand.Callback recorder = new SingleScanCommand.Callback() {
        @Override
        public boolean onResponse(LampDevice rootLamp, LampDevice realTarget, byte[] response) {
            return false;
        }

        @Override
        public void onLampReady(LampDevice lamp, boolean direct) {
        }

        @Override
        public void onLampsReady(ArrayList<LampDevice> lamps, boolean direct) {
        }

        @Override
        public void onFinished(int reason) {
            finished.add(reason);
        }
    };

    /**
     * Advances the main looper's clock by ms and runs every task due by then, so timers posted on
     * the main thread fire without real waiting.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void scanning() {
        // The 600 ms of looper time lets the manager act on the pending flag before any
        // advertisement is fed in.
        BleManager.getInstance().setScanPending(true);
        idle(600);
    }

    private static LampDevice stored(String address, int group, int sub) {
        LampDevice lamp = new LampDevice(RuntimeEnvironment.getApplication());
        lamp.setAddress(address);
        lamp.setGroupId(group);
        lamp.setSubId(sub);
        LampManager.getInstance().saveLamp(lamp);
        return lamp;
    }

    @Test
    public void scansPassOnlyTaggedLampsNamedGnstAboveTheRssiFloor() {
        List<String> seen = new ArrayList<>();
        BleManager.getInstance().addObserver((registered, lamp) -> seen.add(lamp.getAddress()));
        scanning();
        StandInLamp good = lampNear();
        StandInLamp weak = lampNear();
        // -105 is below the signal floor and the lamp named Other fails the name check, so only
        // good should pass both.
        weak.rssi = -105;
        StandInLamp named = lampNear();
        shadowOf(named.device).setName("Other");
        for (StandInLamp lamp : host.lampsNear) {
            lamp.advertise();
        }
        // A 43-byte record, zero except "GstSX" at offset 17, reported for the good lamp's own
        // device at -40: since seen must list good exactly once, this record has to be dropped
        // although its device and signal pass.
        byte[] record = new byte[43];
        System.arraycopy("GstSX".getBytes(), 0, record, 17, 5);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, new ScanResult(good.device, ScanRecord.parseFromBytes(record), -40, 0));
        }
        idle(10);
        assertEquals(Arrays.asList(good.address), seen);
    }

    @Test
    public void scanWindowsPassWithoutAScannerWhileBluetoothIsOff() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        // With no scanner object and BLE scanning not always available, the scan windows must
        // still run on their timers without failing; after a 5 s window and a stop, the state
        // reads 0.
        ReflectionHelpers.setField(BleManager.getInstance(), "leScanner", null);
        scanning();
        idle(5000);
        BleManager.getInstance().setScanPending(false);
        idle(600);
        assertEquals(0, BleManager.getInstance().getBleState());
    }

    @Test
    public void aLampOfThisPhoneIsStoredOnItsFifteenthSightingWhenItsGroupAndSubAreFree() {
        SettingsStore.putLong("adv_hash", 0x41424344);
        SettingsStore.putBoolean("reg_info_initialized", true);
        SettingsStore.putBoolean("sys_info_initialized", true);
        stored("C0:FF:EE:00:03:09", 0, 2);
        StandInLamp free = lampNear();
        free.register(0, 1, "1234", 0x41424344);
        StandInLamp taken = lampNear();
        taken.register(0, 2, "1234", 0x41424344);
        scanning();
        // The check runs before each round, so the free lamp is still unknown after 14 sightings
        // and is found only after the 15th.
        for (int i = 1; i <= 15; i++) {
            assertNull(LampManager.getInstance().findLampById(free.address));
            free.advertise();
            taken.advertise();
            idle(10);
        }
        assertNotNull(LampManager.getInstance().findLampById(free.address));
        assertNull(LampManager.getInstance().findLampById(taken.address));
    }

    /**
     * Keeps the last written array, runs the send and polls for up to 3 s of wall-clock time until
     * the shadow holds a different array object; the identity check means a repeat of identical
     * bytes still counts as a new write. On time-out it returns the old array.
     */
    private static byte[] written(BluetoothGatt gatt, Runnable send) {
        byte[] before = shadowOf(gatt).getLatestWrittenBytes();
        send.run();
        long end = System.currentTimeMillis() + 3000;
        while (shadowOf(gatt).getLatestWrittenBytes() == before && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    /**
     * Keeps each value's low 8 bits, so 0x141 becomes 0x41 and 0xff becomes -1.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    /** A frame's opcode and length, its hash, and the rest. */
    private static byte[] frame(int opcode, long hash, int... payload) {
        // The length byte counts the 4 hash bytes plus the payload, and the hash goes out high
        // byte first: frame(0x86, h, 1) is 0x86, 5, the four bytes of h, then 1.
        byte[] out = bytes(opcode, payload.length + 4, (int) (hash >> 24), (int) (hash >> 16), (int) (hash >> 8), (int) hash);
        out = Arrays.copyOf(out, 6 + payload.length);
        System.arraycopy(bytes(payload), 0, out, 6, payload.length);
        return out;
    }

    @Test
    public void framesCarryOpcodeLengthHashAndPayload() {
        StandInLamp standIn = lampNear();
        // Each write completion is passed on to BleManager.enqueueResult, so the manager is told
        // that each frame went out.
        BluetoothGatt gatt = standIn.device.connectGatt(app, false, new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                BleManager.getInstance().enqueueResult(g, c, null, 1, status);
            }
        });
        gatt.discoverServices();
        LampDevice lamp = stored(standIn.address, 5, 6);
        lamp.setGatt(gatt);
        SettingsStore.putString("user_password", "1234");
        SettingsStore.putLong("hidden_password", 0x41424344);
        SettingsStore.putInt("default_color_temperature", 12);
        SettingsStore.putLong("user_only_hash", AppUtil.hashPrefix("1234".getBytes()));
        SettingsStore.putLong("protocol_hash", 0x01020304);
        byte[] mac = new byte[6];
        for (int i = 0; i < 6; i++) {
            mac[i] = (byte) Integer.parseInt(standIn.address.split(":")[i], 16);
        }
        long macHash = AppUtil.hashPrefix(mac);
        BleManager ble = BleManager.getInstance();

        assertArrayEquals(frame(0x82, macHash, '#', '#', 'I', 'N', 'I', 'T', '#', '#'), written(gatt, () -> ble.sendInit(lamp, 3, null)));
        // Get-reg-info is keyed by the hash of the password bytes and carries a single 1;
        // set-reg-info below lays out group 5, sub 6, colour temperature 12, the LED step, the
        // password characters and the hidden password high byte first.
        assertArrayEquals(frame(0x86, AppUtil.hashPrefix("1234".getBytes()), 1), written(gatt, () -> ble.sendGetRegInfo(lamp, 2, true, null)));
        // The default LED level 95 goes out as step 95 / 5 + 1 = 20.
        assertArrayEquals(frame(0x85, macHash, 5, 6, 12, 20, '1', '2', '3', '4', 0x41, 0x42, 0x43, 0x44),
                written(gatt, () -> ble.sendSetRegInfo(lamp, 3, null)));
        // LED control is keyed by the protocol hash and starts with the lamp's group and sub;
        // 0x141 goes out as its low byte 0x41, 0x1234 as 0x12 0x34 and 300 as 1, 44 since 300 =
        // 256 + 44, while the two 9 arguments do not appear in the frame.
        assertArrayEquals(frame(0x41, 0x01020304, 5, 6, 0x80, 0x80, 0x41, 2, 3, 4, 0x12, 0x34, 1, 44),
                written(gatt, () -> ble.sendLedCtrl(lamp, lamp, 9, 9, 0x141, 2, 3, 4, 0x1234, 300, null)));
        // With these second arguments neither call writes within 300 ms, so the latest written
        // array stays the very same object.
        byte[] last = shadowOf(gatt).getLatestWrittenBytes();
        ble.sendSetRegInfo(lamp, 2, null);
        ble.sendInit(lamp, 4, null);
        host.run(300);
        assertTrue(last == shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void stateRepliesUpdateTheAddressedLampAndShortOnesAreIgnored() {
        LampDevice target = stored("C0:FF:EE:00:03:01", 2, 3);
        target.setBrightness(50);
        // The command becomes the lamp's connection state and is closed at the end of the test.
        SingleScanCommand command = new SingleScanCommand(app, true, target, recorder);
        target.setConnectionState(command);
        LightProtocolHandler handler = new LightProtocolHandler(target);

        // Length 14 is one byte short of a full state reply, so nothing changes and the brightness
        // stays 50; the same bytes with length 15 and a trailing 90 update every field asserted
        // below.
        handler.onDataReceived(bytes(0x50, 14, 2, 3, 128, 128, 0, 0xb2, 0xc5, 0x64, 0x3e, 0x12, 0x1e, 0, 5, 0));
        assertEquals(50, target.getBrightness());
        handler.onDataReceived(bytes(0x50, 15, 2, 3, 128, 128, 0, 0xb2, 0xc5, 0x64, 0x3e, 0x12, 0x1e, 0, 5, 0, 90));
        assertEquals(0x45, target.getBrightness());
        assertEquals(1, target.getMode());
        assertEquals(0x32, target.getIntensity());
        assertTrue(target.isMoodOn() && target.isAlarmOn() && target.isTimerActive() && !target.isMaster());
        assertEquals(4, target.getLevel());
        assertEquals(0x3e, target.getAlarmRepeat());
        assertEquals(0x121e, target.getAlarmTime());
        assertEquals(5, target.getAlarmDuration());
        assertEquals(90, target.getTimerTime());

        // Two 0x51 replies that differ only in two bytes: the first sets mask 0xc5 and master on,
        // the second clears the mask and the mode while the brightness stays 0x45.
        handler.onDataReceived(bytes(0x51, 9, 2, 3, 128, 128, 0, 0x10, 0xff, 0x80, 7));
        assertEquals(0xc5, target.getMask());
        assertEquals(0x10, target.getIntensity());
        assertTrue(target.isMaster() && !target.isAlarmOn());
        handler.onDataReceived(bytes(0x51, 9, 2, 3, 128, 128, 0, 0x10, 0, 0, 7));
        assertEquals(0, target.getMask());
        assertEquals(0x45, target.getBrightness());
        assertEquals(0, target.getMode());
        assertEquals(7, target.getData());
        handler.onDataReceived(bytes(0x94, 4, 'D', 'e', 's', 'k'));
        assertEquals("Desk", target.getLabel());
        command.onClose();
    }

    @Test
    public void lampsAreChosenWhenSeenRecentlyAndWithinTheConnectionLimit() {
        // The limit is a shared static, so it is restored in the finally block whatever the
        // outcome.
        int limit = Settings.maxConcurrentConnect;
        ReflectionHelpers.setField(BleManager.getInstance(), "scanEndTime", 100000L);
        LampDevice fresh = stored("C0:FF:EE:00:03:01", 0, 0);
        LampDevice stale = stored("C0:FF:EE:00:03:02", 0, 1);
        LampDevice strong = stored("C0:FF:EE:00:03:03", 0, 2);
        fresh.parseAdvertisement(null, -70, null);
        stale.parseAdvertisement(null, -50, null);
        strong.parseAdvertisement(null, -40, null);
        // Scan end is 100000 and a lamp counts as recent when seen within 5000 before it: fresh is
        // 4000 before, strong 1000 and stale 5001, so stale is left out.
        fresh.setLastUpdateTime(96000);
        stale.setLastUpdateTime(94999);
        strong.setLastUpdateTime(99000);
        try {
            Settings.maxConcurrentConnect = 6;
            SingleScanCommand all = new SingleScanCommand(app, true, new int[] {0xff}, recorder);
            assertEquals(Arrays.asList(fresh, strong), all.chooseLamps(5000));
            assertFalse(all.isAllDirectConnected());

            // Now stale is 4999 before the end; with room for only two, the two strongest signals
            // win, -40 then -50, and fresh at -70 is dropped.
            stale.setLastUpdateTime(95001);
            Settings.maxConcurrentConnect = 2;
            SingleScanCommand limited = new SingleScanCommand(app, true, new int[] {0xff}, recorder);
            assertEquals(Arrays.asList(strong, stale), limited.chooseLamps(5000));
        } finally {
            Settings.maxConcurrentConnect = limit;
        }
    }

    @Test
    public void theStrongestOfManyLampsIsTriedFirst() {
        ReflectionHelpers.setField(BleManager.getInstance(), "scanEndTime", 100000L);
        LampDevice lamp = null;
        // 32 recently seen lamps of which only the last, index 31, is strong; it must come first
        // although it was stored last.
        for (int i = 0; i < 32; i++) {
            lamp = stored(String.format("C0:FF:EE:00:04:%02X", i), 0, i);
            lamp.parseAdvertisement(null, i == 31 ? -40 : -80, null);
            lamp.setLastUpdateTime(99000);
        }
        assertEquals(lamp, new SingleScanCommand(app, true, new int[] {0xff}, recorder).chooseLamps(5000).get(0));
    }

    @Test
    public void aConnectTimingOutBehindTwentyQueuedOnesFailsInsteadOfHanging() {
        LampDevice lamp = stored("C0:FF:EE:00:05:00", 0, 0);
        // Starts a connect for one lamp, waits until it has a GATT, then registers 20 more lamps
        // whose connects queue behind it; the first lamp's connect must end with reason 1 within 5
        // s.
        new SingleLampCommand(lamp, new SingleLampCommand.Callback() {
            @Override
            public boolean onResponse(byte[] response) {
                return false;
            }

            @Override
            public void onFinished(int reason) {
                BleManager.getInstance().stopTaskQueue(); // the queued connects end with the test
                finished.add(reason);
            }

            @Override
            public void onConnected() {
            }
        }).startCommand();
        assertTrue(host.waitFor(() -> lamp.getGatt() != null, 2000));
        for (int i = 1; i <= 20; i++) {
            LampDevice queued = stored(String.format("C0:FF:EE:00:05:%02X", i), 0, i);
            queued.register(new LightProtocolHandler(queued));
        }
        assertTrue(host.waitFor(() -> finished.contains(1), 5000));
    }

    @Test
    public void commandsEndWithSevenWithoutLampsAndEightBehindARunningOne() {
        LampDevice lamp = stored("C0:FF:EE:00:03:01", 0, 0);
        lamp.setMode(1);
        // An empty lamp list finishes at once with 7 and resets the lamp's mode from 1 to -1.
        new SingleScanCommand(app, true, lamp, recorder).sendCommand(new ArrayList<LampDevice>());
        assertEquals(Arrays.asList(7), finished);
        assertEquals(-1, lamp.getMode());

        SingleLampCommand running = new SingleLampCommand(lamp, new SingleLampCommand.Callback() {
            @Override
            public boolean onResponse(byte[] response) {
                return false;
            }

            @Override
            public void onFinished(int reason) {
            }

            @Override
            public void onConnected() {
            }
        });
        // A started command set as the lamp's connection state makes the next command finish with
        // 8 straight away, before any looper time passes.
        running.start();
        lamp.setConnectionState(running);
        new SingleScanCommand(app, true, lamp, recorder).startCommand();
        assertEquals(Arrays.asList(7, 8), finished);
        running.onClose();
    }

    @Test
    public void errorCodesOpenTheirPopupsAndReachAFinishListener() {
        // Each row is an error code followed by the body and mark strings its popup must show.
        int[][] codes = {{1, R.string.passward_activity_popup_text_error_connection, R.string.passward_activity_popup_text_error_connection_mark},
                {2, R.string.popup_text_error_protocol_fail, R.string.popup_text_error_protocol_fail_mark},
                {3, R.string.popup_text_error_timeout_fail, R.string.popup_text_error_timeout_fail_mark},
                {4, R.string.passward_activity_popup_text_error_password, R.string.passward_activity_popup_text_error_password_mark},
                {5, R.string.popup_text_error_rssi_fail, R.string.popup_text_error_rssi_fail_mark},
                {6, R.string.popup_text_error_auth_fail, R.string.popup_text_error_auth_fail_mark}};
        for (int[] code : codes) {
            // The two-argument form sets popup_scan on each popup, which opens in mode 3.
            new ErrorPopupNotifier(app, true).onError(code[0]);
            Intent popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(3, popup.getIntExtra("popup_mode", 0));
            assertEquals(app.getString(code[1]), popup.getStringExtra("popup_body_text"));
            assertEquals(app.getString(code[2]), popup.getStringExtra("popup_body_mark"));
            assertTrue(popup.getBooleanExtra("popup_scan", false));
        }
        // Code 7 through the one-argument form opens a mode 2 popup with no popup_scan extra.
        new ErrorPopupNotifier(app).onError(7);
        Intent noLamp = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(2, noLamp.getIntExtra("popup_mode", 0));
        assertFalse(noLamp.hasExtra("popup_scan"));

        List<Integer> told = new ArrayList<>();
        // A context that is also a FinishListener: codes 0 and 8 reach its onFinish with the same
        // number and start no activity, whichever constructor is used.
        class Listening extends ContextWrapper implements FinishListener {
            Listening() {
                super(RuntimeEnvironment.getApplication());
            }

            @Override
            public void onFinish(int reason) {
                told.add(reason);
            }
        }
        new ErrorPopupNotifier(new Listening()).onError(0);
        new ErrorPopupNotifier(new Listening(), true).onError(8);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(Arrays.asList(0, 8), told);
    }
}
