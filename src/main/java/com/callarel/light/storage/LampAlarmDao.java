/*
 * Reads and writes lamp rows and alarm rows in the database opened through the shared
 * DatabaseHelper, converting between table columns and LampDevice and Schedule objects. Each
 * public method other than init is synchronized on the class. Each of them opens the database from
 * the helper, runs one query, insert, update or delete, and closes the database before returning,
 * so DatabaseHelper.init must have run first. Lamps are matched by address for update and delete
 * and are read back in order_id order. init stores the context that cursorToLamp passes to each
 * new LampDevice, so it must also run before lamps are loaded.
 */
package com.callarel.light.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.callarel.light.lamp.LampDevice;
import com.callarel.light.schedule.Schedule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

public class LampAlarmDao {
    public static final String TAG = LampAlarmDao.class.getSimpleName();
    private static LampAlarmDao instance;
    /**
     * Set by init through the constructor and handed to every LampDevice built from a row; null
     * until then.
     */
    private static Context appContext;
    /**
     * The alarm query returns columns in this order and cursorToAlarm reads them by position, so
     * index 4 is alarm_group_id and index 5 is alarm_mac_adress. Reordering this array changes
     * which value lands in each Schedule field.
     */
    private static String[] alarmColumns = {
            "_id",
            "alarm_active",
            "alarm_time",
            "alarm_days",
            "alarm_group_id",
            "alarm_mac_adress",
            "alarm_name",
            "alarm_is_group"
    };

    private LampAlarmDao(Context context) {
        appContext = context;
    }

    /**
     * Writes every lamp column except _id, which SQLite assigns, and returns the new row id, or -1
     * if the insert fails. Columns and getters pair up as type with intensity, state with mode and
     * noti_sound with extra info, the same pairing cursorToLamp reads back.
     */
    public synchronized static long insertLamp(LampDevice lamp) {
        DatabaseHelper dbh = DatabaseHelper.getInstance();
        SQLiteDatabase db = dbh.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("address", lamp.getAddress());
        values.put("name", lamp.getLabel());
        values.put("type", lamp.getIntensity());
        values.put("level", lamp.getBrightness());
        values.put("group_id", lamp.getGroupId());
        values.put("dev_id", lamp.getSubId());
        values.put("state", lamp.getMode());
        values.put("data_ver", lamp.getDataVersion());
        values.put("wakeup_pattern", lamp.getAlarmRepeat());
        values.put("wakeup_time", lamp.getAlarmTime());
        values.put("wakeup_duration", lamp.getAlarmDuration());
        values.put("timer_time", lamp.getTimerTime());
        values.put("auto_day", lamp.isAutoDay() ? 1 : 0);
        values.put("noti_on_off", lamp.getNotiOnOff());
        values.put("noti_vib", lamp.getNotiVib());
        values.put("noti_sound", lamp.getExtraInfo());
        values.put("order_id", lamp.getOrderId());

        long lampId = db.insert("lamp", null, values);

        // Because the database is closed here, each call opens it afresh through the helper.
        db.close();
        return lampId;
    }

    /**
     * Returns the first alarm whose alarm_mac_adress equals mac, or null when none matches. With
     * several matches the query has no ORDER BY, so which row comes first is up to SQLite.
     */
    public synchronized static Schedule findAlarmByMac(String mac) {
        DatabaseHelper dbh = DatabaseHelper.getInstance();
        SQLiteDatabase db = dbh.getReadableDatabase();
        Schedule result = null;
        Cursor cursor = db.query("alarm", alarmColumns, "alarm_mac_adress == ?", new String[] {mac}, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursorToAlarm(cursor);
            }

            cursor.close();
        }

