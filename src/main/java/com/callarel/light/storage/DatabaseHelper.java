/*
 * Creates and opens the app's SQLite database through one shared SQLiteOpenHelper, which exists
 * only after init has been called with a context. On first creation onCreate builds a lamp table
 * and an alarm table. On a version change from version 1, onUpgrade adds the alarm table. Other
 * storage code gets the helper with getInstance and opens the database from it.
 */
package com.callarel.light.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    /**
     * Stays null until init runs, and init assigns it at most once.
     */
    private static DatabaseHelper instance = null;
    private final Context context;

    /**
     * Private, so instances come only from init. The file name and schema version 1 fixed here are
     * what SQLiteOpenHelper compares against the stored version to choose onCreate or onUpgrade.
     */
    private DatabaseHelper(Context context) {
        super(context, "gnst.db", null, 1);
        this.context = context;
    }

    /**
     * Returns null if init has not been called yet, so callers that open the database through it
     * need init to run first.
     */
    public static DatabaseHelper getInstance() {
        return instance;
    }

    /**
     * Later calls keep the first context and do nothing.
     */
    public static void init(Context context) {
        if(instance == null) {
            instance = new DatabaseHelper(context);
        }
    }

    private void createTables(SQLiteDatabase db) {
        String lamp_table_fields = "";
        // Declaring _id as INTEGER PRIMARY KEY makes it the rowid, so the id an insert returns is
        // this column's value.
        lamp_table_fields += "_id" + " INTEGER PRIMARY KEY,";
        lamp_table_fields += "address" + " TEXT,";
        lamp_table_fields += "name" + " TEXT,";
        lamp_table_fields += "type" + " INTEGER,";
        lamp_table_fields += "level" + " INTEGER,";
        lamp_table_fields += "group_id" + " INTEGER,";
        lamp_table_fields += "dev_id" + " INTEGER,";
        lamp_table_fields += "state" + " INTEGER,";
        lamp_table_fields += "data_ver" + " INTEGER,";
        lamp_table_fields += "wakeup_pattern" + " INTEGER,";
        lamp_table_fields += "wakeup_time" + " INTEGER,";
        lamp_table_fields += "wakeup_duration" + " INTEGER,";
        lamp_table_fields += "timer_time" + " INTEGER,";
        lamp_table_fields += "auto_day" + " INTEGER,";
        lamp_table_fields += "noti_on_off" + " INTEGER,";
        lamp_table_fields += "noti_vib" + " INTEGER,";
        lamp_table_fields += "noti_sound" + " TEXT,";
        lamp_table_fields += "order_id" + " INTEGER";
        db.execSQL("CREATE TABLE " + "lamp" + " (" + lamp_table_fields + ");");

        String alarm_table_fields = "";
        // AUTOINCREMENT keeps SQLite from reusing the ids of deleted alarms.
        alarm_table_fields += " " + "_id" + " INTEGER primary key autoincrement,";
        alarm_table_fields += " " + "alarm_active" + " INTEGER NOT NULL,";
        alarm_table_fields += " " + "alarm_time" + " TEXT NOT NULL,";
        alarm_table_fields += " " + "alarm_days" + " BLOB,";
        alarm_table_fields += " " + "alarm_mac_adress" + " TEXT,";
        alarm_table_fields += " " + "alarm_group_id" + " INTEGER NOT NULL,";
        alarm_table_fields += " " + "alarm_name" + " TEXT NOT NULL,";
        alarm_table_fields += " " + "alarm_is_group" + " INTEGER NOT NULL";
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "alarm" + " (" + alarm_table_fields + ");");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ".");

        switch (oldVersion)
        {
            // The alarm table is created with the same columns as in createTables. IF NOT EXISTS
            // leaves a table that already exists untouched, and the lamp table is not changed.
            case 1:
                String sql;

                sql = "CREATE TABLE IF NOT EXISTS " + "alarm" + " ( _id INTEGER primary key autoincrement, " +
                        "alarm_active INTEGER NOT NULL, " +
                        "alarm_time TEXT NOT NULL, " +
                        "alarm_days BLOB, " +
                        "alarm_mac_adress TEXT, " +
                        "alarm_group_id INTEGER NOT NULL, " +
                        "alarm_name TEXT NOT NULL, " +
                        "alarm_is_group INTEGER NOT NULL);";

                db.execSQL(sql);
                break;
            // For any other old version only the message is logged and no statement runs, so
            // existing tables and rows stay as they are.
            default:
                Log.e(TAG, "Destroying all old data.");
        }
    }
}
