/*
 * Tests LampDevice and LampManager directly, with no screen involved. It covers advertisement
 * parsing, parcel round trips, the relay tree of parent and child lamps, and how LampManager
 * merges, counts and reports stored lamps. Lamps are built on the Robolectric application with
 * only an address set. The advertisement helper lays bytes out at the offsets parseAdvertisement
 * reads. LampManager is a singleton, and one test asserts it holds no lamps at the start, so each
 * test must begin with an empty manager.
 */
package com.callarel.light;

import android.os.Parcel;

import com.callarel.light.ble2.ErrorListener;
import com.callarel.light.lamp.LampDevice;
import com.callarel.light.lamp.LampManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Rules of the lamp part: advertisements, parcels, the relay tree and LampManager. */
public class LampRulesTest extends HostTest {

    private static LampDevice lamp(String address) {
        LampDevice lamp = new LampDevice(RuntimeEnvironment.getApplication());
        lamp.setAddress(address);
        return lamp;
    }

    /**
     * The record is zero-filled to the given length, with the 5-byte marker at 17, fixed bytes at
     * 22 and 25, and the field bytes from 32 on.
     */
    private static byte[] advertisement(String marker, int length) {
        byte[] record = new byte[length];
        System.arraycopy(marker.getBytes(), 0, record, 17, 5);
        record[22] = (byte) 0x80;
        record[25] = 1;
        byte[] fields = {0x10, 0x21, 0x65, 1, 2, 3, (byte) 0xe3, (byte) 0xa0, (byte) 0xc8, (byte) 0xb2, 7};
        // Math.min trims the fields to what fits, so a 42-byte record keeps 10 of the 11 and a
        // 43-byte record keeps all of them.
        System.arraycopy(fields, 0, record, 32, Math.min(fields.length, length - 32));
        return record;
    }

    @Test
    public void advertisementsNeedTheMarkerAndFortyThreeBytesAndCarryFlagBits() {
        LampDevice lamp = lamp("C0:FF:EE:00:02:01");
        // A wrong marker at full length and the right marker one byte short are both rejected. The
        // hash stays 0, yet the RSSI still updates to the last call's -61.
        lamp.parseAdvertisement(null, -60, advertisement("GstSX", 43));
        lamp.parseAdvertisement(null, -61, advertisement("GstSL", 42));
        assertEquals(-61, lamp.getRssi());
        assertEquals(0, lamp.getHash());

        lamp.parseAdvertisement(null, -62, advertisement("GstSL", 43));
        // Only the 43-byte record with the right marker is accepted. Every value checked below is
        // read from that record's field bytes.
        assertEquals(-2147483647L, lamp.getHash());
        assertEquals(0x10, lamp.getGroupId());
        assertEquals(0x21, lamp.getSubId());
        assertTrue(lamp.supportsMood() && lamp.supportsColor() && lamp.supportsSensor());
        assertTrue(lamp.isMaster() && lamp.isAlarmOn() && lamp.isTimerActive());
        assertEquals(3, lamp.getLevel());
        assertTrue(lamp.isOn() && !lamp.isTimerOn() && lamp.isFlashing());
        assertEquals(0x48, lamp.getIntensity());
        assertTrue(lamp.isMoodOn());
        assertEquals(0xb2, lamp.getMask());
        assertEquals(1, lamp.getMode());
        assertEquals(-3, lamp.getStatus());
    }

    @Test
    public void aParcelledLampReadsBackEveryField() {
        LampDevice lamp = lamp("C0:FF:EE:00:02:01");
        lamp.parseAdvertisement(null, -62, advertisement("GstSL", 43));
        // These set values the advertisement does not carry, so the round trip covers them too.
        lamp.setLabel("Desk");
        lamp.setAlarmTime(0x121e);
        lamp.setSlotA(6, 11);
        lamp.setSlotD(5, 12);
        lamp.setAutoDay(false);
        Parcel parcel = Parcel.obtain();
        lamp.writeToParcel(parcel, 0);
        // The parcel is rewound to the start before reading, or createFromParcel would read past
        // the written data.
        parcel.setDataPosition(0);
        LampDevice copy = LampDevice.CREATOR.createFromParcel(parcel);
        assertEquals(lamp.getAddress(), copy.getAddress());
        assertEquals("Desk", copy.getLabel());
        assertEquals(lamp.getHash(), copy.getHash());
        assertEquals(0x121e, copy.getAlarmTime());
        assertEquals(lamp.getHardware(), copy.getHardware());
        assertTrue(copy.isMoodOn() && copy.isTimerActive() && !copy.isAutoDay());
        assertEquals(lamp.getLevel(), copy.getLevel());
        Parcel again = Parcel.obtain();
        copy.writeToParcel(again, 0);
        // Writing the copy gives identical bytes, so writeToParcel and CREATOR handle the same
        // fields in the same order.
        assertTrue(Arrays.equals(parcel.marshall(), again.marshall()));
    }