        db.close();
        return result;
    }

    /**
     * Expects the cursor on a row holding every lamp column by name, as the all-columns query in
     * getAllLamps returns. Each column is read with the same type it was written with.
     */
    private static LampDevice cursorToLamp(Cursor cursor) {

        LampDevice lamp = new LampDevice(appContext);
        lamp.setAddress(cursor.getString(cursor.getColumnIndex("address")));
        lamp.setLabel(cursor.getString(cursor.getColumnIndex("name")));
        lamp.setIntensity(cursor.getInt(cursor.getColumnIndex("type")));
        lamp.setBrightness(cursor.getInt(cursor.getColumnIndex("level")));
        lamp.setGroupId(cursor.getInt(cursor.getColumnIndex("group_id")));
        lamp.setSubId(cursor.getInt(cursor.getColumnIndex("dev_id")));
        lamp.setMode(cursor.getInt(cursor.getColumnIndex("state")));
        lamp.setDataVersion(cursor.getInt(cursor.getColumnIndex("data_ver")));
        lamp.setAlarmRepeat(cursor.getInt(cursor.getColumnIndex("wakeup_pattern")));
        lamp.setAlarmTime(cursor.getInt(cursor.getColumnIndex("wakeup_time")));
        lamp.setAlarmDuration(cursor.getInt(cursor.getColumnIndex("wakeup_duration")));
        lamp.setTimerTime(cursor.getInt(cursor.getColumnIndex("timer_time")));
        // Any non-zero value reads as day.
        lamp.setAutoDay(cursor.getInt(cursor.getColumnIndex("auto_day")) == 0 ? false : true);
        lamp.setNotiOnOff(cursor.getInt(cursor.getColumnIndex("noti_on_off")));
        lamp.setNotiVib(cursor.getInt(cursor.getColumnIndex("noti_vib")));
        lamp.setExtraInfo(cursor.getString(cursor.getColumnIndex("noti_sound")));
        lamp.setOrderId(cursor.getInt(cursor.getColumnIndex("order_id")));

        return lamp;
    }

    /**
     * Returns every lamp sorted by order_id ascending. An empty table yields an empty list, never
     * null, and rows with equal order_id come back in no defined order.
     */
    public synchronized static ArrayList<LampDevice> getAllLamps() {
        DatabaseHelper dbh = DatabaseHelper.getInstance();
        SQLiteDatabase db = dbh.getReadableDatabase();
        ArrayList<LampDevice> devices = new ArrayList<LampDevice>();
        Cursor cursor = db.query("lamp", null, null, null, null, null, "order_id" + " ASC");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                // Advances one row per step until past the last, turning each row into a new
                // LampDevice.
                while (!cursor.isAfterLast()) {
                    LampDevice device = cursorToLamp(cursor);
                    devices.add(device);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }


        db.close();
        return devices;
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new LampAlarmDao(context);
        }
    }

    /**
     * Reads by position in alarmColumns. _id becomes the slot, and alarm_active and alarm_is_group
     * count as true only when exactly 1, so a stored 2 reads as false. alarm_group_id goes to the
     * mode and alarm_mac_adress to the description.
     */
    private static Schedule cursorToAlarm(Cursor cursor) {
        Schedule alarm = new Schedule();
        alarm.setSlot(cursor.getInt(0));
        alarm.setActive(cursor.getInt(1) == 1);
        alarm.setTime(cursor.getString(2));

        // days are stored as a serialized Weekday[] blob
        byte[] blobdata = cursor.getBlob(3);
        ByteArrayInputStream bi = new ByteArrayInputStream(blobdata);
        // If the blob cannot be read, the stack trace is printed and setDays is not called. The
        // days keep whatever a new Schedule starts with, and the remaining fields are still
        // filled.
        try {
            ObjectInputStream oin = new ObjectInputStream(bi);
            Object daysInStore = oin.readObject();
            // A stored object of any other type sets the days to null instead of failing.
            if(daysInStore instanceof Schedule.Weekday[]) {
                alarm.setDays((Schedule.Weekday[]) daysInStore);
            } else {
                alarm.setDays(null);
            }
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        alarm.setMode(cursor.getInt(4));

        alarm.setDescription(cursor.getString(5));
        alarm.setName(cursor.getString(6));
        alarm.setEnabled(cursor.getInt(7) == 1);

        return alarm;
    }

    /**
     * Removes every lamp row but keeps the table.
     */
    public synchronized static void deleteAllLamps() {
        DatabaseHelper dbh = DatabaseHelper.getInstance();
        SQLiteDatabase db = dbh.getWritableDatabase();
        db.delete("lamp", null, null);
        db.close();
    }

    /**
     * Matches rows by address and leaves address itself unchanged. Every row with that address
     * gets the same values, and if none matches nothing is written and no row is added.
     */
    public synchronized static void updateLamp(LampDevice lamp) {
        DatabaseHelper dbh = DatabaseHelper.getInstance();
        SQLiteDatabase db = dbh.getWritableDatabase();
        String[] selectionArgs = {lamp.getAddress()};

        ContentValues values = new ContentValues();
        values.put("name", lamp.getLabel());
        values.put("type", lamp.getIntensity());
        values.put("level", lamp.getBrightness());
        values.put("group_id", lamp.getGroupId());
        values.put("dev_id", lamp.getSubId());
        values.put("state", lamp.getMode());
        values.put("data_ver", lamp.getDataVersion());
        values.put("wakeup_pattern", lamp.getAlarmRepeat());
        values.put("wakeup_time", lamp.getAlarmTime());
        values.put("wakeup_duration", lamp.getAlarmDuration());
        values.put("timer_time", lamp.getTimerTime());
        values.put("auto_day", lamp.isAutoDay() ? 1 : 0);
        values.put("noti_on_off", lamp.getNotiOnOff());
        values.put("noti_vib", lamp.getNotiVib());
        values.put("noti_sound", lamp.getExtraInfo());
        values.put("order_id", lamp.getOrderId());

        db.update("lamp", values, "address == ?", selectionArgs);

        db.close();
    }

    /**
     * Deletes every row whose address equals the lamp's; no other field of the lamp is compared.
     */
    public synchronized static void deleteLamp(LampDevice lamp) {
        String[] selectionArgs = {lamp.getAddress()};

        DatabaseHelper dbh = DatabaseHelper.getInstance();
        SQLiteDatabase db = dbh.getWritableDatabase();
        db.delete("lamp", "address == ?", selectionArgs);

        db.close();
    }
}
