/*
 * Lists the current user's rows from the "schedule" table in a swipe-menu list, shown either as an
 * embedded view or inside an alert dialog with a close button. initControl inflates the layout,
 * wires the three swipe actions (edit, delete, run now) and the four buttons, then calls refresh.
 * refresh reloads the rows, rewrites some fields into display text and rebinds the adapter. The
 * plain and installment editors and the sort dialog are child fragments that get handleRefresh as
 * their CloseHandler, so the list reloads when they close. Rows holds the rows from the last
 * refresh, and list positions index into it.
 */
package net.talraren.naggingmoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import eclipse.DB;
import eclipse.Util;
import eclipse.adapter.SimpleAdapter;
import eclipse.v4.BaseDialogFragment;

import java.util.ArrayList;
import java.util.Hashtable;

public class ScheduleListFragment extends BaseDialogFragment {
    SwipeMenuListView listView = null;
    Button btnAdd, btnSplit, btnSort, btnHelp;
    ViewGroup layout;
    /**
     * Replaced as a whole by refresh. Its dest, remind and disable values hold display text, not
     * the stored column values, so code that writes a row back must re-read it from the database.
     */
    public ArrayList Rows = new ArrayList();
    /**
     * Parsed in initControl and used as the text colour of the swipe menu items.
     */
    String BUTTON_TEXT_COLOR = "#0000EE";

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			
		}

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the fragment is shown as a dialog, initControl returns false and the superclass
        // view is returned, because onCreateDialog supplies the content instead.
        return this.initControl(inflater, container, savedInstanceState) ? layout : super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        // With a null inflater, initControl takes the activity's inflater and skips the dialog
        // check, so layout is always built before it is passed to setView.
        initControl(null, null, savedInstanceState);
        
        builder.setView(layout)
			.setNegativeButton(Util.DIALOG_CLOSE, null);

        return builder.create();
    }

	@Override
    public void onHiddenChanged(boolean hidden) {
		if (! hidden) Util.log("onHiddenChanged");
	}

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Util.log("onAttach");
    }

	/**
	 * Returns true once the layout is inflated and wired. It returns false only when an inflater
	 * was passed and the fragment shows as a dialog.
	 */
	private boolean initControl(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
		if (inflater == null)
			inflater = getActivity().getLayoutInflater();
		else if (getShowsDialog ()) {
			// shown as a dialog: the layout is built in onCreateDialog instead
			return false;
		}
		// The dialog path has no container, so the layout is inflated without a parent. Otherwise
		// it uses the container for layout parameters but does not attach, since the fragment
		// manager attaches the returned view.
		if (container == null) {
			layout = (ViewGroup) inflater.inflate(R.layout.fragment_schedule_list, null);
		} else {
            layout = (ViewGroup) inflater.inflate(R.layout.fragment_schedule_list, container, false);
        }

        listView = (SwipeMenuListView) layout.findViewById(R.id.listView);
        btnAdd = (Button) layout.findViewById(R.id.btnAdd);
        btnSplit = (Button) layout.findViewById(R.id.btnSplit);
        btnSort = (Button) layout.findViewById(R.id.btnSort);
        btnHelp = (Button) layout.findViewById(R.id.btnHelp);

        int textColor = Color.parseColor(BUTTON_TEXT_COLOR);

        // 建立選單清單
        ArrayList items = Util.createSwipeMenuItem(
                new String[]{"編輯", "刪除", "立即執行"},
                new int[]{0, 0, 0},
                textColor);

        // 設定左滑項目
        Util.setSwipeMenu(listView, items);

        // 設定左滑選單 Listener
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				Hashtable row = (Hashtable) Rows.get(position);
                String id = (String) row.get("id");

				// The index follows the order of the menu labels above: 0 edit, 1 delete, 2 run
				// now.
				if (index == 0) {
                    if (row.containsKey("id")) {
						String split = (String) row.get("split");
                    		
						// A row with a missing or empty split opens the plain editor; a non-empty
						// split opens the installment editor for the same id.
						if (split == null || split.isEmpty()) {
							showEditor(id);
						} else {
							showSplit(id);
						}
					}
				} else if (index == 1) {
					if (row.containsKey("id")) {
						// The id is parsed with a default of 0. refresh then reloads Rows so that
						// later positions match the table again.
						DB.deleteRecord("schedule", Util.parseInt(id, 0));
						refresh();
						Util.showToast("資料刪除完成");
					}
				} else if (index == 2) {
					// Re-reads the record instead of using the list row, because refresh has
					// overwritten dest, remind and disable with display text, and updateRecord
					// below writes this row back.
					row = DB.getRecord("schedule", "id", id);
					String src = (String) row.get("src") ;
					String dest = (String) row.get("dest") ;
					String name = (String) row.get("name") ;
					String money = (String) row.get("money") ;
					String fee = (String) row.get("fee");
					String split = (String) row.get("split");
					String firstPay = (String) row.get("first_pay") ;

					// For an installment, money holds the total, and each period pays the total
					// divided by the count, rounded up. For example, money "1000" and split "3"
					// give 333.33…, then 334.0, so money becomes "334.0" and the name gets " (3期)
					// (1/3)" appended.
					if (split != null && ! split.isEmpty()) {
						float price = Util.parseFloat(money);
						int split_cnt = Util.parseInt(split);

						// 每期應繳金額無條件進位
						money = String.valueOf(Math.ceil(price / split_cnt));
						name = String.format("%s (%s期) (1/%s)", name, split, split);
					}

					if (App.transferMoney(
								"",
                            	src,
								dest,
								name,
								money,
								fee,
								true)) {
                        // An installment run is only a test of the first period: run_at is not
                        // stored, and the toast asks the user to delete the test data. A plain
                        // schedule gets run_at set to now and saved.
                        if (split != null && ! split.isEmpty()) {
                            Util.showToastLong("測試第一次分期，請自行刪除測試資料");
                        } else {
							row.put("run_at", Util.getNow());
							DB.updateRecord("schedule", row);
                            Util.showToastLong("立即執行完成");
                        }
					}
                }

                // Returning false lets the list close the open swipe menu after the action.
                return false;
            }
        });

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty id makes showEditor fill a new record with defaults instead of loading
                // one.
                showEditor("");
            }
        });

        btnSplit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				showSplit("");
            }
        });

        btnSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SortEditorDialogFragment fragment = new SortEditorDialogFragment();
                fragment.TABLE = "schedule";
                // Limits the sort editor to the current user's schedule rows; handleRefresh
                // reloads the list once it closes.
                fragment.WHERE_COND = String.format("user_id=%d", App.UserId);
                fragment.CloseHandler = handleRefresh;
                fragment.show(getChildFragmentManager(), "");
            }
        });

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "file:///android_asset/schedule.html";
                Util.showWebView("固定支出/收入排程說明", url);
            }
        });
        
        // Must come after listView is found, since refresh sets its adapter and item listener.
        refresh();
        
        return true;
    }

    /**
     * Opens ScheduleEditFragment for a plain schedule. FIELDS, HINTS and TYPES are parallel comma
     * lists of eleven entries each, so position i of each describes the same column; adding a
     * field means adding it to all three.
     */
    public void showEditor(String id) {
        final ScheduleEditFragment fragment = new ScheduleEditFragment();

        fragment.TABLE = "schedule";
        fragment.FIELDS = Util.toArrayList("name,type,day,month,src,dest,money,fee,remark,remind,disable");
        fragment.HINTS = Util.toArrayList("名稱,類型,每日(0-23小時)/每週(星期1-7)/每月(1-31),特定月份(預設為空白),"
                + "轉出帳戶(支出),轉入帳戶(收入),金額,手續費,備註,僅提醒不自動執行,暫時停用排程");
        fragment.TYPES = Util.toArrayList("edit,spinner,number,multi,spinner,spinner,number,number,edit,switch,switch");

        Hashtable ht = new Hashtable();
		String sql = String.format("SELECT name FROM account WHERE user_id=%d ORDER BY sort ASC", App.UserId);
		// The leading comma makes the first spinner choice blank, which matches the empty default
		// of src and dest for new records.
		String csv = "," + Util.join(DB.getCol(sql));
        Util.log(csv);
        ht.put("type", "每日,每週,每月");
        ht.put("src", csv);
		ht.put("dest", csv);
		ht.put("month", "1,2,3,4,5,6,7,8,9,10,11,12");
		fragment.FIELD_ITEMS = ht;
        
        // 附加自訂按鈕動作
        Hashtable handler = new Hashtable();
        
        // Custom action for the day field. It offers hours 0–23 for 每日, weekdays 1–7 for 每週 or
        // days 1–31 for 每月, with the current day value preselected, and writes the checked items
        // back to day as a joined list. For any other type, the title and choices stay empty.
        handler.put("day", new Handler() {
        	@Override public void handleMessage(Message msg) {
                String type = Util.getViewData(fragment.layout, "type");
                String value = Util.getViewData(fragment.layout, "day");
                String title = "";
                String csv = "";

                if (type.equals("每日")) {
                    title = "每日哪些小時";
                    csv = Util.csvRange(0, 23);
                } else if (type.equals("每週")) {
                    title = "每週哪些星期";
                    csv = Util.csvRange(1, 7);
                } else if (type.equals("每月")) {
                    title = "每月哪幾日";
                    csv = Util.csvRange(1, 31);                	
                }

                Util.showAlertMultiChoice(
                        title,
                        Util.toArray(csv),
                        Util.toArray(value),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ArrayList al = Util.getAlertMultiChoiceCheckedItem(dialog);

                                String text = Util.join(al);

                                Util.setViewData(fragment.layout, "day", text);
                            }
                        });
        	}
        });

        fragment.HANDLER = handler;
        
        // construct row data
        if (id.isEmpty()) {
            // create default value of new record
            fragment.Row.put("user_id", String.valueOf(App.UserId));
            fragment.Row.put("day", "1");
            fragment.Row.put("month", "");
            fragment.Row.put("src", "");
            fragment.Row.put("dest", "");
            fragment.Row.put("money", "0");
            fragment.Row.put("fee", "0");
            fragment.Row.put("remark", "");
            fragment.Row.put("remind", "0");
            fragment.Row.put("disable", "0");
        } else {
        	// Editing loads the full stored record by id, not the display-converted row in Rows.
        	fragment.Row = DB.getRecord("schedule", "id", id);
        }

        // 編輯後離開時的更新指令
        fragment.CloseHandler = handleRefresh;

        // 產生 Editor Dialog
        fragment.show(getChildFragmentManager(), "");
    }

    /**
     * Opens SplitEditFragment for an installment schedule, with eight parallel fields. Only src
     * gets a choice list, built with the same blank first entry as in showEditor.
     */
    public void showSplit(String id) {
		final SplitEditFragment fragment = new SplitEditFragment();

		fragment.TABLE = "schedule";
		fragment.FIELDS = Util.toArrayList("name,src,money,split,first_pay,remark,remind,disable");
		fragment.HINTS = Util.toArrayList("名稱,分期帳戶,總金額,分期期數,第一期扣款日(分期後勿任意更動),備註,僅提醒不自動執行,暫時停用排程");
		fragment.TYPES = Util.toArrayList("edit,spinner,number,number,edit,edit,switch,switch");

		Hashtable ht = new Hashtable();
		String sql = String.format("SELECT name FROM account WHERE user_id=%d ORDER BY sort ASC", App.UserId);
		String csv = "," + Util.join(DB.getCol(sql));
		Util.log(csv);
		ht.put("src", csv);
		fragment.FIELD_ITEMS = ht;

		// 附加自訂按鈕動作
		Hashtable handler = new Hashtable();

		// Opens a date picker preset with the current first_pay text. DatePicker months are
		// zero-based, so 1 is added before the date is formatted as yyyy-MM-dd.
		handler.put("first_pay", new Handler() {
			@Override public void handleMessage(Message msg) {
				String first_pay = Util.getViewData(fragment.layout, "first_pay");

				Util.showDate(first_pay, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
						String date = Util.getDateFormat(Util.getDate(year, month + 1, dayOfMonth), "yyyy-MM-dd");
						Util.setViewData(fragment.layout, "first_pay", date);
					}
				});
			}
		});

		fragment.HANDLER = handler;

		// construct row data
		if (id.isEmpty()) {
			// create default value of new record
			fragment.Row.put("user_id", String.valueOf(App.UserId));
			fragment.Row.put("src", "");
			fragment.Row.put("money", "0");
			fragment.Row.put("remark", "");
			fragment.Row.put("remind", "0");
			fragment.Row.put("disable", "0");
		} else {
			fragment.Row = DB.getRecord("schedule", "id", id);
		}

		// 編輯後離開時的更新指令
		fragment.CloseHandler = handleRefresh;

		// 產生 Editor Dialog
		fragment.show(getChildFragmentManager(), "");
	}

	/**
	 * Shared by both editors and the sort dialog as their CloseHandler, so any change made there
	 * is reloaded into the list.
	 */
	Handler handleRefresh = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			refresh();
		}    		
    };

    /**
     * Reloads the current user's schedule rows in sort order and converts some fields in place for
     * display. Rows then points at the converted list, which swipe and click handlers index by
     * position.
     */
    public void refresh() {
        String sql = String.format("SELECT * FROM schedule WHERE user_id=%d ORDER BY sort ASC", App.UserId);
        ArrayList rows = DB.getAll(sql);
        Util.log(rows);
        Rows = rows;

        // 轉換清單顯示用的欄位內容
        for (int i = 0; i < rows.size(); i ++) {
            Hashtable row = (Hashtable) rows.get(i);
            String type = (String) row.get("type");
			String split = (String) row.get("split");
            String remind = (String) row.get("remind");
            String disable = (String) row.get("disable");

			// Missing columns are treated as empty so the checks below do not fail on null.
			if (split == null)
				split = "";
            if (remind == null) remind = "";
            if (disable == null) disable = "";

            // Installment rows show their period count in the dest column; for example, split "12"
            // shows "(分期12期)".
            if (! split.isEmpty())
                row.put("dest", String.format("(分期%s期)", split));

            // Only "1" shows the label; any other value, including empty, shows nothing. disable
            // follows the same rule below.
            if (remind.equals("1"))
                row.put("remind", "僅提醒");
            else
                row.put("remind", "");

            if (disable.equals("1"))
                row.put("disable", "已停用");
            else
                row.put("disable", "");
        }
                
        // The keys and view ids pair up by position, so both arrays must keep the same order.
        SimpleAdapter adapter = new SimpleAdapter(
                getActivity(),
                rows,
                R.layout.listview_item_schedule,
                new String[]{"name", "type", "day", "remind", "disable", "src", "dest", "money"},
                new int[]{R.id.name, R.id.type, R.id.day, R.id.remind, R.id.disbale, R.id.src, R.id.dest, R.id.money});

        listView.setAdapter(adapter);

        // Re-registered on each refresh. Tapping a row shows its remark in an alert only when the
        // remark is non-empty.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String remark = (String) ((Hashtable) Rows.get(position)).get("remark");

                if (remark == null) remark = "";

                if (! remark.isEmpty())
                    Util.showAlert("備註", remark);
            }
        });
    }    
}
