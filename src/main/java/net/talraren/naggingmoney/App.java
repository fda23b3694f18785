package net.talraren.naggingmoney;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.github.orangegangsters.lollipin.lib.managers.AppLock;
import com.github.orangegangsters.lollipin.lib.managers.LockManager;
import com.soundcloud.android.crop.Crop;
import com.zxing.InvoiceHelper;

import eclipse.DB;
import eclipse.Util;
import eclipse.widget.BadgeView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * The app's shared state and its bookkeeping logic, all static. MainActivity hands itself in
 * through init(); the screens keep their live references here.
 *
 * Records (post_list) keep their own upkeep here: insertPostList/updatePostList/deletePostList
 * move the account balances, copy the account into src (expense) or dest (income), fill
 * year/month/day/week/weekday in one format (unpadded numbers, week 日..六, weekday 1 Monday..7
 * Sunday) and store money2, the amount in the default currency, which every chart sums.
 */
public class App {
	// ---- constants
	public static final String LICENSE_KEY = "YOUR_LICENSE_KEY";
	public static final String MERCHANT_ID = "YOUR_MERCHANT_ID";
	public static final boolean NO_AD = false;
	public static final boolean FORCE_AD = false;
	public static final boolean FORCE_ADMOB = false;
	public static final boolean SOCIAL_LOGIN = true;
	public static final String DEFAULT_CURRENCY = "TWD";
	/** Item types: the index is post_list.item_type; 0 is unsorted, 9 other. */
	public static final String ITEM_TYPE_CSV = "未分類,餐飲,交通,購物,娛樂,居家,醫療,教育,薪資,其他";
	/** Account types: the 14th is shown with the account_99 icon. */
	public static final String ACCOUNT_TYPE_CSV = "現金,銀行,信用卡,電子錢包,悠遊卡,儲值卡,投資,股票,基金,保險,應收款,應付款,貸款,其他";
	public static final String SUM_INCOME = "收入合計";
	public static final String SUM_EXPENSE = "支出合計";

	// ---- server addresses, built by setServerPort() from the "server" setting
	public static String URL_LOGIN, URL_LOGIN_SOCIAL, URL_REGISTER, URL_FORGET, URL_EDIT_USER;
	/** String.format(URL_RESTORE, UserId, UserPassword, action) */
	public static String URL_RESTORE;
	/** String.format(URL_REPLY_VOICE, reply system_id) */
	public static String URL_REPLY_VOICE;
	/** The server's base address ("" when none is set: the app then works offline). */
	static String SERVER = "";

	// ---- user and session
	public static int UserId = 0;
	public static String UserPassword = "";
	public static String[] Users = new String[0];
	public static Hashtable SocialUser = new Hashtable();
	public static String DeviceToken = "";
	public static boolean ShowIntroduce = false;

	// ---- chat and view state
	public static int HistoryDays = 30;
	public static boolean ShowFloat = false;
	public static boolean ShowUnlockPin = false;
	public static boolean ChatViewFull = true;
	public static String ChatLastDate = "";
	public static String ChatPosition = "";
	/** 1..7 today, yesterday, this week, last week, this month, last month, total; +7 budget mode */
	public static int ChatSummaryType = 1;
	public static int InfoDialogTab = 0;
	public static Hashtable PostList = null;
	public static String PostListId = "";
	public static Hashtable Account = null;
	public static String PicPath = null;
	public static String EasyImageFrom = "";
	public static String RoleCustom = "";
	public static String ReplySystemId = "";

	// ---- live objects
	public static MainActivity MainActivity = null;
	public static ChatFragment ChatFragment = null;
	public static SearchFragment SearchFragment = null;
	public static ChartMenuFragment ChartMenuFragment = null;
	public static AccountListFragment AccountListFragment = null;
	public static RoleDialogFragment RoleDialogFragment = null;
	public static BadgeView BadgeView = null;
	public static ImageView ReplyImageView = null;
	public static Button SummaryIncome = null;
	public static Button SummaryExpense = null;

	static final String WEEK_CHARS = "日一二三四五六";
	static final String PERIOD_CSV = "今日,昨日,本週,上週,本月,上月,總計";
	/** Default names of the roles 1..6; 999 is the developer. */
	static final String[] ROLE_NAMES = {"", "媽媽", "爸爸", "女朋友", "男朋友", "老公", "老婆"};
	static final String DEFAULT_NICKNAME = "親愛的";
	static final String[] USER_TABLES = {"post_list", "account", "schedule", "config_role", "config_user"};

	static {
		buildUrls("");
	}

	// =============================================================================================
	// lifecycle

	public static void init(MainActivity activity) {
		MainActivity = activity;
		ChatSummaryType = Util.getAppConfigInt("summary_type", 1);
		HistoryDays = Util.getAppConfigInt("history_days", 30);
		ShowFloat = Util.getAppConfigBoolean("show_float", false);
	}

	public static void release() {
		MainActivity = null;
		ChatFragment = null;
		SearchFragment = null;
		ChartMenuFragment = null;
		AccountListFragment = null;
		RoleDialogFragment = null;
		BadgeView = null;
		ReplyImageView = null;
		SummaryIncome = null;
		SummaryExpense = null;
	}

	// =============================================================================================
	// local users and accounts

	public static int getUserAcountCount() {
		return Util.parseInt(DB.getOne("SELECT COUNT(*) FROM [user] WHERE id <> 11"), 0);
	}

	/** The records (expense, income, transfer) of the current user. */
	public static int getUserPostListCount() {
		return Util.parseInt(DB.getOne("SELECT COUNT(*) FROM post_list WHERE user_id=? AND type IN (1,3,4)", UserId), 0);
	}

	/** True when records made without an account exist and an account is signed in. */
	public static boolean checkUserIdNeedUpdate() {
		return UserId != 0 && Util.parseInt(DB.getOne("SELECT COUNT(*) FROM post_list WHERE user_id=0 AND type IN (1,3,4)"), 0) > 0;
	}

	/** Moves the no-account data to the signed-in user. */
	public static void updateUserId() {
		updateUserId("0", String.valueOf(UserId));
	}

	/**
	 * Merges the data of user fromId into toId. Accounts of the same name are joined (balances
	 * added); roles and budget counters the target already has stay the target's.
	 */
	public static void updateUserId(String fromId, String toId) {
		if (fromId == null || toId == null || fromId.isEmpty() || toId.isEmpty() || fromId.equals(toId))
			return;
		Object[] both = {fromId, toId};
		DB.exec("UPDATE account SET balance=balance+(SELECT SUM(a.balance) FROM account a WHERE a.user_id=? AND a.name=account.name) "
				+ "WHERE user_id=? AND name IN (SELECT name FROM account WHERE user_id=?)", new Object[]{fromId, toId, fromId});
		DB.exec("DELETE FROM account WHERE user_id=? AND name IN (SELECT name FROM account WHERE user_id=?)", both);
		DB.exec("DELETE FROM config_role WHERE user_id=? AND kind IN (SELECT kind FROM config_role WHERE user_id=?)", both);
		DB.exec("DELETE FROM config_user WHERE user_id=? AND type||'/'||key_1 IN (SELECT type||'/'||key_1 FROM config_user WHERE user_id=?)", both);
		for (String table : USER_TABLES)
			DB.exec("UPDATE " + table + " SET user_id=? WHERE user_id=?", new Object[]{toId, fromId});
	}

	/** Deletes the user and all of its data. */
	public static void deleteUserId(String userId) {
		if (userId == null || userId.isEmpty())
			return;
		for (String table : USER_TABLES)
			DB.exec("DELETE FROM " + table + " WHERE user_id=?", new Object[]{userId});
		DB.exec("DELETE FROM [user] WHERE id=?", new Object[]{userId});
	}

	/** The local user last signed in with this service (offline sign-in), or -1. */
	public static int getUserIdSocial(String type) {
		String id = getConnectUserId(type, Util.getAppConfigString("user", ""));
		return id.isEmpty() ? -1 : Util.parseInt(id, -1);
	}

	/** The local user already connected to this Google or Facebook e-mail, or "". */
	public static String getConnectUserId(String type, String email) {
		if (email == null || email.isEmpty() || !socialColumn(type))
			return "";
		return nz(DB.getOne("SELECT id FROM [user] WHERE [" + type + "]=? AND id <> 11", email));
	}

	static boolean socialColumn(String type) {
		ArrayList fields = DB.getAllField("user");
		return ("google".equals(type) || "facebook".equals(type)) && fields != null && fields.contains(type);
	}

	/** Gives a user without accounts the default ones; true when it did. */
	public static boolean insertDefaultAccount() {
		if (Util.parseInt(DB.getOne("SELECT COUNT(*) FROM account WHERE user_id=?", UserId), 0) > 0)
			return false;
		String[][] accounts = {{"現金", "現金", "1"}, {"銀行", "銀行", "1"}, {"信用卡", "信用卡", "0"}};
		for (int i = 0; i < accounts.length; i++) {
			Hashtable row = new Hashtable();
			row.put("user_id", String.valueOf(UserId));
			row.put("name", accounts[i][0]);
			row.put("type", accounts[i][1]);
			row.put("balance", "0");
			row.put("currency", "");
			row.put("remark", "");
			row.put("expense", "1");
			row.put("income", accounts[i][2]);
			row.put("exclude", "0");
			row.put("sort", String.valueOf(i + 1));
			DB.insertRecord("account", row);
		}
		return true;
	}

