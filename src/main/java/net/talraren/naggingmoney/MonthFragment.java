/*
 * Shows one user's income or expense for a week, month or year, with totals and a list summed per
 * name from post_list. TYPE, Year, Month and WeekOfYear pick the period. setData turns that period
 * into a date range, a title and the two summary labels, and loadRecord runs a grouped query on
 * the same range and binds the result to the list. The prev/next buttons and horizontal swipes
 * move the period and rerun both methods, and tapping a summary label switches PI_TYPE between
 * expense and income. Tapping a list row opens RecordDialogFragment with the single records behind
 * that name.
 */
package net.talraren.naggingmoney;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;

import eclipse.DB;
import eclipse.SimpleGestureListener;
import eclipse.Util;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Callers must set TYPE to week, month or year, along with the matching Year, Month or WeekOfYear,
 * before the view is created, because onCreateView queries straight away; any other TYPE matches
 * no branch in setData or loadRecord.
 */
public class MonthFragment extends Fragment {
	ViewGroup layout;

	public String TYPE = ""; //month, week, year
	public int Year;
	public int Month;
	public int WeekOfYear;
	/**
	 * Used both as the filter on post_list.type and to pick the word shown in the title.
	 */
	public int PI_TYPE = 1; //支出=1 收入=3
	private TextView title;
	private Button btnPrev;
	private Button btnNext;
	private TextView tvIncome;
	private TextView tvExpense;
	private SwipeMenuListView listView;

	String FORMAT_EXPENSE = "支出: %s%s";
	String FORMAT_INCOME = "收入: %s%s";

