/*
 * Owns the SQLite file that queues monitor records. A process-wide helper creates the single
 * monitors table and, on any version change, drops it and creates it again.
 */
package com.talsanix.monitor.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talsanix.client.PlacerLogger;

public class MonitorDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Log tag for this class.
	 */
	private final static String logTag = MonitorDatabaseHelper.class.getName();

	/**
	 * Singleton instance of the database helper.
	 */
	private static MonitorDatabaseHelper instance = null;

	/**
	 * Version number of the database file.
	 */
	private static final int databaseVersion = 13;

	/**
	 * Name of the database file.
	 */

	private static final String databaseName = "monitor_store";

	private MonitorDatabaseHelper(Context aContext) {
		super(aContext, databaseName, null, databaseVersion);
	}

	public static synchronized MonitorDatabaseHelper getInstance(Context aContext) {
		if (instance == null) {
			// The application context is kept so the singleton holds no Activity; the context
			// passed on later calls is ignored.
			instance = new MonitorDatabaseHelper(aContext.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase aDatabase) {
		// _ID is the row key the store uses for earmarking and deletion, and monitor_earmarked
		// holds 0 or 1 because ContentValues stores booleans as integers.
		final String sqlCreate = "CREATE TABLE " + "monitors" + " ("
				+ "_ID" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "monitor_serial" + " INTEGER NOT NULL, "
				+ "monitor_session_serial" + " INTEGER NOT NULL, "
				+ "monitor_earmarked" + " INTEGER NOT NULL, "
				+ "monitor_time" + " INTEGER NOT NULL, "
				+ "monitor_type" + " TEXT NOT NULL,"
				+ "monitor_value" + " TEXT NOT NULL" + ");";
		aDatabase.execSQL(sqlCreate);
	}

	@Override
	public void onUpgrade(SQLiteDatabase aDatabase, int aOld, int aNew) {
		PlacerLogger.e(logTag, "No support for DB upgrade. Dropping monitorstable.");
		// Moving from any older version, such as 12, to 13 discards every stored monitor before
		// the table is created afresh.
		aDatabase.execSQL("DROP TABLE " + "monitors");
		onCreate(aDatabase);
	}

}