	/** The first account (by sort) offered for an expense (1) or an income (3). */
	public static String getFirstAccount(int piType) {
		String flag = piType == 3 ? "income" : "expense";
		String name = DB.getOne("SELECT name FROM account WHERE user_id=? AND " + flag + "=1 ORDER BY sort ASC LIMIT 1", UserId);
		return name == null || name.isEmpty() ? "現金" : name;
	}

	/**
	 * Removes repeated accounts (same user and name), keeping the first. Every record moved all of
	 * them alike, so the one kept has the right balance.
	 */
	public static void fixDupAccount() {
		DB.exec("DELETE FROM account WHERE id NOT IN (SELECT MIN(id) FROM account GROUP BY user_id, name)");
	}

	// =============================================================================================
	// records, balances, summaries

	/** Adds a record; fills the row in place (src/dest, dates, currency, money2). Returns the id. */
	public static String insertPostList(Hashtable row) {
		if (!row.containsKey("user_id"))
			row.put("user_id", String.valueOf(UserId));
		prepare(row);
		long id = DB.insertRecord("post_list", row);
		if (id != -1)
			applyBalance(row, 1);
		return String.valueOf(id);
	}

	/** Changes the record row.get("id") to the given values, moving the balances by the difference. */
	public static void updatePostList(Hashtable h) {
		Hashtable old = DB.getRecord("post_list", "id", nz((String) h.get("id")));
		if (old == null)
			return;
		Hashtable row = new Hashtable(old);
		for (Iterator it = h.keySet().iterator(); it.hasNext(); ) {
			Object key = it.next();
			if (h.get(key) != null)
				row.put(key, h.get(key));
		}
		prepare(row);
		if (DB.updateRecord("post_list", row) > 0) {
			applyBalance(old, -1);
			applyBalance(row, 1);
		}
	}

	/** Deletes a record (a reply too) and takes back what it did to the balances. */
	public static void deletePostList(String id) {
		Hashtable old = DB.getRecord("post_list", "id", nz(id));
		if (old == null)
			return;
		if (DB.deleteRecord("post_list", Util.parseInt(id, 0)) > 0)
			applyBalance(old, -1);
	}

	/** Fills item_type (and name) of the current user's records that have none. */
	public static void updatePostListItemType() {
		ArrayList rows = DB.getAll("SELECT id, content FROM post_list WHERE user_id=? AND type IN (1,3) AND (item_type IS NULL OR item_type='' OR item_type='0')", UserId);
		for (Object o : rows) {
			Hashtable row = (Hashtable) o;
			String[] match = matchName((String) row.get("content"));
			DB.exec("UPDATE post_list SET name=?, item_type=? WHERE id=?",
					new Object[]{match[0], match[1].isEmpty() ? "9" : match[1], row.get("id")});
		}
	}

	/**
	 * Recomputes money2 of every record from its currency into the default currency; with
	 * fromAccount the currency is first taken again from the record's account.
	 */
	public static void updatePostListMoney2(boolean fromAccount) {
		if (fromAccount) {
			DB.exec("UPDATE post_list SET currency=IFNULL(NULLIF((SELECT a.currency FROM account a WHERE a.user_id=post_list.user_id "
					+ "AND a.name=(CASE WHEN post_list.type=3 THEN post_list.dest ELSE post_list.src END)), ''), ?) WHERE type IN (1,3,4)",
					new Object[]{getDefaultCurrency()});
		}
		String base = getDefaultCurrency();
		ArrayList currencies = DB.getCol("SELECT DISTINCT IFNULL(currency,'') FROM post_list WHERE type IN (1,3,4)");
		for (Object o : currencies) {
			String currency = (String) o;
			double rate = convert(1, currency, base);
			if (rate == 1)
				DB.exec("UPDATE post_list SET money2=money WHERE IFNULL(currency,'')=? AND type IN (1,3,4)", new Object[]{currency});
			else
				DB.exec("UPDATE post_list SET money2=ROUND(money*?, 2) WHERE IFNULL(currency,'')=? AND type IN (1,3,4)", new Object[]{rate, currency});
		}
	}

	/** Appends the income and expense total rows to a list whose money2 is already formatted. */
	public static void appendRecordSum(ArrayList rows) {
		double income = 0, expense = 0;
		for (Object o : rows) {
			Hashtable row = (Hashtable) o;
			String type = nz((String) row.get("type"));
			if (type.equals("3"))
				income += toDouble((String) row.get("money2"));
			else if (type.equals("1"))
				expense += toDouble((String) row.get("money2"));
		}
		rows.add(sumRow(SUM_INCOME, income));
		rows.add(sumRow(SUM_EXPENSE, expense));
	}

	static Hashtable sumRow(String title, double total) {
		Hashtable row = new Hashtable();
		row.put("id", "-1");
		row.put("type", "");
		row.put("date", "");
		row.put("content", title);
		row.put("money", format(total));
		row.put("money2", format(total));
		row.put("post_photo", "");
		row.put("remark", "");
		return row;
	}

	/**
	 * The current user's total of a period (1 today, 2 yesterday, 3 this week, 4 last week, 5
	 * this month, 6 last month, 7 all) for kind 1 income or 2 expense, in the default currency.
	 * Weeks start week_first days after Sunday, months on day month_first, as in the charts.
	 */
	public static float getSummaryMoney(int period, int kind) {
		int type = kind == 1 ? 3 : 1;
		String[] range = getPeriod(period);
		String total;
		if (range == null)
			total = DB.getOne("SELECT SUM(money2) FROM post_list WHERE user_id=? AND type=?", UserId, type);
		else
			total = DB.getOne("SELECT SUM(money2) FROM post_list WHERE user_id=? AND type=? AND date>=? AND date<=?",
					UserId, type, range[0] + " 00:00:00", range[1] + " 23:59:59");
		return (float) toDouble(total);
	}

	/** First and last day ("yyyy-MM-dd") of a summary period, null for the whole time. */
	static String[] getPeriod(int period) {
		Calendar today = Calendar.getInstance();
		clearTime(today);
		Calendar begin = (Calendar) today.clone();
		Calendar end;
		if (period == 1 || period == 2) {
			begin.add(Calendar.DATE, 1 - period);
			end = begin;
		} else if (period == 3 || period == 4) {
			int weekFirst = Util.getAppConfigInt("week_first", 0);
			begin.add(Calendar.DATE, Calendar.SUNDAY - begin.get(Calendar.DAY_OF_WEEK) + weekFirst);
			if (begin.after(today))
				begin.add(Calendar.DATE, -7);
			if (period == 4)
				begin.add(Calendar.DATE, -7);
			end = (Calendar) begin.clone();
			end.add(Calendar.DATE, 6);
		} else if (period == 5 || period == 6) {
			int offset = Util.getAppConfigInt("month_first", 1) - 1;
			Calendar month = (Calendar) today.clone();
			month.set(Calendar.DATE, 1);
			begin = (Calendar) month.clone();
			begin.add(Calendar.DATE, offset);
			if (begin.after(today))
				month.add(Calendar.MONTH, -1);
			if (period == 6)
				month.add(Calendar.MONTH, -1);
			begin = (Calendar) month.clone();
			begin.add(Calendar.DATE, offset);
			end = (Calendar) month.clone();
			end.add(Calendar.MONTH, 1);
			end.add(Calendar.DATE, offset - 1);
		} else {
			return null;
		}
		return new String[]{Util.getDateFormat(begin.getTime(), "yyyy-MM-dd"), Util.getDateFormat(end.getTime(), "yyyy-MM-dd")};
	}

	/** Writes the chat's two summary buttons for ChatSummaryType. UI thread only. */
	public static void updateSummary() {
		if (SummaryIncome == null || SummaryExpense == null)
			return;
		String[] names = PERIOD_CSV.split(",");
		int type = ChatSummaryType;
		if (type > 7) {
			int period = Math.min(type - 7, 7);
			float expense = getSummaryMoney(period, 2);
			String key = period <= 2 ? "budget_day" : period <= 4 ? "budget_week" : "budget_month";
			int budget = period == 7 ? 0 : Util.getAppConfigInt(key, 0);
			SummaryExpense.setText(names[period - 1] + "支出 " + formatNumber(expense));
			SummaryIncome.setText(budget == 0 ? "預算 無設定" : "預算餘額 " + formatNumber(budget - expense));
		} else {
			int period = Math.max(type, 1);
			SummaryIncome.setText(names[period - 1] + "收入 " + formatNumber(getSummaryMoney(period, 1)));
			SummaryExpense.setText(names[period - 1] + "支出 " + formatNumber(getSummaryMoney(period, 2)));
		}
	}

