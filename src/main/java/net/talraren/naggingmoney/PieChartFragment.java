/*
 * Draws a pie chart of the current user's post_list totals and, when a slice is tapped, lists the
 * rows behind it with swipe actions to edit or delete them. TYPE picks the grouping (0 by name,
 * top ten; 1 by item_type shown as a category name; 2 by pi), PI_TYPE picks expense (1) or income
 * (3), and the year, month and account spinners narrow the rows. setData rebuilds the chart and
 * the xVals labels from the database. onValueSelected takes a slice label from xVals into
 * SelectName, and loadRecord queries the rows matching it with the same filters. setData must run
 * before a slice is selected, since loadRecord also reuses the month_first offset that setData
 * reads.
 */
package net.talraren.naggingmoney;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ViewPortHandler;

import eclipse.DB;
import eclipse.Util;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Registers itself with the chart as its OnChartValueSelectedListener, so a tap on a slice lands
 * in onValueSelected.
 */
public class PieChartFragment extends android.support.v4.app.Fragment implements OnChartValueSelectedListener {

    private PieChart mChart;
    private Typeface mTf;
    private SwipeMenuListView listView;
    private Spinner spYear, spMonth, spAccount;

    /**
     * Year and Month of 0 stand for the empty spinner entry, meaning no limit on that part;
     * setData can replace a 0 Year with the current year when only a month is chosen.
     */
    int Year = 0, Month = 0;
    /**
     * Label of the last tapped slice; loadRecord treats it as a name, a category name or an
     * account depending on TYPE.
     */
    String SelectName = "";

    /**
     * TYPE is kept in 0..2 by onNext and onPrev, which setData relies on to build a data set;
     * PI_TYPE is the post_list type, set in this class only to 1 (expense) or 3 (income).
     */
    public int TYPE = 0, PI_TYPE = 1;
    private TextView tvTitle, tvIncome, tvExpense;
    private Button btnPrev, btnNext, btnHelp;
    /**
     * Each list starts with an empty entry at index 0, so a spinner position indexes it directly
     * and position 0 means no filter.
     */
    ArrayList Years, Months, Names;
    /**
     * Offset passed to Util.addDate2 for both ends of a dated range; read from the month_first
     * config minus one, so the default of 1 gives 0 and no shift.
     */
    int month_first = 0;

    Handler handler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    ViewGroup layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so this fragment's onCreateOptionsMenu and onOptionsItemSelected are called for
        // the chart menu.
        setHasOptionsMenu(true);


        layout = (ViewGroup) inflater.inflate(R.layout.fragment_piechart, container, false);

        tvTitle = (TextView) layout.findViewById(R.id.title);
        tvIncome = (TextView) layout.findViewById(R.id.tvIncome);
        tvExpense = (TextView) layout.findViewById(R.id.tvExpense);
        btnPrev = (Button) layout.findViewById(R.id.btnPrev);
        btnNext = (Button) layout.findViewById(R.id.btnNext);
        spYear = (Spinner) layout.findViewById(R.id.spYear);
        spMonth = (Spinner) layout.findViewById(R.id.spMonth);
        spAccount = (Spinner) layout.findViewById(R.id.spAccount);
        btnHelp = (Button) layout.findViewById(R.id.btnHelp);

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
        // Years run from 2016 to the year Util.getYear returns, after the empty all-years entry;
        // for example, with 2018 the list holds "", 2016, 2017 and 2018.
        Years = new ArrayList();
        Years.add("");
        for (int i = 2016; i <= Util.getYear(); i++) {
            Years.add(String.valueOf(i));
        }
        Months = new ArrayList();
        Months.add("");
        for (int i = 1; i <= 12; i++) {
            // Zero-padded so the labels read 01 to 12; the listener parses them back to 1..12.
            Months.add(String.format("%02d", i));
        }
        // Only accounts of the current user fill the account spinner, in their sort order.
        String sql = String.format("SELECT name FROM account WHERE user_id=%d ORDER BY sort ASC", App.UserId);
        Names = DB.getCol(sql);
        // The empty entry is prepended after the query, so position 0 is all accounts and
        // positions 1 onward match the names in sort order.
        Names.add(0, "");

