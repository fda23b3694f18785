/*
 * Filters saved records by date range, account and item text, lists the matches in a swipe-menu
 * list, and lets the user edit or delete them. onCreateView binds the widgets and wires every
 * listener, and search() turns the fields and checkbox state into one SQL query. search() keeps
 * the resulting rows in Items; the tap, swipe and bulk-delete handlers read rows back from Items
 * by list position. clickFrom records which date button opened the shared picker, so onDateSet
 * knows which field to fill. The constructor registers the instance in App.SearchFragment.
 */
package net.talraren.naggingmoney;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.fourmob.datetimepicker.date.DatePickerDialog;

import eclipse.DB;
import eclipse.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * The fragment itself is the date listener for both pickers; onDateSet tells them apart through
 * clickFrom.
 */
public class SearchFragment extends Fragment implements DatePickerDialog.OnDateSetListener {
        
    EditText edtDate1, edtDate2, edtAccount, edtItem;
    Button btnSearch, btnDelete;
    ImageButton btnDate1, btnDate2, btnItem;
    Spinner spAccount;
    CheckBox chkMatchAll, chkIncludeRemark, chkIncludeMoney;
    SwipeMenuListView listView;
    DatePickerDialog datePickerDialog;
    /**
     * Holds btnDate1 or btnDate2, set just before a picker opens, and compared by identity in
     * onDateSet.
     */
    Object clickFrom;
    ViewGroup layout;
    /**
     * Defaults to 1 and is handed to the category dialog opened by btnItem.
     */
    public int PI_TYPE = 1;
    /**
     * Items holds the last search result as Hashtables keyed by column name, and stays null until
     * the first search. Accounts holds the account names with an empty entry at index 0, so its
     * positions match the spinner's.
     */
    ArrayList Items, Accounts;
    
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        layout = (ViewGroup) inflater.inflate(R.layout.fragment_search, container, false);
        edtDate1 = (EditText) layout.findViewById(R.id.edtDate1);
        edtDate2 = (EditText) layout.findViewById(R.id.edtDate2);
        edtAccount = (EditText) layout.findViewById(R.id.edtAccount);
        edtItem = (EditText) layout.findViewById(R.id.edtItem);
        chkMatchAll = (CheckBox) layout.findViewById(R.id.chkMatchAll);
        chkIncludeRemark = (CheckBox) layout.findViewById(R.id.chkIncludeRemark);
        chkIncludeMoney = (CheckBox) layout.findViewById(R.id.chkIncludeMoney);
        btnDate1 = (ImageButton) layout.findViewById(R.id.btnDate1);
        btnDate2 = (ImageButton) layout.findViewById(R.id.btnDate2);
        btnItem = (ImageButton) layout.findViewById(R.id.btnItem);
        btnSearch = (Button) layout.findViewById(R.id.btnSearch);
        btnDelete = (Button) layout.findViewById(R.id.btnDelete);
        spAccount = (Spinner) layout.findViewById(R.id.spAccount);
        listView = (SwipeMenuListView) layout.findViewById(R.id.listView);

