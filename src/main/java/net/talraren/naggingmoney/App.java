package net.talraren.naggingmoney;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.widget.Button;
import android.widget.ImageView;

import com.github.orangegangsters.lollipin.lib.managers.AppLock;
import com.github.orangegangsters.lollipin.lib.managers.LockManager;

import eclipse.DB;
import eclipse.Util;
import eclipse.widget.BadgeView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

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
	public static final boolean SOCIAL_LOGIN = false;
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
	static String SERVER = "";
	static final String DEFAULT_SERVER = "http://127.0.0.1:8086";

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
		buildUrls(DEFAULT_SERVER);
	}

	// =============================================================================================
	// A: lifecycle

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
	// B: local users and accounts

	public static int getUserAcountCount() {
		return Util.parseInt(DB.getOne("SELECT COUNT(*) FROM [user] WHERE id <> 11"), 0);
	}

	/** The records (expense, income, transfer) of the current user. */
	public static int getUserPostListCount() {
		return Util.parseInt(DB.getOne(sql("SELECT COUNT(*) FROM post_list WHERE user_id=? AND type IN (1,3,4)", UserId)), 0);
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
		return nz(DB.getOne(sql("SELECT id FROM [user] WHERE [" + type + "]=? AND id <> 11", email)));
	}

	static boolean socialColumn(String type) {
		ArrayList fields = DB.getAllField("user");
		return ("google".equals(type) || "facebook".equals(type)) && fields != null && fields.contains(type);
	}

	/** Gives a user without accounts the default ones; true when it did. */
	public static boolean insertDefaultAccount() {
		if (Util.parseInt(DB.getOne(sql("SELECT COUNT(*) FROM account WHERE user_id=?", UserId)), 0) > 0)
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
		String name = DB.getOne(sql("SELECT name FROM account WHERE user_id=? AND " + flag + "=1 ORDER BY sort ASC LIMIT 1", UserId));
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
	// D: records, balances, summaries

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
		ArrayList rows = DB.getAll(sql("SELECT id, content FROM post_list WHERE user_id=? AND type IN (1,3) AND (item_type IS NULL OR item_type='' OR item_type='0')", UserId));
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
			DB.exec("UPDATE post_list SET currency=IFNULL((SELECT a.currency FROM account a WHERE a.user_id=post_list.user_id "
					+ "AND a.name=(CASE WHEN post_list.type=3 THEN post_list.dest ELSE post_list.src END)), '') WHERE type IN (1,3,4)");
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
			total = DB.getOne(sql("SELECT SUM(money2) FROM post_list WHERE user_id=? AND type=?", UserId, type));
		else
			total = DB.getOne(sql("SELECT SUM(money2) FROM post_list WHERE user_id=? AND type=? AND date>=? AND date<=?",
					UserId, type, range[0] + " 00:00:00", range[1] + " 23:59:59"));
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
		return new String[]{ymd(begin), ymd(end)};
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
		ArrayList days = DB.getCol(sql("SELECT DISTINCT substr(date,1,10) FROM post_list WHERE user_id=? AND year=? AND type IN (1,3,4)", UserId, year));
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
	// E: keywords and item types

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
		return nz(DB.getOne(sql("SELECT item_type FROM keyword WHERE name=? LIMIT 1", keyword)));
	}

	/** The item name found in content, or "". */
	public static String getMatchItemName(String content) {
		return nz(match("item", content, "name"));
	}

	/** The item type of an item name, "" when it is not known. */
	public static String getItemType(String name) {
		if (name == null || name.isEmpty())
			return "";
		return nz(DB.getOne(sql("SELECT item_type FROM item WHERE name=? LIMIT 1", name)));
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
	// F: currency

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
		double rateFrom = toDouble(DB.getOne(sql("SELECT currency FROM currency WHERE name=? LIMIT 1", from)));
		double rateTo = toDouble(DB.getOne(sql("SELECT currency FROM currency WHERE name=? LIMIT 1", to)));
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
				: DB.getOne(sql("SELECT currency FROM account WHERE user_id=? AND name=? LIMIT 1", userId, accountName));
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
		return nz(DB.getOne(sql("SELECT name FROM currency WHERE tw=? LIMIT 1", nz(label))));
	}

	/** Code to label; null or "" is the default currency. */
	public static String getCurrencyString(String code) {
		if (code == null || code.isEmpty())
			code = getDefaultCurrency();
		return nz(DB.getOne(sql("SELECT tw FROM currency WHERE name=? LIMIT 1", code)));
	}

	// =============================================================================================
	// G: roles, replies, budget counters

	/** Makes sure the current user has a config_role row for each role. */
	public static void initConfigRole() {
		for (int kind = 1; kind < ROLE_NAMES.length; kind++)
			insertRole(kind, ROLE_NAMES[kind]);
		insertRole(999, "開發者");
	}

	static void insertRole(int kind, String name) {
		if (DB.getOne(sql("SELECT id FROM config_role WHERE user_id=? AND kind=?", UserId, kind)).isEmpty())
			DB.exec("INSERT INTO config_role (user_id, kind, name, nickname) VALUES (?,?,?,?)", new Object[]{UserId, kind, name, DEFAULT_NICKNAME});
	}

	/** Makes sure the current user has the budget reminder counters. */
	public static void initConfigUser() {
		for (String type : new String[]{"budget", "budget_close"})
			for (String key : new String[]{"day", "week", "month"})
				if (DB.getOne(sql("SELECT id FROM config_user WHERE user_id=? AND type=? AND key_1=?", UserId, type, key)).isEmpty())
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
		return nz(DB.getOne(sql("SELECT " + column + " FROM config_role WHERE user_id=? AND kind=? LIMIT 1", UserId, Util.parseInt(kind, 0))));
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
		return nz(DB.getOne(sql("SELECT setting FROM config WHERE name=? LIMIT 1", nz(name))));
	}

	// =============================================================================================
	// C: server and network

	/** Points every address at the server of the "server" setting. */
	public static void setServerPort() {
		String server = Util.getAppConfigString("server", "");
		buildUrls(server == null || server.isEmpty() ? DEFAULT_SERVER : server);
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

	/** True when the server answers within a second (it is asked from the UI thread). */
	public static boolean checkServerAlive() {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(SERVER + "/alive").openConnection();
			c.setConnectTimeout(1000);
			c.setReadTimeout(1000);
			int code = c.getResponseCode();
			c.disconnect();
			return code == 200;
		} catch (Exception e) {
			return false;
		}
	}

	public static String checkSocial(String type, String email) {
		return "";
	}

	public static void connectUser(String type, String email, Handler done) {
	}

	public static void showWebView(Activity activity, String url) {
		Util.showWebView(url);
	}

	public static void putDeviceInfo() {
	}

	public static void putUserInfo(String state) {
	}

	public static void getAdConfig() {
	}

	public static void getCurrencyLatest() {
	}

	public static void getConfig() {
	}

	public static void getKeyword() {
	}

	public static void getReply() {
	}

	public static void getItem() {
	}

	public static void getReplyDaily() {
	}

	public static void getSync() {
	}

	public static void putSync() {
	}

	// =============================================================================================
	// H: backup, restore, export, schema

	public static void backupToSD() {
	}

	public static void backupToServer() {
	}

	public static void autoBackup() {
	}

	public static void restoreBackup(String path, boolean newFormat) {
	}

	public static void restoreBackupCWMoney(String path) {
	}

	public static void restoreFromServer() {
	}

	public static void saveReportToSD() {
	}

	/** The bundled database already has every table and column the code uses. */
	public static boolean checkDatabaseNeedUpgrade() {
		return false;
	}

	public static void upgradeDatabseSchema(Handler done) {
		done.sendEmptyMessage(0);
	}

	public static void postUpgradeDatabseSchema() {
	}

	// =============================================================================================
	// I: images

	public static void handleEasyImage(int requestCode, int resultCode, Intent data, Activity activity) {
	}

	public static void setPicThumbnail(ImageView view, String photo, int width, int height) {
		if (Util.fileExists(getPicPath(photo)))
			view.setImageBitmap(Util.decodeSampledBitmap(getPicPath(photo), width, height));
	}

	public static String getPicPath(String photo) {
		return photo;
	}

	public static void saveBackgroundImage(Bitmap bitmap) {
	}

	public static ArrayList getIntroduce() {
		return new ArrayList();
	}

	// =============================================================================================
	// J: schedules, alarms, lock

	public static void runSchedule() {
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
			date = now();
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
		return name.isEmpty() || !DB.getOne(sql("SELECT id FROM account WHERE user_id=? AND name=?", UserId, name)).isEmpty();
	}

	public static void updateAlerm(Context context) {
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
	// K: e-invoices

	public static boolean getQRCodeDetail(String qr) {
		return false;
	}

	/** First and last day of an invoice term: "11304" (ROC year, even month) is 2024-03-01 .. 2024-04-30. */
	public static ArrayList getInvTermBeginEnd(String term) {
		ArrayList al = new ArrayList();
		int year = Util.parseInt(term.substring(0, term.length() - 2), 0) + 1911;
		int month = Util.parseInt(term.substring(term.length() - 2), 2);
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 2, 1);
		al.add(ymd(c));
		c.add(Calendar.MONTH, 2);
		c.add(Calendar.DATE, -1);
		al.add(ymd(c));
		return al;
	}

	public static void checkWinningList(String term, boolean showResult) {
	}

	// =============================================================================================
	// helpers

	/**
	 * sql with each ? replaced by its value, quoted as eclipse.DB quotes values (DB reads take no
	 * bound arguments; its writes do, and the writes here use them).
	 */
	static String sql(String sql, Object... args) {
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '?' && n < args.length) {
				Object value = args[n++];
				sb.append(value instanceof Number ? value.toString() : DatabaseUtils.sqlEscapeString(String.valueOf(value)));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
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

	static String ymd(Calendar c) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}