	/** Money for display: thousands separators, two decimals only with ShowFloat; "" or null is 0. */
	public static String formatNumber(String number) {
		return format(toDouble(number));
	}

	public static String formatNumber(float number) {
		return format(number);
	}

	static String format(double number) {
		DecimalFormat f = new DecimalFormat(ShowFloat ? "#,##0.00" : "#,##0", DecimalFormatSymbols.getInstance(Locale.US));
		f.setRoundingMode(RoundingMode.HALF_UP);
		String s = f.format(number);
		return s.matches("-[0.]+") ? s.substring(1) : s;
	}

	/** The days of year that hold records, each with a ColorDrawable of color (for Caldroid). */
	public static Hashtable getRecordDatesDrawable(int year, int color) {
		Hashtable map = new Hashtable();
		ArrayList days = DB.getCol("SELECT DISTINCT substr(date,1,10) FROM post_list WHERE user_id=? AND year=? AND type IN (1,3,4)", UserId, year);
		for (Object o : days) {
			Calendar c = calendar((String) o);
			if (c != null)
				map.put(c.getTime(), new ColorDrawable(color));
		}
		return map;
	}

	/** Deletes all records; the caller then zeroes the balances. */
	public static void clearData() {
		DB.truncateTable("post_list");
	}

	/** Recomputes the date columns of every record and, with names, its name and item type. */
	public static void fixData(boolean names) {
		ArrayList rows = DB.getAll("SELECT id, date, content FROM post_list");
		for (Object o : rows) {
			Hashtable row = (Hashtable) o;
			fillDate(row);
			if (names && !nz((String) row.get("content")).isEmpty()) {
				String[] match = matchName((String) row.get("content"));
				row.put("name", match[0]);
				if (!match[1].isEmpty())
					row.put("item_type", match[1]);
			}
			row.remove("content");
			DB.updateRecord("post_list", row);
		}
	}

	/** Date columns, src/dest, currency and money2 of a record about to be written. */
	static void prepare(Hashtable row) {
		String type = nz((String) row.get("type"));
		String pi = nz((String) row.get("pi"));
		if (type.equals("1")) {
			row.put("src", pi);
			row.put("dest", "");
		} else if (type.equals("3")) {
			row.put("dest", pi);
			row.put("src", "");
		}
		fillDate(row);
		if (type.equals("1") || type.equals("3") || type.equals("4")) {
			String user = nz((String) row.get("user_id"));
			String currency = getCurrencyOf(user, (String) row.get(type.equals("3") ? "dest" : "src"));
			row.put("currency", currency);
			row.put("money2", number(round2(convert(toDouble((String) row.get("money")), currency, getDefaultCurrency()))));
		}
	}

	static void fillDate(Hashtable row) {
		Calendar c = calendar((String) row.get("date"));
		if (c == null)
			return;
		int weekDay = c.get(Calendar.DAY_OF_WEEK);
		row.put("year", String.valueOf(c.get(Calendar.YEAR)));
		row.put("month", String.valueOf(c.get(Calendar.MONTH) + 1));
		row.put("day", String.valueOf(c.get(Calendar.DATE)));
		row.put("week", String.valueOf(WEEK_CHARS.charAt(weekDay - 1)));
		row.put("weekday", String.valueOf(weekDay == Calendar.SUNDAY ? 7 : weekDay - 1));
	}

	/** What a record does to the balances, times sign (1 to apply, -1 to take back). */
	static void applyBalance(Hashtable row, int sign) {
		String type = nz((String) row.get("type"));
		String user = nz((String) row.get("user_id"));
		String src = nz((String) row.get("src"));
		String dest = nz((String) row.get("dest"));
		double money = toDouble((String) row.get("money"));
		if (type.equals("1") || type.equals("4"))
			addBalance(user, src, -sign * money);
		if (type.equals("3"))
			addBalance(user, dest, sign * money);
		if (type.equals("4"))
			addBalance(user, dest, sign * convert(money, getCurrencyOf(user, src), getCurrencyOf(user, dest)));
	}

	static void addBalance(String user, String account, double amount) {
		if (amount != 0 && !account.isEmpty())
			DB.exec("UPDATE account SET balance=balance+? WHERE user_id=? AND name=?", new Object[]{numberObject(round2(amount)), user, account});
	}

	// =============================================================================================
	// keywords and item types

	/** The item type of the keyword found in text as it is typed, or "". */
	public static String getMatchKeywordType(String text) {
		return nz(match("keyword", text, "item_type"));
	}

	/** The keyword found in content, or "". */
	public static String getMatchKeywordName(String content) {
		return nz(match("keyword", content, "name"));
	}

	public static String getKeywordItemType(String keyword) {
		if (keyword == null || keyword.isEmpty())
			return "";
		return nz(DB.getOne("SELECT item_type FROM keyword WHERE name=? LIMIT 1", keyword));
	}

	/** The item name found in content, or "". */
	public static String getMatchItemName(String content) {
		return nz(match("item", content, "name"));
	}

	/** The item type of an item name, "" when it is not known. */
	public static String getItemType(String name) {
		if (name == null || name.isEmpty())
			return "";
		return nz(DB.getOne("SELECT item_type FROM item WHERE name=? LIMIT 1", name));
	}

	/** The label of an item type; unsorted (0) has none. */
	public static String getItemTypeName(int type) {
		return type <= 0 ? "" : getCategoryName(type);
	}

	public static String getCategoryName(int type) {
		String[] names = ITEM_TYPE_CSV.split(",");
		return type >= 0 && type < names.length ? names[type] : "";
	}

	public static int getCategoryType(String name) {
		String[] names = ITEM_TYPE_CSV.split(",");
		for (int i = 0; i < names.length; i++)
			if (names[i].equals(name))
				return i;
		return 0;
	}

	/** The column of the longest name of table found in text (case aside); null if none. */
	static String match(String table, String text, String column) {
		if (text == null || text.trim().isEmpty())
			return null;
		String lower = text.toLowerCase(Locale.ROOT);
		ArrayList rows = DB.getAll("SELECT name, item_type FROM " + table + " WHERE name <> '' ORDER BY LENGTH(name) DESC, id");
		for (Object o : rows) {
			Hashtable row = (Hashtable) o;
			if (lower.contains(((String) row.get("name")).toLowerCase(Locale.ROOT)))
				return (String) row.get(column);
		}
		return null;
	}

	/** {name, item type} of a record's content, as the chat stores them. */
	static String[] matchName(String content) {
		String name = getMatchKeywordName(content);
		String type;
		if (!name.isEmpty()) {
			type = getKeywordItemType(name);
		} else {
			name = getMatchItemName(content);
			type = getItemType(name);
		}
		return new String[]{name.isEmpty() ? nz(content) : name, type};
	}

	// =============================================================================================
	// currency

	public static String getDefaultCurrency() {
		String currency = Util.getAppConfigString("default_currency", DEFAULT_CURRENCY);
		return currency == null || currency.isEmpty() ? DEFAULT_CURRENCY : currency;
	}

	/** amount in currency from, in currency to; "" or null is the default currency. Without a rate it stays as it is. */
	public static float convertCurrency(float amount, String from, String to) {
		return (float) convert(amount, from, to);
	}

	static double convert(double amount, String from, String to) {
		if (from == null || from.isEmpty())
			from = getDefaultCurrency();
		if (to == null || to.isEmpty())
			to = getDefaultCurrency();
		if (from.equals(to))
			return amount;
		double rateFrom = toDouble(DB.getOne("SELECT currency FROM currency WHERE name=? LIMIT 1", from));
		double rateTo = toDouble(DB.getOne("SELECT currency FROM currency WHERE name=? LIMIT 1", to));
		if (rateFrom <= 0 || rateTo <= 0)
			return amount;
		return amount / rateFrom * rateTo;
	}

	/** The currency of the current user's account (the default one when it has none). */
	public static String getAccountCurrency(String accountName) {
		return getCurrencyOf(String.valueOf(UserId), accountName);
	}

	static String getCurrencyOf(String userId, String accountName) {
		String currency = accountName == null || accountName.isEmpty() ? ""
				: DB.getOne("SELECT currency FROM account WHERE user_id=? AND name=? LIMIT 1", userId, accountName);
		return currency == null || currency.isEmpty() ? getDefaultCurrency() : currency;
	}

	/** One column ("tw" labels or "name" codes) of the currencies, common ones first. */
	public static ArrayList getCurrencyList(String column) {
		ArrayList fields = DB.getAllField("currency");
		if (fields == null || !fields.contains(column))
			return new ArrayList();
		return DB.getCol("SELECT " + column + " FROM currency WHERE " + column + " <> '' ORDER BY common DESC, id");
	}

	/** Label to code. */
	public static String getCurrencyName(String label) {
		return nz(DB.getOne("SELECT name FROM currency WHERE tw=? LIMIT 1", nz(label)));
	}

