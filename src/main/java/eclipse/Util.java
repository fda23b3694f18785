/*
 * Static helpers that share process-wide state: the Activity and application context set by
 * setActivity, a billing processor, an analytics tracker, a media player and a Handler on the main
 * looper. Many methods read _context or _activity, so setActivity has to run before them; dialogs
 * are built on the Activity, while toasts, settings and resources use the application context.
 * Toasts, sound and dialogs requested from worker threads are posted to the main looper, while
 * getURL called on the main thread hands the request to a new thread and waits. Date text goes
 * through getDate to a Date and back through getDateFormat, both with Locale.US.
 */
package eclipse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers of the library. init() (or setActivity()) hands over the current Activity: dialogs
 * and toasts show on it, settings are the app's default SharedPreferences (the file its preference
 * screens write). Dates are "yyyy-MM-dd" (FORMAT_DATE) or "yyyy-MM-dd HH:mm:ss" (FORMAT_DATETIME)
 * strings, months are 1-based, weeks start on Sunday.
 */
public class Util {

	/**
	 * Gates log(); while it is false, log writes nothing to Logcat.
	 */
	public static boolean DEBUG = false;
	/**
	 * Button labels of the dialogs built here; public and non-final, so an app can replace them
	 * before it shows any dialog.
	 */
	public static String DIALOG_OK = "確定";
	public static String DIALOG_CANCEL = "取消";
	public static String DIALOG_CLOSE = "關閉";
	public static String FORMAT_DATE = "yyyy-MM-dd";
	public static String FORMAT_DATETIME = "yyyy-MM-dd HH:mm:ss";
	/** When true, the next setViewData(ViewGroup, int[], String[], Map) leaves ImageViews alone. */
	public static boolean SETVIEWDATA_IMAGEVIEW_SKIP = false;

	private static final String TAG = "Util";
	/**
	 * Connect and read timeout in milliseconds for each request; getURL on the main thread waits
	 * up to twice this plus one second, 31000 ms.
	 */
	private static final int HTTP_TIMEOUT = 15000;
	/**
	 * The last Activity handed to setActivity; kept until replaced, so dialogs open on that
	 * screen.
	 */
	private static Activity _activity = null;
	/**
	 * Application context of the same Activity; it outlives the screen, so settings, toasts and
	 * resources keep working after it closes.
	 */
	private static Context _context = null;
	private static BillingProcessor bp = null;
	/**
	 * Set only by the current processor's onBillingInitialized and cleared whenever a new
	 * processor is made.
	 */
	private static boolean readyToPurchase = false;
	private static Tracker tracker = null;
	private static MediaPlayer player = null;
	/**
	 * Time of the press that started the current two-second window; 0 before the first press.
	 */
	private static long backPressedAt = 0;
	/**
	 * Created at class load with the main looper, so posts land on the UI thread whichever thread
	 * first touches Util.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	// ---------------------------------------------------------------- app

	static public void init(Activity activity) {
		// Must come before any helper that reads _context or _activity.
		setActivity(activity);
	}

	static public void setActivity(Activity activity) {
		_activity = activity;
		_context = activity.getApplicationContext();
	}

	static public void log(Object o) {
		// String.valueOf lets null and exception objects be logged as text.
		if (DEBUG)
			Log.d(TAG, String.valueOf(o));
	}

	static public void startActivity(Activity activity, Class cls) {
		activity.startActivity(new Intent(activity, cls));
	}

	/** Back pressed twice within 2 seconds finishes the current activity; the first press tells so. */
	static public void doubleBackCloseApp(String message) {
		long now = System.currentTimeMillis();
		// Example: a first press at time T toasts; a press at T+1500 ms finishes the activity,
		// while one at T+2500 ms only toasts again and restarts the window.
		if (now - backPressedAt < 2000) {
			_activity.finish();
		} else {
			backPressedAt = now;
			showToast(message != null ? message : "再按一次返回鍵離開");
		}
	}

	static public int getVersionCode() {
		try {
			// 0 when the package lookup fails, including when _context is still null and the call
			// throws.
			return _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	static public String getVersionName() {
		try {
			String name = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
			// A manifest without versionName gives null; it and a failed lookup both come back as
			// "".
			return name == null ? "" : name;
		} catch (Exception e) {
			return "";
		}
	}

	/** Logs the SHA-1 key hash of each signing certificate (what Facebook/Google sign-in setups ask for). */
	static public void getSignatures() {
		try {
			PackageInfo info = _context.getPackageManager().getPackageInfo(_context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Each certificate gets a SHA-1 digest in Base64 without line breaks; the result is
			// only logged, so DEBUG must be true to see it.
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				log("KeyHash:" + Base64.encodeToString(md.digest(), Base64.NO_WRAP));
			}
		} catch (Exception e) {
			log(e);
		}
	}

	// ---------------------------------------------------------------- app config

	static private SharedPreferences prefs() {
		// Read afresh on each call from the package's default preferences file.
		return PreferenceManager.getDefaultSharedPreferences(_context);
	}

	static public boolean hasAppConfig(String key) {
		return prefs().contains(key);
	}

	static public boolean getAppConfigBoolean(String key) {
		return getAppConfigBoolean(key, false);
	}

	static public boolean getAppConfigBoolean(String key, boolean def) {
		// getAll() avoids the ClassCastException getBoolean throws when the key holds another
		// type; e.g. the String "TRUE", the String "1" and the int 3 all give true.
		Object v = prefs().getAll().get(key);
		if (v instanceof Boolean)
			return (Boolean) v;
		if (v instanceof Number)
			return ((Number) v).intValue() != 0;
		if (v instanceof String)
			return v.equals("1") || ((String) v).equalsIgnoreCase("true");
		return def;
	}

	static public int getAppConfigInt(String key) {
		return getAppConfigInt(key, 0);
	}

	/** Reads ints whether they were stored as ints or as strings (ListPreference, setAppConfigString). */
	static public int getAppConfigInt(String key, int def) {
		// Example: stored "12" gives 12, "3.7" gives 3 through parseInt's double fallback, true
		// gives 1, and a missing key gives def.
		Object v = prefs().getAll().get(key);
		if (v instanceof Number)
			return ((Number) v).intValue();
		if (v instanceof Boolean)
			return (Boolean) v ? 1 : 0;
		if (v instanceof String)
			return parseInt((String) v, def);
		return def;
	}

	static public String getAppConfigString(String key) {
		return getAppConfigString(key, "");
	}

	static public String getAppConfigString(String key, String def) {
		Object v = prefs().getAll().get(key);
		// Any stored type comes back as text, e.g. int 5 as "5" and true as "true"; only a missing
		// key gives def.
		return v == null ? def : String.valueOf(v);
	}

	static public void setAppConfigBoolean(String key, boolean value) {
		// apply() updates the in-memory values at once and writes to disk in the background, so a
		// read right after sees the new value.
		prefs().edit().putBoolean(key, value).apply();
	}

	static public void setAppConfigInt(String key, int value) {
		prefs().edit().putInt(key, value).apply();
	}

	static public void setAppConfigString(String key, String value) {
		prefs().edit().putString(key, value).apply();
	}

	/** True the first time it is asked for this key, false ever after. */
	static public boolean isFirstRun(String key) {
		// The prefix keeps these markers apart from the app's own setting keys.
		String name = "first_run_" + key;
		if (prefs().getBoolean(name, false))
			return false;
		// Written before returning true, so a second call in the same run already gets false.
		prefs().edit().putBoolean(name, true).apply();
		return true;
	}

	static public boolean isAppFirstRun() {
		return isFirstRun("app");
	}

	// ---------------------------------------------------------------- dates

	static private final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};

	static private Calendar calendar(Date date) {
		// A null date leaves the calendar at the current moment, so a helper given unparsable text
		// ends up working on now.
		Calendar c = Calendar.getInstance();
		if (date != null)
			c.setTime(date);
		return c;
	}

	static private String format(Calendar c, String fmt) {
		return getDateFormat(c.getTime(), fmt);
	}

	/** Parses "yyyy-MM-dd[ HH:mm[:ss]]"; null when the text is empty or not a date. */
	static public Date getDate(String date) {
		if (date == null)
			return null;
		date = date.trim();
		for (String pattern : DATE_PATTERNS) {
			// Patterns are picked by length: 16 characters are only tried as yyyy-MM-dd HH:mm,
			// while 19 and 10 characters try the dash form first and the slash form after.
			if (date.length() != pattern.length())
				continue;
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
				// Non-lenient, so month 13 or day 32 fails instead of rolling over; a single-digit
				// month already fails the length check.
				sdf.setLenient(false);
				return sdf.parse(date);
			} catch (Exception e) {
			}
		}
		return null;
	}

