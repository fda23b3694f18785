/*
 * Handles the reply to a gift redemption: it saves the user's new point total, adds each redeemed
 * item to the Exchange table with image, notice and link taken from the Gift passed in, and hands
 * the last item back to the callback as an Exchange. The item is rebuilt from the same JSON in the
 * finally block, after the database is closed, and only when both the batch and the empty check
 * passed.
 */
package com.alnovik.checkme.net.handler;

import android.app.Activity;
import android.content.ContentValues;

import com.alnovik.checkme.R;
import com.alnovik.checkme.exchange.Exchange;
import com.alnovik.checkme.gift.Gift;
import com.alnovik.checkme.database.CheckmeDatabase;
import com.alnovik.checkme.util.PrefsHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeRedeemHandler extends ApiResponseHandler {

	/**
	 * Supplies the img, notice_txt and url columns, which the redemption reply does not carry.
	 */
	private Gift giftInfo;

	private JSONArray contentArray;
	private JSONObject content;

	private CheckmeDatabase database;
	private ContentValues values;

	public ExchangeRedeemHandler(Activity activity, ResponseCallback callback, Gift giftInfo) {
		super(activity, callback, 210901);
		this.giftInfo = giftInfo;
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		try {
			if (response.getBoolean("status")) {
				database = new CheckmeDatabase(activity);
				database.createTables();
				// The table is not cleared or recreated before this batch, unlike the full
				// exchange refresh.
				database.beginBatch("Exchange", CheckmeDatabase.EXCHANGE_COLUMNS);

				values = new ContentValues();
				String user_point = response.getString("user_point");
				// Saved before the content array is read, so the new point total persists even if
				// parsing the content fails afterwards.
				PrefsHelper.savePreference(activity, "USER_POINT", user_point);
				contentArray = response.getJSONArray("content");
				for (int i=0; i<contentArray.length(); i++) {
					content = contentArray.getJSONObject(i);

					values.put("id", content.getString("id"));
					values.put("name", content.getString("name"));
					values.put("start_date", content.getString("start_date"));
					values.put("end_date", content.getString("end_date"));
					values.put("serial", content.getString("serial"));
					values.put("img", giftInfo.img);
					values.put("notice_txt", giftInfo.noticeTxt);
					values.put("url", giftInfo.url);
					// 0=沒有兌換
					values.put("my_exchanged", 0);
					database.queueBatchRow(values);
				}
				database.flushBatch();
				// An empty content array leaves no redemption to hand on
				if (content == null) {
					throw new JSONException("content is empty");
				}
				success = true;
			} else {
				errorMessage = response.getString("message");
				errorCode = response.getString("error");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			errorCode = String.valueOf(210902);
			errorMessage = activity.getString(R.string.dialog_parse_json_failed_msg);
		} finally {
			if (database != null) {
				database.close();
			}

			if (success) {
				// content still points at the last array element, so with several items only the
				// last one is returned; three redeemed items yield the third.
				Exchange exchange = new Exchange();
				try {
					exchange.id = content.getString("id");
					exchange.name = content.getString("name");
					exchange.startDate = content.getString("start_date");
					exchange.endDate = content.getString("end_date");
					exchange.serial = content.getString("serial");
					exchange.img = giftInfo.img;
					exchange.noticeTxt = giftInfo.noticeTxt;
					exchange.url = giftInfo.url;
					// 0=沒有兌換
					exchange.marked = false;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				result = exchange;
			}
			notifyResult();
		}
	}
}