	/** Code to label; null or "" is the default currency. */
	public static String getCurrencyString(String code) {
		if (code == null || code.isEmpty())
			code = getDefaultCurrency();
		return nz(DB.getOne("SELECT tw FROM currency WHERE name=? LIMIT 1", code));
	}

	// =============================================================================================
	// roles, replies, budget counters

	/** Makes sure the current user has a config_role row for each role. */
	public static void initConfigRole() {
		for (int kind = 1; kind < ROLE_NAMES.length; kind++)
			insertRole(kind, ROLE_NAMES[kind]);
		insertRole(999, "開發者");
	}

	static void insertRole(int kind, String name) {
		if (DB.getOne("SELECT id FROM config_role WHERE user_id=? AND kind=?", UserId, kind).isEmpty())
			DB.exec("INSERT INTO config_role (user_id, kind, name, nickname) VALUES (?,?,?,?)", new Object[]{UserId, kind, name, DEFAULT_NICKNAME});
	}

	/** Makes sure the current user has the budget reminder counters. */
	public static void initConfigUser() {
		for (String type : new String[]{"budget", "budget_close"})
			for (String key : new String[]{"day", "week", "month"})
				if (DB.getOne("SELECT id FROM config_user WHERE user_id=? AND type=? AND key_1=?", UserId, type, key).isEmpty())
					DB.exec("INSERT INTO config_user (user_id, type, key_1, set_2) VALUES (?,?,?,0)", new Object[]{UserId, type, key});
	}

	/** Resets the budget reminder counters of each period that has begun since the last check ("check"), or all of them. */
	public static void resetBudget(String mode) {
		String[][] keys = {{"day", "1"}, {"week", "3"}, {"month", "5"}};
		for (String[] key : keys) {
			String begin = getPeriod(Integer.parseInt(key[1]))[0];
			String pref = "budget_reset_" + key[0];
			if (!"check".equals(mode) || !begin.equals(Util.getAppConfigString(pref, ""))) {
				DB.exec("UPDATE config_user SET set_2=0 WHERE user_id=? AND key_1=?", new Object[]{UserId, key[0]});
				Util.setAppConfigString(pref, begin);
			}
		}
	}

	/** The chosen role ("1".."6"). */
	public static String getConfigRole() {
		int role = Util.getAppConfigInt("role", 1);
		return String.valueOf(role < 1 ? 1 : role);
	}

	public static String getConfigRoleName(String kind) {
		String name = roleColumn(kind, "name");
		if (!name.isEmpty())
			return name;
		int k = Util.parseInt(kind, 0);
		return k == 999 ? "開發者" : k > 0 && k < ROLE_NAMES.length ? ROLE_NAMES[k] : "";
	}

	public static String getNickName(String kind) {
		String name = roleColumn(kind, "nickname");
		return name.isEmpty() ? DEFAULT_NICKNAME : name;
	}

	/** The name the replies of this role carry (post_list.reply_name). */
	public static String getRoleName(String kind) {
		return "admin".equals(kind) ? "藏鏡人" : getConfigRoleName(kind);
	}

	static String roleColumn(String kind, String column) {
		return nz(DB.getOne("SELECT " + column + " FROM config_role WHERE user_id=? AND kind=? LIMIT 1", UserId, Util.parseInt(kind, 0)));
	}

	/** post_list.reply_photo for a reply of this role: "<kind>.jpg" when it has a custom icon. */
	public static String getRoleReplyPhoto(String kind) {
		return Util.fileExists(getRolePicPath(kind)) ? kind + ".jpg" : kind;
	}

	/** Role of a reply_photo value ("3", "3.jpg", "999"; the system voice "admin" is read-only like 999). */
	public static String getReplyPhotoRole(String replyPhoto) {
		if (replyPhoto == null || replyPhoto.isEmpty())
			return getConfigRole();
		if (replyPhoto.equals("admin"))
			return "999";
		return replyPhoto.endsWith(".jpg") ? replyPhoto.substring(0, replyPhoto.length() - 4) : replyPhoto;
	}

	public static Bitmap getReplyBitmap(String replyPhoto) {
		return getRoleBitmap(getReplyPhotoRole(replyPhoto));
	}

	/** The role's icon: its custom picture, else the bundled one. */
	public static Bitmap getRoleBitmap(String kind) {
		String path = getRolePicPath(kind);
		if (Util.fileExists(path))
			return Util.getBitmap(path);
		return Util.getBitmap("file:///android_asset/role/" + kind + ".png");
	}

	/** Drops the role's custom icon. */
	public static void setRoleDefault(String kind) {
		String path = getRolePicPath(kind);
		if (Util.fileExists(path))
			Util.deleteFile(path);
	}

	static String getRolePicPath(String kind) {
		return Util.getExternalStorageAppDataPath(kind + ".jpg");
	}

	public static String getConfigSetting(String name) {
		return nz(DB.getOne("SELECT setting FROM config WHERE name=? LIMIT 1", nz(name)));
	}

	// =============================================================================================
	// server and network

	/** Points every address at the server that the setting naggingmoney.server names; without it the app works offline. */
	public static void setServerPort() {
		buildUrls(System.getProperty("naggingmoney.server", ""));
	}

	static void buildUrls(String server) {
		SERVER = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
		URL_LOGIN = SERVER + "/login";
		URL_LOGIN_SOCIAL = SERVER + "/login_social";
		URL_REGISTER = SERVER + "/register";
		URL_FORGET = SERVER + "/forget";
		URL_EDIT_USER = SERVER + "/edit_user";
		URL_RESTORE = SERVER + "/restore?id=%d&password=%s&action=%s";
		URL_REPLY_VOICE = SERVER + "/voice/%s";
	}

	public static boolean checkConnect() {
		return Util.isConnect();
	}

	/** True when the server answers at once (it is asked from the UI thread). */
	public static boolean checkServerAlive() {
		return "ok".equals(text(fetch("/alive", null, null, 1500)));
	}

	/** The id of the account the server has bound to this Google/Facebook e-mail, or "". */
	public static String checkSocial(String type, String email) {
		return text(fetch("/check_social?" + form("type", type, "email", email), null, null, TIMEOUT)).trim();
	}

	/** Binds the e-mail to the signed-in account on the server, then sends done. */
	public static void connectUser(final String type, final String email, final Handler done) {
		final byte[] body = form("type", type, "email", email, "id", UserId, "password", UserPassword).getBytes();
		new Thread(new Runnable() {
			public void run() {
				fetch("/connect_user", body, FORM, TIMEOUT);
				done.sendEmptyMessage(0);
			}
		}).start();
	}

	/** A server page for the signed-in user. */
	public static void showWebView(Activity activity, String url) {
		Util.showWebView(url + "?" + form("id", UserId, "password", UserPassword));
	}

	public static void putDeviceInfo() {
		fetch("/device", form("token", DeviceToken, "id", UserId, "model", Build.MODEL, "sdk", Build.VERSION.SDK_INT,
				"version", Util.getVersionName()).getBytes(), FORM, TIMEOUT);
	}

	/** Tells the server the app's state ("active", "quit"), without waiting. */
	public static void putUserInfo(String state) {
		final byte[] body = form("id", UserId, "state", state).getBytes();
		new Thread(new Runnable() {
			public void run() {
				fetch("/user_info", body, FORM, TIMEOUT);
			}
		}).start();
	}

	/** The ad box height. */
	public static void getAdConfig() {
		try {
			AdUtil.HEIGHT = new JSONObject(text(fetch("/ad_config", null, null, TIMEOUT))).optInt("height", AdUtil.HEIGHT);
		} catch (JSONException e) {
			Util.log(e);
		}
	}

	/** The latest rates, by currency code. */
	public static void getCurrencyLatest() {
		JSONArray rows = array("/currency");
		for (int i = 0; rows != null && i < rows.length(); i++)
			DB.updateRecord("currency", Util.toHashtable(rows.optJSONObject(i)), "name", true);
	}

	public static void getConfig() {
		JSONArray rows = array("/config");
		for (int i = 0; rows != null && i < rows.length(); i++)
			DB.updateRecord("config", Util.toHashtable(rows.optJSONObject(i)), "name", true);
	}

	public static void getKeyword() {
		replaceTable("keyword", array("/keyword"));
	}

	public static void getItem() {
		replaceTable("item", array("/item"));
	}

	/** The reply library, by system_id; each reply keeps its local use count. */
	public static void getReply() {
		JSONArray rows = array("/reply");
		for (int i = 0; rows != null && i < rows.length(); i++) {
			Hashtable row = Util.toHashtable(rows.optJSONObject(i));
			row.remove("total");
			String id = DB.getOne("SELECT id FROM reply WHERE system_id=?", nz((String) row.get("system_id")));
			if (id.isEmpty()) {
				DB.insertRecord("reply", row);
			} else {
				row.put("id", id);
				DB.updateRecord("reply", row);
			}
		}
	}

