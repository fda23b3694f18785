/*
 * Keeps the app's beacons, sites, channels, gifts, missions, exchanges and promotions in one
 * private SQLite database and maps its rows back into model objects. createTables opens the
 * connection and creates missing tables, and it must run before any query, because the other
 * methods use the db field directly. Bulk loading runs beginBatch, then queueBatchRow for each
 * row, then flushBatch. Rows are folded into INSERT ... SELECT ... UNION SELECT statements that
 * are written every 400 rows. Each private query helper walks a cursor, skips rows that throw
 * while being read, and some sort the result by display_order descending.
 */
package com.alnovik.checkme.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alnovik.checkme.exchange.Exchange;
import com.alnovik.checkme.gift.Gift;
import com.alnovik.checkme.map.MapSite;
import com.alnovik.checkme.mission.Mission;
import com.alnovik.checkme.util.BeaconRecord;
import com.alnovik.checkme.util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tw.evsaria.sangoutility.wireless.BeaconObject;

/**
 * Local SQLite store for beacons, sites, channels, gifts, missions, exchanges and promotions.
 **/

public class CheckmeDatabase {
	private static String DB_NAME = "CheckmeDB";
	/**
	 * Each column array lists columns in the same order as its CREATE TABLE statement. The batch
	 * INSERT has no column list, so values land by position and this order must match.
	 * BEACON_COLUMNS also serves as the set of names that findBeacons accepts.
	 */
	public static final String[] BEACON_COLUMNS = new String[] { "id", "customize_key", "status", "uuid", "major", "minor", "site_id", "ver_id" };
	public static final String[] SITE_COLUMNS = new String[] { "id", "name", "corp_name", "channel_id", "reward", "my_longitude", "my_latitude" };
	public static final String[] CHANNEL_COLUMNS = new String[] { "channel_id", "name", "display_order", "img2", "reward", "channel_type" };
	public static final String[] GIFT_COLUMNS = new String[] { "remote_pid", "name", "display_order", "img", "desc", "notice_txt", "point_cost", "start_date", "end_date", "ver_id", "url" };
	public static final String[] MISSION_COLUMNS = new String[] { "id", "name", "img", "desc", "reward", "mission_type", "start_date", "end_date", "display_order", "barcode", "channel_id_set", "ver_id", "available_site_id_set", "status", "my_beacon_key", "my_attribute" };
	public static final String[] EXCHANGE_COLUMNS = new String[] { "id", "name", "start_date", "end_date", "serial", "img", "notice_txt", "url", "my_exchanged" };
	public static final String[] PROMOTION_COLUMNS = new String[] { "promo_id", "start_date", "end_date", "target", "img", "link_type", "priority", "url" };

	/**
	 * A queued statement is written each time this many rows have been added, which keeps it under
	 * SQLite's default limit of 500 terms in a compound SELECT.
	 */
	private final int BATCH_SIZE = 400;
	private Context context;
	/**
	 * Null until createTables opens the database, and set back to null by close.
	 * updateMissionStatus and updateExchangeState test this to decide whether they must open and
	 * close the connection themselves.
	 */
	private SQLiteDatabase db;
	// Rows queued as one "INSERT ... SELECT ... UNION SELECT ..." statement, written every BATCH_SIZE rows
	private StringBuilder pendingBatch = null;
	/**
	 * Target table and column order set by beginBatch and read by every queueBatchRow call.
	 * batchCount counts rows since the last flush.
	 */
	private String batchTable = null;
	private String[] batchColumns = null;
	private int batchCount = 0;

	public CheckmeDatabase(Context context) {
		this.context = context;
	}