        Util.setSpinnerItem(spAccount, Util.toArray(Names), "", new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String value = (String) Names.get(position);
                // The chart is rebuilt with the range toast, and the slice list is emptied because
                // the selected slice no longer matches the new filter.
                setData(true);
                clearRecord();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        tvIncome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to income; setData(false) rebuilds without the range toast, and storing
                // switch_chart2 as 1 stops the hint toast shown in onCreateView.
                PI_TYPE = 3;
                setData(false);
                clearRecord();
                Util.setAppConfigInt("switch_chart2", 1);
            }
        });
        tvExpense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the income handler, but for expense (type 1).
                PI_TYPE = 1;
                setData(false);
                clearRecord();
                Util.setAppConfigInt("switch_chart2", 1);
            }
        });


        Util.setSpinnerItem(spYear, Util.toArray(Years), "", new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String s = (String) Years.get(position);
                // The empty entry means all years.
                if (s.isEmpty()) {
                    Year = 0;
                } else {
                    Year = Util.parseInt(s, 0);
                }
                setData(true);
                clearRecord();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Util.setSpinnerItem(spMonth, Util.toArray(Months), "", new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String s = (String) Months.get(position);
                if (s.isEmpty()) {
                    Month = 0;
                    // The year setData took for a month picked alone goes with the month.
                    Year = Util.parseInt((String) spYear.getSelectedItem(), 0);
                } else {
                    Month = Util.parseInt(s, 0);
                }
                setData(true);
                clearRecord();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        listView = (SwipeMenuListView) layout.findViewById(R.id.listView);

        //=================================Chart
        mChart = (PieChart) layout.findViewById(R.id.chart1);

        // With percent values on and the PercentFormatter set in setData, slice labels show shares
        // of the whole, while the Entry values themselves stay the summed totals.
        mChart.setUsePercentValues(true);
        mChart.setDescription("");

        mChart.setDragDecelerationFrictionCoef(0.95f);

        mChart.setDrawHoleEnabled(true);
        mChart.setHoleColorTransparent(true);

        mChart.setTransparentCircleColor(Color.WHITE);
        mChart.setTransparentCircleAlpha(110);

        // The transparent ring is drawn between 58 and 61 percent of the radius, just outside the
        // hole.
        mChart.setHoleRadius(58f);
        mChart.setTransparentCircleRadius(61f);

        mChart.setDrawCenterText(true);

        mChart.setRotationAngle(0);
        // enable rotation of the chart by touch
        mChart.setRotationEnabled(true);

        mChart.setOnChartValueSelectedListener(this);
        // The first build happens here, after the spinners and title views above exist, because
        // setData reads spAccount's selection and writes to tvTitle and mChart.
        setData(false);

        mChart.animateY(1500, Easing.EasingOption.EaseInOutQuad);

        Legend l = mChart.getLegend();
        l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(0f);
        l.setYOffset(0f);


        mChart.setNoDataText("");

        // The hint is shown on each creation until a tap on tvIncome or tvExpense has stored
        // switch_chart2 as 1.
        if (Util.getAppConfigInt("switch_chart2", 0) == 0) {
            Util.showToastLong("點選圖表下方收入或支出可以切換收入或支出的圖表");
        }

        return layout;
    }

    /**
     * Cycles TYPE forward 0→1→2→0, rebuilds the chart and clears any highlighted slice.
     */
    private void onNext() {
        if (TYPE < 2) {
            TYPE++;
        } else {
            TYPE = 0;
        }
        setData(false);
        mChart.highlightValues(null);
        mChart.invalidate();
    }

    /**
     * Cycles TYPE backward 0→2→1→0, the reverse of onNext.
     */
    private void onPrev() {
        if (TYPE > 0) {
            TYPE--;
        } else {
            TYPE = 2;
        }
        setData(false);
        mChart.highlightValues(null);
        mChart.invalidate();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_chart, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        final int id = item.getItemId();
        // The back action hands over to the activity's back handling; any other item goes to the
        // base class.
        if (id == R.id.action_back) {
            getActivity().onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Rebuilds the title, the chart data and xVals from post_list for the current TYPE, PI_TYPE,
     * Year, Month and account; show_toast adds a toast with the date range when an offset is in
     * use.
     */
    private void setData(boolean show_toast) {
        String sdate1 = "";
        String sdate2 = "";

        // Stored in the field so that loadRecord, which does not read the config, shifts its range
        // the same way.
        month_first = Util.getAppConfigInt("month_first", 1) - 1;

        String str_point = "";
        // str_point stays empty for any PI_TYPE other than 1 or 3, which leaves the word out of
        // the titles.
        if (PI_TYPE == 1) {
            str_point = "支出";
        } else if (PI_TYPE == 3) {
            str_point = "收入";
        }

        String s = "";
        if (TYPE == 0) {
            s = String.format("前十名%s分析\n(有符合分類或關鍵字)", str_point);
        } else if (TYPE == 1) {
            s = String.format("九大分類%s分析\n(食衣住行育樂醫店他)", str_point);
        } else if (TYPE == 2) {
            s = String.format("%s帳戶分析", str_point);
        }
        tvTitle.setText(s);

        mChart.setCenterText(String.format("項目%s分配", str_point));

        int count = 0;
        String user_id = String.valueOf(App.UserId);

        // Requires spAccount to have been filled; an empty selection is the all-accounts entry.
        String account = spAccount.getSelectedItem().toString();
        String cond = "1=1";

        // For expense the account is matched against src, for income against dest, with single
        // quotes doubled so that a name like Tom's becomes 'Tom''s' inside the SQL literal.
        if (account.isEmpty()) {
            cond = "1=1";
        } else if (PI_TYPE == 1) {
            cond = String.format("src='%s'", account.replace("'", "''"));
        } else if (PI_TYPE == 3) {
            cond = String.format("dest='%s'", account.replace("'", "''"));
        }

        ArrayList _Items = new ArrayList();
        if (TYPE == 0) {
            String sql = "";
            // With neither year nor month chosen, the query has no date limit.
            if (Year == 0 && Month == 0) {
                sql = String.format("SELECT name,SUM(money) as total,COUNT(id) as count FROM [post_list] WHERE [type]=%d AND user_id='%s' AND (name != '' OR name != null) AND %s GROUP BY name ORDER BY total DESC", PI_TYPE, user_id, cond);
            } else {
                // This writes the Year field itself, so once a month is picked with no year, this
                // call and later loadRecord calls use the current year while the year spinner
                // still shows the empty entry, until the month is cleared.
                if (Year == 0)
                    Year = Util.getYear();
                // A month picked with a year covers that month; with Month 0 the bounds are
                // replaced by the whole year, so Year 2017 and Month 0 gives the first and last
                // day of 2017 in Util.FORMAT_DATE.
                sdate1 = Util.getFirstDayOfMonth(Year, Month, Util.FORMAT_DATE);
                sdate2 = Util.getLastDayOfMonth(Year, Month, Util.FORMAT_DATE);
                if (Month == 0) {
                    sdate1 = Util.getFirstDayOfYear(Year, Util.FORMAT_DATE);
                    sdate2 = Util.getLastDayOfYear(Year, Util.FORMAT_DATE);
                }
                // Both bounds move by month_first through Util.addDate2, so with the default
                // config (month_first 0) the range stays as computed.
                sdate1 = Util.addDate2(sdate1, month_first);
                sdate2 = Util.addDate2(sdate2, month_first);
                // The upper bound gets " 23:59:59" appended, so rows dated later on the last day
                // still compare as inside the range; rows come back with the largest total first.
                sql = String.format("SELECT name,SUM(money) as total,COUNT(id) as count FROM [post_list] WHERE [type]=%d AND user_id='%s'  AND date >= '%s' AND date <= '%s 23:59:59'  AND (name != '' OR name != null) AND %s GROUP BY name ORDER BY total DESC", PI_TYPE, user_id, sdate1, sdate2, cond);
            }
            _Items = DB.getAll(sql);
            // Only the first ten rows are plotted, which the descending order makes the ten
            // largest totals; with 4 rows, count is 4.
            if (_Items.size() > 10) {
                count = 10;
            } else {
                count = _Items.size();
            }
        } else if (TYPE == 1) {
            // Called before each category query, which groups on the item_type column.
            App.updatePostListItemType();
            String sql = "";
            if (Year == 0 && Month == 0) {
                // Sorted by item_type, so the slices keep a fixed category order rather than an
                // order by size.
                sql = String.format("SELECT item_type,SUM(money) as total FROM [post_list] WHERE [type]=%d AND user_id='%s' AND (name != '' OR name != null) AND %s GROUP BY item_type ORDER BY item_type ASC", PI_TYPE, user_id, cond);
            } else {
                if (Year == 0)
                    Year = Util.getYear();
                sdate1 = Util.getFirstDayOfMonth(Year, Month, Util.FORMAT_DATE);
                sdate2 = Util.getLastDayOfMonth(Year, Month, Util.FORMAT_DATE);
                if (Month == 0) {
                    sdate1 = Util.getFirstDayOfYear(Year, Util.FORMAT_DATE);
                    sdate2 = Util.getLastDayOfYear(Year, Util.FORMAT_DATE);
                }
                sdate1 = Util.addDate2(sdate1, month_first);
                sdate2 = Util.addDate2(sdate2, month_first);
                sql = String.format("SELECT item_type,SUM(money) as total FROM [post_list] WHERE [type]=%d AND user_id='%s' AND date >= '%s' AND date <= '%s 23:59:59' AND (name != '' OR name != null) AND %s GROUP BY item_type ORDER BY item_type ASC", PI_TYPE, user_id, sdate1, sdate2, cond);
            }
            _Items = DB.getAll(sql);
            // Every category row is plotted, unlike the top-ten cap for TYPE 0.
            count = _Items.size();
        } else if (TYPE == 2) {
            String sql = "";
            if (Year == 0 && Month == 0) {
                // Groups by the pi column, so each distinct pi value becomes one slice.
                sql = String.format("SELECT pi,SUM(money) as total FROM [post_list] WHERE [type]=%d AND user_id='%s' AND (name != '' OR name != null) AND %s GROUP BY pi ORDER BY pi ASC", PI_TYPE, user_id, cond);
            } else {
                if (Year == 0)
                    Year = Util.getYear();
                sdate1 = Util.getFirstDayOfMonth(Year, Month, Util.FORMAT_DATE);
                sdate2 = Util.getLastDayOfMonth(Year, Month, Util.FORMAT_DATE);
                if (Month == 0) {
                    sdate1 = Util.getFirstDayOfYear(Year, Util.FORMAT_DATE);
                    sdate2 = Util.getLastDayOfYear(Year, Util.FORMAT_DATE);
                }
                sdate1 = Util.addDate2(sdate1, month_first);
                sdate2 = Util.addDate2(sdate2, month_first);
                sql = String.format("SELECT pi,SUM(money) as total FROM [post_list] WHERE [type]=%d AND user_id='%s' AND date >= '%s' AND date <= '%s 23:59:59' AND (name != '' OR name != null) AND %s GROUP BY pi ORDER BY pi ASC", PI_TYPE, user_id, sdate1, sdate2, cond);
            }
            _Items = DB.getAll(sql);
            count = _Items.size();
        }

        // The range toast needs both an active offset and a dated query; with no year or month
        // chosen, sdate1 stays empty and no toast appears.
        if (show_toast && month_first > 0 && !sdate1.isEmpty() && !sdate2.isEmpty()) {
            String stmp = String.format("統計區間：%s ~ %s", sdate1, sdate2);
            Util.showToastLong(stmp);
        }



        // xVals and yVals1 are replaced, not cleared, on every call; onValueSelected reads labels
        // from the current xVals.
        xVals = new ArrayList<String>();
        yVals1 = new ArrayList<Entry>();

        for (int i = 0; i < count; i++) {
            Hashtable h = (Hashtable) _Items.get(i);
            String name = (String) h.get("name");
            String item_type = (String) h.get("item_type");
            String pi = (String) h.get("pi");//帳戶
            String total = (String) h.get("total");

            // Rows without a total are skipped and add no label, so the next kept row takes the
            // next index; if row 1 of 3 is skipped, row 2 gets index 1.
            if (total == null || total.isEmpty()) continue;

            if (TYPE == 0) {
                xVals.add(name);
            } else if (TYPE == 1) {
                if (item_type == null || item_type.isEmpty()) continue;
                // The stored item_type number is shown as its category name; loadRecord turns that
                // name back with App.getCategoryType.
                name = App.getCategoryName(Util.parseInt(item_type, 0));
                xVals.add(name);
            } else if (TYPE == 2) {
                if (pi == null || pi.isEmpty()) continue;

                xVals.add(pi);
            }
            // The x index is the slice's label in xVals, which onValueSelected reads the name from.
            yVals1.add(new Entry(Util.parseFloat(total, 0), xVals.size() - 1));

        }

        // dataSet is set only for TYPE 0 to 2, the range onNext and onPrev keep TYPE in. The TYPE
        // 0 label uses count, the number of rows taken before empty ones are skipped.
        PieDataSet dataSet = null;
        if (TYPE == 0) {
            dataSet = new PieDataSet(yVals1, String.format("前 %d 名項目", count));   //依項目
        } else if (TYPE == 1) {
            dataSet = new PieDataSet(yVals1, "");   //依分類
        } else if (TYPE == 2) {
            dataSet = new PieDataSet(yVals1, String.format("%s方式", str_point));  //依帳戶
        }


        dataSet.setSliceSpace(3);
        dataSet.setSelectionShift(5);

        // add a lot of colors
        ArrayList<Integer> colors = new ArrayList<Integer>();

        // Colours from several templates are joined and then holo blue is added, so neighbouring
        // slices get different colours across more slices than one template holds.
        for (int c : ColorTemplate.VORDIPLOM_COLORS)
            colors.add(c);
        for (int c : ColorTemplate.JOYFUL_COLORS)
            colors.add(c);
        for (int c : ColorTemplate.COLORFUL_COLORS)
            colors.add(c);
        for (int c : ColorTemplate.LIBERTY_COLORS)
            colors.add(c);
        for (int c : ColorTemplate.PASTEL_COLORS)
            colors.add(c);

        colors.add(ColorTemplate.getHoloBlue());

        dataSet.setColors(colors);

        // xVals supplies the slice labels shown in the legend, matched to each Entry by its x
        // index.
        PieData data = new PieData(xVals, dataSet);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.BLACK);
        mChart.setData(data);

        // undo all highlights
        mChart.highlightValues(null);

        mChart.invalidate();

        Util.hideKeyboard();

    }

    /**
     * Formats a value with App.formatNumber instead of as a percentage.
     */
    public class MyValueFormatter implements ValueFormatter {

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return App.formatNumber(value);
        }
    }

    /**
     * Fills the list with the post_list rows behind the slice in SelectName, for the same PI_TYPE
     * and date range as the chart, then wires tap and swipe handling to that list.
     */
    public void loadRecord() {
        Util.log("loadRecord");


        int year = Year;
        int month = Month;
        String sql = "";
        String user_id = String.valueOf(App.UserId);
        String sdate1 = "", sdate2 = "";

        // As in setData, a year picked without a month covers that whole year (setData has set
        // the year of a month picked alone). With neither, the list runs from 1970-01-01 to today.
        if (Year != 0) {
            sdate1 = Util.getFirstDayOfMonth(Year, Month, Util.FORMAT_DATE);
            sdate2 = Util.getLastDayOfMonth(Year, Month, Util.FORMAT_DATE);
            if (Month == 0) {
                sdate1 = Util.getFirstDayOfYear(Year, Util.FORMAT_DATE);
                sdate2 = Util.getLastDayOfYear(Year, Util.FORMAT_DATE);
            }
            sdate1 = Util.addDate2(sdate1, month_first);
            sdate2 = Util.addDate2(sdate2, month_first);
        } else {
            // With no year, the list covers all dates up to Util.getToday; the " 23:59:59" suffix
            // in the queries keeps rows from later on today in the range.
            sdate1 = "1970-01-01";
            sdate2 = Util.getToday();
        }

        // The same account condition as in setData; the TYPE 2 queries below do not use it, since
        // they filter src or dest on the slice name instead.
        String account = spAccount.getSelectedItem().toString();
        String cond = "1=1";

        if (account.isEmpty()) {
            cond = "1=1";
        } else if (PI_TYPE == 1) {
            cond = String.format("src='%s'", account.replace("'", "''"));
        } else if (PI_TYPE == 3) {
            cond = String.format("dest='%s'", account.replace("'", "''"));
        }

        // TYPE 0 matches the slice name against the name column, quoting it the same way setData
        // quotes account names.
        if (TYPE == 0) {
            sql = String.format("SELECT id,type,pi,date,content,money,post_photo,remark,money2 FROM [post_list] WHERE name='%s' AND date >= '%s' AND date <= '%s 23:59:59' AND type=%d AND user_id ='%s'  AND %s ORDER BY date ASC", String.valueOf(SelectName).replace("'", "''"), sdate1, sdate2, PI_TYPE, user_id, cond);
        } else if (TYPE == 1) {
            // Turns the category name shown on the slice back into the item_type number that
            // setData grouped by.
            int item_type = App.getCategoryType(SelectName);
            sql = String.format("SELECT id,type,pi,date,content,money,post_photo,remark,money2 FROM [post_list] WHERE item_type=%d AND date >= '%s' AND date <= '%s 23:59:59' AND type=%d AND user_id ='%s' AND %s ORDER BY date ASC", item_type, sdate1, sdate2, PI_TYPE, user_id, cond);
        } else if (TYPE == 2) {
            // For accounts, the slice label is matched against src for expense and against dest
            // for income.
            if (PI_TYPE == 1) {
                sql = String.format("SELECT id,type,pi,date,content,money,post_photo,remark,money2 FROM [post_list] WHERE src='%s' AND date >= '%s' AND date <= '%s 23:59:59' AND type=%d AND user_id ='%s' ORDER BY date ASC", String.valueOf(SelectName).replace("'", "''"), sdate1, sdate2, PI_TYPE, user_id);
            } else if (PI_TYPE == 3) {
                sql = String.format("SELECT id,type,pi,date,content,money,post_photo,remark,money2 FROM [post_list] WHERE dest='%s' AND date >= '%s' AND date <= '%s 23:59:59' AND type=%d AND user_id ='%s' ORDER BY date ASC", String.valueOf(SelectName).replace("'", "''"), sdate1, sdate2, PI_TYPE, user_id);
            }
        }

        ArrayList _Items = DB.getAll(sql);
        // Kept in Items so the tap handler reads the same list the adapter shows.
        Items = _Items;

        for (int i = 0; i < _Items.size(); i++) {
            Hashtable h = (Hashtable) _Items.get(i);
            String date = (String) h.get("date");
            String money = (String) h.get("money");
            // money and money2 are replaced in place by their formatted text before
            // App.appendRecordSum runs, and the adapter binds money2 to the money view.
            h.put("money", App.formatNumber(money));
            String money2 = (String) h.get("money2");
            h.put("money2", App.formatNumber(money2));
        }

        App.appendRecordSum(_Items);

        final ItemSimpleAdapter adapter = new ItemSimpleAdapter(
                getActivity(),
                _Items,
                R.layout.listview_item_chart2,
                new String[]{"date", "content", "money2", "post_photo"},
                new int[]{R.id.date, R.id.content, R.id.money, R.id.post_photo}
        );

        // Gives the adapter a reference back to this fragment.
        adapter.FromFragment = this;

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows whose id is -1 are not opened.
                Hashtable item = (Hashtable) Items.get(position);
                Util.log(item);
                String item_id = (String) item.get("id");
                if (item_id.equals("-1")) return;

                App.ChatPosition = "-1";
                // App.PostList hands the tapped row to ChatEditFragment; the row's type column
                // picks income or expense, defaulting to 1, and FROM points back to this fragment.
                App.PostList = item;

                int PI_TYPE = Util.parseInt((String) item.get("type"), 1);
                ChatEditFragment f = new ChatEditFragment();
                f.PI_TYPE = PI_TYPE;
                f.MODE = 1;
                f.FROM = PieChartFragment.this;
                f.show(getChildFragmentManager(), "");
            }
        });

        // Swipe index 0 is edit and 1 is delete, matching the index checks in the menu handler
        // below.
        String[] SWIPE_MENUS = {"編輯", "刪除"};
        final int[] SWIPE_TYPES = {0, 0};
        int background = Color.BLACK;

        ArrayList items = Util.createSwipeMenuItem(SWIPE_MENUS, SWIPE_TYPES, background);
        Util.setSwipeMenu(listView, items);
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                Hashtable item = (Hashtable) adapter.getItem(position);
                Util.log(item);
                String item_id = (String) item.get("id");
                if (item_id.equals("-1")) return false;

                if (index == 0) {   //Edit
                    Util.log("ItemEdit");
                    String type = (String) item.get("type");
                    String content = (String) item.get("content");
                    if (content != null) {
                        if (content.equals(App.SUM_INCOME) || content.equals(App.SUM_EXPENSE)) {
                            // summary rows cannot be edited
                        } else if (type.equals("1") || type.equals("3")) {
                            // Only rows of type 1 or 3 reach this point and open the editor, the
                            // same way a tap on the row does.
                            App.PostList = item;

                            int PI_TYPE = Util.parseInt((String) item.get("type"), 1);
                            ChatEditFragment f = new ChatEditFragment();
                            f.PI_TYPE = PI_TYPE;
                            f.MODE = 1;
                            f.FROM = PieChartFragment.this;
                            f.show(getChildFragmentManager(), "");
                        }
                    }
                } else if (index == 1) {  //Delete
                    // After a delete, the chart, this list and App.ChatFragment's history are all
                    // reloaded, so none of them still shows the removed row.
                    if (Util.parseInt(item_id, -1) != -1L) {
                        App.deletePostList(item_id);
                        setData(false);
                        loadRecord();
                        App.ChatFragment.loadHistory();
                    }
                }
                // Returning false lets the swipe menu close after the action.
                return false;
            }
        });


    }

    /**
     * Replaces the list with an empty adapter; it is called when a filter change makes the rows
     * shown no longer match.
     */
    public void clearRecord() {
        ItemSimpleAdapter adapter = new ItemSimpleAdapter(
                getActivity(),
                new ArrayList(),
                R.layout.listview_item_chart2,
                new String[]{"date", "content", "money", "post_photo"},
                new int[]{R.id.date, R.id.content, R.id.money, R.id.post_photo}
        );
        adapter.FromFragment = this;
        listView.setAdapter(adapter);
    }

    /**
     * A slice tap maps the Entry's x index back to its label in xVals, stores it in SelectName,
     * shows the entry value (the summed total, not the percentage) in a toast and reloads the
     * list.
     */
    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        if (e == null)
            return;
        String str_point = "";
        if (PI_TYPE == 1) {
            str_point = "支出";
        } else if (PI_TYPE == 3) {
            str_point = "收入";
        }

        Util.log("Value: " + e.getVal() + ", xIndex: " + e.getXIndex()
                + ", DataSet index: " + dataSetIndex);

        String name = xVals.get(e.getXIndex());
        SelectName = name;
        String str = String.format("%s總%s：" + e.getVal(), name, str_point);
        Util.showToast(str);
        loadRecord();
    }

    @Override
    public void onNothingSelected() {
        Log.i("PieChart", "nothing selected");
    }

    //-------------------------------------------------

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * When the fragment is shown again, the chart is rebuilt without the range toast; the list is
     * not reloaded.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            Util.log("BarCharFragment.onHiddenChanged");
            setData(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Labels and entries of the current chart, rebuilt by each setData call.
     */
    ArrayList<String> xVals;
    ArrayList<Entry> yVals1;


    /**
     * Rows shown in the list by the last loadRecord call.
     */
    ArrayList Items;
}
