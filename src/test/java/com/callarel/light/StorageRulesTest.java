/*
 * Checks storage rules directly, without screens: AppUtil's hash prefix and power table, a late
 * progress-dialog dismiss, SettingsStore before init and on reset, and the lamp and alarm tables
 * through LampAlarmDao and DatabaseHelper. The table tests write rows and read them back, and
 * their counts assume each test starts from an empty database.
 */
package com.callarel.light;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.callarel.light.lamp.LampDevice;
import com.callarel.light.schedule.Schedule;
import com.callarel.light.storage.AppUtil;
import com.callarel.light.storage.DatabaseHelper;
import com.callarel.light.storage.LampAlarmDao;
import com.callarel.light.storage.SettingsStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules of the storage part: hashing, the settings store, the lamp and alarm tables. */
public class StorageRulesTest extends HostTest {

    private static LampDevice lamp(String address, int order) {
        LampDevice lamp = new LampDevice(RuntimeEnvironment.getApplication());
        lamp.setAddress(address);
        lamp.setOrderId(order);
        return lamp;
    }

    @Test
    public void hashPrefixIsTheDigestsFirstFourBytesWithTheFirstBytesSign() {
        // SHA-256 of "1234" starts 03 ac 67 42, of nothing e3 b0 c4 42.
        assertEquals(0x03ac6742L, AppUtil.hashPrefix("1234".getBytes()));
        // The int literal 0xe3b0c442 is negative and the cast sign-extends it. So hashPrefix gives
        // the four bytes as a signed int widened to long, not as an unsigned value, and the next
        // line pins that.
        assertEquals((long) 0xe3b0c442, AppUtil.hashPrefix(new byte[0]));
        assertTrue(AppUtil.hashPrefix(new byte[0]) < 0);
    }

    @Test
    public void powerLevelsSplitTheTotalByTheRowsShareRounded() {
        // Row 5 gives 25%: of 5, 1.25 and 3.75 round to 1 and 4; of 50, 12.5 and 37.5 to 13 and 38.
        assertEquals(0x0401, AppUtil.powerLevels[5][1]);
        // Each entry packs the two rounded shares as bytes: 0x0401 is 4 high and 1 low, and 0x260d
        // is 38 high and 13 low. The low byte therefore holds the row's 25% share.
        assertEquals(0x260d, AppUtil.powerLevels[5][10]);
    }

    @Test
    public void aDismissBetweenTheDialogTimeoutAndItsUiStepLeavesNoCrash() throws Exception {
        AppUtil.showProgressDialog(Robolectric.buildActivity(Activity.class).setup().get(), "a", "b");
        // The 5 s timeout has found the dialog and posted its UI step; the dismiss comes first.
        Thread.sleep(5300);
        AppUtil.forceDismissDialog();
        // Idling the main looper runs the posted UI step after the dialog is already gone. The
        // test passes as long as nothing throws.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsStoreDropsWritesBeforeInitAndResetKeepsUnlistedKeys() {
        // Setting the private prefs field to null returns the store to its state before init. The
        // saved object is put back afterwards for the rest of the test.
        Object prefs = ReflectionHelpers.getStaticField(SettingsStore.class, "prefs");
        ReflectionHelpers.setStaticField(SettingsStore.class, "prefs", null);
        SettingsStore.putInt("user_count", 7);
        SettingsStore.resetDefaults();
        // Without prefs both the write and the reset are dropped. Once prefs is back the read
        // still gives the default 3, so the write was not kept for later.
        assertEquals(3, SettingsStore.getInt("user_count", 3));
        ReflectionHelpers.setStaticField(SettingsStore.class, "prefs", prefs);
        assertEquals(3, SettingsStore.getInt("user_count", 3));

        SettingsStore.putBoolean("reg_info_initialized", true);
        SettingsStore.putLong("hidden_password", 0x41424344L);
        SettingsStore.putInt("default_color_temperature", 12);
        // resetDefaults touches only its own keys: the registration flag goes false, the hidden
        // password -1 and protocol_hash a fixed value. default_color_temperature stays at 12.
        SettingsStore.resetDefaults();
        assertFalse(SettingsStore.getBoolean("reg_info_initialized", true));
        assertEquals(-1L, SettingsStore.getLong("hidden_password", 0));
        assertEquals(1379273021L, SettingsStore.getLong("protocol_hash", 0));
        assertEquals(12, SettingsStore.getInt("default_color_temperature", 0));
    }

