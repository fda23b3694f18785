/*
 * Shows a dialog listing post_list money records, picked by MODE. MODE 1 lists the user's type 1
 * and 3 records on DATE's day, and the prev and next buttons step DATE by a day. MODE 2 lists type
 * 1, 3 and 4 records whose src or dest equals the account PI. MODE 3 runs the caller's SQL under
 * TITLE. setData queries, formats money columns, optionally adds a summary, and binds rows to an
 * ItemSimpleAdapter with tap and swipe handlers. Edit opens ChatEditFragment on the row; delete
 * removes it and reloads this list and the chat history.
 */
package net.talraren.naggingmoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import eclipse.DB;
import eclipse.Util;
import eclipse.v4.BaseDialogFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class RecordDialogFragment extends BaseDialogFragment {

    ViewGroup layout;

    /**
     * Chooses the query in setData: 1 is by day, 2 is by account and 3 is the caller's SQL.
     */
    public int MODE = 1;
    /**
     * When true, setData passes the formatted rows to App.appendRecordSum before building the
     * adapter.
     */
    public boolean SUMMARY = true;
    public String TITLE;
    public String SQL;
    public String PI;
    /**
     * setData reads DATE before it checks MODE, and onPrev and onNext step it by one day.
     */
    public Date DATE;

    private SwipeMenuListView listView;
    private TextView title;
    private Button btnPrev;
    private Button btnNext;

    /**
     * Rows from the last setData; the tap handler indexes it by list position.
     */
    ArrayList Items;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        layout = (ViewGroup) inflater.inflate(R.layout.fragment_record, null);

        listView = (SwipeMenuListView) layout.findViewById(R.id.listView);
        title = (TextView) layout.findViewById(R.id.title);
        btnPrev = (Button) layout.findViewById(R.id.btnPrev);
        btnNext = (Button) layout.findViewById(R.id.btnNext);

        // The day buttons are hidden in modes 2 and 3 because only mode 1 depends on DATE;
        // INVISIBLE keeps their space in the layout.
        if (MODE == 2 || MODE == 3) {
            btnPrev.setVisibility(View.INVISIBLE);
            btnNext.setVisibility(View.INVISIBLE);
        }

        setData();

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

        builder.setView(layout)
               .setNegativeButton("取消", null);

        return builder.create();
    }

    // Doubles single quotes so text can be placed inside an SQL string literal
    private static String escapeSql(String s) {
        return s == null ? null : s.replace("'", "''");
    }

    public void setData() {
        // The query matches year, month and day against separate columns, and the full string only
        // feeds the title, where the part before the first space is kept.
        String this_date = Util.getDateFormat(DATE, "yyyy-MM-dd HH:mm:ss");
        int year = Util.getYear(DATE);
        int month = Util.getMonth(DATE);
        int day = Util.getDay(DATE);
        String SQL = "";
        // The configured sort word, default ASC, is placed after ORDER BY date in modes 1 and 2.
        String record_sort = Util.getAppConfigString("record_sort", "ASC");

        if (MODE == 1) {
            SQL = String.format("SELECT id,type,pi,date,content,money,post_photo,remark,src,dest,inv_num,money2 FROM [post_list] WHERE year = '%d' AND month = '%d' AND day= '%d' AND (type=1 OR type=3) AND user_id = %d  ORDER BY date %s", year, month, day, App.UserId, record_sort);
            title.setText(Util.left(this_date, " "));
        } else if (MODE == 2) {
            // PI is escaped for both the src and the dest condition.
            SQL = String.format("SELECT id,type,pi,date,content,money,post_photo,remark,src,dest,inv_num,money2 FROM [post_list] WHERE (src = '%s' OR dest = '%s') AND (type=1 OR type=3 OR type =4) AND user_id = %d  ORDER BY date %s", escapeSql(PI), escapeSql(PI), App.UserId, record_sort);
            title.setText(PI);
        } else if (MODE == 3) {
            SQL = this.SQL;
            // With an empty TITLE the title view keeps its earlier text; TITLE must not be null
            // here.
            if (!TITLE.isEmpty()) {
                title.setText(TITLE);
            }
        }

        ArrayList rows = DB.getAll(SQL);
        // Items refers to the same list as rows, so the formatting below is seen through Items and
        // tap positions match the adapter's rows.
        Items = rows;

        for (int i = 0; i < rows.size(); i++) {
            Hashtable row = (Hashtable) rows.get(i);

            String date = Util.right((String) row.get("date"), " ");

            // Replaces the raw values in place with App.formatNumber output; the list shows money2
            // in the R.id.money view.
            row.put("money", App.formatNumber((String) row.get("money")));
            row.put("money2", App.formatNumber((String) row.get("money2")));
        }

        if (SUMMARY) {
            App.appendRecordSum(rows);
        }

        final ItemSimpleAdapter adapter = new ItemSimpleAdapter(getActivity(), rows, R.layout.listview_item_chart2
                , new String[]{"date", "content", "money2", "post_photo"}
                , new int[]{R.id.date, R.id.content, R.id.money, R.id.post_photo});

        adapter.FromFragment = this;

        // The account name goes to the adapter only when the list is filtered by account.
        if (MODE == 2) {
            adapter.AccountName = PI;
        }

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Hashtable row = (Hashtable) Items.get(position);
                Util.log(row);
                String row_id = (String) row.get("id");
                String type = (String) row.get("type");

                // Rows with id "-1" are not real records and open nothing.
                if (row_id.equals("-1")) return;

                if (type.equals("4")) { //轉帳記錄
                    Util.showToast("轉帳記錄無法進行編輯");
                    return;
                }

                // App.PostList holds the row for ChatEditFragment, and FROM points back to this
                // dialog; a type that cannot be parsed falls back to 1.
                App.PostList = row;

                int pi_type = Util.parseInt((String) row.get("type"), 1);
                ChatEditFragment dlg = new ChatEditFragment();
                dlg.PI_TYPE = pi_type;
                dlg.MODE = 1;
                dlg.FROM = RecordDialogFragment.this;
                dlg.show(getChildFragmentManager(), "");
            }
        });

        final ArrayList menu = Util.createSwipeMenuItem(new String[]{"編輯", "刪除"}, new int[]{0, 0}, Color.BLACK);
        Util.setSwipeMenu(listView, menu);

        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int pos, SwipeMenu menu, int index) {

                // The row is taken from the adapter at the swiped position, and "-1" rows are
                // ignored.
                Hashtable row = (Hashtable) adapter.getItem(pos);
                Util.log(row);

                String id = (String) row.get("id");

                if (id.equals("-1")) return false;

                if (index == 0) {
                    Util.log("ItemEdit");
                    String type = (String) row.get("type");
                    // Only types 1 and 3 open the editor; type 4 shows a toast, and any other type
                    // does nothing.
                    if (type.equals("1") || type.equals("3")) {
                        App.PostList = row;

                        int pi_type = Util.parseInt((String) row.get("type"), 1);
                        ChatEditFragment dlg = new ChatEditFragment();
                        dlg.PI_TYPE = pi_type;
                        dlg.MODE = 1;
                        dlg.FROM = RecordDialogFragment.this;
                        dlg.show(getChildFragmentManager(), "");
                    } else if (type.equals("4")) {
                        Util.showToast("轉帳記錄無法進行編輯");
                    }
                } else if (index == 1) {
                    // An id that Util.parseInt cannot read gives -1 and skips the delete.
                    if (Util.parseInt(id, -1) != -1) {
                        App.deletePostList(id);

                        // setData rebuilds the adapter and its handlers from the database, and
                        // loadHistory brings the chat list in line.
                        setData();
                        App.ChatFragment.loadHistory();
                    }
                }
                return false;
            }
        });
    }

    /**
     * Moves one day forward and reloads; the button is visible only in mode 1.
     */
    private void onNext() {
        DATE = Util.addDate(DATE, 1);
        setData();
    }

    /**
     * Moves one day back and reloads.
     */
    private void onPrev() {
        DATE = Util.addDate(DATE, -1);
        setData();
    }
}