	/** month is 1-based. */
	static public Date getDate(int year, int month, int day) {
		Calendar c = calendar(null);
		// clear() zeroes the time fields, so the result is local midnight; month - 1 gives
		// Calendar's 0-based month, and the lenient calendar turns day 0 into the last day of the
		// month before.
		c.clear();
		c.set(year, month - 1, day);
		return c.getTime();
	}

	static public String getDateFormat(Date date, String fmt) {
		if (date == null)
			return "";
		// A new formatter on each call, since SimpleDateFormat is not thread-safe and these
		// helpers may run on several threads; a null date gives "".
		return new SimpleDateFormat(fmt, Locale.US).format(date);
	}

	static public String getDateFormat(String date, String fmt) {
		// Text that getDate rejects gives "".
		return getDateFormat(getDate(date), fmt);
	}

	static public String getDateFormat(String fmt) {
		return getDateFormat(new Date(), fmt);
	}

	static public String getNow() {
		return getDateFormat(FORMAT_DATETIME);
	}

	static public String getToday() {
		return getDateFormat(FORMAT_DATE);
	}

	static public Date addDate(Date date, int days) {
		return addDate(date, Calendar.DATE, days);
	}

	static public Date addDate(Date date, int field, int amount) {
		Calendar c = calendar(date);
		// Calendar.add carries over, e.g. one day after a month's last day is the 1st of the next
		// month.
		c.add(field, amount);
		return c.getTime();
	}

	static public Date addDate(String date, int field, int amount) {
		// Unparsable text counts from now, because getDate gives null and calendar(null) is the
		// current time.
		return addDate(getDate(date), field, amount);
	}

	static public String addDate2(String date, int days) {
		return addDate2(date, Calendar.DATE, days);
	}

	static public String addDate2(String date, int field, int amount) {
		// Only the date part is returned; the time of a date-and-time input is dropped.
		return getDateFormat(addDate(date, field, amount), FORMAT_DATE);
	}

	static public Date subDate(Date date, int days) {
		return addDate(date, -days);
	}

	/** The result keeps the form of the input: a date, or a date and time. */
	static public String subDate(String date, int days) {
		// More than 10 trimmed characters means a time was given, so the result keeps yyyy-MM-dd
		// HH:mm:ss; a null or unparsable date counts from now, as in addDate.
		String fmt = date != null && date.trim().length() > 10 ? FORMAT_DATETIME : FORMAT_DATE;
		return getDateFormat(addDate(date, Calendar.DATE, -days), fmt);
	}

	static public int getYear() {
		return getYear(new Date());
	}

	static public int getYear(Date date) {
		return calendar(date).get(Calendar.YEAR);
	}

	static public int getMonth() {
		return getMonth(new Date());
	}

	static public int getMonth(Date date) {
		// +1 turns Calendar's 0-based month into 1..12.
		return calendar(date).get(Calendar.MONTH) + 1;
	}

	static public int getDay(Date date) {
		return calendar(date).get(Calendar.DATE);
	}

	static public int getDay(String date) {
		// Unparsable text gives today's day of the month, through calendar(null).
		return getDay(getDate(date));
	}

	/** Calendar.DAY_OF_WEEK: 1 = Sunday ... 7 = Saturday. */
	static public int getWeekDay(Date date) {
		return calendar(date).get(Calendar.DAY_OF_WEEK);
	}

	static public int getWeekDay(String date) {
		return getWeekDay(getDate(date));
	}

	/** 1 = Monday ... 7 = Sunday. */
	static public int getWeekDay2() {
		return getWeekDay2(new Date());
	}

	static public int getWeekDay2(Date date) {
		// Moves Sunday=1..Saturday=7 to Monday=1..Sunday=7: Sunday gives (1+5)%7+1 = 7, Monday (2)
		// gives 0+1 = 1, Saturday (7) gives 5+1 = 6.
		return (getWeekDay(date) + 5) % 7 + 1;
	}

	static public int getWeekDay2(String date) {
		return getWeekDay2(getDate(date));
	}

	/** Label of a getWeekDay number. */
	static public String getWeekStr(int weekDay) {
		// Takes the weekDay-th character of the label text; a number outside 1..7 gives "".
		return weekDay >= 1 && weekDay <= 7 ? "日一二三四五六".substring(weekDay - 1, weekDay) : "";
	}

	/** Label of a getWeekDay2 number. */
	static public String getWeekStr2(int weekDay) {
		return weekDay >= 1 && weekDay <= 7 ? "一二三四五六日".substring(weekDay - 1, weekDay) : "";
	}