    @Test
    public void lampRowsRoundTripUpdateByAddressComeInOrderAndDelete() {
        LampDevice second = lamp("C0:FF:EE:00:01:02", 2);
        LampDevice first = lamp("C0:FF:EE:00:01:01", 1);
        // The lamps go in second first, so the read order below must come from order_id, not from
        // insert order.
        LampAlarmDao.insertLamp(second);
        LampAlarmDao.insertLamp(first);
        first.setLabel("Desk");
        first.setIntensity(40);
        first.setNotiOnOff(3);
        first.setNotiVib(5);
        first.setAlarmTime(0x121e);
        first.setAutoDay(false);
        LampAlarmDao.updateLamp(first);

        List<LampDevice> rows = LampAlarmDao.getAllLamps();
        assertEquals(Arrays.asList(first.getAddress(), second.getAddress()),
                Arrays.asList(rows.get(0).getAddress(), rows.get(1).getAddress()));
        LampDevice read = rows.get(0);
        assertEquals("Desk", read.getLabel());
        assertEquals(40, read.getIntensity());
        assertEquals(3, read.getNotiOnOff());
        assertEquals(5, read.getNotiVib());
        assertEquals(0x121e, read.getAlarmTime());
        assertFalse(read.isAutoDay());

        LampAlarmDao.deleteLamp(first);
        assertEquals(1, LampAlarmDao.getAllLamps().size());
        // Updating a lamp whose row is gone does not insert it again, so the count stays 1.
        LampAlarmDao.updateLamp(first);
        assertEquals(1, LampAlarmDao.getAllLamps().size());
    }

    /**
     * Writes an alarm row straight through SQLite, with the days column holding Java-serialized
     * bytes of whatever object is given. This lets a test store a days value of the wrong type.
     */
    private static long insertAlarm(String mac, int active, Object days) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(days);
        ContentValues values = new ContentValues();
        values.put("alarm_active", active);
        values.put("alarm_time", "07:30");
        values.put("alarm_days", bytes.toByteArray());
        values.put("alarm_mac_adress", mac);
        values.put("alarm_group_id", 4);
        values.put("alarm_name", "Wake");
        values.put("alarm_is_group", 2);
        return DatabaseHelper.getInstance().getWritableDatabase().insert("alarm", null, values);
    }

    @Test
    public void alarmRowsReadTheirDaysBlobAndOnlyOneIsTrue() throws Exception {
        Schedule.Weekday[] days = {Schedule.Weekday.MONDAY, Schedule.Weekday.FRIDAY};
        insertAlarm("C0:FF:EE:00:01:01", 1, days);
        insertAlarm("C0:FF:EE:00:01:02", 2, new ArrayList<String>());

        Schedule alarm = LampAlarmDao.findAlarmByMac("C0:FF:EE:00:01:01");
        assertArrayEquals(days, ReflectionHelpers.getField(alarm, "days"));
        // alarm_active 1 reads as active and 2 as not active. alarm_group_id becomes mode and the
        // MAC becomes description.
        assertTrue(ReflectionHelpers.<Boolean>getField(alarm, "active"));
        assertEquals(4, (int) ReflectionHelpers.getField(alarm, "mode"));
        assertEquals("C0:FF:EE:00:01:01", ReflectionHelpers.getField(alarm, "description"));
        assertFalse(ReflectionHelpers.<Boolean>getField(alarm, "enabled"));

        Schedule other = LampAlarmDao.findAlarmByMac("C0:FF:EE:00:01:02");
        assertFalse(ReflectionHelpers.<Boolean>getField(other, "active"));
        // A days blob holding an ArrayList instead of a Weekday array gives null days rather than
        // an error. An unknown MAC gives no alarm at all.
        assertNull(ReflectionHelpers.getField(other, "days"));
        assertNull(LampAlarmDao.findAlarmByMac("C0:FF:EE:00:01:03"));
    }

    @Test
    public void theSchemaHoldsBothTablesAndAnUpgradeFromOneAddsTheAlarmTable() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        List<String> columns = new ArrayList<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(lamp)", null);
        while (cursor.moveToNext()) {
            columns.add(cursor.getString(1));
        }
        cursor.close();
        assertEquals(Arrays.asList("_id", "address", "name", "type", "level", "group_id", "dev_id", "state", "data_ver",
                "wakeup_pattern", "wakeup_time", "wakeup_duration", "timer_time", "auto_day", "noti_on_off", "noti_vib",
                "noti_sound", "order_id"), columns);

        db.execSQL("DROP TABLE alarm");
        // After the drop, the upgrade from version 1 to 2 must create alarm again. The select
        // needs both named columns to exist, and the new table is empty.
        DatabaseHelper.getInstance().onUpgrade(db, 1, 2);
        Cursor alarms = db.rawQuery("SELECT alarm_days, alarm_mac_adress FROM alarm", null);
        assertEquals(0, alarms.getCount());
        alarms.close();
    }
}