	/** Adds the dated replies not yet here. */
	public static void getReplyDaily() {
		JSONArray rows = array("/reply_daily");
		for (int i = 0; rows != null && i < rows.length(); i++) {
			Hashtable row = Util.toHashtable(rows.optJSONObject(i));
			if (DB.getOne("SELECT id FROM reply_daily WHERE date=? AND content=?", nz((String) row.get("date")), nz((String) row.get("content"))).isEmpty())
				DB.insertRecord("reply_daily", row);
		}
	}

	/** Replaces the user's records, accounts and schedules with the ones on the server. */
	public static void getSync() {
		try {
			JSONObject all = new JSONObject(text(fetch("/sync?" + form("id", UserId, "password", UserPassword), null, null, TIMEOUT)));
			for (String table : SYNC_TABLES) {
				JSONArray rows = all.optJSONArray(table);
				if (rows == null)
					continue;
				DB.exec("DELETE FROM " + table + " WHERE user_id=?", new Object[]{UserId});
				for (int i = 0; i < rows.length(); i++) {
					Hashtable row = Util.toHashtable(rows.optJSONObject(i));
					row.remove("id");
					row.put("user_id", String.valueOf(UserId));
					DB.insertRecord(table, row);
				}
			}
		} catch (JSONException e) {
			Util.log(e);
		}
	}

	public static void putSync() {
		JSONObject all = new JSONObject();
		try {
			for (String table : SYNC_TABLES)
				all.put(table, new JSONArray(DB.getAll("SELECT * FROM " + table + " WHERE user_id=?", UserId)));
		} catch (JSONException e) {
			Util.log(e);
		}
		fetch("/sync?" + form("id", UserId, "password", UserPassword), all.toString().getBytes(), "application/json", TIMEOUT);
	}

	static final int TIMEOUT = 5000;
	static final String FORM = "application/x-www-form-urlencoded";
	static final String[] SYNC_TABLES = {"post_list", "account", "schedule"};

