/*
 * Draws a bar chart of one user's expense or income totals from post_list, with one bar per day of
 * a week, per day of a month, or per month of a year, and lists the entries behind a tapped bar.
 * setData reads TYPE, Year, Month, WeekOfYear and PI_TYPE, queries the totals, fills xVals and
 * yVals1, sets the title and the three summary labels through setIncomeExpense, and redraws the
 * chart. Tapping a bar stores its index in X and calls loadRecord, which queries that day's or
 * month's entries, keeps them in Items and binds them to the swipe list with edit and delete
 * actions. The prev and next buttons and the swipes shift the period, rebuild the chart and empty
 * the list. If TYPE is not week, month or year, no branch matches, count stays 0 and the chart
 * gets an empty data set.
 */
package net.talraren.naggingmoney;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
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

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import eclipse.DB;
import eclipse.SimpleGestureListener;
import eclipse.Util;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Registered as the chart's selection listener, so bar taps arrive at onValueSelected.
 */
public class BarChartFragment extends Fragment implements
        OnChartValueSelectedListener {
    ViewGroup layout;
    private BarChart mChart;
    private SwipeMenuListView listView;
    private TextView title;
    private Button btnPrev;
    private Button btnNext;
    private TextView tvIncome;
    private TextView tvExpense;
    private TextView tvAll;
    /**
     * Bar labels and bar values, matched by index; setData replaces both lists on every call.
     */
    ArrayList<String> xVals;
    ArrayList<BarEntry> yVals1;
    /**
     * 1 shows expense, 3 shows income, 0 shows all; these are the values matched against the type
     * column.
     */
    public int PI_TYPE = 1;
    /**
     * The period shown; TYPE picks which of Year, Month and WeekOfYear setData, onPrev and onNext
     * use.
     */
    public int Year;
    public int Month;
    public int WeekOfYear;
    public String TYPE = "";

    private Typeface mTf;

    /**
     * Index of the last tapped bar; loadRecord turns it into a day offset in week and month mode,
     * or into a month number in year mode.
     */
    int X;
    /**
     * Rows bound to the list by loadRecord, so the item click listener can look up a row by its
     * position.
     */
    ArrayList Items;

    /**
     * Each format takes the formatted amount and then the currency unit.
     */
    String FORMAT_EXPENSE = "支出: %s%s";
    String FORMAT_INCOME = "收入: %s%s";
    String FORMAT_SUM = "合計: %s%s";

    /**
     * Day offsets for the start of a week and the start of a month, reloaded from config in
     * setData and also used by loadRecord.
     */
    int week_first = 0;
    int month_first = 0;

    /**
     * Its handleMessage only defers to the base class, so messages sent to it have no effect here.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called.
        setHasOptionsMenu(true);

        layout = (ViewGroup) inflater.inflate(R.layout.fragment_barchart,
                container, false);

        mChart = (BarChart) layout.findViewById(R.id.chart1);
        listView = (SwipeMenuListView) layout.findViewById(R.id.listView);
        title = (TextView) layout.findViewById(R.id.title);
        btnPrev = (Button) layout.findViewById(R.id.btnPrev);
        btnNext = (Button) layout.findViewById(R.id.btnNext);
        tvIncome = (TextView) layout.findViewById(R.id.tvIncome);
        tvExpense = (TextView) layout.findViewById(R.id.tvExpense);
        tvAll = (TextView) layout.findViewById(R.id.tvAll);

        mChart.setOnChartValueSelectedListener(this);

        mChart.setDrawBarShadow(false);
        mChart.setDrawValueAboveBar(true);

        // An empty description keeps the chart from drawing a description text.
        mChart.setDescription("");

        // if more than 60 entries are displayed in the chart, no values will be
        // drawn
        mChart.setMaxVisibleValueCount(60);

        // scaling can now only be done on x- and y-axis separately
        mChart.setPinchZoom(false);

        mChart.setDrawGridBackground(false);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setSpaceBetweenLabels(2);


        // Eight labels without forcing exact spacing, and 15 percent headroom above the highest
        // bar so the value labels drawn above the bars have room.
        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setLabelCount(8, false);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(15f);


        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setTypeface(mTf);
        rightAxis.setLabelCount(8, false);
        rightAxis.setSpaceTop(15f);


        Legend l = mChart.getLegend();
        l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
        l.setForm(Legend.LegendForm.SQUARE);
        l.setFormSize(9f);
        l.setTextSize(11f);
        l.setXEntrySpace(4f);

        // Runs after every view has been found, because setData writes to title and the summary
        // labels.
        setData();

        btnPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onPrev();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onNext();
            }
        });

        // Switches chart and list to income; loadRecord reloads the list for the current X, and
        // storing 1 under switch_chart stops the hint toast shown below.
        tvIncome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PI_TYPE = 3;
                setData();
                loadRecord();
                Util.setAppConfigInt("switch_chart", 1);
            }
        });

        tvExpense.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PI_TYPE = 1;
                setData();
                loadRecord();
                Util.setAppConfigInt("switch_chart", 1);
            }
        });

        // With PI_TYPE 0 the chart still shows expense, while loadRecord lists both types.
        tvAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PI_TYPE = 0;
                setData();
                loadRecord();
                Util.setAppConfigInt("switch_chart", 1);
            }
        });

        // A left swipe on the chart moves to the next period and a right swipe to the previous
        // one.
        SimpleGestureListener listener = new SimpleGestureListener();

        listener.SwipeLeftHandler = new Handler() {
            public void handleMessage(Message msg) {
                onNext();
            }
        };
        listener.SwipeRightHandler = new Handler() {
            public void handleMessage(Message msg) {
                onPrev();
            }
        };

        Util.setGestureDetector(mChart, new GestureDetector(getActivity(), listener));

        // The hint stays until one of the three summary labels has been tapped once.
        int switch_chart = Util.getAppConfigInt("switch_chart", 0);
        if (switch_chart == 0) {
            Util.showToastLong("點選圖表下方收入或支出合計可以切換收入或支出的圖表");
        }

        return layout;
    }

    /**
     * Adds the total column of every row, with 0 passed to Util.parseInt as the fallback for each
     * value.
     */
    public int getTotal(ArrayList rows) {
        int total = 0;
        Hashtable row;
        for (int i = 0; i < rows.size(); i++) {
            row = (Hashtable) rows.get(i);
            total += Util.parseInt((String) row.get("total"), 0);
        }
        return total;
    }

    /**
     * Runs one SUM query for expense (type 1) and one for income (type 3) over date1 through the
     * end of date2, then shows both and the net. For example, income 5000 and expense 3200 give a
     * 合計 of 1800.
     */
    public void setIncomeExpense(String date1, String date2) {
        String user_id = String.valueOf(App.UserId);

        // 基準貨幣
        String currency = Util.getAppConfigBoolean("use_currency", false) ? App
                .getDefaultCurrency() : "元";

        // 支出
        String sql = String
                .format("SELECT SUM(money2) as total FROM [post_list] WHERE date >= '%s' AND date <= '%s 23:59:59' AND type='%d' AND user_id ='%s' ",
                        date1, date2,
                        1, user_id);
        // SUM over no rows comes back as null, so it is shown as 0.
        String total = DB.getOne(sql);
        if (total == null) {
            total = "0";
        }
        float expense = Util.parseFloat(total);
        String str = String.format(FORMAT_EXPENSE, App.formatNumber(total),
                currency);
        tvExpense.setText(str);

        // 收入
        sql = String
                .format("SELECT SUM(money2) as total FROM [post_list] WHERE date >= '%s' AND date <= '%s 23:59:59' AND type='%d' AND user_id ='%s' ",
                        date1, date2,
                        3, user_id);
        total = DB.getOne(sql);
        if (total == null) {
            total = "0";
        }
        float income = Util.parseFloat(total);
        str = String.format(FORMAT_INCOME, App.formatNumber(total), currency);
        tvIncome.setText(str);

        // The net is taken from the parsed floats, not the strings, before formatting.
        str = String.format(FORMAT_SUM, App.formatNumber(income - expense),
                currency);
        tvAll.setText(str);
    }

    /**
     * Rebuilds the whole chart for the current period and PI_TYPE; onCreateView, the summary
     * labels, the prev and next paths, the delete action and onHiddenChanged all call it.
     */
    public void setData() {
        String user_id = String.valueOf(App.UserId);

        week_first = Util.getAppConfigInt("week_first", 0);
        // Config holds the day of month the period starts on, so subtracting 1 makes it an offset:
        // the default 1 gives 0.
        month_first = Util.getAppConfigInt("month_first", 1) - 1;

        // When week_first is 1 and Util.getWeekDay2 returns 7, the current week number is taken
        // one lower, so the 本週 title follows the shifted week.
        int week_year = Util.getWeekOfYear();
        if (week_first == 1 && Util.getWeekDay2() == 7) {
            week_year -= 1;
        }

        xVals = new ArrayList<String>();
        yVals1 = new ArrayList<BarEntry>();

        String date1;
        String date2;

        ArrayList<Hashtable> rows = null;
        int count = 0;

        String pi_name = "";
        int pi_type = 0;

        // "all" (0) charts the expense side
        if (PI_TYPE == 1 || PI_TYPE == 0) {
            // Both 0 and 1 chart expense, so pi_type is only ever 1 or 3 from here on.
            pi_type = 1;
            pi_name = "支出";
        } else if (PI_TYPE == 3) {
            pi_type = 3;
            pi_name = "收入";
        }

        if (TYPE.equals("week")) {
            // Takes the week's first and last day from Util, then moves both ends forward by
            // week_first days, keeping the span at seven days.
            ArrayList al = Util.getWeekBeginEnd(Year, WeekOfYear, "yyyy-MM-dd");
            date1 = (String) al.get(0);
            date2 = (String) al.get(1);

            date1 = Util.addDate2(date1, week_first);
            date2 = Util.addDate2(date2, week_first);

            // Totals are grouped per calendar day, so each row holds one day's sum.
            String sql = String
                    .format("SELECT year,month,day,SUM(money2) as total,week FROM [post_list] WHERE date >= '%s' AND date <= '%s 23:59:59' AND type='%d' AND user_id ='%s' GROUP BY year,month,day ORDER BY month,day",
                            date1, date2, pi_type, user_id);
            rows = DB.getAll(sql);
            count = 7;

            // The day-name labels are rotated to start on the same weekday as the shifted range; a
            // week_first outside 0 to 6 adds no labels.
            if (week_first == 0) {
                xVals.addAll(Util.toArrayList("日,一,二,三,四,五,六"));
            } else if (week_first == 1) {
                xVals.addAll(Util.toArrayList("一,二,三,四,五,六,日"));
            } else if (week_first == 2) {
                xVals.addAll(Util.toArrayList("二,三,四,五,六,日,一"));
            } else if (week_first == 3) {
                xVals.addAll(Util.toArrayList("三,四,五,六,日,一,二,"));
            } else if (week_first == 4) {
                xVals.addAll(Util.toArrayList("四,五,六,日,一,二,三"));
            } else if (week_first == 5) {
                xVals.addAll(Util.toArrayList("五,六,日,一,二,三,四"));
            } else if (week_first == 6) {
                xVals.addAll(Util.toArrayList("六,日,一,二,三,四,五"));
            }

            if (WeekOfYear == week_year) {
                title.setText(String.format("本週%s分析\n(%s ~ %s)", pi_name, date1,
                        date2));
            } else {
                title.setText(String.format("第%d週%s分析\n(%s ~ %s)", WeekOfYear,
                        pi_name, date1, date2));
            }

            setIncomeExpense(date1, date2);

        } else if (TYPE.equals("month")) {
            // With month_first 5 (config 6), a 31-day month runs from its 6th to the 5th of the
            // next month, because both ends move by 5 days.
            date1 = Util.getFirstDayOfMonth(Year, Month, "yyyy-MM-dd");
            date2 = Util.getLastDayOfMonth(Year, Month, "yyyy-MM-dd");

            date1 = Util.addDate2(date1, month_first);
            date2 = Util.addDate2(date2, month_first);

            rows = DB.getAll(String
                    .format("SELECT year,month,day,SUM(money2) as total,week FROM [post_list] WHERE date >= '%s' AND date <= '%s 23:59:59' AND type='%d' AND user_id ='%s' GROUP BY year,month,day ORDER BY month,day",
                            date1, date2, pi_type, user_id));

            Util.log(rows);

            // Labels are the day numbers of every date in the shifted range, so the bar count
            // equals the range length.
            xVals.addAll(Util.getDateRange(date1, date2, "d"));

            Util.log(xVals);
            count = xVals.size();

            // The range is only put in the title when the month is shifted, because an unshifted
            // month is named by Month alone.
            if (month_first > 0) {
                title.setText(String.format("%d月%s分析\n(%s ~ %s)", Month, pi_name,
                        date1, date2));
            } else {
                title.setText(String.format("%d月%s分析", Month, pi_name));
            }

            setIncomeExpense(date1, date2);

        } else if (TYPE.equals("year")) {
            // Year mode runs twelve SUM queries instead of one grouped query, each over one
            // shifted month, and builds its own rows with month and total keys.
            String year = String.valueOf(Year);
            rows = new ArrayList<Hashtable>();
            Hashtable row;
            int month;
            String sum;
            for (int i = 0; i < 12; i++) {
                month = i + 1;

                date1 = Util.getFirstDayOfMonth(Year, month, "yyyy-MM-dd");
                date2 = Util.getLastDayOfMonth(Year, month, "yyyy-MM-dd");

                date1 = Util.addDate2(date1, month_first);
                date2 = Util.addDate2(date2, month_first);

                // Besides the shifted range, each query also requires the row's year column to
                // equal Year.
                sum = DB.getOne(String
                        .format("SELECT SUM(money2) as total FROM [post_list] WHERE  date >= '%s' AND date <= '%s 23:59:59' AND year = '%s' AND type='%d' AND user_id ='%s' ",
                                date1, date2, year, pi_type, user_id));
                if (sum == null || sum.isEmpty()) {
                    sum = "0";
                }
                row = new Hashtable();
                row.put("month", String.valueOf(month));
                row.put("total", sum);

                rows.add(row);
            }
            count = 12;

            xVals.addAll(Util.toArrayList("1,2,3,4,5,6,7,8,9,10,11,12"));

            if (Year == Util.getYear()) {
                title.setText(String.format("%d年%s分析", Year, pi_name));
            } else {
                title.setText(String.format("%d年%s分析", Year, pi_name));
            }

            // The summary labels cover the whole year, shifted by the same month_first offset.
            date1 = Util.getFirstDayOfYear(Year, "yyyy-MM-dd");
            date2 = Util.getLastDayOfYear(Year, "yyyy-MM-dd");

            date1 = Util.addDate2(date1, month_first);
            date2 = Util.addDate2(date2, month_first);

            setIncomeExpense(date1, date2);
        }

        // For each bar the rows are searched for the first one whose key equals the bar's label; a
        // bar with no match keeps 0.
        String total;
        for (int i = 0; i < count; i++) {
            total = "0";
            // In week mode each day-name label is compared with the row's week column.
            if (TYPE.equals("week")) {
                String week = xVals.get(i);
                for (int j = 0; j < rows.size(); j++) {
                    Hashtable row = rows.get(j);
                    String week2 = (String) row.get("week");
                    if (week.equals(week2)) {
                        total = (String) row.get("total");
                        break;
                    }
                }
            } else if (TYPE.equals("month")) {
                // Labels and the day column are compared as exact strings, so "5" would not match
                // "05".
                String day = xVals.get(i);

                for (int j = 0; j < rows.size(); j++) {
                    Hashtable row = rows.get(j);

                    String day2 = (String) row.get("day");
                    if (day.equals(day2)) {
                        total = (String) row.get("total");
                        break;
                    }
                }
            } else if (TYPE.equals("year")) {
                String month = xVals.get(i);
                for (int j = 0; j < rows.size(); j++) {
                    Hashtable row = rows.get(j);
                    String month2 = (String) row.get("month");
                    if (month.equals(month2)) {
                        total = (String) row.get("total");
                        break;
                    }
                }
            }
            // A total that fails to parse becomes 0, and the bar's x index is its label position
            // i.
            yVals1.add(new BarEntry(Util.parseFloat(total, 0f), i));
        }

        BarDataSet set1 = new BarDataSet(yVals1, pi_name + "金額");
        // Bars take 65 percent of each slot; the rest is gap.
        set1.setBarSpacePercent(35f);

        // The colour follows pi_type, so PI_TYPE 0 gets the expense colour.
        if (pi_type == 1) {
            set1.setColor(Color.parseColor("#33CCFF"));
        } else if (pi_type == 3) {
            set1.setColor(Color.parseColor("#99DD99"));
        }

        if (TYPE.equals("week")) {

        } else if (TYPE.equals("month")) {

        } else if (TYPE.equals("year")) {

        }

        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(set1);

        // One data set over the labels in xVals; MyValueFormatter formats the numbers drawn above
        // the bars.
        BarData data = new BarData(xVals, dataSets);
        data.setValueTextSize(10f);
        data.setValueTypeface(mTf);
        data.setValueFormatter(new MyValueFormatter());

        mChart.setData(data);
        mChart.invalidate();

        Util.hideKeyboard();
    }

    /**
     * Month mode wraps from 12 to 1 and adds a year; week mode only adds one to WeekOfYear and
     * leaves Year as it is.
     */
    private void onNext() {
        if (TYPE.equals("week")) {
            WeekOfYear += 1;
        } else if (TYPE.equals("month")) {
            if (Month < 12) {
                Month += 1;
            } else {
                Month = 1;
                Year += 1;
            }
        } else if (TYPE.equals("year")) {
            Year += 1;
        }
        setData();
        // The highlight and the list are cleared because X pointed at a bar of the period just
        // left.
        mChart.highlightValues(null);

        clearRecord();
    }

    /**
     * Mirror of onNext: month mode wraps from 1 to 12 and takes a year off.
     */
    private void onPrev() {
        if (TYPE.equals("week")) {
            WeekOfYear -= 1;
        } else if (TYPE.equals("month")) {
            if (Month > 1) {
                Month -= 1;
            } else {
                Month = 12;
                Year -= 1;
            }
        } else if (TYPE.equals("year")) {
            Year -= 1;
        }
        setData();
        mChart.highlightValues(null);

        clearRecord();
    }

    /**
     * Lists the entries for bar X of the current period and narrows the summary labels to that
     * bar's range. onValueSelected sets X first; the summary-label taps and the delete action call
     * it again with the X they find.
     */
    public void loadRecord() {
        Util.log("loadRecord");
        final int year = Year;
        final int month = Month;

        ArrayList rows;
        String sql = "";

        String user_id = String.valueOf(App.UserId);

        // Builds the type filter put inside parentheses in each query below.
        String type_cond = "";
        if (PI_TYPE == 0) {
            type_cond = "type=1 OR type=3";
        } else if (PI_TYPE == 1) {
            type_cond = "type=1";
        } else if (PI_TYPE == 3) {
            type_cond = "type=3";
        }

        if (TYPE.equals("week")) {
            ArrayList al = Util.getWeekBeginEnd(Year, WeekOfYear, "yyyy-MM-dd");
            String date1 = (String) al.get(0);
            String date2 = (String) al.get(1);

            // Only the start is shifted; X days are then added, so X 0 is the first day shown in
            // the week.
            date1 = Util.addDate2(date1, week_first);

            // the day of the selected bar
            String date3 = Util.addDate2(date1, X);

            sql = String
                    .format("SELECT id,type,pi,date,content,money,post_photo,remark,money2 FROM [post_list] WHERE date >= '%s' AND date <= '%s 23:59:59' AND (%s) AND user_id ='%s' ORDER BY date ASC",
                            date3, date3, type_cond, user_id);

            // The summary labels now show totals for that single day.
            setIncomeExpense(date3, date3);

        } else if (TYPE.equals("month")) {
            String date1 = Util.getFirstDayOfMonth(Year, Month, "yyyy-MM-dd");

            date1 = Util.addDate2(date1, month_first);

            // With month_first 5 and X 2 the listed day is the 8th of Month.
            String date3 = Util.addDate2(date1, X);

            sql = String
                    .format("SELECT id,type,pi,date,content,money,post_photo,remark,money2 FROM [post_list] WHERE date >= '%s' AND date <= '%s 23:59:59' AND (%s) AND user_id ='%s' ORDER BY date ASC",
                            date3, date3, type_cond, user_id);

            setIncomeExpense(date3, date3);

        } else if (TYPE.equals("year")) {
            // Bar indices run from 0 to 11, so X 0 is January. The list filters on the year and
            // month columns, while the summary labels use the shifted month range.
            int month2 = X + 1;

            sql = String
                    .format("SELECT id,type,pi,date,content,money,post_photo,remark,money2 FROM [post_list] WHERE year = '%d' AND month = '%d' AND (%s) AND user_id ='%s'  ORDER BY date ASC",
                            year, month2, type_cond, user_id);

            String date1 = Util.getFirstDayOfMonth(year, month2, "yyyy-MM-dd");
            String date2 = Util.getLastDayOfMonth(year, month2, "yyyy-MM-dd");

            date1 = Util.addDate2(date1, month_first);
            date2 = Util.addDate2(date2, month_first);

            setIncomeExpense(date1, date2);
        }

        rows = DB.getAll(sql);
        // Kept in Items so the item click listener reads the same list the adapter shows.
        Items = rows;

        Hashtable row;
        // money and money2 are replaced in place with their formatted strings before binding.
        for (int i = 0; i < rows.size(); i++) {
            row = (Hashtable) rows.get(i);

            String date = (String) row.get("date");

            row.put("money",
                    App.formatNumber((String) row.get("money")));
            row.put("money2",
                    App.formatNumber((String) row.get("money2")));
        }

        // Runs after formatting and before binding, so whatever it changes in rows appears in the
        // list.
        App.appendRecordSum(rows);

        // Binds date, content, money2 and post_photo of each row to the item views; FromFragment
        // links the adapter back to this fragment.
        final ItemSimpleAdapter adapter = new ItemSimpleAdapter(getActivity(),
                rows, R.layout.listview_item_chart2, new String[]{"date",
                "content", "money2", "post_photo"}, new int[]{
                R.id.date, R.id.content, R.id.money, R.id.post_photo});
        adapter.FromFragment = this;

        listView.setAdapter(adapter);

        // A tap on an entry opens ChatEditFragment in mode 1 for that row; rows with id "-1" do
        // nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long itemId) {
                Hashtable row = (Hashtable) Items
                        .get(position);
                Util.log(row);

                String id = (String) row.get("id");
                if (id.equals("-1")) {
                    // sum rows are not editable
                } else {
                    App.ChatPosition = "-1";
                    App.PostList = row;

                    // The type column decides whether the editor opens as expense or income, with
                    // 1 as the fallback.
                    int pi_type = Util.parseInt((String) row.get("type"),
                            1);

                    ChatEditFragment f = new ChatEditFragment();
                    f.PI_TYPE = pi_type;
                    f.MODE = 1;
                    f.FROM = BarChartFragment.this;

                    f.show(getChildFragmentManager(), "");
                }
            }
        });

        // Swipe actions: index 0 edits, index 1 deletes.
        String[] titles = {"編輯", "刪除"};
        int[] widths = {0, 0};

        ArrayList items = Util.createSwipeMenuItem(titles,
                widths, Color.BLACK);
        Util.setSwipeMenu(listView, items);

        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu,
                                           int index) {
                // Reads the row through the adapter, unlike the item click listener, which reads
                // Items.
                Hashtable row = (Hashtable) adapter
                        .getItem(position);


                Util.log(row);

                String id = (String) row.get("id");

                if (id.equals("-1")) {
                    // sum rows have no menu actions
                } else {
                    if (index == 0) {
                        Util.log("ItemEdit");

                        String type = (String) row.get("type");
                        String content = (String) row.get("content");

                        // A row counts as a sum row if its content is missing or equals one of the
                        // App sum markers; only rows of type 1 or 3 open the editor.
                        if (content == null || content.equals(App.SUM_INCOME) || content.equals(App.SUM_EXPENSE)) {
                            // sum rows cannot be edited
                        } else {
                            if (type.equals("1") || type.equals("3")) {
                                App.PostList = row;

                                int pi_type = Util.parseInt(
                                        (String) row.get("type"),
                                        1);

                                ChatEditFragment f = new ChatEditFragment();
                                f.PI_TYPE = pi_type;
                                f.MODE = 1;
                                f.FROM = BarChartFragment.this;

                                f.show(getChildFragmentManager(), "");
                            }
                        }
                    } else if (index == 1) {
                        // Only an id that parses to a number other than -1 is deleted; then the
                        // chart, the list and the chat history are reloaded so all three show the
                        // deletion.
                        int item_id = Util.parseInt(id, -1);
                        if (item_id != -1) {
                            App.deletePostList(id);
                            setData();
                            loadRecord();
                            App.ChatFragment.loadHistory();
                        }
                    }
                }
                return false;
            }
        });

    }

    /**
     * Binds an empty list so no entries from the previous period stay visible.
     */
    public void clearRecord() {

        final ItemSimpleAdapter adapter = new ItemSimpleAdapter(getActivity(),
                new ArrayList(), R.layout.listview_item_chart2, new String[]{
                "date", "content", "money", "post_photo"}, new int[]{
                R.id.date, R.id.content, R.id.money, R.id.post_photo});

        adapter.FromFragment = this;

        listView.setAdapter(adapter);

    }

    /**
     * Uses App.formatNumber, the same formatting as the summary labels, for the numbers drawn
     * above the bars.
     */
    public class MyValueFormatter implements ValueFormatter {

        @Override
        public String getFormattedValue(float value, Entry entry,
                                        int dataSetIndex, ViewPortHandler viewPortHandler) {
            return App.formatNumber(value);
        }
    }

    /**
     * Stores the tapped bar's x index in X, then reloads the list and the summary labels for it.
     */
    @Override
    @SuppressLint("NewApi")
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        if (e != null) {
            String user_id = String.valueOf(App.UserId);

            X = e.getXIndex();
            Util.log(String.format("X:%d", X));

            loadRecord();

        }
    }

    @Override
    public void onNothingSelected() {
    }

    // 右上標題 MENU
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_chart, menu);
    }

    /**
     * The back item hands control to the activity's back handling; other items go to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_back) {
            getActivity().onBackPressed();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * When the fragment is shown again the chart is rebuilt so changes made elsewhere appear; the
     * list is not reloaded.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) { // not hidden
            Util.log("BarCharFragment.onHiddenChanged");
            setData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