	/** The Sunday that starts week 1 of the year (the week holding January 1st). */
	static private Calendar firstWeek(int year) {
		Calendar c = calendar(getDate(year, 1, 1));
		// SUNDAY is 1, so a Wednesday (4) moves 1-4 = -3 days back; a January 1st that is a Sunday
		// stays where it is.
		c.add(Calendar.DATE, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
		return c;
	}

	/** Week of this year, weeks starting on Sunday, week 1 holding January 1st; late December goes on to 53. */
	static public int getWeekOfYear() {
		// Today at midnight, parsed again from its yyyy-MM-dd text, so both ends of the difference
		// are midnights.
		Calendar today = calendar(getDate(getToday()));
		// Rounding absorbs a daylight-saving hour between the two midnights, which would otherwise
		// lose a day at the division by 86400000 ms; days 0..6 give week 1, day 7 gives week 2.
		long days = Math.round((today.getTimeInMillis() - firstWeek(today.get(Calendar.YEAR)).getTimeInMillis()) / 86400000.0);
		return (int) (days / 7) + 1;
	}

	/** [Sunday, Saturday] of that week of the year, as getWeekOfYear counts weeks (0 is the week before week 1). */
	static public ArrayList getWeekBeginEnd(int year, int weekOfYear, String fmt) {
		Calendar c = firstWeek(year);
		// Example: week 3 starts 14 days after the Sunday of week 1 and ends 6 days later, on its
		// Saturday.
		c.add(Calendar.DATE, (weekOfYear - 1) * 7);
		ArrayList al = new ArrayList();
		al.add(format(c, fmt));
		c.add(Calendar.DATE, 6);
		al.add(format(c, fmt));
		return al;
	}

	static public String getFirstDayOfWeek(String fmt) {
		Calendar c = calendar(new Date());
		// Moves back to this week's Sunday; the same step toward SATURDAY below moves forward,
		// e.g. from Thursday (5) by 7-5 = 2 days.
		c.add(Calendar.DATE, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
		return format(c, fmt);
	}

	static public String getLastDayOfWeek(String fmt) {
		Calendar c = calendar(new Date());
		c.add(Calendar.DATE, Calendar.SATURDAY - c.get(Calendar.DAY_OF_WEEK));
		return format(c, fmt);
	}

	static public String getFirstDayOfMonth(String fmt) {
		return getFirstDayOfMonth(getYear(), getMonth(), fmt);
	}

	static public String getFirstDayOfMonth(int year, int month, String fmt) {
		return getDateFormat(getDate(year, month, 1), fmt);
	}

	static public String getLastDayOfMonth(String fmt) {
		return getLastDayOfMonth(getYear(), getMonth(), fmt);
	}

	static public String getLastDayOfMonth(int year, int month, String fmt) {
		Calendar c = calendar(getDate(year, month, 1));
		// getActualMaximum gives the month's real length, 28 or 29 for February.
		c.set(Calendar.DATE, c.getActualMaximum(Calendar.DATE));
		return format(c, fmt);
	}

	static public String getFirstDayOfYear(int year, String fmt) {
		return getDateFormat(getDate(year, 1, 1), fmt);
	}

	static public String getLastDayOfYear(int year, String fmt) {
		return getDateFormat(getDate(year, 12, 31), fmt);
	}

	/** Every day from date1 to date2, both included. */
	static public ArrayList getDateRange(String date1, String date2, String fmt) {
		ArrayList al = new ArrayList();
		Date end = getDate(date2);
		Calendar c = calendar(getDate(date1));
		// An unparsable date2 or a date1 later than date2 gives an empty list; an unparsable date1
		// starts from the current moment.
		while (end != null && !c.getTime().after(end)) {
			al.add(format(c, fmt));
			c.add(Calendar.DATE, 1);
		}
		return al;
	}

	/** The dates from date up to today that fall on that day of the month (the month's last day when shorter). */
	static public ArrayList getMatchMonthDay(String date, int day) {
		ArrayList al = new ArrayList();
		Date start = getDate(date);
		if (start == null)
			return al;
		Date today = new Date();
		Calendar c = calendar(start);
		// Walks from the 1st of each month so adding a month cannot shift the day; day 31 in
		// February picks its 28th or 29th.
		c.set(Calendar.DATE, 1);
		while (!c.getTime().after(today)) {
			Calendar d = (Calendar) c.clone();
			d.set(Calendar.DATE, Math.min(day, d.getActualMaximum(Calendar.DATE)));
			// Drops the first month's match when it lies before start and the current month's when
			// it lies after today.
			if (!d.getTime().before(start) && !d.getTime().after(today))
				al.add(format(d, FORMAT_DATE));
			c.add(Calendar.MONTH, 1);
		}
		return al;
	}

	/** True when the date is today or earlier. */
	static public boolean isDateArrived(String date) {
		Date d = getDate(date);
		// Date-only text parses as midnight, so today itself counts as arrived; unparsable text
		// gives false.
		return d != null && !d.after(new Date());
	}

	static public boolean isSameDay(Date date1, Date date2) {
		if (date1 == null || date2 == null)
			return false;
		Calendar c1 = calendar(date1), c2 = calendar(date2);
		// Year plus day of the year identifies a calendar day in the default time zone.
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}

	// ---------------------------------------------------------------- dialogs, toasts, keyboard

	static private boolean onMainThread() {
		// True on the UI thread, the only thread that may touch views and dialogs.
		return Looper.myLooper() == Looper.getMainLooper();
	}

	static private void runOnMain(Runnable r) {
		// Runs at once on the main thread to keep call order; from other threads the work is
		// queued there.
		if (onMainThread())
			r.run();
		else
			mainHandler.post(r);
	}

	static private AlertDialog show(final AlertDialog.Builder builder) {
		if (onMainThread())
			return builder.show();
		mainHandler.post(new Runnable() {
			public void run() {
				builder.show();
			}
		});
		// The dialog does not exist yet when posted, so a caller on another thread gets null and
		// cannot dismiss or change it.
		return null;
	}

	static private AlertDialog.Builder builder(String title) {
		// Built on _activity, since a dialog needs an Activity window; an application context
		// cannot show one.
		AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		// An empty title is left unset, so the dialog has no title area.
		if (title != null && !title.isEmpty())
			builder.setTitle(title);
		return builder;
	}

	/** Shown on the current activity; from another thread it is posted and null is returned. */
	static public AlertDialog showAlert(String message) {
		return showAlert("", message);
	}

	static public AlertDialog showAlert(String title, String message) {
		return show(builder(title).setMessage(message).setPositiveButton(DIALOG_OK, null));
	}

	static public AlertDialog showAlert(String title, String[] items, DialogInterface.OnClickListener listener) {
		return show(builder(title).setItems(items, listener));
	}

	static public void showAlertMultiChoice(String title, String[] items, String[] checked, DialogInterface.OnClickListener ok) {
		List checkedList = Arrays.asList(checked);
		final boolean[] flags = new boolean[items.length];
		// An item starts checked when an equal string appears in checked.
		for (int i = 0; i < items.length; i++)
			flags[i] = checkedList.contains(items[i]);
		AlertDialog dialog = show(builder(title).setMultiChoiceItems(items, flags, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Each tap is copied into flags, the array that becomes the list's tag below.
				flags[which] = isChecked;
			}
		}).setPositiveButton(DIALOG_OK, ok).setNegativeButton(DIALOG_CANCEL, null));
		// flags holds every item's state, rows that were never shown included
		if (dialog != null)
			dialog.getListView().setTag(flags);
	}

	/** The checked items of a dialog made by showAlertMultiChoice, in list order. */
	static public ArrayList getAlertMultiChoiceCheckedItem(DialogInterface dialog) {
		ArrayList al = new ArrayList();
		ListView listView = ((AlertDialog) dialog).getListView();
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		// Uses the flags tag when present; a dialog without it, such as one posted from another
		// thread, falls back to the list's checked positions.
		Object flags = listView.getTag();
		for (int i = 0; i < listView.getCount(); i++) {
			if (flags instanceof boolean[] ? ((boolean[]) flags)[i] : checked.get(i))
				al.add(String.valueOf(listView.getItemAtPosition(i)));
		}
		return al;
	}

	static public void showConfirm(String message, DialogInterface.OnClickListener ok) {
		showConfirm("", message, ok, null);
	}

	static public void showConfirm(String title, String message, DialogInterface.OnClickListener ok) {
		showConfirm(title, message, ok, null);
	}

	/**
	 * A null cancel listener still makes the button close the dialog.
	 */
	static public void showConfirm(String title, String message, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
		show(builder(title).setMessage(message).setPositiveButton(DIALOG_OK, ok).setNegativeButton(DIALOG_CANCEL, cancel));
	}