	/**
	 * Both are reread from app config on every setData call and passed as offsets to Util.addDate2
	 * when the period bounds are computed; loadRecord uses the values setData last stored.
	 */
	int week_first = 0;
	int month_first = 0;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
		}
	};

	/**
	 * Rows of the latest loadRecord, indexed by list position in the item click listener; their
	 * money2 values are already formatted for display.
	 */
	ArrayList Items;
	int X;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		layout = (ViewGroup) inflater.inflate(R.layout.fragment_month, container, false);

		listView = (SwipeMenuListView) layout.findViewById(R.id.listView);

		title = (TextView) layout.findViewById(R.id.title);
		btnPrev = (Button) layout.findViewById(R.id.btnPrev);
		btnNext = (Button) layout.findViewById(R.id.btnNext);
		tvIncome = (TextView) layout.findViewById(R.id.tvIncome);
		tvExpense = (TextView) layout.findViewById(R.id.tvExpense);

		//將 name 為空的記錄改為 content
		DB.exec("UPDATE post_list SET name=content WHERE name = '' OR name IS NULL");

		// Runs after empty names have been filled from content above, so the GROUP BY name in
		// loadRecord sees a name on every row; setData goes first because it refreshes week_first
		// and month_first, which loadRecord reads.
		setData();
		loadRecord();

		btnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPrev();
			}
		});

		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNext();
			}
		});

		tvIncome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switching the type rebuilds both the title and the list for the same period.
				PI_TYPE = 3;
				setData();
				loadRecord();
			}
		});
		tvExpense.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PI_TYPE = 1;
				setData();
				loadRecord();
			}
		});

		// A swipe left advances to the next period and a swipe right goes back, the same as the
		// buttons.
		SimpleGestureListener listener = new SimpleGestureListener();
		listener.SwipeLeftHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				onNext();
			}
		};
		listener.SwipeRightHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				onPrev();
			}
		};
		Util.setGestureDetector(listView, new GestureDetector(getActivity(), listener));

		return layout;
	}

	/**
	 * Adds up the total column of each row, parsing each value with Util.parseInt with 0 as its
	 * second argument; an empty list gives 0.
	 */
	public int getTotal(ArrayList a) {
		int total = 0;

		for (int i = 0; i < a.size(); i++) {
			Hashtable row = (Hashtable) a.get(i);
			String s = (String) row.get("total");
			total += Util.parseInt(s, 0);
		}

		return total;
	}

	public void setIncomeExpense(String begin_date, String end_date) {
		String user_id = String.valueOf(App.UserId);
		String sql = "";
		String s = "";
		String currency_name = "元";

		// The currency suffix is 元 unless the use_currency setting is on.
		if (Util.getAppConfigBoolean("use_currency", false)) {
			currency_name = App.getDefaultCurrency();
		}

		// The end bound gets 23:59:59 appended, so records timed during the last day still fall
		// inside when dates compare as text; type 1 is expense.
		sql = String.format("SELECT SUM(money2) as total FROM [post_list] WHERE date >= '%s' AND date <= '%s 23:59:59' AND type='%d' AND user_id ='%s' ", begin_date, end_date, 1, user_id);
		s = DB.getOne(sql);
		// SUM yields NULL when no rows match, and it is shown here as 0.
		if (s == null) { s = "0"; }

		s = String.format(FORMAT_EXPENSE, App.formatNumber(s), currency_name);
		tvExpense.setText(s);

		// The same query with type 3 for income. It does not depend on PI_TYPE, so both labels are
		// filled whichever list is shown.
		sql = String.format("SELECT SUM(money2) as total FROM [post_list] WHERE date >= '%s' AND date <= '%s 23:59:59' AND type='%d' AND user_id ='%s' ", begin_date, end_date, 3, user_id);
		s = DB.getOne(sql);
		if (s == null) { s = "0"; }
		s = String.format(FORMAT_INCOME, App.formatNumber(s), currency_name);
		tvIncome.setText(s);
	}

	public void setData() {
		String user_id = String.valueOf(App.UserId);

		week_first = Util.getAppConfigInt("week_first", 0);
		// The config value is 1-based and is stored here 0-based: the default of 1 gives an offset
		// of 0, and a setting of 5 gives 4.
		month_first = Util.getAppConfigInt("month_first", 1) - 1;

		// When weeks start on Monday and getWeekDay2 returns 7, today's week number is lowered by
		// one, so that day counts with the previous week; this only decides which title form is
		// used.
		int week_of_year = Util.getWeekOfYear();
		if (week_first == 1) { //如果第1天為星期一
			if (Util.getWeekDay2() == 7) {
				week_of_year--;
			}
		}

		String pi_title = "";
		if (PI_TYPE == 1) {
			pi_title = "支出";
		} else if (PI_TYPE == 3) {
			pi_title = "收入";
		}

		// getWeekBeginEnd gives the week's bounds, and both are then shifted by week_first through
		// Util.addDate2.
		if (TYPE.equals("week")) {
			ArrayList al = Util.getWeekBeginEnd(Year, WeekOfYear, "yyyy-MM-dd");
			String begin_date = (String) al.get(0);
			String end_date = (String) al.get(1);

			//week_first==1, 第1天為星期一
			begin_date = Util.addDate2(begin_date, week_first);
			end_date = Util.addDate2(end_date, week_first);

			// Only the week matching today's adjusted week number gets the current-week title;
			// other weeks show their number.
			if (WeekOfYear == week_of_year) {
				title.setText(String.format("本週%s分析\n(%s ~ %s)", pi_title, begin_date, end_date));
			} else {
				title.setText(String.format("第%d週%s分析\n(%s ~ %s)", WeekOfYear, pi_title, begin_date, end_date));
			}

			setIncomeExpense(begin_date, end_date);
		} else if (TYPE.equals("month")) {
			// The month bounds are shifted by month_first, the configured first day of the month.
			String begin_date = Util.getFirstDayOfMonth(Year, Month, "yyyy-MM-dd");
			String end_date = Util.getLastDayOfMonth(Year, Month, "yyyy-MM-dd");

			begin_date = Util.addDate2(begin_date, month_first);
			end_date = Util.addDate2(end_date, month_first);

			if (Year == Util.getYear() && Month == Util.getMonth()) {
				title.setText(String.format("%d月%s分析", Month, pi_title));
			} else {
				title.setText(String.format("%d月%s分析", Month, pi_title));
			}
			setIncomeExpense(begin_date, end_date);
		} else if (TYPE.equals("year")) {
			if (Year == Util.getYear()) {
				title.setText(String.format("%d年%s分析", Year, pi_title));
			} else {
				title.setText(String.format("%d年%s分析", Year, pi_title));
			}

			// The year bounds are shifted by month_first as well, so a custom month start moves
			// the whole year range.
			String begin_date = Util.getFirstDayOfYear(Year, "yyyy-MM-dd");
			String end_date = Util.getLastDayOfYear(Year, "yyyy-MM-dd");

			begin_date = Util.addDate2(begin_date, month_first);
			end_date = Util.addDate2(end_date, month_first);

			setIncomeExpense(begin_date, end_date);
		}
	}

	private void onNext() {
		// Month wraps at 12: Month 12 of year Y becomes Month 1 of Y+1. WeekOfYear is only
		// incremented, with no year change.
		if (TYPE.equals("week")) {
			WeekOfYear++;
		} else if (TYPE.equals("month")) {
			if (Month < 12) {
				Month++;
			} else { //Month == 12
				Month = 1;
				Year++;
			}
		} else if (TYPE.equals("year")) {
			Year++;
		}

		setData();
		loadRecord();
	}

	private void onPrev() {
		// Month wraps at 1: Month 1 of year Y becomes Month 12 of Y-1. WeekOfYear is only
		// decremented.
		if (TYPE.equals("week")) {
			WeekOfYear--;
		} else if (TYPE.equals("month")) {
			if (Month > 1) {
				Month--;
			} else { //Month == 1
				Month = 12;
				Year--;
			}
		} else if (TYPE.equals("year")) {
			Year--;
		}

		setData();
		loadRecord();
	}


	/**
	 * Recomputes the same range as setData and fetches one row per name with its summed money2,
	 * largest first; the selected PI_TYPE is echoed back as a constant type column.
	 */
	public void loadRecord() {
		Util.log("loadRecord");

		String begin_date = "";
		String end_date = "";
		int year = Year;
		int month = Month;

		String sql = "";

		if (TYPE.equals("week")) {
			ArrayList al2 = Util.getWeekBeginEnd(Year, WeekOfYear, "yyyy-MM-dd");
			begin_date = (String) al2.get(0);
			end_date = (String) al2.get(1);

			//week_first==1, 第1天為星期一
			begin_date = Util.addDate2(begin_date, week_first);
			end_date = Util.addDate2(end_date, week_first);

			sql = String.format("SELECT '%d' AS type,name AS content,SUM(money2) AS money2 FROM [post_list] WHERE date >= '%s' AND date <= '%s 23:59:59' AND type=%d AND user_id ='%d' GROUP BY name ORDER BY money2 DESC", PI_TYPE, begin_date, end_date, PI_TYPE, App.UserId);

			setIncomeExpense(begin_date, end_date);
		} else if (TYPE.equals("month")) {

			begin_date = Util.getFirstDayOfMonth(Year, Month, "yyyy-MM-dd");
			end_date = Util.getLastDayOfMonth(Year, Month, "yyyy-MM-dd");

			begin_date = Util.addDate2(begin_date, month_first);
			end_date = Util.addDate2(end_date, month_first);

			sql = String.format("SELECT '%d' AS type,name AS content,SUM(money2) AS money2 FROM [post_list] WHERE date >= '%s' AND date <= '%s 23:59:59' AND type=%d AND user_id ='%d' GROUP BY name ORDER BY money2 DESC", PI_TYPE, begin_date, end_date, PI_TYPE, App.UserId);

			setIncomeExpense(begin_date, end_date);
		} else if (TYPE.equals("year")) {

			begin_date = Util.getFirstDayOfYear(Year, "yyyy-MM-dd");
			end_date = Util.getLastDayOfYear(Year, "yyyy-MM-dd");

			begin_date = Util.addDate2(begin_date, month_first);
			end_date = Util.addDate2(end_date, month_first);

			sql = String.format("SELECT '%d' AS type,name AS content,SUM(money2) AS money2 FROM [post_list] WHERE date >= '%s' AND date <= '%s 23:59:59' AND type=%d AND user_id ='%d' GROUP BY name ORDER BY money2 DESC", PI_TYPE, begin_date, end_date, PI_TYPE, App.UserId);
		}


		// Items and rows are the same list, so the in-place formatting below is what both the
		// adapter and the click listener see.
		ArrayList rows = DB.getAll(sql);
		Items = rows;

		for (int i = 0; i < rows.size(); i++) {
			Hashtable row = (Hashtable) rows.get(i);

			String date = (String) row.get("date");

			row.put("money", App.formatNumber((String) row.get("money")));
			row.put("money2", App.formatNumber((String) row.get("money2")));
		}

		ItemSimpleAdapter adapter = new ItemSimpleAdapter(getActivity(), rows, R.layout.listview_item_chart2,
				new String[] {"date", "content", "money2", "post_photo"}, new int[] {R.id.date, R.id.content, R.id.money, R.id.post_photo
		});
		adapter.FromFragment = this;
		listView.setAdapter(adapter);

		// Copied into locals so the anonymous listener captures the range of this particular load.
		String date1 = begin_date;
		String date2 = end_date;

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Items is replaced together with the adapter on each load, so position maps to
				// the row currently shown.
				Hashtable row = (Hashtable) Items.get(position);
				Util.log(row);

				String name = (String) row.get("content");
				//單引號跳脫, 避免名稱破壞 SQL
				String escaped_name = name == null ? null : name.replace("'", "''");

				RecordDialogFragment fragment = new RecordDialogFragment();
				fragment.MODE = 3;
				// Passes a query for every record with this name, type and user in the same range,
				// oldest first.
				fragment.SQL = String.format("SELECT * FROM [post_list] WHERE date >= '%s' AND date <= '%s 23:59:59' AND type=%d AND user_id ='%d'  AND name='%s' ORDER BY date ASC", date1, date2, PI_TYPE, App.UserId, escaped_name);
				fragment.TITLE = name;
				fragment.show(getChildFragmentManager(), "");
			}
		});

	}

	/**
	 * Binds an empty list to blank the rows, leaving Items and the summary labels as they were.
	 */
	public void clearRecord() {
		ItemSimpleAdapter adapter = new ItemSimpleAdapter(getActivity(),
				new ArrayList(), R.layout.listview_item_chart2,
				new String[] {"date", "content", "money", "post_photo"}, new int[] {
					R.id.date, R.id.content, R.id.money, R.id.post_photo
				}
		);
		adapter.FromFragment = this;
		listView.setAdapter(adapter);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_chart, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b;

		// The action_back menu item acts like the system back button; other items go to the
		// default handling.
		if (item.getItemId() == R.id.action_back) {
			getActivity().onBackPressed();
			b = true;
		} else {
			b = super.onOptionsItemSelected(item);
		}

		return b;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}
}
