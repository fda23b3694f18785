/*
 * Rebuilds the local Exchange table from the server's full gift list while keeping the user's own
 * marks. Rows already marked as exchanged (my_exchanged 1) are read before recreateTable runs, and
 * each incoming gift whose serial matches one of them gets the mark back; all others start at 0. A
 * true status reports success without a result object.
 */
package com.alnovik.checkme.net.handler;

import android.app.Activity;
import android.content.ContentValues;

import com.alnovik.checkme.R;
import com.alnovik.checkme.exchange.Exchange;
import com.alnovik.checkme.database.CheckmeDatabase;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftExchangeHandler extends ApiResponseHandler {

	private JSONArray giftArray;
	private JSONObject gift;

	private CheckmeDatabase database;
	private ContentValues values;

	public GiftExchangeHandler(Activity activity, ResponseCallback callback) {
		super(activity, callback, 211001);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		try {
			if (response.getBoolean("status")) {
				database = new CheckmeDatabase(activity);
				database.createTables();

				// 1=我已兌換
				ArrayList<Exchange> exchangeList = database.findExchangesByExchanged(1);
				database.recreateTable("Exchange");
				database.beginBatch("Exchange", CheckmeDatabase.EXCHANGE_COLUMNS);

				values = new ContentValues();
				giftArray = response.getJSONArray("gift_list");
				for (int i=0; i<giftArray.length(); i++) {
					gift = giftArray.getJSONObject(i);

					values.put("id", gift.getString("gift_remote_pid"));
					values.put("name", gift.getString("gift_name"));
					values.put("start_date", gift.getString("cdt"));
					values.put("end_date", gift.getString("expire_date"));
					values.put("serial", gift.getString("gift_content"));
					values.put("img", gift.getString("img"));
					values.put("notice_txt", gift.getString("notice_txt"));
					// A missing url becomes an empty string rather than the previous gift's link
					// left in the reused values.
					if (gift.has("url")) {
						values.put("url", gift.getString("url"));
					} else {
						values.put("url", "");
					}

					// Index of the first saved exchange whose serial equals this gift's
					// gift_content, or -1 when none does; a serial marked before is written with 1
					// again, a new one with 0.
					int existed = -1;
					// With a null list the search is skipped and every row gets 0.
					if (exchangeList != null) {
						for (int j = 0; j < exchangeList.size(); j++) {
							if (exchangeList.get(j).serial.equals(gift.getString("gift_content"))) {
								existed = j;
								break;
							}
						}
					}

					if (existed != -1) {
						// 1=我已兌換
						values.put("my_exchanged", 1);
					} else {
						// 0=沒有兌換
						values.put("my_exchanged", 0);
					}
					database.queueBatchRow(values);
				}

				database.flushBatch();
				success = true;
			} else {
				errorCode = response.getString("error");
				errorMessage = response.getString("message");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			errorCode = String.valueOf(211002);
			errorMessage = activity.getString(R.string.dialog_parse_json_failed_msg);
		} finally {
			if (database != null) {
				database.close();
			}
			notifyResult();
		}
	}
}