	static public void showInput(String title, String message, String def, DialogInterface.OnClickListener ok) {
		showInput(title, message, def, InputType.TYPE_CLASS_TEXT, ok);
	}

	/** A dialog with one text field; getInputValue reads it back in the OK listener. */
	static public void showInput(String title, String message, String def, int inputType, DialogInterface.OnClickListener ok) {
		EditText editText = new EditText(_activity);
		// A fixed id lets getInputValue find the field in the dialog without keeping a reference
		// to it.
		editText.setId(android.R.id.edit);
		editText.setInputType(inputType);
		editText.setText(def);
		AlertDialog.Builder builder = builder(title).setView(editText)
				.setPositiveButton(DIALOG_OK, ok).setNegativeButton(DIALOG_CANCEL, null);
		if (message != null)
			builder.setMessage(message);
		show(builder);
	}

	static public String getInputValue(DialogInterface dialog) {
		EditText editText = (EditText) ((Dialog) dialog).findViewById(android.R.id.edit);
		// "" when the dialog holds no such field.
		return editText == null ? "" : editText.getText().toString();
	}

	/** Opens at the given "yyyy-MM-dd" date, or today when it is empty or not a date. */
	static public void showDate(String date, DatePickerDialog.OnDateSetListener listener) {
		// Calendar's 0-based month goes straight to DatePickerDialog, which also counts months
		// from 0, as does the month its listener receives.
		Calendar c = calendar(getDate(date));
		new DatePickerDialog(_activity, listener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)).show();
	}

	static public Dialog showListView(String title, String[] items, AdapterView.OnItemClickListener listener) {
		ListView listView = new ListView(_activity);
		listView.setAdapter(new ArrayAdapter<String>(_activity, android.R.layout.simple_list_item_1, items));
		if (listener != null)
			listView.setOnItemClickListener(listener);
		return show(builder(title).setView(listView).setNegativeButton(DIALOG_CLOSE, null));
	}

	static public ProgressDialog showProgress(String title, String message) {
		// Shown directly rather than through show(), so this has to be called on the main thread.
		return ProgressDialog.show(_activity, title, message);
	}

	static public void showWebView(String url) {
		showWebView("", url);
	}

	static public void showWebView(String title, String url) {
		WebView webView = new WebView(_activity);
		setWebViewSettings(webView);
		loadURL(webView, url);
		// The page starts loading before the dialog appears.
		show(builder(title).setView(webView).setNegativeButton(DIALOG_CLOSE, null));
	}

	static private void toast(final String message, final int duration) {
		runOnMain(new Runnable() {
			public void run() {
				// Built on the application context, so the toast does not depend on the current
				// activity being alive.
				Toast.makeText(_context, message, duration).show();
			}
		});
	}

	static public void showToast(String message) {
		toast(message, Toast.LENGTH_SHORT);
	}

	static public void showToastLong(String message) {
		toast(message, Toast.LENGTH_LONG);
	}

	static public void hideKeyboard() {
		// Without an activity there is no window to take the token from.
		if (_activity == null)
			return;
		View view = _activity.getCurrentFocus();
		// With no focused view, the decor view's token still identifies the window.
		if (view == null)
			view = _activity.getWindow().getDecorView();
		InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	static public void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard, so a keyboard already showing is hidden.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	static public void showKeyboard(View view) {
		// Focus comes first because showSoftInput acts on the view that has input focus.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/** Camera or gallery chooser; the picture comes back to the fragment's onActivityResult (EasyImage.handleActivityResult). */
	static public void showEasyImageMenu(Fragment fragment) {
		pl.aprilapps.easyphotopicker.EasyImage.openChooser(fragment, "選擇圖片", 0);
	}

	// ---------------------------------------------------------------- views, menus, fragments

	static public int dp2px(int dp) {
		// Rounded to the nearest pixel, e.g. 24 dp at density 2.0 gives 48 px and 10 dp at 1.5
		// gives 15.
		return Math.round(dp * _context.getResources().getDisplayMetrics().density);
	}

	static public int convertDpToPx(int dp) {
		return dp2px(dp);
	}

	static public int getDisplayWidth() {
		return _context.getResources().getDisplayMetrics().widthPixels;
	}

	static public int getDisplayHeight() {
		return _context.getResources().getDisplayMetrics().heightPixels;
	}

	static public int generateViewId() {
		return View.generateViewId();
	}

	/** Black or white, whichever reads better on that background. */
	static public int getContrastColor3(int color) {
		// Weighted brightness of the 0..255 channels; pure red gives 0.299 * 255 ≈ 76, under 128,
		// so white is chosen.
		double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
		return luminance > 128 ? Color.BLACK : Color.WHITE;
	}

	static public int getResourceId(Context context, String type, String name) {
		// 0 when no resource has that name and type.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/** A drawable (or mipmap) of the app by resource name; null when there is none. */
	static public Drawable getDrawable(String name) {
		int id = getResourceId(_context, "drawable", name);
		// The mipmap lookup runs only when no drawable has the name.
		if (id == 0)
			id = getResourceId(_context, "mipmap", name);
		return id == 0 ? null : ContextCompat.getDrawable(_context, id);
	}

	/** The title with the icon drawn before it. */
	static public CharSequence getPageTitle(String title, Drawable icon) {
		if (icon == null)
			return title;
		// A drawable without intrinsic size reports -1 and gets 24 dp per side instead.
		int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : dp2px(24);
		int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : dp2px(24);
		icon.setBounds(0, 0, w, h);
		SpannableString s = new SpannableString("  " + title);
		// The image span replaces the first of the two leading spaces; the second stays as the gap
		// before the title.
		s.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}

	static public void setViewHeight(View view, int height) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// A view that is not yet in a layout has no params; the new ones fill the parent's width.
		if (lp == null)
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		lp.height = height;
		view.setLayoutParams(lp);
	}

	static public void setViewWidth(View view, int width) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp == null)
			lp = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.width = width;
		view.setLayoutParams(lp);
	}

	static public void keepScreenOn(Activity activity, boolean on) {
		if (on)
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	static public void setFullScreen(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// IMMERSIVE_STICKY brings the bars back only briefly on a swipe; HIDE_NAVIGATION alone
		// would restore them at the first touch.
		activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/** Titles of the menu's items in order (the items of sub-menus in place of their parent), trimmed. */
	static public ArrayList getMenuTitleArray(Menu menu) {
		ArrayList al = new ArrayList();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Sub-menus are walked depth first, and the parent item's own title is left out of the
			// list.
			if (item.hasSubMenu())
				al.addAll(getMenuTitleArray(item.getSubMenu()));
			else
				al.add(item.getTitle() == null ? "" : item.getTitle().toString().trim());
		}
		return al;
	}

	static public void uncheckMenu(Menu menu) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			item.setChecked(false);
			// Recurses so items of nested sub-menus are cleared as well.
			if (item.hasSubMenu())
				uncheckMenu(item.getSubMenu());
		}
	}

	/** Hides the items at the given indexes (a csv such as "1" or "0,2"). */
	static public void hideMenu(Menu menu, String which) {
		// Indexes count top-level items only; non-numbers and out-of-range values are skipped,
		// e.g. "0,x,9" on a three-item menu hides item 0.
		for (Object index : toArrayList(which)) {
			int i = parseInt((String) index, -1);
			if (i >= 0 && i < menu.size())
				menu.getItem(i).setVisible(false);
		}
	}

	/**
	 * Shows the fragment in the container: added the first time, then only shown again, while the
	 * container's other fragments are hidden (their state and views stay; onHiddenChanged tells them).
	 */
	static public void switchSupportFragment(FragmentActivity activity, int containerId, Fragment fragment) {
		FragmentManager fm = activity.getSupportFragmentManager();
		FragmentTransaction t = fm.beginTransaction();
		for (Fragment f : fm.getFragments()) {
			// Only fragments in the same container are hidden; fragments elsewhere in the activity
			// and already hidden ones are left alone.
			if (f != null && f != fragment && f.getId() == containerId && !f.isHidden())
				t.hide(f);
		}
		if (fragment.isAdded())
			t.show(fragment);
		else
			t.add(containerId, fragment);
		// commitAllowingStateLoss lets the switch happen after onSaveInstanceState, where commit
		// would throw, at the price of the change being lost on a state restore.
		t.commitAllowingStateLoss();
		// Runs the transaction now, so the fragment is added and visible when this returns.
		fm.executePendingTransactions();
	}

	/** The fragment shown in a container (dialog fragments aside). */
	static public Fragment getVisibleSupportFragment(FragmentActivity activity) {
		Fragment visible = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			// getId() is 0 for fragments not placed in a container; when several match, the last
			// in the manager's list wins.
			if (f != null && f.isAdded() && !f.isHidden() && f.getId() != 0)
				visible = f;
		}
		return visible;
	}

	static public MotionEvent getMotionEventFromMessage(Message msg) {
		// Reads the MotionEvent stored under key "e" in the message's Bundle.
		return (MotionEvent) msg.getData().getParcelable("e");
	}

	/** Passes the view's touches to the detector and lets the view handle them as before. */
	static public void setGestureDetector(View view, final GestureDetector detector) {
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				detector.onTouchEvent(event);
				// false leaves the touch to the view's own handling, such as clicks and scrolling.
				return false;
			}
		});
	}

	/** Adapter position of the row at that screen y; -1 when none. */
	static public int getItemPositionFromRawY(ListView listView, int rawY) {
		int[] loc = new int[2];
		listView.getLocationOnScreen(loc);
		// x just inside the left padding, y made relative to the list; pointToPosition gives
		// ListView.INVALID_POSITION (-1) off any row.
		return listView.pointToPosition(listView.getPaddingLeft() + 1, rawY - loc[1]);
	}

	/** The row view at that screen point; null when none. */
	static public View getItemFromRawPosition(ListView listView, int rawX, int rawY) {
		int[] loc = new int[2];
		Rect rect = new Rect();
		// Only attached children are checked, which are the rows currently on screen.
		for (int i = 0; i < listView.getChildCount(); i++) {
			View child = listView.getChildAt(i);
			child.getLocationOnScreen(loc);
			rect.set(loc[0], loc[1], loc[0] + child.getWidth(), loc[1] + child.getHeight());
			if (rect.contains(rawX, rawY))
				return child;
		}
		return null;
	}

	static public ArrayList createSwipeMenuItem(String[] titles, int[] icons, int textColor) {
		ArrayList al = new ArrayList();
		for (int i = 0; i < titles.length; i++) {
			SwipeMenuItem item = new SwipeMenuItem(_activity);
			item.setTitle(titles[i]);
			item.setTitleColor(textColor);
			// Each button is 80 dp wide; an icon id of 0 or a missing entry leaves it text only.
			item.setWidth(dp2px(80));
			if (icons != null && i < icons.length && icons[i] != 0)
				item.setIcon(icons[i]);
			al.add(item);
		}
		return al;
	}

	static public void setSwipeMenu(SwipeMenuListView listView, final ArrayList items) {
		listView.setMenuCreator(new SwipeMenuCreator() {
			public void create(SwipeMenu menu) {
				// The same SwipeMenuItem objects are added to each menu the library asks to be
				// created.
				for (Object item : items)
					menu.addMenuItem((SwipeMenuItem) item);
			}
		});
	}

	static public void setSpinnerItem(Spinner spinner, String csv, String selected, AdapterView.OnItemSelectedListener listener) {
		setSpinnerItem(spinner, toArray(csv), selected, listener);
	}

	/** Fills the spinner, selects the item equal to selected (if any) and attaches the listener. */
	static public void setSpinnerItem(Spinner spinner, String[] items, String selected, AdapterView.OnItemSelectedListener listener) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(spinner.getContext(), android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// No match, or a null selected, keeps the spinner's default first item.
		int index = Arrays.asList(items).indexOf(selected);
		if (index >= 0)
			spinner.setSelection(index);
		spinner.setOnItemSelectedListener(listener);
	}

	/** The text field shows no keyboard: a tap offers the csv's items, and the chosen one becomes its text. */
	static public void setEditTextItem(final EditText editText, String csv) {
		final String[] items = toArray(csv);
		editText.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Only the finger lifting opens the list, so one tap opens it once.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					showAlert("", items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							editText.setText(items[which]);
						}
					});
				}
				// Consuming every touch keeps the field from taking focus and raising the
				// keyboard.
				return true;
			}
		});
	}

	static private boolean isTrue(Object value) {
		String s = String.valueOf(value);
		// String.valueOf lets Boolean true, Integer 1 and text be tested alike.
		return s.equals("1") || s.equalsIgnoreCase("true");
	}

	/** Puts a value into a view by its kind: checked state ("1"/"true"), text, image or spinner choice. */
	static public void setViewData(View view, Object value) {
		if (value == null)
			value = "";
		// Checkable is tested before TextView because CheckBox and Switch are TextViews too; this
		// order sets their checked state instead of their label.
		if (view instanceof Checkable) {
			((Checkable) view).setChecked(isTrue(value));
		} else if (view instanceof TextView) {
			((TextView) view).setText(String.valueOf(value));
		} else if (view instanceof ImageView) {
			if (SETVIEWDATA_IMAGEVIEW_SKIP)
				return;
			// An Integer is a drawable resource id and a Bitmap is shown as is; anything else is
			// treated as an address for setImageView.
			if (value instanceof Integer)
				((ImageView) view).setImageResource((Integer) value);
			else if (value instanceof Bitmap)
				((ImageView) view).setImageBitmap((Bitmap) value);
			else
				setImageView((ImageView) view, String.valueOf(value));
		} else if (view instanceof Spinner) {
			Spinner spinner = (Spinner) view;
			for (int i = 0; i < spinner.getCount(); i++) {
				// Matches by displayed text; with duplicate items the last match stays selected
				// because the loop does not stop.
				if (String.valueOf(spinner.getItemAtPosition(i)).equals(String.valueOf(value)))
					spinner.setSelection(i);
			}
		}
	}

	static public void setViewData(View root, String tag, String value) {
		View view = root.findViewWithTag(tag);
		if (view != null)
			setViewData(view, value);
	}

	/** Binds row.get(from[i]) to the view with id to[i]; SETVIEWDATA_IMAGEVIEW_SKIP holds for this call only. */
	static public void setViewData(ViewGroup root, int[] to, String[] from, Map row) {
		// Stops at the shorter array; a missing view is skipped, and a missing key clears the
		// view, since null becomes "".
		for (int i = 0; i < to.length && i < from.length; i++) {
			View view = root.findViewById(to[i]);
			if (view != null)
				setViewData(view, row.get(from[i]));
		}
		// Reset here so the skip covers a single call.
		SETVIEWDATA_IMAGEVIEW_SKIP = false;
	}

	/** The value of the view with that tag: "1"/"0" for a checkable view, its text, or the spinner's choice. */
	static public String getViewData(View root, String tag) {
		View view = root.findViewWithTag(tag);
		// Same order as setViewData, Checkable before TextView; a missing tag gives "".
		if (view instanceof Checkable)
			return ((Checkable) view).isChecked() ? "1" : "0";
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		if (view instanceof Spinner) {
			Object item = ((Spinner) view).getSelectedItem();
			return item == null ? "" : item.toString();
		}
		return "";
	}

	/** Loads a picture (http(s) address, asset address, file path) into the view; empty clears it. */
	static public void setImageView(ImageView imageView, String url) {
		if (url == null || url.isEmpty()) {
			imageView.setImageDrawable(null);
			return;
		}
		if (url.startsWith("file:///android_asset/"))
			url = "assets://" + url.substring("file:///android_asset/".length());
		else if (url.startsWith("/"))
			url = "file://" + url;
		ImageLoader loader = ImageLoader.getInstance();
		// The loader is set up with default settings the first time a picture is shown here.
		if (!loader.isInited())
			loader.init(ImageLoaderConfiguration.createDefault(_context));
		// Loading is asynchronous; the view fills in when the picture arrives.
		loader.displayImage(url, imageView);
	}

	// ---------------------------------------------------------------- bitmaps, files, assets

	static public ArrayList<String> arrayListFromAsset(String file) {
		ArrayList<String> al = new ArrayList<String>();
		try {
			// Lines without their endings, read as UTF-8; on an error the lines read so far are
			// returned.
			BufferedReader reader = new BufferedReader(new InputStreamReader(_context.getAssets().open(file), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null)
				al.add(line);
			reader.close();
		} catch (Exception e) {
			log(e);
		}
		return al;
	}

	static public Bitmap bitmapFromAsset(String file) {
		try {
			InputStream in = _context.getAssets().open(file);
			// decodeStream returns null when the data is not a picture.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			log(e);
			return null;
		}
	}

	/** A Bitmap as is, a resource id, a File, an asset address (file:///android_asset/...) or a file path. */
	static public Bitmap getBitmap(Object image) {
		if (image instanceof Bitmap)
			return (Bitmap) image;
		if (image instanceof Integer)
			return BitmapFactory.decodeResource(_context.getResources(), (Integer) image);
		if (image instanceof File)
			return BitmapFactory.decodeFile(((File) image).getPath());
		if (image == null)
			return null;
		String path = image.toString();
		// Asset addresses go through AssetManager, since decodeFile cannot read files inside the
		// APK.
		if (path.startsWith("file:///android_asset/"))
			return bitmapFromAsset(path.substring("file:///android_asset/".length()));
		if (path.startsWith("file://"))
			path = path.substring("file://".length());
		return BitmapFactory.decodeFile(path);
	}

	static public int getBitmapWidth(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Bounds only: no pixels are decoded, and outWidth is -1 when the file is not a picture.
		BitmapFactory.decodeFile(path, options);
		return options.outWidth;
	}

	/** Decodes at the largest power-of-two reduction that still covers width x height. */
	static public Bitmap decodeSampledBitmap(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Example: a 4000x3000 file for 1000x700: 2000x1500 and 1000x750 still cover it while
		// 500x375 does not, so sample ends at 4 and the bitmap decodes at 1000x750.
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height)
			sample *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	static public float getScale(int screenWidth, int imageWidth) {
		// Example: a 1080-pixel screen and a 540-pixel image give 2.0; a zero or negative width
		// gives 1.
		return imageWidth <= 0 ? 1f : (float) screenWidth / imageWidth;
	}

	static public Bitmap resizeBitmap(Bitmap bitmap, float scale) {
		if (bitmap == null)
			return null;
		// Each side is at least 1 pixel, as createScaledBitmap rejects a size of 0.
		int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	static public boolean fileExists(String path) {
		return path != null && new File(path).exists();
	}

	static public boolean deleteFile(String path) {
		return path != null && new File(path).delete();
	}

	static public String getExternalStorageDir() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/** The file in the app's own folder on external storage (the internal files folder when there is none). */
	static public String getExternalStorageAppDataPath(String file) {
		// getExternalFilesDir gives null when external storage is unavailable; the internal files
		// folder is used then.
		File dir = _context.getExternalFilesDir(null);
		if (dir == null)
			dir = _context.getFilesDir();
		// The folder is created if needed; the path is returned whether or not the file exists.
		dir.mkdirs();
		return new File(dir, file).getPath();
	}

	static private void copy(InputStream in, File file) throws Exception {
		// Creates missing parent folders, then closes both streams after the last chunk is
		// written.
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		byte[] buf = new byte[8192];
		int n;
		// Copies 8 KB at a time until read signals the end.
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		out.close();
		in.close();
	}

	static private File databaseFile() {
		// The path DBHelper uses under the app's databases folder; constructing the helper does
		// not open the file.
		return _context.getDatabasePath(new DBHelper(_context).getDatabaseName());
	}

	/** Puts the bundled database in place of the app's database (the file DBHelper opens) when it does not exist yet. */
	static public void copyDatabase(int rawId) {
		File file = databaseFile();
		// An existing database is kept, so data the app has written survives later calls.
		if (file.exists())
			return;
		try {
			copy(_context.getResources().openRawResource(rawId), file);
		} catch (Exception e) {
			log(e);
		}
	}

	/** Copies the database file to dir/name ("" = the app's external folder / the database's own name). */
	static public void exportDatabse(String dir, String name) {
		File db = databaseFile();
		// An empty dir means the app's external folder, which getExternalStorageAppDataPath("")
		// returns itself.
		if (dir == null || dir.isEmpty())
			dir = getExternalStorageAppDataPath("");
		if (name == null || name.isEmpty())
			name = db.getName();
		try {
			File out = new File(dir, name);
			copy(new FileInputStream(db), out);
			// The toast names the written file; a failure is only logged.
			showToast(out.getPath());
		} catch (Exception e) {
			log(e);
		}
	}

	/** Lists the database's tables; a tap shows the rows of one. */
	static public void startDatabaseManager(Activity activity) {
		// Rows of the list follow the order of tables, so a tapped position indexes it directly.
		final ArrayList tables = DB.getAllTable();
		ListView listView = new ListView(activity);
		listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, toArray(tables)));
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String table = (String) tables.get(position);
				// Built on the outer dialog's context, so the rows dialog opens over the list.
				new AlertDialog.Builder(builder.getContext()).setTitle(table).setMessage(DB.dump(table))
						.setNegativeButton(DIALOG_CLOSE, null).show();
			}
		});
		builder.setTitle("Database").setView(listView).setNegativeButton(DIALOG_CLOSE, null).show();
	}

	// ---------------------------------------------------------------- web, network, media

	static public String getURL(String url) {
		return getURL(url, "GET", null);
	}

	/**
	 * The body of the answer ("" when the request fails). The parameters go in the query (GET) or as a
	 * form (POST). Called on the main thread, the request runs on a worker thread while the caller waits.
	 */
	static public String getURL(final String url, final String method, final Hashtable params) {
		Callable<String> request = new Callable<String>() {
			public String call() throws Exception {
				return request(url, method, params);
			}
		};
		try {
			// Off the main thread the request runs inline; on the main thread HttpURLConnection
			// would throw NetworkOnMainThreadException.
			if (!onMainThread())
				return request.call();
			FutureTask<String> task = new FutureTask<String>(request);
			new Thread(task).start();
			// Waits at most the connect and read timeouts plus one second, 31000 ms, then gives up
			// with "".
			return task.get(2 * HTTP_TIMEOUT + 1000, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			log(e);
			// Any failure, such as an error status, a timeout or a bad address, ends as "" with
			// the exception logged.
			return "";
		}
	}

	static private String request(String url, String method, Hashtable params) throws Exception {
		StringBuilder form = new StringBuilder();
		if (params != null) {
			// Hashtable order is unspecified, so parameter order may vary; each key and value is
			// URL-encoded as UTF-8.
			for (Object key : params.keySet()) {
				if (form.length() > 0)
					form.append('&');
				form.append(URLEncoder.encode(String.valueOf(key), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
			}
		}
		boolean post = "POST".equalsIgnoreCase(method);
		// Adds & when the address already has a query, e.g. "a?x=1" with form "y=2" gives
		// "a?x=1&y=2".
		if (!post && form.length() > 0)
			url += (url.contains("?") ? "&" : "?") + form;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(HTTP_TIMEOUT);
			conn.setReadTimeout(HTTP_TIMEOUT);
			if (post) {
				conn.setRequestMethod("POST");
				// setDoOutput has to come before getOutputStream; writing the body sends the
				// request.
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
			}
			// getInputStream throws for status 400 and above, so error bodies are not read.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				body.write(buf, 0, n);
			in.close();
			// Decoded as UTF-8 whatever charset the server declares.
			return body.toString("UTF-8");
		} finally {
			// In finally, so the connection is released also when reading fails.
			conn.disconnect();
		}
	}

	static private NetworkInfo activeNetwork() {
		ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo gives null when no network is up.
		return cm.getActiveNetworkInfo();
	}

	static public boolean isConnect() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	static public boolean isMobileConnected() {
		NetworkInfo info = activeNetwork();
		// Only the cellular type counts; Wi-Fi gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/** An http(s) address or a file address (file:///android_asset/... included). */
	static public boolean isURL(String url) {
		return url != null && url.matches("(?i)(https?://[^\\s/]+|file:///)\\S*");
	}

	static public void loadURL(WebView webView, String url) {
		webView.loadUrl(url);
	}

	static public void loadHTML(WebView webView, String html) {
		// The asset base URL lets relative links in the HTML load from the app's assets.
		webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
	}

	/** JavaScript, storage and zoom on; links open in the same view. */
	static public void setWebViewSettings(WebView webView) {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		// Pinch zoom works while the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		// A plain WebViewClient keeps link clicks inside this view instead of handing them to a
		// browser.
		webView.setWebViewClient(new WebViewClient());
	}

	static public void openURL(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// From the activity the page opens in the same task; the application context needs
		// FLAG_ACTIVITY_NEW_TASK or startActivity throws.
		if (_activity != null)
			_activity.startActivity(intent);
		else
			_context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** The store page of that app ("" = this app). */
	static public void openPlayStroe(String packageName) {
		if (packageName == null || packageName.isEmpty())
			packageName = _context.getPackageName();
		try {
			openURL("market://details?id=" + packageName);
		} catch (Exception e) {
			openURL("https://play.google.com/store/apps/details?id=" + packageName);
		}
	}

	/** Streams the sound at url; may be called from any thread. */
	static public void play(final String url) {
		runOnMain(new Runnable() {
			public void run() {
				// One sound at a time: a new call releases the previous player first.
				if (player != null)
					player.release();
				player = new MediaPlayer();
				final MediaPlayer mp = player;
				try {
					mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mp.setDataSource(url);
					mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						public void onPrepared(MediaPlayer p) {
							p.start();
						}
					});
					mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						public boolean onError(MediaPlayer p, int what, int extra) {
							log("play error " + what);
							return false;
						}
					});
					// prepareAsync loads without blocking the main thread; onPrepared then starts
					// playback, and errors are only logged.
					mp.prepareAsync();
				} catch (Exception e) {
					log(e);
				}
			}
		});
	}

	// ---------------------------------------------------------------- billing

	/**
	 * The store's billing processor. It is kept here: isReadyToPurchase answers from its
	 * initialisation and isPurchased from its purchases; onChange gets a message when those change.
	 */
	static public BillingProcessor createBillingProcessor(Activity activity, String licenseKey, String merchantId, final Handler onChange) {
		// Cleared before the new processor exists, so isReadyToPurchase stays false until it
		// reports initialisation.
		readyToPurchase = false;
		// Holds the processor this handler belongs to; filled after construction, because the
		// handler object is created first.
		final BillingProcessor[] self = new BillingProcessor[1];
		self[0] = bp = new BillingProcessor(activity, licenseKey, merchantId, new BillingProcessor.IBillingHandler() {
			public void onProductPurchased(String productId, TransactionDetails details) {
				log("onProductPurchased:" + productId);
				changed();
			}

			public void onPurchaseHistoryRestored() {
				changed();
			}

			public void onBillingError(int errorCode, Throwable error) {
				log("onBillingError:" + errorCode);
			}

			public void onBillingInitialized() {
				// not for a processor made before the current one, nor without a store connected
				if (self[0] != bp || !bp.isInitialized())
					return;
				readyToPurchase = true;
				// Loads owned purchases so isPurchased can answer from them.
				bp.loadOwnedPurchasesFromGoogle();
				changed();
			}

			private void changed() {
				// onChange receives an empty message with what 0, only for the current,
				// initialised processor.
				if (onChange != null && self[0] == bp && bp.isInitialized())
					onChange.sendEmptyMessage(0);
			}
		});
		return bp;
	}

	static public boolean isReadyToPurchase() {
		// Needs a processor, its initialised callback and a live connection all at once.
		return bp != null && readyToPurchase && bp.isInitialized();
	}

	static public boolean isPurchased(String productId) {
		return bp != null && bp.isPurchased(productId);
	}

	// ---------------------------------------------------------------- ads, analytics, play services

	static public View createAdView(String adUnitId) {
		AdView adView = new AdView(_activity);
		adView.setAdUnitId(adUnitId);
		// The ad starts loading at once; the caller still has to add the view to a layout.
		adView.loadAd(new AdRequest.Builder().build());
		return adView;
	}

	/** Hides the ad box while the soft keyboard takes the screen and shows it again after. */
	static public void setAutoAdjustAdViewVisible(final ViewGroup root, final ViewGroup adBox) {
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			boolean hidden = false;

			public void onGlobalLayout() {
				Rect r = new Rect();
				root.getWindowVisibleDisplayFrame(r);
				// A visible frame more than 150 dp shorter than the root view means the keyboard
				// is up; at density 2.0 that is 300 px.
				boolean keyboard = root.getRootView().getHeight() - r.height() > dp2px(150);
				// hidden records that this listener hid the box, so a box hidden by other code is
				// not shown again when the keyboard closes.
				if (keyboard && adBox.getVisibility() == View.VISIBLE) {
					hidden = true;
					adBox.setVisibility(View.GONE);
				} else if (!keyboard && hidden) {
					hidden = false;
					adBox.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	static public void setGoogleAnalytics(String trackingId) {
		tracker = GoogleAnalytics.getInstance(_context).newTracker(trackingId);
	}

	static public void sendGoogleAnalytics(String trackingId, String screenName) {
		// trackingId matters only when no tracker exists; after that the stored tracker is reused
		// whatever id is passed.
		if (tracker == null)
			setGoogleAnalytics(trackingId);
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	static public boolean isGooglePlayServicesAvailable() {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(_context) == ConnectionResult.SUCCESS;
	}

	/** Creates the view's map; null when the map is not handed over at once. */
	static public GoogleMap initMap(MapView mapView, Bundle savedInstanceState) {
		final GoogleMap[] map = new GoogleMap[1];
		// MapView.onCreate has to run before getMapAsync.
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(new OnMapReadyCallback() {
			public void onMapReady(GoogleMap googleMap) {
				map[0] = googleMap;
			}
		});
		// The array is read right after getMapAsync, holding whatever onMapReady had assigned by
		// then.
		return map[0];
	}

	static public void setMapLocation(GoogleMap map, LatLng position, int zoom) {
		// A null position leaves the camera where it is.
		if (position != null)
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoom));
	}

	/** A LatLng, a Location or a "latitude,longitude" text as a LatLng; null otherwise. */
	static public LatLng getMapLocation(Object location) {
		if (location instanceof LatLng)
			return (LatLng) location;
		if (location instanceof Location)
			return new LatLng(((Location) location).getLatitude(), ((Location) location).getLongitude());
		if (location != null) {
			String[] parts = location.toString().split(",");
			// Exactly two numeric parts are needed, e.g. "12.5, -3" becomes LatLng(12.5, -3.0),
			// while "1e5,2" fails isNumeric.
			if (parts.length == 2 && isNumeric(parts[0].trim()) && isNumeric(parts[1].trim()))
				return new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
		}
		return null;
	}

	// ---------------------------------------------------------------- strings, collections, numbers

	static public boolean isNumeric(String s) {
		// Optional minus, digits, optional fraction: "-1.5" passes, while "+1", ".5" and "1."
		// fail.
		return s != null && s.matches("-?\\d+(\\.\\d+)?");
	}

	static public int parseInt(String s) {
		return parseInt(s, 0);
	}

	static public int parseInt(String s, int def) {
		try {
			// Integers are tried first; "3.9" fails there and the double fallback truncates it to
			// 3, "-2.7" to -2; null or other text ends in def.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
		}
		try {
			return (int) Double.parseDouble(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	static public float parseFloat(String s) {
		return parseFloat(s, 0f);
	}

	static public float parseFloat(String s, float def) {
		try {
			// Null or unparsable text throws inside the try and gives def.
			return Float.parseFloat(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** 0 .. n-1 */
	static public int random(int n) {
		// A new Random on each call; n of 0 or less gives 0.
		return n <= 0 ? 0 : new Random().nextInt(n);
	}

	/** The text before the first sep; all of it when sep is absent. */
	static public String left(String s, String sep) {
		if (s == null)
			return "";
		int i = s.indexOf(sep);
		// Example: left("a=b=c", "=") gives "a", and right with the same arguments gives "b=c".
		return i < 0 ? s : s.substring(0, i);
	}

	/** The text after the first sep; all of it when sep is absent. */
	static public String right(String s, String sep) {
		if (s == null)
			return "";
		int i = s.indexOf(sep);
		return i < 0 ? s : s.substring(i + sep.length());
	}

	static public String join(ArrayList al) {
		return join(al, ",");
	}

	static public String join(ArrayList al, String sep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < al.size(); i++) {
			if (i > 0)
				sb.append(sep);
			// Null elements become empty text, e.g. [1, null, 3] gives "1,,3".
			sb.append(al.get(i) == null ? "" : String.valueOf(al.get(i)));
		}
		return sb.toString();
	}

	/** "from,from+1,...,to" */
	static public String csvRange(int from, int to) {
		ArrayList al = new ArrayList();
		// from greater than to gives "".
		for (int i = from; i <= to; i++)
			al.add(i);
		return join(al);
	}

	static public ArrayList toArrayList(String csv) {
		return toArrayList(csv, ",");
	}

	/** Splits at the separator (a regular expression); an empty text gives an empty list. */
	static public ArrayList toArrayList(String s, String sep) {
		ArrayList al = new ArrayList();
		// split takes a regular expression, so "|" or "." must be escaped; trailing empty parts
		// are dropped, e.g. "a,,b," gives [a, "", b].
		if (s != null && !s.isEmpty())
			al.addAll(Arrays.asList(s.split(sep)));
		return al;
	}

	static public ArrayList toArrayList(String[] array) {
		// A new, resizable list rather than the fixed-size view Arrays.asList returns.
		return new ArrayList(Arrays.asList(array));
	}

	static public String[] toArray(ArrayList al) {
		String[] array = new String[al.size()];
		for (int i = 0; i < array.length; i++)
			array[i] = al.get(i) == null ? "" : String.valueOf(al.get(i));
		return array;
	}

	static public String[] toArray(String csv) {
		return toArray(toArrayList(csv));
	}

	/** A JSON object from the text; an empty one when the text is not JSON. */
	static public JSONObject toJSONObject(String s) {
		try {
			return new JSONObject(s);
		} catch (Exception e) {
			// Null or malformed text gives an empty object, so callers can read it without a
			// check.
			return new JSONObject();
		}
	}

	/** The object's members as strings (null members as ""); null gives an empty table. */
	static public Hashtable toHashtable(JSONObject json) {
		Hashtable ht = new Hashtable();
		if (json == null)
			return ht;
		Iterator keys = json.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			Object value = json.opt(key);
			// Nested objects and arrays become their JSON text; JSONObject.NULL becomes "".
			ht.put(key, value == null || value == JSONObject.NULL ? "" : String.valueOf(value));
		}
		return ht;
	}

	/**
	 * The rows (maps) with a value that matches key: "contains" (case-sensitive), "contains[c]"
	 * (case-insensitive), otherwise equal.
	 */
	static public ArrayList filterArray(ArrayList rows, String mode, String key) {
		ArrayList al = new ArrayList();
		// "contains[c]" sets both flags; a mode without "contains" compares whole values,
		// case-insensitively when it ends in [c].
		boolean ignoreCase = mode.endsWith("[c]");
		boolean contains = mode.startsWith("contains");
		String k = ignoreCase ? key.toLowerCase() : key;
		for (Object row : rows) {
			// A Map row is searched in all its values; any other row counts as one value, compared
			// through String.valueOf.
			Iterable values = row instanceof Map ? ((Map) row).values() : Arrays.asList(row);
			for (Object v : values) {
				String s = String.valueOf(v);
				if (ignoreCase)
					s = s.toLowerCase();
				if (contains ? s.contains(k) : s.equals(k)) {
					al.add(row);
					// break keeps a row from being added twice when several of its values match.
					break;
				}
			}
		}
		return al;
	}
}