    @Test
    public void theRelayTreeMovesChildrenAndNeverLoops() {
        LampDevice a = lamp("C0:FF:EE:00:02:01");
        LampDevice b = lamp("C0:FF:EE:00:02:02");
        LampDevice c = lamp("C0:FF:EE:00:02:03");
        LampDevice d = lamp("C0:FF:EE:00:02:04");
        a.addChild(b);
        b.addChild(c);
        // A lamp counts as its own descendant, and the root of c is found through b up to a.
        assertTrue(a.hasDescendant(c) && a.hasDescendant(a));
        assertSame(a, c.getRoot());

        // Moving b under d detaches it from a. It also drops b's own child c, which is left with
        // no parent.
        d.addChild(b);
        assertSame(d, b.getParent());
        assertFalse(a.hasDescendant(b));
        assertFalse(b.hasDescendant(c));
        assertNull(c.getParent());

        // Adding d under its own child b turns the link around: b becomes the root and d its
        // child, so no cycle forms.
        b.addChild(d);
        assertSame(b, d.getParent());
        assertFalse(d.hasDescendant(b));
        assertSame(b, d.getRoot());
    }

    @Test
    public void saveLampCopiesIntoTheStoredInstance() {
        LampManager manager = LampManager.getInstance();
        LampDevice stored = lamp("C0:FF:EE:00:02:01");
        manager.saveLamp(stored);
        LampDevice update = lamp("C0:FF:EE:00:02:01");
        update.setLabel("Desk");
        update.setBrightness(70);
        update.setGroupId(3);
        update.setMode(1);
        // Saving a lamp whose address is already stored copies its fields into the stored
        // instance. The count stays 1 and lookups return the first object.
        manager.saveLamp(update);
        assertEquals(1, manager.getLampCount());
        assertSame(stored, manager.findLampById(stored.getAddress()));
        assertEquals("Desk", stored.getLabel());
        assertEquals(70, stored.getBrightness());
        // findLamp looks up by group id and sub id, so the copied group 3 makes the stored lamp
        // match (3, 0).
        assertSame(stored, manager.findLamp(3, 0));
        assertEquals("Desk", manager.getLamps().get(0).getLabel());
    }

    @Test
    public void maxDevIdAndPowerStateFollowTheStoredLamps() {
        LampManager manager = LampManager.getInstance();
        // An empty manager answers -1 both for the highest sub id and for the power state.
        assertEquals(-1, manager.getMaxDevId(0));
        assertEquals(-1, manager.getPowerState());
        LampDevice a = lamp("C0:FF:EE:00:02:01");
        a.setSubId(4);
        a.setMode(0);
        LampDevice b = lamp("C0:FF:EE:00:02:02");
        b.setGroupId(1);
        b.setSubId(9);
        b.setMode(-1);
        manager.saveLamp(a);
        manager.saveLamp(b);
        // Lamp a is the only one in group 0, so the highest sub id there is 4. Group 2 holds no
        // lamp and gives -1.
        assertEquals(4, manager.getMaxDevId(0));
        assertEquals(-1, manager.getMaxDevId(2));
        assertEquals(0, manager.getPowerState());
        // No second save is needed: b was new when saved, so the manager holds b itself and sees
        // its mode change.
        b.setMode(1);
        assertEquals(1, manager.getPowerState());
    }

    @Test
    public void aChainOfInitsReportsTheFirstFailure() {
        ArrayList<Integer> reported = new ArrayList<>();
        ErrorListener listener = reported::add;
        ArrayList<LampDevice> lamps = new ArrayList<>(Arrays.asList(lamp("C0:FF:EE:00:02:01")));
        ArrayList<Integer> results = new ArrayList<>(Arrays.asList(0, 5));
        // The passed error 3 is not what gets reported. With results {0, 5}, the listener receives
        // 5.
        LampManager.getInstance().new SequentialCallback(lamps, 1, results, listener).onError(3);
        assertEquals(Arrays.asList(5), reported);

        // With no stored results, the passed code itself reaches the listener, here 0.
        LampManager.getInstance().new SequentialCallback(lamps, 1, new ArrayList<Integer>(), listener).onError(0);
        assertEquals(Arrays.asList(5, 0), reported);
    }
}
