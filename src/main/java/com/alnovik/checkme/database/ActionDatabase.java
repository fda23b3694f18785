/*
 * Reads recorded actions from an SQLite file in the app's databases directory and builds a JSON
 * array of upload records from the rows not yet uploaded. The constructor sets the directory path
 * that databaseExists, openDatabase and deleteDatabase all build on. getUnuploadedRecords opens
 * the connection lazily on first use, and close releases it along with the helper's own. Nothing
 * here creates the Action table, so it must already be in the file.
 */
package com.alnovik.checkme.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.alnovik.checkme.util.Checksums;

public class ActionDatabase extends SQLiteOpenHelper {
	/**
	 * Static and set again by every constructor call, so it stays empty until the first instance
	 * exists.
	 */
	private static String databaseDir = "";
	private static String databaseName = "Personal3";
	/**
	 * Opened directly on the file path, separately from the helper's connection; null until first
	 * needed and after close.
	 */
	private SQLiteDatabase database;
	
	public ActionDatabase(Context context) {
		super(context, databaseName, null, 1);
		databaseDir = context.getApplicationInfo().dataDir + "/databases/";
	}
	
	private boolean databaseExists() {
		boolean dbExists = false;
		File dbFile = new File(databaseDir + databaseName);
		Log.v("dbFile", dbFile + "   " + dbFile.exists());
		dbExists = dbFile.exists();
		return dbExists;
	}
	
	private boolean openDatabase() throws SQLException {
		// The two flags share no bits, so adding them gives the same value as OR-ing them.
		database = SQLiteDatabase.openDatabase(databaseDir + databaseName, 
				null, 
				SQLiteDatabase.NO_LOCALIZED_COLLATORS + SQLiteDatabase.OPEN_READWRITE);
		return database != null;
	}
	
	// Collects the actions not yet uploaded; returns null when there are none.
    public JSONArray getUnuploadedRecords(Context context) throws JSONException {
    	// Stays null when the database file is absent.
    	JSONArray records = null;
    	
    	if (databaseExists()) {
			if (database == null) openDatabase();
			records = new JSONArray();
			int upcount = 0;
			
			Cursor sc = database.rawQuery("SELECT * FROM Action", null);
			sc.moveToFirst();
			
			while (!sc.isAfterLast()) {
				JSONObject record = new JSONObject();
				JSONObject execution = new JSONObject();
				
				// Only rows whose Upload text is exactly "0" are sent; every other row is skipped.
				if (sc.getString(sc.getColumnIndex("Upload")).equals("0")) {
					upcount++;
					execution.accumulate("duration", "1");
					
					// Type C sends the beacon key and S sends the barcode; any other type gets an
					// execution with only a duration.
					if (sc.getString(sc.getColumnIndex("Type")).equals("C")) {
						execution.accumulate("sensor_id", sc.getString(sc.getColumnIndex("BeaconID")));
						execution.accumulate("sensor_key", sc.getString(sc.getColumnIndex("Beacon")));
					} else if (sc.getString(sc.getColumnIndex("Type")).equals("S")) {
						execution.accumulate("sensor_id", sc.getString(sc.getColumnIndex("BeaconID")));
						execution.accumulate("barcode", sc.getString(sc.getColumnIndex("Barcode")));
					}
					
					record.accumulate("mission_type", sc.getString(sc.getColumnIndex("Type")));
					record.accumulate("finish_date", sc.getString(sc.getColumnIndex("Time")));
					record.accumulate("assign_id", sc.getString(sc.getColumnIndex("ID")));
					// The checksum covers ID, a fixed salt and Time joined with no separator.
					String checksum = Checksums.checksum(
							sc.getString(sc.getColumnIndex("ID")) +
							"CHECKSUM_SALT" + 
							sc.getString(sc.getColumnIndex("Time")));
					record.accumulate("checksum", checksum);
					record.accumulate("execution", execution);
					records.put(record);
				}
				sc.moveToNext();
			}
			sc.close();
			// With no matching rows the empty array becomes null, so callers check for null rather
			// than length.
			if (upcount <= 0) records = null;
    	}
		return records;
	}
    
	public void deleteDatabase() {
		// Closing first means no open connection still holds the file when it is deleted.
		close();
		File dbFile = new File(databaseDir + databaseName);
		SQLiteDatabase.deleteDatabase(dbFile);
	}
	
    @Override
    public synchronized void close() {
    	if (database != null) {
    		database.close();
    		database = null;
    	}
    	super.close();
    }
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
