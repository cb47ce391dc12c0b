/*
 * Stores monitor envelopes in SQLite and hands them back in batches. One process-wide instance
 * wraps a single MonitorTable, and each public method locks on that table, opens it, does its work
 * and closes it, so operations never overlap on the shared helper. loadMonitors reads rows,
 * rebuilds envelopes and earmarks them. clearMonitorSet deletes rows by the internal id each
 * loaded envelope carries, and clearAllEarmarks makes earmarked rows loadable again.
 */
package com.talsanix.monitor.store;

import android.content.Context;
import android.database.Cursor;

import com.talsanix.client.PlacerLogger;
import com.talsanix.client.entities.MonitorJsonEnvelope;
import com.talsanix.client.entities.MonitorType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SqliteMonitorStore implements MonitorStorage {

    private static MonitorStorage instance = null;

    private MonitorTable table;

    /**
     * Singleton access to the monitor store.
     *
     * @param aContext application context
     * @return monitor storage interface
     */
    public static synchronized MonitorStorage getInstance(Context aContext) {
        if (instance == null) {
            PlacerLogger.i("MonitorStore", "MonitorStore: getMonitorStore: Opening monitor store");
            instance = new SqliteMonitorStore(aContext);
        }

        return instance;
    }

    /**
     * Private constructor; use getInstance.
     *
     * @param aContext application context
     */
    private SqliteMonitorStore(Context aContext) {
        table = new MonitorTable(aContext);
    }

    /**
     * Called only inside the transaction of storeMonitors; a failed insert is logged with the
     * envelope's JSON, and the rest of the batch carries on.
     */
    private void storeMonitor(MonitorJsonEnvelope monitor) {
        long rowId = table.insertMonitor(monitor.getSerialNumber(), monitor.getSessionSerialNumber(), monitor.getTime(),
                monitor.getMonitorType().getName(), monitor.getValue().toString());
        if (rowId == -1) {
            PlacerLogger.e("MonitorStore", "MonitorStore: _insert: Failed to store monitor! - " + monitor.toJson());
        }
    }

    /**
     * Counts rows by loading every row through queryAll and taking the cursor count; any exception
     * is logged and 0 is returned.
     */
    private int countRows() {
        Integer count = 0;
        Cursor cursor = null;
        try {
            cursor = table.queryAll();
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
            PlacerLogger.handleException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    @Override
    public int getStoredCount() {
        // The table is opened readable only for the count and closed before the lock is released.
        synchronized (table) {
            table.openReadable();
            int count = countRows();
            table.close();
            return count;
        }
    }

    /**
     * Loads up to limit rows, with 0 or less meaning all, rebuilds the envelopes and earmarks each
     * row it returns. The earmark flag decides only whether rows already earmarked are skipped,
     * since loaded rows are earmarked either way. Returns null instead of an empty list.
     */
    @Override
    public synchronized List<MonitorJsonEnvelope> loadMonitors(boolean earmark, int limit) {

        List<MonitorJsonEnvelope> returnList = null;
        List<MonitorJsonEnvelope> monitorSet = new ArrayList<MonitorJsonEnvelope>();
        List<String> keys = new ArrayList<String>();

        synchronized (table) {
            table.openReadable();
            Cursor cursor = null;
            if (limit > 0) {
                String limitString = limit + "";
                // The SQL LIMIT is applied before earmarked rows are skipped, so with limit 10 and
                // 4 earmarked rows among the first 10, only 6 envelopes come back.
                cursor = table.queryMonitors(limitString);
            } else {
                cursor = table.queryAll();
            }

            if (cursor == null) {
                table.close();
            } else {
                cursor.moveToFirst();

                int totalLoad = 0;
                while (!cursor.isAfterLast() && (limit <= 0 || totalLoad < limit)) {
                    // Index 3 is monitor_earmarked in MonitorTable's column order.
                    boolean alreadyEarmarked = cursor.getInt(3) > 0 ? true : false;
                    if (earmark && alreadyEarmarked) {
                        PlacerLogger.d("MonitorStore: getStoredMonitorsAndEarmarkThem: skipping earMarked. type - " + cursor.getString(5) + ", serial - " + cursor.getInt(1));
                        cursor.moveToNext();
                        continue;
                    }

                    String rowKey = cursor.getString(0);
                    String monitorType = cursor.getString(5);
                    String monitorValue = cursor.getString(6);
                    try {
                        JSONObject value = new JSONObject(monitorValue);
                        long monitorTime = cursor.getLong(4);
                        int monitorSerial = cursor.getInt(1);
                        int monitorSessionSerial = cursor.getInt(2);
                        // The cursor moves to the next row before the emptiness check, so each
                        // path through the loop advances one row.
                        cursor.moveToNext();
                        // Rows whose value parses to an empty JSON object are dropped and left
                        // unearmarked.
                        if (value != null && value.length() > 0) {
                            keys.add(rowKey);
                            MonitorJsonEnvelope result = new MonitorJsonEnvelope(monitorTime, MonitorType.parseName(monitorType), value, monitorSessionSerial, monitorSerial, rowKey);
                            monitorSet.add(result);
                        }
                    } catch (JSONException e) {
                        PlacerLogger.e("MonitorStore: getStoredMonitorsAndEarmarkThem: exception - " + e.getMessage());
                        e.printStackTrace();
                        cursor.moveToNext();
                        continue;
                    }
                }

                cursor.close();
                // The readable handle is closed before the table is reopened writable for the
                // earmark update, all still under the table lock.
                table.close();

                if (keys.size() > 0) {
                    table.openWritable();
                    // Earmarking marks the batch as handed out, so later loads with earmark set
                    // skip it until it is deleted or clearAllEarmarks runs.
                    table.setEarmarked(keys, true);
                    table.close();
                }
            }
        }
        if (monitorSet.size() > 0) {
            returnList = monitorSet;
        }
        return returnList;
    }

    @Override
    public void storeMonitors(Collection<MonitorJsonEnvelope> dataPoints) {

        synchronized (table) {
            // The whole batch goes into one transaction, and endTransaction always commits it.
            table.openWritable();
            table.beginTransaction();
            for (MonitorJsonEnvelope monitor : dataPoints) {
                storeMonitor(monitor);
            }
            table.endTransaction();
            table.close();
        }
    }

    @Override
    public void clearMonitorSet(List<MonitorJsonEnvelope> monitorSet) {

        // A null or empty set is only logged, and nothing is deleted.
        if (monitorSet == null || monitorSet.size() == 0) {
            PlacerLogger.e("MonitorStore", "MonitorStore: clearSet: Unable to clear monitor set");
        } else {
            List<String> keys = new ArrayList<String>();
            for (MonitorJsonEnvelope monitor : monitorSet) {
                // getInternalId supplies the row key that loadMonitors put into each envelope, and
                // those keys form the _ID list to delete.
                keys.add(monitor.getInternalId());
            }

            synchronized (table) {
                table.openWritable();
                table.deleteMonitors(keys);
                table.close();
            }
            PlacerLogger.i("MonitorStore", "MonitorStore: clearSet: Location store cleared");
        }
    }

    @Override
    public void clearAllEarmarks() {
        int affected = 0;
        synchronized (table) {
            table.openWritable();
            // Resets the flag on every row, so all stored monitors can be loaded again by loads
            // with earmark set.
            affected = table.clearAllEarmarks();
            table.close();
        }
        if (affected > 0) {
            PlacerLogger.d("MonitorStore: clearAllEarmarks: cleared" + affected + " rows");
        }
    }
}
