/*
 * A thin data-access layer over the monitors table. Callers open it with openReadable or
 * openWritable, which fetch the shared helper and a database handle, then insert, query, earmark,
 * delete or clear earmarks, and finally call close. Every operation except the open methods and
 * close works on the database field set by the last open. beginTransaction and endTransaction wrap
 * a batch of inserts.
 */
package com.talsanix.monitor.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talsanix.client.PlacerLogger;

import java.util.List;

public class MonitorTable {

    private Context context;
    /**
     * Null until one of the open methods runs, so operations that use it directly need an open
     * first.
     */
    private SQLiteDatabase database;
    private MonitorDatabaseHelper helper;

    public MonitorTable(Context context) {
        this.context = context;
    }


    public long insertMonitor(int monitorSerial, int monitorSessionSerial, long monitorTime, String monitorType, String monitorValue) {
        ContentValues value = new ContentValues();
        value.put("monitor_serial", monitorSerial);
        value.put("monitor_session_serial", monitorSessionSerial);
        value.put("monitor_time", monitorTime);
        value.put("monitor_type", monitorType);
        value.put("monitor_value", monitorValue);
        // New rows start unearmarked and are stored as 0.
        value.put("monitor_earmarked", false);

        PlacerLogger.d("MonitorStoreSqlite: insert: type - " + monitorType + ", serial - " + monitorSerial);
        // Returns the new row id, or -1 when SQLite rejects the insert.
        return database.insert("monitors", null, value);

    }


    public Cursor queryMonitors(String limit) {
        // This column order fixes the cursor indexes the store reads: 0 _ID, 1 serial, 2 session
        // serial, 3 earmarked, 4 time, 5 type, 6 value.
        String[] columns = new String[]{"_ID", "monitor_serial", "monitor_session_serial", "monitor_earmarked",
                "monitor_time", "monitor_type", "monitor_value"};
        // The limit string becomes the LIMIT clause with no ORDER BY, so which rows come back
        // follows SQLite's default scan order.
        return database.query(false, "monitors", columns, null, null, null, null, null, limit);
    }


    public MonitorTable openReadable() {
        helper = MonitorDatabaseHelper.getInstance(context);
        database = helper.getReadableDatabase();
        return this;
    }

    public void deleteMonitors(List<String> monitorSet) {

        String inSet = "";
        for (String serialString: monitorSet) {
            inSet += ", " + serialString;
        }
        // For ids ["3","7"] the loop builds ", 3, 7" and substring(2) drops the leading separator,
        // giving "_ID in (3, 7)"; the list must not be empty, and ids are written into the SQL
        // text directly.
        String condition = "_ID" + " in (" + inSet.substring(2) + ")";

        if (database == null) {
            PlacerLogger.e("MonitorStoreSqlite: deleteMonitorSet: sqLiteDatabase should not have been null here");
            database = helper.getWritableDatabase();
        } else {
            int deleted = database.delete("monitors", condition, null);
            PlacerLogger.i("MonitorStoreSqlite", "MonitorStoreSqlite: deleteMonitorSet: deleteMonitorSet has delete " + deleted + " records");
        }
    }

    public void setEarmarked(List<String> monitorSet, boolean earmark) {
        String inSet = "";
        for (String serialString: monitorSet) {
            inSet += ", " + serialString;
        }
        String condition = "_ID" + " in (" + inSet.substring(2) + ")";
        if (database == null) {
            PlacerLogger.e("MonitorStoreSqlite: earmarkMonitorSet: sqLiteDatabase should not have been null here");
            database = helper.getWritableDatabase();
        } else {
            ContentValues values = new ContentValues();
            // The boolean is stored as 1 or 0, the form that loadMonitors tests with getInt(3) >
            // 0.
            values.put("monitor_earmarked", earmark);
            int affected = database.update("monitors", values, condition, null);
            PlacerLogger.i("MonitorStoreSqlite", "MonitorStoreSqlite: earmarkMonitorSet: affected " + affected + " records");
        }

    }


    public MonitorTable openWritable() {
        helper = MonitorDatabaseHelper.getInstance(context);
        database = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        // Closing the shared helper closes its database for every user of the singleton, which is
        // why SqliteMonitorStore runs open, work and close under one lock.
        helper.close();
    }

    public int clearAllEarmarks() {

        int affected = 0;
        if (database == null) {
            PlacerLogger.e("MonitorStoreSqlite: clearAllEarmarks: sqLiteDatabase should not have been null here");
            database = helper.getWritableDatabase();
        } else {
            ContentValues values = new ContentValues();
            values.put("monitor_earmarked", false);
            // A null where clause updates every row, and the returned count is the number of rows
            // touched.
            affected = database.update("monitors", values, null, null);
            PlacerLogger.i("MonitorStoreSqlite", "MonitorStoreSqlite: clearAllEarmarks: affected " + affected + " records");
        }

        return affected;
    }

    public Cursor queryAll() {
        String[] columns = new String[]{"_ID", "monitor_serial", "monitor_session_serial", "monitor_earmarked",
                "monitor_time", "monitor_type", "monitor_value"};
        // Uses the same column order as queryMonitors, so the same cursor indexes apply.
        return database.query("monitors", columns, null, null, null, null, null);
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void endTransaction() {
        // The transaction is always marked successful before it ends, so every insert that
        // succeeded since beginTransaction is committed; there is no rollback path.
        database.setTransactionSuccessful();
        database.endTransaction();
    }
}