        btnDate1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                clickFrom = btnDate1;
                Calendar cal = Calendar.getInstance();
                // The picker starts on today. Calendar months are zero-based, and onDateSet adds 1
                // back.
                datePickerDialog = DatePickerDialog.newInstance(SearchFragment.this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), false);
                datePickerDialog.show(SearchFragment.this.getChildFragmentManager(), null);
            }});

        btnDate2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                clickFrom = btnDate2;
                Calendar cal = Calendar.getInstance();
                datePickerDialog = DatePickerDialog.newInstance(SearchFragment.this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), false);
                datePickerDialog.show(SearchFragment.this.getChildFragmentManager(), null);
            }});

        // The account field isn't typed into; it only receives the name chosen in the spinner.
        edtAccount.setEnabled(false);
        // Called after spAccount is bound, so the spinner is filled here as well as Accounts.
        refreshAccount();
        
        btnItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Util.hideKeyboard();
                CategoryDialogFragment categoryDialogFragment = new CategoryDialogFragment();
                categoryDialogFragment.PI_TYPE = PI_TYPE;
                categoryDialogFragment.show(getChildFragmentManager(), ""); 
            }});

        btnSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                search();
            }});


        btnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // On confirm, deletes every row held in Items, which is the last search result as
                // it was run, not a fresh query on the current fields.
                Util.showConfirm("確定要刪除符合搜尋條件的資料？", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList al = new ArrayList();
                        // nothing has been searched yet
                        if(Items != null) {
                            for(int i = 0; i < Items.size(); i++) {
                                Hashtable ht = (Hashtable) Items.get(i);
                                al.add(ht.get("id"));
                                // Each record is deleted by its id string.
                                App.deletePostList((String) ht.get("id"));
                            }
                        }
                        Util.showToast("資料刪除完成");
                        // Empties the list after the deletions.
                        clearResult();
                    }});
            }});
        
        // The three match options are mutually exclusive: checking one unchecks the other two.
        // Unchecking does nothing, so none may be checked. The nested setChecked(false) calls
        // reach the other listeners with false, which ends the chain.
        chkMatchAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    chkIncludeRemark.setChecked(false);
                    chkIncludeMoney.setChecked(false);
                }
            }});

        chkIncludeRemark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    chkMatchAll.setChecked(false);
                    chkIncludeMoney.setChecked(false);
                }
            }});

        chkIncludeMoney.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    chkMatchAll.setChecked(false);
                    chkIncludeRemark.setChecked(false);
                }
            }});
        
        return layout;
    }
    
    public void refreshAccount() {
        // App.UserId goes through %d, so it must be an integer type.
        String sql = String.format("SELECT name FROM account WHERE user_id=%d ORDER BY sort ASC", App.UserId);
        Accounts = DB.getCol(sql);
        // The blank entry at position 0 means any account. Selecting it writes "" into edtAccount,
        // and search then uses the always-true 1=1 condition.
        Accounts.add(0, "");
        
        // The method can run before onCreateView has bound spAccount; in that case only Accounts
        // is reloaded.
        if(spAccount != null) {
            Util.setSpinnerItem(spAccount, Util.toArray(Accounts), "", new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String name = (String) Accounts.get(position);
                    edtAccount.setText(name);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}});
        }
    }
    
    public void clearResult() {
        // Replaces the list with an empty adapter that uses the same row layout as a search
        // result.
        ItemSimpleAdapter adapter = new ItemSimpleAdapter(getActivity(), new ArrayList(), R.layout.listview_item_chart2, new String[] {"date", "content", "money", "post_photo"}, new int[] {R.id.date, R.id.content, R.id.money, R.id.post_photo});
        listView.setAdapter(adapter);
    }
        
    public void search() {
        // single quotes are doubled so the input stays inside the SQL literals
        String date1 = edtDate1.getText().toString().replace("'", "''");
        String date2 = edtDate2.getText().toString().replace("'", "''");
        String item = edtItem.getText().toString().replace("'", "''");
        String account = edtAccount.getText().toString().replace("'", "''");
        
        // A start date or an item text is required; an end date or an account alone is rejected.
        if(date1.isEmpty() && item.isEmpty()) {
            Util.showToast("請至少輸入開始日期或項目名稱");
        } else {
            Util.hideKeyboard();

            // A missing start becomes 1970-01-01 and a missing end becomes today. Dates are
            // compared as strings, which works with the yyyy-MM-dd text from onDateSet. The end
            // gets " 23:59:59" appended in the query, so records from any time on the end day are
            // included.
            if(date1.isEmpty()) date1 = "1970-01-01";
            if(date2.isEmpty()) date2 = Util.getToday();
            
            String cond_account = "1=1";
            // The account is matched against pi, src and dest, so records naming it in any of
            // those three columns are returned.
            if(!account.isEmpty()) cond_account = String.format("(pi='%s' OR src='%s' OR dest='%s')", account, account, account);
            
            String sql;
            if(item.isEmpty()) {
                // Every variant keeps only types 1 and 3 for the current user, ordered by date
                // ascending.
                sql = String.format("SELECT id,type,pi,date,content,money,post_photo,remark,money2 FROM [post_list] WHERE %s AND date >= '%s' AND date <= '%s 23:59:59' AND (type=1 OR type=3) AND user_id ='%d' ORDER BY date ASC", cond_account, date1, date2, App.UserId);
            } else {
                // Match all compares name and content for exact equality; remark and money aren't
                // consulted.
                if(chkMatchAll.isChecked()) {
                    sql = String.format("SELECT id,type,pi,date,content,money,post_photo,remark,money2 FROM [post_list] WHERE %s AND (name = '%s' OR content = '%s') AND date >= '%s' AND date <= '%s 23:59:59' AND (type=1 OR type=3) AND user_id ='%d' ORDER BY date ASC", cond_account, item, item, date1, date2, App.UserId);
                } else {
                    // raw_item keeps the raw text for the exact money match, while item gets wildcards
                    // for LIKE. With 50 typed in, name and content are matched LIKE '%50%' and
                    // money = '50'.
                    String raw_item = item;
                    item = "%" + item + "%";
                    // The remark option adds remark LIKE. The money option adds an exact money
                    // comparison against the text without wildcards. With neither option, only
                    // name and content are searched.
                    if(chkIncludeRemark.isChecked()) {
                        sql = String.format("SELECT id,type,pi,date,content,money,post_photo,remark,money2 FROM [post_list] WHERE %s AND (name LIKE '%s' OR content LIKE '%s' OR remark LIKE '%s') AND date >= '%s' AND date <= '%s 23:59:59' AND (type=1 OR type=3) AND user_id ='%d' ORDER BY date ASC", cond_account, item, item, item, date1, date2, App.UserId);
                    } else if(chkIncludeMoney.isChecked()) {
                        sql = String.format("SELECT id,type,pi,date,content,money,post_photo,remark,money2 FROM [post_list] WHERE %s AND (name LIKE '%s' OR content LIKE '%s' OR money = '%s') AND date >= '%s' AND date <= '%s 23:59:59' AND (type=1 OR type=3) AND user_id ='%d' ORDER BY date ASC", cond_account, item, item, raw_item, date1, date2, App.UserId);
                    } else {
                        sql = String.format("SELECT id,type,pi,date,content,money,post_photo,remark,money2 FROM [post_list] WHERE %s AND (name LIKE '%s' OR content LIKE '%s') AND date >= '%s' AND date <= '%s 23:59:59' AND (type=1 OR type=3) AND user_id ='%d' ORDER BY date ASC", cond_account, item, item, date1, date2, App.UserId);
                    }
                }
            }
            
            // Row values are read below as Strings, keyed by the selected column names.
            final ArrayList rows = DB.getAll(sql);
            // Items is replaced before the size check, so an empty result also clears what the
            // bulk delete would remove.
            Items = rows;
            if(rows.size() == 0) {
                Util.showToast("沒有符合的資料，請重新查詢");
                clearResult();
            } else {
                for(int i = 0; i < rows.size(); i++) {
                    Hashtable ht = (Hashtable) rows.get(i);
                    String date = (String) ht.get("date");
                    // money and money2 are overwritten in place with formatted text; the adapter
                    // displays money2.
                    ht.put("money", App.formatNumber((String)ht.get("money")));
                    ht.put("money2", App.formatNumber((String)ht.get("money2")));
                }
                
                // Receives the same list object that Items holds, so anything it appends is also
                // reachable by position in the handlers below.
                App.appendRecordSum(rows);
                
                ItemSimpleAdapter adapter = new ItemSimpleAdapter(getActivity(), rows, R.layout.listview_item_chart2, new String[] {"date", "content", "money2", "post_photo"}, new int[] {R.id.date, R.id.content, R.id.money, R.id.post_photo});
                // Gives the adapter a reference back to this fragment.
                adapter.FromFragment = this;
                listView.setAdapter(adapter);
                
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                        // The position indexes Items directly, which holds because the adapter was
                        // built from that same list.
                        final Hashtable ht = (Hashtable) Items.get(position);
                        Util.log(ht);
                        
                        String id = (String) ht.get("id");
                        // Rows with id "-1" open no editor.
                        if(id.equals("-1")) return;
                        
                        // The tapped row is handed over through App.PostList. The editor opens
                        // with MODE 1 and this fragment as FROM, and takes its type from the row,
                        // falling back to 1 if the row's type can't be parsed.
                        App.ChatPosition = "-1";
                        App.PostList = ht;
                        
                        int pi_type = Util.parseInt((String) ht.get("type"), 1);
                        
                        ChatEditFragment chatEditFragment = new ChatEditFragment();
                        chatEditFragment.PI_TYPE = pi_type;
                        chatEditFragment.MODE = 1;
                        chatEditFragment.FROM = SearchFragment.this;
                        chatEditFragment.show(getChildFragmentManager(), "");
                    
                    }});
                
                // Two swipe actions: index 0 edits and index 1 deletes, matching the switch below.
                ArrayList items = Util.createSwipeMenuItem(new String[] {"編輯", "刪除"}, new int[] {0, 0}, Color.BLACK);
                Util.setSwipeMenu(listView, items);
                    
                listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                        Hashtable ht = (Hashtable) Items.get(position);
                        Util.log(ht);
                        String id = (String) ht.get("id");
                        if(id.equals("-1")) return false;
                        switch (index) {
                        case 0:
                            Util.log("ItemEdit");
                            String type = (String) ht.get("type");
                            String content = (String) ht.get("content");
                            // Edit does nothing for a null content or for content equal to
                            // App.SUM_INCOME or App.SUM_EXPENSE. Otherwise only type 1 or 3 rows
                            // open the editor, as a tap does, except that App.ChatPosition is left
                            // untouched.
                            if(content == null) ;
                            else if(content.equals(App.SUM_INCOME)) ;
                            else if(content.equals(App.SUM_EXPENSE)) ;
                            else if(type.equals("1") || type.equals("3")) {
                                App.PostList = ht;
                                
                                int pi_type = Util.parseInt((String) ht.get("type"), 1);
                                
                                ChatEditFragment chatEditFragment = new ChatEditFragment();
                                chatEditFragment.PI_TYPE = pi_type;
                                chatEditFragment.MODE = 1;
                                chatEditFragment.FROM = SearchFragment.this;
                                chatEditFragment.show(getChildFragmentManager(), "");
                            }
                            break;
                        case 1:
                            // Deletes one record and reruns the search with the current fields,
                            // rebuilding both the list and Items so positions stay aligned.
                            App.deletePostList(id);
                            search();
                            break;
                        }
                        return false;
                    }});
            }
        }
    }
    
    public SearchFragment() {
        // Each new instance replaces the previous one in App.SearchFragment.
        App.SearchFragment = this;
    }
    
    /**
     * Passes every message straight to the default handling.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    
    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int month, int day) {
        // The picker's month is zero-based, so 1 is added before building the date. The result is
        // formatted as yyyy-MM-dd, the form search compares as strings.
        String date = Util.getDateFormat(Util.getDate(year, month + 1, day), "yyyy-MM-dd");
        // Identity comparison against the button that opened the picker; if clickFrom matches
        // neither button, no field changes.
        if(clickFrom == btnDate1) {
            edtDate1.setText(date);
        } else if(clickFrom == btnDate2) {
            edtDate2.setText(date);
        }
    }

    public void setItem(String text) {
        edtItem.setText(text);
    }
    

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

    }
}