	// Doubles single quotes so a value can sit inside a quoted SQL literal
	private static String escapeSqlValue(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	// A queued value as an SQL literal: quoted, or NULL when the row has none
	private static String sqlLiteral(Object value) {
		return value == null ? "NULL" : "'" + escapeSqlValue(value) + "'";
	}

	/**
	 * Starts a batch statement from its first row. Only this first SELECT names each value with
	 * AS, and the later UNION rows follow it by position. For example, columns {"id","name"} with
	 * id=7 and name=O'Neil give: INSERT INTO 'Beacon' SELECT '7' AS 'id', 'O''Neil' AS 'name'.
	 */
	private StringBuilder buildInsertSql(String tablename, String[] columns, ContentValues cv) {
		StringBuilder pendingBatch = new StringBuilder();
		pendingBatch.append("INSERT INTO '").append(tablename).append("' SELECT");
		int index = 0;
		for (String columnname : columns) {
			if (index != 0) {
				pendingBatch.append(",");
			}
			pendingBatch.append(" ").append(sqlLiteral(cv.get(columnname))).append(" AS '").append(columnname).append("'");
			index++;
		}
		return pendingBatch;
	}

	/**
	 * Adds one more row as a UNION SELECT of literals in the same column order. Because UNION
	 * rather than UNION ALL joins the rows, identical rows within one batch are stored only once.
	 */
	private void appendUnionRow(StringBuilder pendingBatch, String tablename, String[] columns, ContentValues cv) {
		pendingBatch.append(" UNION SELECT");
		int index = 0;
		for (String columnname : columns) {
			if (index != 0) {
				pendingBatch.append(",");
			}
			pendingBatch.append(" ").append(sqlLiteral(cv.get(columnname)));
			index++;
		}
	}

	/**
	 * Reads Mission rows and, when site_id is non-null, keeps only those whose comma-separated
	 * available_site_id_set contains that id exactly. With "3,12" and site "1", the row is dropped
	 * because "1" is no element. A null set throws inside the try, so that row is skipped. An
	 * empty cursor fails moveToFirst and is already after last, so the result is an empty list.
	 */
	private ArrayList<Mission> queryMissions(String db_query, String site_id) {
		ArrayList<Mission> missions = new ArrayList<Mission>();

		Cursor cs = this.db.rawQuery(db_query, null);
		cs.moveToFirst();
		int index_id = cs.getColumnIndex("id");
		int index_mission_name = cs.getColumnIndex("name");
		int index_img = cs.getColumnIndex("img");
		int index_desc = cs.getColumnIndex("desc");
		int index_reward = cs.getColumnIndex("reward");
		int index_mission_type = cs.getColumnIndex("mission_type");
		int index_start_date = cs.getColumnIndex("start_date");
		int index_end_date = cs.getColumnIndex("end_date");
		int index_display_order = cs.getColumnIndex("display_order");
		int index_barcode = cs.getColumnIndex("barcode");
		int index_channel_id_set = cs.getColumnIndex("channel_id_set");
		int index_available_site_id_set = cs.getColumnIndex("available_site_id_set");
		int index_my_beacon_key = cs.getColumnIndex("my_beacon_key");
		int index_my_attribute = cs.getColumnIndex("my_attribute");
		int index_status = cs.getColumnIndex("status");
		while (!cs.isAfterLast()) {
			boolean insertable = true;
			try {
				if (site_id != null) {
					// Elements are compared whole, with no trimming, so " 3" in "1, 3" would not
					// match "3".
					String site_id_set = cs.getString(cs.getColumnIndex("available_site_id_set"));
					List<String> id_list = new ArrayList<String>(Arrays.asList(site_id_set.split(",")));
					insertable = id_list.contains(site_id);
				}

				if (insertable) {
					Mission mission = new Mission();
					mission.assignId = cs.getString(index_id);
					mission.name = cs.getString(index_mission_name);
					mission.imageUrl = cs.getString(index_img);
					mission.desc = cs.getString(index_desc);
					mission.point = cs.getString(index_reward);
					mission.type = cs.getString(index_mission_type);
					mission.startDate = cs.getString(index_start_date);
					mission.endDate = cs.getString(index_end_date);
					mission.displayOrder = cs.getInt(index_display_order);
					mission.barcode = cs.getString(index_barcode);
					mission.channelIdSet = cs.getString(index_channel_id_set);
					// siteId is taken from the whole available_site_id_set string, not from the
					// site that was filtered on.
					mission.siteId = cs.getString(index_available_site_id_set);
					mission.remaining = cs.getInt(index_status);
					// Quotes in the keys are doubled before the commas are swapped, so the result
					// can go straight into an IN (...) list such as the one findBeacons builds.
					String buf = cs.getString(index_my_beacon_key);
					// Turns "k1,k2" into "'k1','k2'" for use in an IN (...) clause
					if (buf == null || buf.length() == 0)
						mission.beaconKeys = buf;
					else
						mission.beaconKeys = "'" + escapeSqlValue(buf).replaceAll(",", "','") + "'";
					mission.attribute = cs.getString(index_my_attribute);
					missions.add(mission);
				}
			} catch (Exception e) {
			}
			// Advancing here, outside the try, means a row that threw is skipped and the loop
			// still moves on instead of repeating it.
			cs.moveToNext();
		}
		cs.close();
		// Sorts descending by displayOrder, so orders 1, 5, 3 come back as 5, 3, 1.
		// Collections.sort is stable, so ties keep cursor order.
		Collections.sort(missions, new Comparator<Mission>() {
			public int compare(Mission e1, Mission e2) {
				int difference;
				if (e1.displayOrder > e2.displayOrder) {
					difference = -1;
				} else if (e1.displayOrder < e2.displayOrder) {
					difference = 1;
				} else {
					difference = 0;
				}
				return difference;
			}
		});
		return missions;
	}

	/**
	 * Maps Site rows to MapSite in cursor order. Any row that throws while being read is left out.
	 */
	private ArrayList<MapSite> querySites(String db_query) {
		ArrayList<MapSite> sites = new ArrayList<MapSite>();

		Cursor cs = this.db.rawQuery(db_query, null);
		cs.moveToFirst();
		int index_id = cs.getColumnIndex("id");
		int index_name = cs.getColumnIndex("name");
		int index_corp_name = cs.getColumnIndex("corp_name");
		int index_channel_id = cs.getColumnIndex("channel_id");
		int index_my_longitude = cs.getColumnIndex("my_longitude");
		int index_my_latitude = cs.getColumnIndex("my_latitude");
		int index_reward = cs.getColumnIndex("reward");
		while (!cs.isAfterLast()) {
			try {
				MapSite ms = new MapSite();
				ms.id = cs.getString(index_id);
				// Title joins the two names as corp_name(name), so corp_name X and name Y give
				// "X(Y)".
				ms.title = cs.getString(index_corp_name) + "(" + cs.getString(index_name) + ")";
				ms.channelId = cs.getString(index_channel_id);
				ms.longitude = cs.getDouble(index_my_longitude);
				ms.latitude = cs.getDouble(index_my_latitude);
				// reward is declared TEXT in Site but read as an int here.
				ms.reward = cs.getInt(index_reward);
				sites.add(ms);
			} catch (Exception exc) {

			}
			cs.moveToNext();
		}
		cs.close();
		return sites;
	}

	/**
	 * Builds BeaconRecord objects but returns them as BeaconObject. The ver_id column is not read.
	 */
	private ArrayList<BeaconObject> queryBeacons(String db_query) {
		ArrayList<BeaconObject> beacons = new ArrayList<BeaconObject>();

		Cursor cs = this.db.rawQuery(db_query, null);
		cs.moveToFirst();
		int index_id = cs.getColumnIndex("id");
		int index_customize_key = cs.getColumnIndex("customize_key");
		int index_status = cs.getColumnIndex("status");
		int index_uuid = cs.getColumnIndex("uuid");
		int index_major = cs.getColumnIndex("major");
		int index_minor = cs.getColumnIndex("minor");
		int index_site_id = cs.getColumnIndex("site_id");
		while (!cs.isAfterLast()) {

			try {
				BeaconRecord beacon = new BeaconRecord();

				beacon.sensorId = cs.getString(index_id);
				beacon.customizeKey = cs.getString(index_customize_key);
				beacon.status = cs.getString(index_status);
				beacon.uuid = cs.getString(index_uuid);
				beacon.major = cs.getInt(index_major);
				beacon.minor = cs.getInt(index_minor);
				beacon.siteId = cs.getString(index_site_id);
				beacons.add(beacon);
			} catch (Exception exc) {

			}
			cs.moveToNext();
		}
		cs.close();
		return beacons;

	}

	/**
	 * Maps Channel rows to ResponseInfo and sorts them by displayOrder, highest first, like
	 * missions. findChannel relies on this order when it picks the first match.
	 */
	private ArrayList<ResponseInfo> queryChannels(String db_query) {
		ArrayList<ResponseInfo> channels = new ArrayList<ResponseInfo>();

		Cursor c = this.db.rawQuery(db_query, null);
		c.moveToFirst();
		int index_channel_id = c.getColumnIndex("channel_id");
		int index_name = c.getColumnIndex("name");
		int index_display_order = c.getColumnIndex("display_order");
		int index_img2 = c.getColumnIndex("img2");
		int index_reward = c.getColumnIndex("reward");
		while (!c.isAfterLast()) {
			try {
				ResponseInfo channel = new ResponseInfo();
				channel.channelId = c.getString(index_channel_id);
				channel.name = c.getString(index_name);
				channel.displayOrder = c.getInt(index_display_order);
				channel.imageUrl = c.getString(index_img2);
				channel.reward = c.getString(index_reward);
				channels.add(channel);
			} catch (Exception e) {
			}
			c.moveToNext();
		}
		c.close();
		Collections.sort(channels, new Comparator<ResponseInfo>() {
			public int compare(ResponseInfo o1, ResponseInfo o2) {
				int dif;
				if (o1.displayOrder > o2.displayOrder) {
					dif = -1;
				} else if (o1.displayOrder < o2.displayOrder) {
					dif = 1;
				} else {
					dif = 0;
				}
				return dif;
			}
		});
		return channels;
	}

	/**
	 * Maps Gift rows, highest display_order first. The start_date, end_date and ver_id columns are
	 * not read into the Gift.
	 */
	private ArrayList<Gift> queryGifts(String query) {
		ArrayList<Gift> gifts = new ArrayList<Gift>();

		Cursor cs = this.db.rawQuery(query, null);
		cs.moveToFirst();
		int index_remote_pid = cs.getColumnIndex("remote_pid");
		int index_name = cs.getColumnIndex("name");
		int index_display_order = cs.getColumnIndex("display_order");
		int index_img = cs.getColumnIndex("img");
		int index_desc = cs.getColumnIndex("desc");
		int index_notice_txt = cs.getColumnIndex("notice_txt");
		int index_point_cost = cs.getColumnIndex("point_cost");
		int index_url = cs.getColumnIndex("url");
		while (!cs.isAfterLast()) {
			try {
				Gift gift = new Gift();
				gift.remotePid = cs.getString(index_remote_pid);
				gift.name = cs.getString(index_name);
				gift.displayOrder = cs.getInt(index_display_order);
				gift.img = cs.getString(index_img);
				gift.desc = cs.getString(index_desc);
				gift.noticeTxt = cs.getString(index_notice_txt);
				gift.point = cs.getInt(index_point_cost);
				gift.url = cs.getString(index_url);
				gifts.add(gift);
			} catch (Exception exc) {

			}
			cs.moveToNext();
		}
		cs.close();
		Collections.sort(gifts, new Comparator<Gift>() {
			public int compare(Gift o1, Gift o2) {
				int difference;
				if (o1.displayOrder > o2.displayOrder) {
					difference = -1;
				} else if (o1.displayOrder < o2.displayOrder) {
					difference = 1;
				} else {
					difference = 0;
				}
				return difference;
			}
		});
		return gifts;
	}

	/**
	 * Keeps the query's own row order; no sort is applied here.
	 */
	private ArrayList<Exchange> queryExchanges(String query) {
		ArrayList<Exchange> exchanges = new ArrayList<Exchange>();

		Cursor cs = this.db.rawQuery(query, null);
		cs.moveToFirst();
		int index_id = cs.getColumnIndex("id");
		int index_name = cs.getColumnIndex("name");
		int index_start_date = cs.getColumnIndex("start_date");
		int index_end_date = cs.getColumnIndex("end_date");
		int index_serial = cs.getColumnIndex("serial");
		int index_img = cs.getColumnIndex("img");
		int index_notice_txt = cs.getColumnIndex("notice_txt");
		int index_url = cs.getColumnIndex("url");
		int index_exchanged = cs.getColumnIndex("my_exchanged");
		while (!cs.isAfterLast()) {
			try {
				Exchange exchange = new Exchange();
				exchange.id = cs.getString(index_id);
				exchange.name = cs.getString(index_name);
				exchange.startDate = cs.getString(index_start_date);
				exchange.endDate = cs.getString(index_end_date);
				exchange.serial = cs.getString(index_serial);
				exchange.img = cs.getString(index_img);
				exchange.noticeTxt = cs.getString(index_notice_txt);
				exchange.url = cs.getString(index_url);
				// Only a stored value of exactly 1 counts as exchanged, and any other value gives
				// false.
				exchange.marked = cs.getInt(index_exchanged) == 1;
				exchanges.add(exchange);
			} catch (Exception exc) {

			}
			cs.moveToNext();
		}
		cs.close();
		return exchanges;
	}

	/**
	 * Maps Promotion rows to GiftBanner in the order the query returns them, with no sorting.
	 */
	private ArrayList<GiftBanner> queryPromotions(String query) {
		ArrayList<GiftBanner> banners = new ArrayList<GiftBanner>();

		Cursor cs = this.db.rawQuery(query, null);
		cs.moveToFirst();
		int index_promo_id = cs.getColumnIndex("promo_id");
		int index_start_date = cs.getColumnIndex("start_date");
		int index_end_date = cs.getColumnIndex("end_date");
		int index_target = cs.getColumnIndex("target");
		int index_img = cs.getColumnIndex("img");
		int index_link_type = cs.getColumnIndex("link_type");
		int index_priority = cs.getColumnIndex("priority");
		int index_url = cs.getColumnIndex("url");
		while (!cs.isAfterLast()) {
			try {
				GiftBanner banner = new GiftBanner();
				banner.promoId = cs.getString(index_promo_id);
				banner.startDate = cs.getString(index_start_date);
				banner.endDate = cs.getString(index_end_date);
				banner.target = cs.getString(index_target);
				banner.imageUrl = cs.getString(index_img);
				banner.linkType = cs.getInt(index_link_type);
				banner.priority = cs.getInt(index_priority);
				banner.url = cs.getString(index_url);
				banners.add(banner);
			} catch (Exception exc) {

			}
			cs.moveToNext();
		}
		cs.close();
		return banners;
	}

	/**
	 * Checks for the my_exchanged column by reading the table once, and runs the filtered query
	 * only if the column is there. An empty Exchange table makes moveToFirst fail, so the result
	 * is null rather than an empty list, the same as when the column is missing. Callers must
	 * handle null.
	 */
	public ArrayList<Exchange> findExchangesByExchanged(int nExchanged) {
		ArrayList<Exchange> exchanges = null;
		boolean columnExists = false;
		String query = String.format("SELECT * FROM %s ORDER BY %s DESC", "Exchange", "start_date");
		Cursor cs = this.db.rawQuery(query, null);
		if (cs.moveToFirst()) {
			if (cs.getColumnIndex("my_exchanged") != -1) {
				columnExists = true;
			}
		}
		cs.close();
		if (columnExists) {
			query = String.format("SELECT * FROM %s WHERE %s=%d", "Exchange", "my_exchanged", nExchanged);
			exchanges = this.queryExchanges(query);
		}

		return exchanges;
	}

	public ArrayList<Mission> findMissions(String channel_id_set, String site_id) {
		// Matches channel_id_set by exact string equality, so a stored "1,2" is not found for "1".
		// The site filter is applied afterwards in queryMissions.
		String query = String.format("SELECT * FROM %s WHERE %s='%s'", "Mission", "channel_id_set", escapeSqlValue(channel_id_set));
		ArrayList<Mission> missions = this.queryMissions(query, site_id);
		return missions;
	}

	/**
	 * Opens or creates the private database and creates each table only if missing, so existing
	 * data survives repeated calls. Every other method expects db to be open, so this must run
	 * first.
	 */
	public void createTables() {
		db = this.context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS Beacon (" + "id" + " TEXT," + "customize_key" + " TEXT," + "status" + " TEXT," + "uuid" + " TEXT," + "major" + " Int," + "minor" + " Int," + "site_id" + " TEXT," + "ver_id" + " TEXT" + ")");
		db.execSQL("CREATE TABLE IF NOT EXISTS Site (" + "id" + " TEXT," + "name" + " TEXT," + "corp_name" + " TEXT," + "channel_id" + " TEXT," + "reward" + " TEXT," + "my_longitude" + " DOUBLE," + "my_latitude" + " DOUBLE" + ")");
		db.execSQL("CREATE TABLE IF NOT EXISTS Channel (" + "channel_id" + " TEXT," + "name" + " TEXT," + "display_order" + " INT," + "img2" + " TEXT," + "reward" + " TEXT," + "channel_type" + " TEXT" + ")");
		db.execSQL("CREATE TABLE IF NOT EXISTS Gift (" + "remote_pid" + " TEXT," + "name" + " TEXT," + "display_order" + " INT," + "img" + " TEXT," + "desc" + " TEXT," + "notice_txt" + " TEXT," + "point_cost" + " INT," + "start_date" + " TEXT," + "end_date" + " TEXT," + "ver_id" + " TEXT," + "url" + " TEXT" + ")");
		db.execSQL("CREATE TABLE IF NOT EXISTS Mission (" + "id" + " TEXT," + "name" + " TEXT," + "img" + " TEXT," + "desc" + " TEXT," + "reward" + " TEXT," + "mission_type" + " TEXT," + "start_date" + " TEXT," + "end_date" + " TEXT," + "display_order" + " INT," + "barcode" + " TEXT," + "channel_id_set" + " TEXT," + "ver_id" + " TEXT," + "available_site_id_set" + " TEXT," + "status" + " INT," + "my_beacon_key" + " TEXT," + "my_attribute" + " INT" + ")");
		db.execSQL("CREATE TABLE IF NOT EXISTS Exchange (" + "id" + " TEXT," + "name" + " TEXT," + "start_date" + " TEXT," + "end_date" + " TEXT," + "serial" + " TEXT," + "img" + " TEXT," + "notice_txt" + " TEXT," + "url" + " TEXT," + "my_exchanged" + " INT" + ")");
		db.execSQL("CREATE TABLE IF NOT EXISTS Promotion (" + "promo_id" + " TEXT," + "start_date" + " TEXT," + "end_date" + " TEXT," + "target" + " TEXT," + "img" + " TEXT," + "link_type" + " INT," + "priority" + " INT," + "url" + " TEXT" + ")");
	}

	/**
	 * beginBatch must have set the table and columns before this is called. At 400 rows the
	 * statement is written, and flushBatch resets batchCount to 0 so the next flush comes 400 rows
	 * later. For 950 rows, two flushes of 400 happen here and 150 rows stay queued until the
	 * caller runs flushBatch.
	 */
	public void queueBatchRow(ContentValues cv) {
		if (pendingBatch == null) {
			pendingBatch = this.buildInsertSql(batchTable, batchColumns, cv);
		} else {
			this.appendUnionRow(pendingBatch, batchTable, batchColumns, cv);
		}
		batchCount++;
		if ((batchCount % BATCH_SIZE) == 0) {
			this.flushBatch();
		}

	}

	/**
	 * Passing null as the where clause removes every row but keeps the table.
	 */
	public synchronized void deleteRows(String tablename) {
		db.delete(tablename, null, null);
	}

	// Closes the connection afterwards only when it opened it itself
	public void updateMissionStatus(String missionId, int status) {
		boolean opened = db == null;
		if (opened) {
			this.createTables();
		}
		ContentValues args = new ContentValues();
		args.put("status", status);
		// The id is quoted with doubled quotes so it is matched as a string literal.
		String whereClause = String.format("%s='%s'", "id", escapeSqlValue(missionId));
		db.update("Mission", args, whereClause, null);
		if (opened) {
			this.close();
		}
	}

	// Closes the connection afterwards only when it opened it itself
	public void updateExchangeState(String serial, boolean isExchanged) {
		boolean opened = db == null;
		if (opened) {
			this.createTables();
		}
		int exchanged = isExchanged ? 1 : 0;
		ContentValues values = new ContentValues();
		values.put("my_exchanged", exchanged);
		String whereClause = String.format("%s='%s'", "serial", escapeSqlValue(serial));
		db.update("Exchange", values, whereClause, null);
		if (opened) {
			this.close();
		}
	}

	/**
	 * Sets where the following queueBatchRow calls write and resets the row count. The caller must
	 * run flushBatch after the last row to write whatever is still queued.
	 */
	public void beginBatch(String batchTable, String[] batchColumns) {
		this.batchCount = 0;
		this.batchTable = batchTable;
		this.batchColumns = batchColumns;
	}

	/**
	 * Only names in BEACON_COLUMNS are accepted as the field. whereElements is pasted in
	 * unchanged, so it must already be a quoted list such as "'k1','k2'", the form queryMissions
	 * gives beaconKeys.
	 */
	public ArrayList<BeaconObject> findBeacons(String fieldname, String whereElements) {
		if (!Arrays.asList(BEACON_COLUMNS).contains(fieldname)) {
			throw new IllegalArgumentException("Unknown Beacon column: " + fieldname);
		}
		String query = String.format("SELECT * FROM %s WHERE %s IN (%s)", "Beacon", fieldname, whereElements);
		ArrayList<BeaconObject> results = this.queryBeacons(query);
		return results;
	}

	/**
	 * Writes the queued statement and clears it, so the next queueBatchRow starts a new INSERT. If
	 * no rows were queued, it only logs an error and writes nothing.
	 */
	public void flushBatch() {
		if (pendingBatch != null) {
			db.execSQL(pendingBatch.toString());
			pendingBatch = null;
			batchCount = 0;
		} else {
			LogUtil.logError("## Read Field data from server zero");
		}
	}

	/**
	 * Drops the table and recreates it empty with the same schema as createTables. A name not in
	 * the branches below is dropped and not recreated.
	 */
	public synchronized void recreateTable(String table) {
		String sql = "DROP TABLE IF EXISTS " + table;
		db.execSQL(sql);
		if (table.equals("Beacon")) {
			db.execSQL("CREATE TABLE IF NOT EXISTS Beacon (" + "id" + " TEXT," + "customize_key" + " TEXT," + "status" + " TEXT," + "uuid" + " TEXT," + "major" + " Int," + "minor" + " Int," + "site_id" + " TEXT," + "ver_id" + " TEXT" + ")");
		} else if (table.equals("Site")) {
			db.execSQL("CREATE TABLE IF NOT EXISTS Site (" + "id" + " TEXT," + "name" + " TEXT," + "corp_name" + " TEXT," + "channel_id" + " TEXT," + "reward" + " TEXT," + "my_longitude" + " DOUBLE," + "my_latitude" + " DOUBLE" + ")");
		} else if (table.equals("Channel")) {
			db.execSQL("CREATE TABLE IF NOT EXISTS Channel (" + "channel_id" + " TEXT," + "name" + " TEXT," + "display_order" + " INT," + "img2" + " TEXT," + "reward" + " TEXT," + "channel_type" + " TEXT" + ")");

		} else if (table.equals("Gift")) {
			db.execSQL("CREATE TABLE IF NOT EXISTS Gift (" + "remote_pid" + " TEXT," + "name" + " TEXT," + "display_order" + " INT," + "img" + " TEXT," + "desc" + " TEXT," + "notice_txt" + " TEXT," + "point_cost" + " INT," + "start_date" + " TEXT," + "end_date" + " TEXT," + "ver_id" + " TEXT," + "url" + " TEXT" + ")");

		} else if (table.equals("Mission")) {
			db.execSQL("CREATE TABLE IF NOT EXISTS Mission (" + "id" + " TEXT," + "name" + " TEXT," + "img" + " TEXT," + "desc" + " TEXT," + "reward" + " TEXT," + "mission_type" + " TEXT," + "start_date" + " TEXT," + "end_date" + " TEXT," + "display_order" + " INT," + "barcode" + " TEXT," + "channel_id_set" + " TEXT," + "ver_id" + " TEXT," + "available_site_id_set" + " TEXT," + "status" + " INT," + "my_beacon_key" + " TEXT," + "my_attribute" + " INT" + ")");
		} else if (table.equals("Exchange")) {
			db.execSQL("CREATE TABLE IF NOT EXISTS Exchange (" + "id" + " TEXT," + "name" + " TEXT," + "start_date" + " TEXT," + "end_date" + " TEXT," + "serial" + " TEXT," + "img" + " TEXT," + "notice_txt" + " TEXT," + "url" + " TEXT," + "my_exchanged" + " INT" + ")");
		} else if (table.equals("Promotion")) {
			db.execSQL("CREATE TABLE IF NOT EXISTS Promotion (" + "promo_id" + " TEXT," + "start_date" + " TEXT," + "end_date" + " TEXT," + "target" + " TEXT," + "img" + " TEXT," + "link_type" + " INT," + "priority" + " INT," + "url" + " TEXT" + ")");
		}
	}

	public ArrayList<MapSite> findSites(String whereElements) {
		// whereElements is pasted into IN (...) as given, so it must already be a quoted,
		// comma-separated list of ids.
		String query = String.format("SELECT * FROM %s WHERE %s IN (%s)", "Site", "id", whereElements);
		ArrayList<MapSite> sites = this.querySites(query);
		return sites;
	}

	/**
	 * Safe to call more than once, because db is null after the first call and later calls do
	 * nothing. createTables must run again before further use.
	 */
	public synchronized void close() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	public ArrayList<MapSite> findAllSites() {
		String query = "SELECT * FROM Site";
		ArrayList<MapSite> sites = this.querySites(query);
		return sites;
	}

	public ArrayList<ResponseInfo> findChannelsByType(String ctype) {
		String query = String.format("SELECT * FROM %s WHERE %s='%s'", "Channel", "channel_type", escapeSqlValue(ctype));
		ArrayList<ResponseInfo> channels = this.queryChannels(query);
		return channels;
	}

	/**
	 * Returns the first match after queryChannels sorts by displayOrder, which is the
	 * highest-ordered channel with that id. It returns null when none match.
	 */
	public ResponseInfo findChannel(String cid) {
		String query = String.format("SELECT * FROM %s WHERE %s='%s'", "Channel", "channel_id", escapeSqlValue(cid));
		ArrayList<ResponseInfo> channels = this.queryChannels(query);
		if (channels == null || channels.isEmpty()) {
			return null;
		} else {
			return channels.get(0);
		}
	}

	public ArrayList<Mission> findMyMissions() {
		// Missions with my_attribute equal to 1, with no site filter, sorted by displayOrder
		// descending.
		String query = String.format("SELECT * FROM %s WHERE %s=1", "Mission", "my_attribute");
		ArrayList<Mission> missions = this.queryMissions(query, null);
		return missions;
	}

	public ArrayList<Gift> findAllGifts() {
		String query = String.format("SELECT * FROM %s", "Gift");
		ArrayList<Gift> gifts = this.queryGifts(query);
		return gifts;
	}

	public ArrayList<Exchange> findAllExchanges() {
		// start_date is TEXT, so DESC orders by string comparison, latest first only when the
		// dates share a sortable format.
		String query = String.format("SELECT * FROM %s ORDER BY %s DESC", "Exchange", "start_date");
		ArrayList<Exchange> exchanges = this.queryExchanges(query);
		return exchanges;
	}

	public GiftBanner findGiftPromotion() {
		// Each %% in the format becomes a literal %, so the query is target LIKE '%gifts%'. A
		// target such as "home,gifts" therefore matches. The first row returned is used, or null
		// when none match.
		String query = String.format("SELECT * FROM %s WHERE %s LIKE '%%%s%%'", "Promotion", "target", "gifts");
		ArrayList<GiftBanner> promos = this.queryPromotions(query);
		GiftBanner promo = null;
		if (promos != null && promos.size() > 0) {
			promo = promos.get(0);
		}
		return promo;
	}

}