	/**
	 * The body the server gives for path (a POST when there is a body), or null. From the UI thread
	 * the request runs on a worker thread that is waited for.
	 */
	static byte[] fetch(final String path, final byte[] body, final String type, final int timeout) {
		if (SERVER.isEmpty())
			return null;
		Callable<byte[]> request = new Callable<byte[]>() {
			public byte[] call() throws Exception {
				HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
				try {
					c.setConnectTimeout(timeout);
					c.setReadTimeout(timeout);
					if (body != null) {
						c.setDoOutput(true);
						c.setRequestMethod("POST");
						c.setRequestProperty("Content-Type", type);
						c.getOutputStream().write(body);
					}
					if (c.getResponseCode() != 200)
						return null;
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					copy(c.getInputStream(), out);
					return out.toByteArray();
				} finally {
					c.disconnect();
				}
			}
		};
		try {
			if (Looper.myLooper() != Looper.getMainLooper())
				return request.call();
			FutureTask<byte[]> task = new FutureTask<byte[]>(request);
			new Thread(task).start();
			return task.get(2 * timeout + 500, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			Util.log(e);
			return null;
		}
	}

	static String text(byte[] body) {
		try {
			return body == null ? "" : new String(body, "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	/** A row's value as text, "" when it has none. */
	static String text(Hashtable row, String key) {
		Object value = row.get(key);
		return value == null ? "" : value.toString();
	}

	static JSONArray array(String path) {
		try {
			return new JSONArray(text(fetch(path, null, null, TIMEOUT)));
		} catch (JSONException e) {
			return null;
		}
	}

	static void replaceTable(String table, JSONArray rows) {
		if (rows == null || rows.length() == 0)
			return;
		DB.exec("DELETE FROM " + table);
		DB.insertRecord(table, rows);
	}

	/** key=value&... with the values URL-encoded. */
	static String form(Object... pairs) {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i + 1 < pairs.length; i += 2)
				sb.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(String.valueOf(pairs[i + 1]), "UTF-8"));
		} catch (IOException e) {
			Util.log(e);
		}
		return sb.toString();
	}

	// =============================================================================================
	// backup, restore, export, schema

	/** The backup zip's database entry; photos go under photo/. */
	static final String BACKUP_DB = "naggingmoney.db";

	/** Writes the backup zip (database and photos) to the NaggingMoney folder of the storage. */
	public static void backupToSD() {
		File file = new File(getStorageDir(), "naggingmoney_" + Util.getDateFormat("yyyyMMdd_HHmmss") + ".zip");
		if (writeBackup(file))
			Util.showAlert("備份完成：\n" + file.getPath());
		else
			Util.showAlert("備份失敗");
	}

	/** Uploads the backup zip for the signed-in user. */
	public static void backupToServer() {
		if (UserId == 0) {
			Util.showAlert("必須申請帳號才可以進行雲端備份及還原");
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				Util.showToast(uploadBackup() ? "雲端備份完成" : "雲端備份失敗，請稍候再試");
			}
		}).start();
	}

	/** Once a day (the caller checks last_backup), on the connections the settings allow. */
	public static void autoBackup() {
		boolean mobile = Util.isMobileConnected();
		boolean allowed = mobile ? Util.getAppConfigBoolean("auto_backup_3g") : Util.getAppConfigBoolean("auto_backup_wifi");
		if (UserId == 0 || SERVER.isEmpty() || !Util.isConnect() || !allowed)
			return;
		// the zip is written here: the database may be closed once this returns (onDestroy)
		final File file = new File(cacheDir(), "auto_" + System.nanoTime() + ".zip");
		if (!writeBackup(file))
			return;
		new Thread(new Runnable() {
			public void run() {
				if (uploadBackup(file))
					Util.setAppConfigString("last_backup", Util.getNow());
			}
		}).start();
	}

	static boolean uploadBackup() {
		File file = new File(cacheDir(), "upload.zip");
		return writeBackup(file) && uploadBackup(file);
	}

	/** Sends a written backup zip for the signed-in user, then deletes it. */
	static boolean uploadBackup(File file) {
		try {
			return "ok".equals(text(fetch(restorePath("upload"), readFile(file), "application/zip", 4 * TIMEOUT)));
		} catch (IOException e) {
			return false;
		} finally {
			file.delete();
		}
	}

	/** URL_RESTORE's path for the signed-in user. */
	static String restorePath(String action) {
		return "/restore?" + form("id", UserId, "password", UserPassword, "action", action);
	}

	/** Restores the backup: a zip of the 1.7 format (newFormat) or of 1.6, or a bare .db file. */
	public static void restoreBackup(String path, boolean newFormat) {
		boolean ok = restore(new File(path), newFormat);
		Util.showAlert(ok ? "還原完成" : "無法讀取這個備份檔");
		if (ok && ChatFragment != null)
			ChatFragment.loadHistory();
	}

	/** Downloads the signed-in user's cloud backup and restores it. */
	public static void restoreFromServer() {
		new Thread(new Runnable() {
			public void run() {
				byte[] zip = fetch(restorePath("download"), null, null, 4 * TIMEOUT);
				File file = new File(cacheDir(), "download.zip");
				final boolean ok = zip != null && writeFile(file, zip) && restore(file, true);
				file.delete();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						Util.showAlert(ok ? "雲端資料還原完成" : "雲端資料還原失敗");
						if (ok && ChatFragment != null)
							ChatFragment.loadHistory();
					}
				});
			}
		}).start();
	}

	/**
	 * Imports a CWMoney backup, read as an .iDB
	 * file that is an SQLite database whose table record holds date, kind (0 expense, 1 income),
	 * item, money, account and note. The accounts it names are added for the current user.
	 */
	public static void restoreBackupCWMoney(String path) {
		int count = 0;
		if (DB.exec("ATTACH DATABASE ? AS cw", new Object[]{path})) {
			ArrayList rows = DB.getAll("SELECT * FROM cw.record ORDER BY date");
			DB.exec("DETACH DATABASE cw");
			for (Object o : rows) {
				Hashtable r = (Hashtable) o;
				String account = nz((String) r.get("account")).isEmpty() ? "現金" : (String) r.get("account");
				if (!isAccount(account))
					DB.exec("INSERT INTO account (user_id, type, name, balance, expense, income, sort) VALUES (?, '其他', ?, 0, 1, 1, 99)", new Object[]{UserId, account});
				Hashtable row = record(nz((String) r.get("kind")).equals("1") ? "3" : "1", (String) r.get("date"), account, "", "", nz((String) r.get("item")), nz((String) r.get("money")));
				row.put("remark", nz((String) r.get("note")));
				if (calendar((String) row.get("date")) != null && !insertPostList(row).equals("-1"))
					count++;
			}
		}
		Util.showAlert(count > 0 ? String.format(Locale.US, "已匯入%d筆記錄", count) : "無法讀取這個CWMoney備份檔");
		if (count > 0 && ChatFragment != null)
			ChatFragment.loadHistory();
	}

	/** Writes the current user's records as a CSV report to the NaggingMoney folder of the storage. */
	public static void saveReportToSD() {
		File file = new File(getStorageDir(), "naggingmoney_report_" + Util.getDateFormat("yyyyMMdd_HHmmss") + ".csv");
		StringBuilder csv = new StringBuilder("日期,類型,項目,分類,金額,幣別,本位幣金額,轉出帳戶,轉入帳戶,備註\n");
		ArrayList rows = DB.getAll("SELECT * FROM post_list WHERE user_id=? AND type IN (1,3,4) ORDER BY date", UserId);
		String[] types = {"", "支出", "", "收入", "轉帳"};
		for (Object o : rows) {
			Hashtable r = (Hashtable) o;
			String[] fields = {(String) r.get("date"), types[Util.parseInt((String) r.get("type"), 0) % 5], (String) r.get("content"),
					getCategoryName(Util.parseInt((String) r.get("item_type"), 0)), (String) r.get("money"), (String) r.get("currency"),
					(String) r.get("money2"), (String) r.get("src"), (String) r.get("dest"), (String) r.get("remark")};
			for (int i = 0; i < fields.length; i++) {
				String f = nz(fields[i]);
				csv.append(i == 0 ? "" : ",").append(f.matches("(?s).*[,\"\n].*") ? "\"" + f.replace("\"", "\"\"") + "\"" : f);
			}
			csv.append('\n');
		}
		try {
			if (writeFile(file, csv.toString().getBytes("UTF-8"))) {
				Util.showAlert("匯出完成：\n" + file.getPath());
				return;
			}
		} catch (IOException e) {
			Util.log(e);
		}
		Util.showAlert("匯出失敗");
	}

	/** True when the database lacks a table or column of the bundled one. */
	public static boolean checkDatabaseNeedUpgrade() {
		return !upgradeStatements().isEmpty();
	}

	/** Adds what the bundled schema has and the database lacks, then sends done. */
	public static void upgradeDatabseSchema(Handler done) {
		for (Object sql : upgradeStatements())
			DB.exec((String) sql);
		DB.parseSchema();
		done.sendEmptyMessage(0);
	}

	/** Fills the columns an upgrade added: currency and money2, dates and names. */
	public static void postUpgradeDatabseSchema() {
		updatePostListMoney2(true);
		fixData(false);
	}

	/** CREATE TABLE / ALTER TABLE statements that bring the database to the bundled schema. */
	static ArrayList upgradeStatements() {
		ArrayList sqls = new ArrayList();
		File ref = new File(cacheDir(), "schema.db");
		try {
			if (MainActivity == null || !writeFile(ref, readStream(MainActivity.getResources().openRawResource(R.raw.naggingmoney)))
					|| !DB.exec("ATTACH DATABASE ? AS ref", new Object[]{ref.getPath()}))
				return sqls;
		} catch (IOException e) {
			return sqls;
		}
		ArrayList tables = DB.getAll("SELECT name, sql FROM ref.sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'");
		for (Object o : tables) {
			Hashtable table = (Hashtable) o;
			String name = (String) table.get("name");
			ArrayList have = DB.getAllField(name);
			if (have == null) {
				sqls.add(table.get("sql"));
				continue;
			}
			for (Object c : DB.getAll("PRAGMA ref.table_info(" + name + ")")) {
				Hashtable column = (Hashtable) c;
				if (!have.contains(((String) column.get("name")).toLowerCase(Locale.ROOT)))
					sqls.add("ALTER TABLE " + name + " ADD COLUMN " + column.get("name") + " " + column.get("type")
							+ (nz((String) column.get("dflt_value")).isEmpty() ? "" : " DEFAULT " + column.get("dflt_value")));
			}
		}
		DB.exec("DETACH DATABASE ref");
		ref.delete();
		return sqls;
	}

	/** The backup zip: a copy of the database and the photo files. */
	static boolean writeBackup(File zipFile) {
		File copy = new File(cacheDir(), "backup.db");
		copy.delete();
		try {
			if (!DB.exec("VACUUM INTO ?", new Object[]{copy.getPath()}))
				return false;
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
			putEntry(zip, BACKUP_DB, copy);
			File[] photos = photoDir().listFiles();
			for (int i = 0; photos != null && i < photos.length; i++)
				putEntry(zip, "photo/" + photos[i].getName(), photos[i]);
			zip.close();
			return true;
		} catch (IOException e) {
			Util.log(e);
			return false;
		} finally {
			copy.delete();
		}
	}

	static void putEntry(ZipOutputStream zip, String name, File file) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(readFile(file));
		zip.closeEntry();
	}

	/**
	 * Puts the users, records, accounts, schedules and role/budget settings of a backup in place of
	 * the same users' data here (other users stay). The 1.7 zip holds naggingmoney.db and photo/*;
	 * the 1.6 zip holds just the database, without currency and money2, which are then filled.
	 */
	static boolean restore(File file, boolean newFormat) {
		File db = file;
		if (!file.getName().toLowerCase(Locale.ROOT).endsWith(".db")) {
			db = new File(cacheDir(), "restore.db");
			if (!unzip(file, db, newFormat))
				return false;
		}
		if (!DB.exec("ATTACH DATABASE ? AS bak", new Object[]{db.getPath()}))
			return false;
		boolean ok = !DB.getCol("SELECT name FROM bak.sqlite_master WHERE name='post_list'").isEmpty();
		if (ok) {
			copyTable("user", "DELETE FROM main.user WHERE id IN (SELECT id FROM bak.user)", true);
			for (String table : USER_TABLES)
				copyTable(table, "DELETE FROM main." + table + " WHERE user_id IN (SELECT user_id FROM bak." + table + ")", false);
		}
		DB.exec("DETACH DATABASE bak");
		if (db != file)
			db.delete();
		if (ok && !newFormat) {
			updatePostListMoney2(true);
			fixData(false);
		}
		return ok;
	}

	/** Copies the rows of bak.table into main.table, after the delete, in the columns both have. */
	static void copyTable(String table, String delete, boolean withId) {
		ArrayList have = DB.getAllField(table);
		ArrayList columns = new ArrayList();
		for (Object c : DB.getAll("PRAGMA bak.table_info(" + table + ")")) {
			String name = ((String) ((Hashtable) c).get("name")).toLowerCase(Locale.ROOT);
			if (have != null && have.contains(name) && (withId || !name.equals("id")))
				columns.add(name);
		}
		if (columns.isEmpty())
			return;
		String list = Util.join(columns);
		DB.exec(delete);
		DB.exec("INSERT INTO main." + table + " (" + list + ") SELECT " + list + " FROM bak." + table);
	}

	/** Extracts the database entry (1.7: naggingmoney.db, with photo/* into the photo folder; 1.6: the first file). */
	static boolean unzip(File file, File db, boolean newFormat) {
		boolean found = false;
		try {
			ZipInputStream zip = new ZipInputStream(new FileInputStream(file));
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				String name = e.getName();
				if (e.isDirectory())
					continue;
				if (!found && (newFormat ? name.equals(BACKUP_DB) : true)) {
					found = writeFile(db, readStream(zip));
				} else if (newFormat && name.startsWith("photo/") && !name.contains("..")) {
					writeFile(new File(photoDir(), name.substring("photo/".length())), readStream(zip));
				}
			}
			zip.close();
		} catch (IOException e) {
			Util.log(e);
			return false;
		}
		return found;
	}

	static File getStorageDir() {
		File dir = new File(Util.getExternalStorageDir(), "NaggingMoney");
		dir.mkdirs();
		return dir;
	}

	static File cacheDir() {
		File dir = new File(Util.getExternalStorageAppDataPath("cache"));
		dir.mkdirs();
		return dir;
	}

	static File photoDir() {
		File dir = new File(Util.getExternalStorageAppDataPath("photo"));
		dir.mkdirs();
		return dir;
	}

	// =============================================================================================
	// images

	/** A picked picture: the next record's photo, a role's icon (cropped, result 6709 to MainActivity) or the chat background. */
	public static void handleEasyImage(int requestCode, int resultCode, Intent data, final Activity activity) {
		EasyImage.handleActivityResult(requestCode, resultCode, data, activity, new DefaultCallback() {
			@Override
			public void onImagePicked(File file, EasyImage.ImageSource source, int type) {
				if (EasyImageFrom.equals("post")) {
					String name = "post_" + Util.getDateFormat("yyyyMMdd_HHmmss") + ".jpg";
					try {
						if (writeFile(new File(getPicPath(name)), readFile(file))) {
							PicPath = name;
							if (BadgeView != null)
								BadgeView.show();
						}
					} catch (IOException e) {
						Util.log(e);
					}
				} else if (EasyImageFrom.equals("reply")) {
					Crop.of(Uri.fromFile(file), Uri.fromFile(new File(getRolePicPath(RoleCustom)))).asSquare().withMaxSize(300, 300).start(activity);
				} else if (EasyImageFrom.equals("background")) {
					saveBackgroundImage(Util.decodeSampledBitmap(file.getPath(), Util.getDisplayWidth(), Util.getDisplayHeight()));
					if (ChatFragment != null)
						ChatFragment.setBackgroundColor();
				}
			}

			@Override
			public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
				Util.showToast("無法讀取圖片");
			}
		});
	}

	public static void setPicThumbnail(ImageView view, String photo, int width, int height) {
		String path = getPicPath(photo);
		view.setImageBitmap(Util.fileExists(path) ? Util.decodeSampledBitmap(path, width, height) : null);
	}

	/** The file of a record's photo (stored by name in the photo folder; a full path stays). */
	public static String getPicPath(String photo) {
		if (photo == null || photo.isEmpty() || photo.startsWith("/"))
			return photo;
		return new File(photoDir(), photo).getPath();
	}

	/** The chat background that ChatFragment.setBackgroundColor shows. */
	public static void saveBackgroundImage(Bitmap bitmap) {
		if (bitmap == null)
			return;
		try {
			FileOutputStream out = new FileOutputStream(Util.getExternalStorageAppDataPath("background.jpg"));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			Util.log(e);
		}
	}

	/** The intro pages (asset names). */
	public static ArrayList getIntroduce() {
		ArrayList al = new ArrayList();
		for (int i = 1; i <= 3; i++)
			al.add("introduce/introduce_" + i + ".png");
		return al;
	}

	// =============================================================================================
	// schedules, alarms, lock

	/**
	 * Runs the current user's schedules that came due since their run_at (a new one: since today
	 * began), each due time once: 每日 at the hours of day, 每週 on the weekdays (1 Monday) of day,
	 * 每月 on the month days of day (a day past the month's end: its last day), only in the months
	 * of month when given. An instalment plan (split) pays money/split, rounded up, each month on the
	 * day of first_pay, named "name (n期) (i/n)", and stops after the last. remind only reminds.
	 */
	public static void runSchedule() {
		Calendar now = Calendar.getInstance();
		ArrayList rows = DB.getAll("SELECT * FROM schedule WHERE user_id=? AND (disable IS NULL OR disable <> '1')", UserId);
		boolean ran = false;
		for (Object o : rows) {
			Hashtable row = (Hashtable) o;
			Calendar from = calendar((String) row.get("run_at"));
			if (from == null) {
				from = (Calendar) now.clone();
				clearTime(from);
				from.add(Calendar.SECOND, -1);
			}
			ArrayList due = dueTimes(row, from, now);
			if (due.isEmpty())
				continue;
			String name = nz((String) row.get("name"));
			String split = nz((String) row.get("split"));
			for (Object t : due) {
				String date = (String) t;
				if (nz((String) row.get("remind")).equals("1")) {
					Util.showToastLong("排程提醒：" + name);
				} else if (!split.isEmpty()) {
					int n = Util.parseInt(split, 1);
					int i = monthsBetween(calendar((String) row.get("first_pay")), calendar(date)) + 1;
					if (i > n) {
						DB.exec("UPDATE schedule SET disable='1' WHERE id=?", new Object[]{row.get("id")});
						break;
					}
					String money = number(Math.ceil(toDouble((String) row.get("money")) / n));
					ran |= transferMoney(date, (String) row.get("src"), "", String.format(Locale.US, "%s (%d期) (%d/%d)", name, n, i, n), money, "", false);
				} else {
					ran |= transferMoney(date, (String) row.get("src"), (String) row.get("dest"), name, (String) row.get("money"), (String) row.get("fee"), false);
				}
			}
			DB.exec("UPDATE schedule SET run_at=? WHERE id=?", new Object[]{Util.getNow(), row.get("id")});
		}
		if (ran && ChatFragment != null && ChatFragment.getView() != null) {
			ChatFragment.loadHistory();
			updateSummary();
		}
	}

	/** The times ("yyyy-MM-dd HH:mm:ss") a schedule row came due after from, up to now (a year at most). */
	static ArrayList dueTimes(Hashtable row, Calendar from, Calendar now) {
		ArrayList due = new ArrayList();
		String type = nz((String) row.get("type"));
		ArrayList days = Util.toArrayList(nz((String) row.get("day")));
		ArrayList months = Util.toArrayList(nz((String) row.get("month")));
		Calendar first = calendar((String) row.get("first_pay"));
		boolean split = !nz((String) row.get("split")).isEmpty();
		if (split && first == null)
			return due;
		Calendar day = (Calendar) from.clone();
		clearTime(day);
		Calendar limit = (Calendar) now.clone();
		limit.add(Calendar.YEAR, -1);
		if (day.before(limit))
			day = limit;
		for (; !day.after(now); day.add(Calendar.DATE, 1)) {
			int dom = day.get(Calendar.DATE), last = day.getActualMaximum(Calendar.DATE);
			if (!months.isEmpty() && !months.contains(String.valueOf(day.get(Calendar.MONTH) + 1)))
				continue;
			ArrayList hours = new ArrayList();
			if (split) {
				int payDay = first.get(Calendar.DATE);
				if (!day.before(first) && (payDay == dom || (payDay > last && dom == last)))
					hours.add(0);
			} else if (type.equals("每日")) {
				for (Object h : days)
					hours.add(Util.parseInt((String) h, -1));
			} else if (type.equals("每週")) {
				int weekDay = day.get(Calendar.DAY_OF_WEEK);
				if (days.contains(String.valueOf(weekDay == Calendar.SUNDAY ? 7 : weekDay - 1)))
					hours.add(0);
			} else if (type.equals("每月")) {
				for (Object d : days) {
					int n = Util.parseInt((String) d, 0);
					if (n == dom || (n > last && dom == last)) {
						hours.add(0);
						break;
					}
				}
			}
			for (Object h : hours) {
				int hour = (Integer) h;
				if (hour < 0 || hour > 23)
					continue;
				Calendar t = (Calendar) day.clone();
				t.set(Calendar.HOUR_OF_DAY, hour);
				if (t.after(from) && !t.after(now))
					due.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(t.getTime()));
			}
		}
		return due;
	}

	static int monthsBetween(Calendar a, Calendar b) {
		if (a == null || b == null)
			return 0;
		return (b.get(Calendar.YEAR) - a.get(Calendar.YEAR)) * 12 + b.get(Calendar.MONTH) - a.get(Calendar.MONTH);
	}

	/**
	 * Records money moving: an expense from src (dest empty), an income to dest (src empty) or a
	 * transfer; a fee is an expense of the paying account. False (nothing written) when an
	 * account is not the user's or the amount is not a number. show refreshes the chat.
	 */
	public static boolean transferMoney(String date, String src, String dest, String name, String money, String fee, boolean show) {
		src = nz(src).trim();
		dest = nz(dest).trim();
		if ((src.isEmpty() && dest.isEmpty()) || !isAccount(src) || !isAccount(dest) || !isNumber(money))
			return false;
		if (date == null || date.isEmpty())
			date = Util.getNow();
		String type = src.isEmpty() ? "3" : dest.isEmpty() ? "1" : "4";
		insertPostList(record(type, date, src.isEmpty() ? dest : type.equals("4") ? "" : src, src, dest, name, money));
		if (toDouble(fee) > 0)
			insertPostList(record("1", date, src.isEmpty() ? dest : src, "", "", name + " 手續費", fee));
		if (show && ChatFragment != null) {
			ChatFragment.loadHistory();
		}
		return true;
	}

	static Hashtable record(String type, String date, String pi, String src, String dest, String content, String money) {
		Hashtable row = new Hashtable();
		String[] match = matchName(content);
		row.put("user_id", String.valueOf(UserId));
		row.put("type", type);
		row.put("date", date);
		row.put("pi", pi);
		row.put("src", src);
		row.put("dest", dest);
		row.put("content", nz(content));
		row.put("name", match[0]);
		row.put("item_type", match[1]);
		row.put("money", money);
		row.put("remark", "");
		return row;
	}

	static boolean isAccount(String name) {
		return name.isEmpty() || !DB.getOne("SELECT id FROM account WHERE user_id=? AND name=?", UserId, name).isEmpty();
	}

	/** Arms (notify on) or cancels the daily reminder at 21:00. */
	public static void updateAlerm(Context context) {
		if (context == null)
			return;
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent reminder = PendingIntent.getBroadcast(context, 0,
				new Intent(context, AlarmReceiver.class).setAction(AlarmReceiver.ACTION_REMIND),
				PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
		alarms.cancel(reminder);
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notify", false)) {
			Calendar at = Calendar.getInstance();
			clearTime(at);
			at.set(Calendar.HOUR_OF_DAY, 21);
			if (at.before(Calendar.getInstance()))
				at.add(Calendar.DATE, 1);
			alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), AlarmManager.INTERVAL_DAY, reminder);
		}
	}

	public static void enableLock() {
		LockManager<LockActivity> lockManager = LockManager.getInstance();
		lockManager.enableAppLock(MainActivity, LockActivity.class);
	}

	public static void disableLock() {
		LockManager.getInstance().disableAppLock();
	}

	/** Asks for the PIN. */
	public static void showUnlockPin() {
		if (MainActivity == null)
			return;
		ShowUnlockPin = true;
		Intent intent = new Intent(MainActivity, LockActivity.class);
		intent.putExtra(AppLock.EXTRA_TYPE, AppLock.UNLOCK_PIN);
		MainActivity.startActivity(intent);
	}

	// =============================================================================================
	// e-invoices

	static final InvoiceHelper Invoice = new InvoiceHelper();

	/**
	 * A scanned Taiwan e-invoice QR code: the left code (77 fixed characters with number, ROC
	 * date and amounts, then ':', the seller's area, the items both codes hold, all items, the
	 * encoding and the first items) and the right one ("**" and more items) are joined, then the
	 * invoice becomes an expense of the first account, with its items in the remark; a left code
	 * that holds all the codes' items needs no right one. False for other text. Called on a
	 * worker thread.
	 */
	public static boolean getQRCodeDetail(String qr) {
		synchronized (Invoice) {
			InvoiceHelper.Invoice part = Invoice.parseQRCode(qr);
			if (part == InvoiceHelper.Invoice.UNKNOWN)
				return false;
			String[] halves = Invoice.getInvoiceString().split("!@\\$", -1);
			String left = halves[0];
			if (left.isEmpty())
				return true;
			String[] head = left.length() > 78 ? left.substring(78).split(":", -1) : new String[0];
			boolean whole = head.length > 3 && (head.length - 4) / 3 >= Util.parseInt(head[1], 0);
			if (!Invoice.isSuccess() && !whole)
				return true;
			Invoice.reset();
			addInvoice(left, halves.length > 1 ? halves[1] : "");
			return true;
		}
	}

	static void addInvoice(String left, String right) {
		String number = left.substring(0, 10);
		if (!DB.getOne("SELECT id FROM post_list WHERE user_id=? AND inv_num=?", UserId, number).isEmpty()) {
			Util.showToast("發票 " + number + " 已經記錄過了");
			return;
		}
		String date = String.format(Locale.US, "%04d-%s-%s 12:00:00", Util.parseInt(left.substring(10, 13), 0) + 1911, left.substring(13, 15), left.substring(15, 17));
		long total = Long.parseLong(left.substring(29, 37), 16);
		ArrayList items = new ArrayList();
		String[] head = left.length() > 78 ? left.substring(78).split(":", -1) : new String[0];
		boolean base64 = head.length > 3 && head[3].equals("2");
		for (int i = 4; i + 2 < head.length; i += 3)
			items.add(invoiceItem(head[i], head[i + 1], head[i + 2], base64));
		String[] more = right.startsWith("**") ? right.substring(2).replaceFirst("^:", "").split(":", -1) : new String[0];
		for (int i = 0; i + 2 < more.length; i += 3)
			items.add(invoiceItem(more[i], more[i + 1], more[i + 2], base64));
		String content = items.isEmpty() ? "發票" + number : ((String[]) items.get(0))[0] + (items.size() > 1 ? " 等" + items.size() + "項" : "");
		StringBuilder remark = new StringBuilder();
		for (Object o : items) {
			String[] item = (String[]) o;
			remark.append(remark.length() == 0 ? "" : "\n").append(item[0]).append(" x").append(item[1]).append(" $").append(item[2]);
		}
		Hashtable row = record("1", date, getFirstAccount(1), "", "", content, String.valueOf(total));
		row.put("inv_num", number);
		row.put("remark", remark.toString());
		insertPostList(row);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (ChatFragment != null && ChatFragment.getView() != null) {
					ChatFragment.loadHistory();
					updateSummary();
				}
			}
		});
	}

	static String[] invoiceItem(String name, String quantity, String price, boolean base64) {
		if (base64) {
			try {
				name = new String(Base64.decode(name, Base64.DEFAULT), "UTF-8");
			} catch (Exception e) {
				// the name as it came
			}
		}
		return new String[]{name.trim(), quantity.trim(), price.trim()};
	}

	/** First and last day of an invoice term: "11304" (ROC year, even month) is 2024-03-01 .. 2024-04-30. */
	public static ArrayList getInvTermBeginEnd(String term) {
		ArrayList al = new ArrayList();
		int year = Util.parseInt(term.substring(0, term.length() - 2), 0) + 1911;
		int month = Util.parseInt(term.substring(term.length() - 2), 2);
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 2, 1);
		al.add(Util.getDateFormat(c.getTime(), "yyyy-MM-dd"));
		c.add(Calendar.MONTH, 2);
		c.add(Calendar.DATE, -1);
		al.add(Util.getDateFormat(c.getTime(), "yyyy-MM-dd"));
		return al;
	}

	/**
	 * Checks the term's invoices against the server's winning numbers and writes each one's
	 * prize into inv_win ("-1" when it won nothing).
	 */
	public static void checkWinningList(String term, boolean showResult) {
		JSONObject numbers;
		try {
			numbers = new JSONObject(text(fetch("/winning?" + form("term", term), null, null, TIMEOUT)));
		} catch (JSONException e) {
			numbers = null;
		}
		if (numbers == null || !numbers.has("special")) {
			if (showResult)
				Util.showAlert("目前無法取得這一期的中獎號碼");
			return;
		}
		ArrayList range = getInvTermBeginEnd(term);
		ArrayList rows = DB.getAll("SELECT id, inv_num FROM post_list WHERE inv_num <> '' AND date>=? AND date<=?",
				range.get(0) + " 00:00:00", range.get(1) + " 23:59:59");
		int won = 0;
		for (Object o : rows) {
			Hashtable row = (Hashtable) o;
			String prize = prize(nz((String) row.get("inv_num")), numbers);
			if (!prize.equals("-1"))
				won++;
			DB.exec("UPDATE post_list SET inv_win=? WHERE id=?", new Object[]{prize, row.get("id")});
		}
		if (showResult)
			Util.showAlert(won > 0 ? String.format(Locale.US, "恭喜！本期有%d張發票中獎", won) : "本期沒有中獎的發票");
	}

	/** The prize of an invoice number (its 8 digits) for these winning numbers, or "-1". */
	static String prize(String invNum, JSONObject numbers) {
		String n = invNum.length() >= 8 ? invNum.substring(invNum.length() - 8) : invNum;
		if (n.length() < 8)
			return "-1";
		if (n.equals(numbers.optString("special")))
			return "特別獎 1000萬";
		if (n.equals(numbers.optString("grand")))
			return "特獎 200萬";
		String[] prizes = {"頭獎 20萬", "二獎 4萬", "三獎 1萬", "四獎 4千", "五獎 1千", "六獎 200"};
		JSONArray first = numbers.optJSONArray("first");
		for (int digits = 8; digits >= 3; digits--)
			for (int i = 0; first != null && i < first.length(); i++)
				if (n.endsWith(first.optString(i).substring(8 - digits)))
					return prizes[8 - digits];
		JSONArray extra = numbers.optJSONArray("additional");
		for (int i = 0; extra != null && i < extra.length(); i++)
			if (n.endsWith(extra.optString(i)))
				return "增開六獎 200";
		return "-1";
	}
	// =============================================================================================
	// helpers

	/**
	 * An OK / cancel dialog around layout (title may be null). OK runs ok and leaves closing to it, so
	 * that a refused entry keeps the dialog open: the button's listener is set once the dialog shows.
	 */
	static AlertDialog okDialog(Context context, String title, View layout, final View.OnClickListener ok) {
		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setView(layout)
				.setPositiveButton(Util.DIALOG_OK, null)
				.setNegativeButton(Util.DIALOG_CANCEL, null)
				.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(ok);
			}
		});
		return dialog;
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
	}

	static byte[] readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	static byte[] readFile(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			return readStream(in);
		} finally {
			in.close();
		}
	}

	static boolean writeFile(File file, byte[] data) {
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
			return true;
		} catch (IOException e) {
			Util.log(e);
			return false;
		}
	}

	static String nz(String s) {
		return s == null ? "" : s;
	}

	/** A number from text ("1,200", "12.5"); 0 when it is none. */
	static double toDouble(String s) {
		try {
			return s == null ? 0 : Double.parseDouble(s.replace(",", "").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static boolean isNumber(String s) {
		try {
			Double.parseDouble(nz(s).replace(",", "").trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	static double round2(double d) {
		return BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	/** A whole number as a Long (so "120" stays "120" in NUMERIC columns), else a Double. */
	static Object numberObject(double d) {
		return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
	}

	static String number(double d) {
		return String.valueOf(numberObject(d));
	}

	/** "yyyy-MM-dd HH:mm:ss" or a text starting with "yyyy-MM-dd"; null when it is neither. */
	static Calendar calendar(String date) {
		if (date == null)
			return null;
		for (String format : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
			try {
				SimpleDateFormat f = new SimpleDateFormat(format, Locale.US);
				f.setLenient(false);
				Calendar c = Calendar.getInstance();
				c.setTime(f.parse(date.trim()));
				return c;
			} catch (Exception e) {
				// next format
			}
		}
		return null;
	}

	static void clearTime(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}
}
