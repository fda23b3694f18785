/*
 * Shows expense (type 1) and income (type 3) summaries for the current user and opens chart
 * fragments when an entry, button or label is tapped. refresh builds four rows per type from SQL
 * over post_list: this week's total, this month's total, the overall total and the average per
 * record. The week and month windows are shifted by the week_first and month_first settings. Each
 * show method works out a period, fills public fields on a new chart fragment and swaps it into
 * child_content on the back stack. Both lists are reloaded when the view is created and whenever
 * the fragment is shown again.
 */
package net.talraren.naggingmoney;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import eclipse.DB;
import eclipse.Util;
import eclipse.adapter.CustomArrayAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

public class ChartMenuFragment extends Fragment {
	//收入支出的列表
	ListView listViewIncome, listViewExpense;
	//佈局
	ViewGroup layout;
	//按鈕
	ImageButton btn1,btn2,btn3,btn4,btn5,btn6;
	TextView tv1,tv2,tv3,tv4,tv5,tv6;
	//收入支出列表
	ArrayList Items1 = new ArrayList();
	/**
	 * Items1 holds the expense rows and Items3 the income rows, named after type codes 1 and 3;
	 * refresh clears and refills them.
	 */
	ArrayList Items3 = new ArrayList();
	//非同步通訊
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		};
	};
	
    /**
     * Each new instance overwrites App.ChartMenuFragment, so only the latest one is reachable from
     * there.
     */
    public ChartMenuFragment() {
    	//傳遞出去, 給別的類別使用
    	App.ChartMenuFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate: 讀入GUI樣板, 轉換成View Object
        layout = (ViewGroup)inflater.inflate(R.layout.fragment_chart_menu2, container, false);

        listViewIncome = (ListView) layout.findViewById(R.id.listViewIncome);
        listViewExpense = (ListView) layout.findViewById(R.id.listViewExpense);

        // The buttons and labels come in pairs (btn1/tv1 … btn6/tv6); each pair opens the same
        // view and always passes type 1, so they show expense data only.
        btn1 = (ImageButton)layout.findViewById(R.id.btn1);
        btn2 = (ImageButton)layout.findViewById(R.id.btn2);
        btn3 = (ImageButton)layout.findViewById(R.id.btn3);
        btn4 = (ImageButton)layout.findViewById(R.id.btn4);
        btn5 = (ImageButton)layout.findViewById(R.id.btn5);
        btn6 = (ImageButton)layout.findViewById(R.id.btn6);

        tv1 = (TextView)layout.findViewById(R.id.tv1);
        tv2 = (TextView)layout.findViewById(R.id.tv2);
        tv3 = (TextView)layout.findViewById(R.id.tv3);
        tv4 = (TextView)layout.findViewById(R.id.tv4);
        tv5 = (TextView)layout.findViewById(R.id.tv5);
        tv6 = (TextView)layout.findViewById(R.id.tv6);

        //長條圖
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWeekBarChart(1);
			}
		});

        //長條圖
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMonthBarChart(1);
			}
		});

        //長條圖
		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showYearBarChart(1);
			}
		});

		//圓餅圖
		btn4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPieChart();
			}
		});

		//折線圖
		btn5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWeekList(1);
			}
		});

		//折線圖
		btn6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMonthList(1);
			}
		});

        //週支出
        tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWeekBarChart(1);
            }
        });

        //月支出
        tv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonthBarChart(1);
            }
        });

        //歷年支出
        tv3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showYearBarChart(1);
            }
        });

        //圓餅圖
        tv4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPieChart();
            }
        });

        //週支出
        tv5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWeekList(1);
            }
        });

        //月支出
        tv6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonthList(1);
            }
        });

        //描繪列表
        refresh(3);
        // refresh(3) fills the income list and refresh(1) the expense list; each call touches only
        // its own items and ListView.
        refresh(1);
        return layout;
    }

	/**
	 * 顯示月支出折線圖
	 */
	private void showMonthList(int pi_type) {
		//第一天開始
		int month_first = Util.getAppConfigInt("month_first", 1) - 1;
		//今年和本月
		int year = Util.getYear();
		int month = Util.getMonth();
		//本月第一天的日期
		String date1 = Util.getFirstDayOfMonth(year, month, "yyyy-MM-dd");
		//判斷是否要回溯一個月
		if(Util.isDateArrived(Util.addDate2(date1, month_first) ) == false){
			// Reached when the month start, shifted by month_first, has not yet arrived, so the
			// period still belongs to the previous month. Example: a setting of 10 gives offset 9,
			// so the start is the 10th. On the 5th the month steps back one, and January becomes
			// December of the previous year.
			if(month == 1){
				year--;
				month = 12;
			}else{
				month--;
			}
		}

		//呼叫本月
		MonthFragment fragment = new MonthFragment();
		// The target fragment is configured through its public fields before the transaction
		// commits.
		fragment.PI_TYPE = pi_type;
		fragment.TYPE = "month";
		fragment.Year = year;
		fragment.Month = month;
		FragmentManager mgr = getChildFragmentManager();
		// addToBackStack lets Back pop the chart and return to this menu.
		mgr.beginTransaction().replace(R.id.child_content, fragment).addToBackStack("").commit();
	}

    /**
     * 折線圖顯示每周支出/收入消費顯示
     */
    private void showWeekList(int pi_type) {
        //週第一天開始
        int week_first = Util.getAppConfigInt("week_first", 0);
        //今年的週
        int week_year = Util.getWeekOfYear();
        //判斷是否要回溯一週
        if(week_first == 1 && Util.getWeekDay2() == 7){
            // Only a week_first value of 1 combined with getWeekDay2 returning 7 steps the week
            // number back. refresh, by contrast, shifts its window by week_first days for any
            // value. Year is always the current year here.
            week_year--;
        }

        //呼叫本週
        MonthFragment fragment = new MonthFragment();
        fragment.PI_TYPE = pi_type;
        fragment.TYPE = "week";
        fragment.WeekOfYear = week_year;
        fragment.Year = Util.getYear();
        FragmentManager mgr = getChildFragmentManager();
        mgr.beginTransaction().replace(R.id.child_content, fragment).addToBackStack("").commit();
    }

	/**
	 * 顯示圓餅圖
	 */
	private void showPieChart() {
		// The pie chart takes no type or period, so it opens the same way from every entry point.
		PieChartFragment fragment = new PieChartFragment();
		FragmentManager mgr = getChildFragmentManager();
		mgr.beginTransaction().replace(R.id.child_content, fragment).addToBackStack("").commit();
	}

	/**
	 * 顯示歷年的支出/收入長條圖
	 */
	private void showYearBarChart(int pi_type) {
		BarChartFragment fragment = new BarChartFragment();
		fragment.PI_TYPE = pi_type;
		fragment.TYPE = "year";
		// Yearly charts use the current year and month directly, with no month_first shift.
		fragment.Year = Util.getYear();
		fragment.Month = Util.getMonth();

		FragmentManager mgr = getChildFragmentManager();
		mgr.beginTransaction().replace(R.id.child_content, fragment).addToBackStack("").commit();
	}

	/**
	 * 顯示月支出長條圖
	 */
	private void showMonthBarChart(int pi_type) {
		//第一天開始
		int month_first = Util.getAppConfigInt("month_first", 1) - 1;
		//今年和本月
		int year = Util.getYear();
		int month = Util.getMonth();
		//本月第一天的日期
		String date1 = Util.getFirstDayOfMonth(year, month, "yyyy-MM-dd");
		//判斷是否要回溯一個月
		if(Util.isDateArrived(Util.addDate2(date1, month_first) ) == false){
			// Same month step-back as in showMonthList, but it feeds a BarChartFragment.
			if(month == 1){
				year--;
				month = 12;
			}else{
				month--;
			}
		}

		//呼叫本月
		BarChartFragment fragment = new BarChartFragment();
		fragment.PI_TYPE = pi_type;
		fragment.TYPE = "month";
		fragment.Year = year;
		fragment.Month = month;
		FragmentManager mgr = getChildFragmentManager();
		mgr.beginTransaction().replace(R.id.child_content, fragment).addToBackStack("").commit();
	}

	/**
	 * 顯示週的支出/收入長條圖
	 */
	private void showWeekBarChart(int pi_type) {
		//週第一天開始
		int week_first = Util.getAppConfigInt("week_first", 0);
		//今年的週
		int week_year = Util.getWeekOfYear();
		//判斷是否要回溯一週
		if(week_first == 1 && Util.getWeekDay2() == 7){
			// Same week step-back rule as in showWeekList.
			week_year--;
		}

		//呼叫本週
		BarChartFragment fragment = new BarChartFragment();
		fragment.PI_TYPE = pi_type;
		fragment.TYPE = "week";
		fragment.WeekOfYear = week_year;
		fragment.Year = Util.getYear();
		FragmentManager mgr = getChildFragmentManager();
		mgr.beginTransaction().replace(R.id.child_content, fragment).addToBackStack("").commit();
	}
    /**
     * 為收入支出列表載入最新資料
     */
    private void refresh(final int type) {
        // week_first is used as a day count added to both ends of the week. month_first is stored
        // 1-based and turned into a 0-based day offset.
        int week_first = Util.getAppConfigInt("week_first", 0);
        int month_first = Util.getAppConfigInt("month_first", 1) -1;
        String user_id = String.valueOf(App.UserId);
		String date1,date2;

		//抓取本週
		date1 = Util.getFirstDayOfWeek("yyyy-MM-dd");
		date2 = Util.getLastDayOfWeek("yyyy-MM-dd");
		// Both ends move forward by week_first days. If the shifted start has not arrived, the
		// whole window moves back 7 days. Example: with week_first 1, on the unshifted first day
		// the start is tomorrow, so both ends step back a week.
		date1 = Util.addDate2(date1, week_first);
		date2 = Util.addDate2(date2, week_first);
		if(Util.isDateArrived(date1) == false){
			date1 = Util.addDate2(date1, -7);
			date2 = Util.addDate2(date2, -7);
		}
		// The bounds cover whole days, from the start date at 00:00:00 to the end date at 23:59:59
		// inclusive, filtered by type and the current user.
		String sql1 = String.format("SELECT SUM(money2) FROM [post_list] " +
				"WHERE [date] >= '%s 00:00:00' AND [date] <= '%s 23:59:59' AND type='%d' AND user_id ='%s' ",
				date1, date2, type, user_id);
		String week_total = DB.getOne(sql1);

		//抓取本月
		date1 = Util.getFirstDayOfMonth("yyyy-MM-dd");
		date2 = Util.getLastDayOfMonth("yyyy-MM-dd");
		date1 = Util.addDate2(date1, month_first);
		date2 = Util.addDate2(date2, month_first);
        if(Util.isDateArrived(date1) == false){
            // Moves back one calendar month, not a fixed number of days. Example: with month_first
            // 10 the window runs from the 10th of this month; before the 10th, both ends move into
            // the previous month.
            date1 = Util.addDate2(date1, Calendar.MONTH, -1);
            date2 = Util.addDate2(date2, Calendar.MONTH, -1);
        }
		String sql2 = String.format("SELECT SUM(money2) FROM [post_list] " +
				"WHERE [date] >= '%s 00:00:00' AND [date] <= '%s 23:59:59' AND type='%d' AND user_id ='%s' ",
				date1,date2, type, user_id);
		String month_total = DB.getOne(sql2);

		//總共收入
		String sql3 = String.format("SELECT SUM(money2) FROM [post_list] " +
				"WHERE type='%d' AND user_id ='%s'",
				type, user_id);
		// Overall total and record count ignore dates; they feed the average below.
		String total = DB.getOne(sql3);

		//總共筆數
		String sql4 = String.format("SELECT COUNT(id)  FROM [post_list] " +
				"WHERE type='%d' AND user_id ='%s'",
				type, user_id);
		String count = DB.getOne(sql4);

		//平均收入
		if(week_total == null) week_total = "0";
		// SUM over no matching rows is NULL in SQL, so each null result is turned into "0" before
		// it is parsed or formatted.
		if(month_total == null) month_total = "0";
		if(total == null) total = "0";
		if(count == null) count = "0";
		float total_value = Util.parseFloat(total);
		float count_value = Util.parseFloat(count);
		// A zero count gives an average of 0 rather than dividing. Example: a total of 1500 over 4
		// records gives 375.
		float avg = (count_value == 0)? 0 : (total_value / count_value);

        // Types other than 1 and 3 leave type_name empty.
        String type_name = "";
        if(type == 1){
            type_name = "支出";
        }else if(type == 3){
            type_name = "收入";
        }

        // The "元" suffix is used unless use_currency is enabled, in which case
        // App.getDefaultCurrency() replaces it.
        String currency = "元";
        if(Util.getAppConfigBoolean("use_currency", false)) currency = App.getDefaultCurrency();
        // Each row is a Hashtable whose "title" and "subtitle" keys match the adapter's from-array
        // below.
        Hashtable ht1 = new Hashtable();
        ht1.put("title", "本週" + type_name);
        ht1.put("subtitle",  App.formatNumber(week_total) + currency);

		Hashtable ht2 = new Hashtable();
		ht2.put("title", "本月" + type_name);
		ht2.put("subtitle", App.formatNumber(month_total) + currency);

		Hashtable ht3 = new Hashtable();
		ht3.put("title", "總" +type_name);
		ht3.put("subtitle", App.formatNumber(total) + currency);

		Hashtable ht4 = new Hashtable();
		ht4.put("title", "平均" + type_name + "(筆)");
		ht4.put("subtitle", App.formatNumber(avg) + currency);

        // Only types 1 and 3 update a list; any other type computes the values but shows nothing.
        if(type == 1){
            Items1.clear();
			Items1.add(ht1);
			Items1.add(ht2);
			Items1.add(ht3);
			Items1.add(ht4);
            // Maps each row's "title" and "subtitle" to R.id.title and R.id.subtitle in the
            // expense item layout.
            CustomArrayAdapter adapter = new CustomArrayAdapter(getActivity(), Items1,
                    R.layout.listview_item_chart_expense,
                    new String[]{"title","subtitle"},
                    new int[]{R.id.title,R.id.subtitle});

            // A new adapter and click listener are set on every refresh, replacing the previous
            // ones.
            listViewExpense.setAdapter(adapter);
			//一般列表點選記錄點選事件處理方法
			listViewExpense.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// Rows 0–2 open the week, month and year bar charts for this list's type; row
					// 3, the average, has no action.
					if(position == 0) showWeekBarChart(type);
					if(position == 1) showMonthBarChart(type);
					if(position == 2) showYearBarChart(type);

				}
			});
        }else if(type == 3){
            Items3.clear();
			Items3.add(ht1);
			Items3.add(ht2);
			Items3.add(ht3);
			Items3.add(ht4);
            CustomArrayAdapter adapter = new CustomArrayAdapter(getActivity(), Items3,
                    R.layout.listview_item_chart_income,
                    new String[]{"title","subtitle"},
                    new int[]{R.id.title,R.id.subtitle});

            listViewIncome.setAdapter(adapter);
			//一般列表點選記錄點選事件處理方法
			listViewIncome.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

					// Same row-to-chart mapping as the expense list, passing type 3.
					if(position == 0) showWeekBarChart(type);
					if(position == 1) showMonthBarChart(type);
					if(position == 2) showYearBarChart(type);
				}
			});
        }
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        //重新顯示時更新收入支出列表
        if(!hidden){
            // Reloads both lists on becoming visible, so totals reflect records changed while the
            // fragment was hidden.
            Util.hideKeyboard();
            refresh(3);
            refresh(1);
        }
    } 
}
