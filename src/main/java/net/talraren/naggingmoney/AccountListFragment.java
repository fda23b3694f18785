/*
 * Shows the current user's accounts in a swipe-menu list with a totals row appended last, and lets
 * the user add, edit, delete, reorder and transfer between accounts or view an account's records.
 * Construction registers the instance in App.AccountListFragment and may insert a default account.
 * onCreateView and onCreateDialog both go through initControl, which wires the buttons and
 * listeners and calls refresh. refresh rebuilds Rows plus the totals row and binds a new
 * AccountSimpleAdapter; deletion calls it directly, the edit and transfer dialogs receive this
 * fragment as FROM, and the sort editor receives handleRefresh.
 */
package net.talraren.naggingmoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import eclipse.DB;
import eclipse.Util;
import eclipse.v4.BaseDialogFragment;

import java.util.ArrayList;
import java.util.Hashtable;

public class AccountListFragment extends BaseDialogFragment {

	Button btnAdd;
	Button btnSort;
	Button btnTransfer;
	Button btnHelp;
	ViewGroup layout;
	SwipeMenuListView listView = null;
	public ArrayList Rows = new ArrayList();

	String BUTTON_TEXT_COLOR = "#0000EE"; //按鈕文字色彩
	boolean SHOW_TOOLBAR = true;
	/**
	 * Per instance, so the PIN prompt in onAttach appears at most once for each
	 * AccountListFragment object.
	 */
	boolean ShowOnce = false;
	
	public AccountListFragment() {
		App.AccountListFragment = this;
		// ChatFragment's refreshPi runs only when insertDefaultAccount returns true.
		if (App.insertDefaultAccount()) {
			App.ChatFragment.refreshPi();
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(initControl(inflater, container, savedInstanceState)) {
			return layout;
		}else{
			return super.onCreateView(inflater, container, savedInstanceState);
		}
		
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		initControl(null, null, savedInstanceState);
		builder.setView(layout)
				.setNegativeButton(Util.DIALOG_CLOSE, null);

		return builder.create();
	}

	private boolean initControl(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		
		if(inflater==null){
			inflater = getActivity().getLayoutInflater();
		}else{
			if(getShowsDialog()){
				return false;
			}
		}
		if(container==null){
			layout = (ViewGroup)inflater.inflate(R.layout.fragment_account_list, null);
		}else{
			layout = (ViewGroup)inflater.inflate(R.layout.fragment_account_list, container, false);
		}

		// With SHOW_TOOLBAR false the box1 container is hidden, and onAttach also skips the
		// first-run help.
		if(!SHOW_TOOLBAR) {
			layout.findViewById(R.id.box1).setVisibility(View.GONE);
		}
		
		listView = (SwipeMenuListView)layout.findViewById(R.id.listView);
		
		btnAdd = (Button)layout.findViewById(R.id.btnAdd);
		btnSort = (Button)layout.findViewById(R.id.btnSort);
		btnTransfer = (Button)layout.findViewById(R.id.btnTransfer);
		btnHelp = (Button)layout.findViewById(R.id.btnHelp);

		/* SwipeMenuListView Initialize */
		int fgcolor = Color.parseColor(BUTTON_TEXT_COLOR);
		String[] titles = {"編輯", "刪除", "檢視記錄"};
		int[] icons = {0,0,0};
		ArrayList items = Util.createSwipeMenuItem(titles, icons, fgcolor);
		Util.setSwipeMenu(listView, items);
		/* 點選選單按鈕事件 */
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener(){
			public boolean onMenuItemClick(int pos, SwipeMenu menu, int index) {
				//設定彈出選單指定的按鈕事件
				if(index==0){
					Hashtable row = (Hashtable) Rows.get(pos);
					if(!row.containsKey("id")) {
						Util.showToast("合計欄位不可編輯");
					}else{
						//編輯
						App.Account = (Hashtable) Rows.get(pos);
						AccountEditFragment f = new AccountEditFragment();
						f.FROM = AccountListFragment.this;
						f.show(getChildFragmentManager(), "");
					}
				}else if(index==1){
					//刪除
					Hashtable row = (Hashtable) Rows.get(pos);
					if(!row.containsKey("id")) {
						Util.showToast("合計欄位不可刪除");
					}else{
						// The id string is parsed with 0 as the fallback argument before deleting
						// from the account table.
						DB.deleteRecord("account", Util.parseInt((String) row.get("id"), 0));
						refresh();
						Util.showToast("資料刪除完成");
					}
				}else if(index==2){
					Hashtable row = (Hashtable) Rows.get(pos);
					if(!row.containsKey("id")) {
						Util.showToast("合計欄位無相關記錄可檢視");
					}else {
						RecordDialogFragment f = new RecordDialogFragment();
						// The record dialog gets mode 2, the account name as PI and SUMMARY off.
						f.MODE = 2;
						String PI = (String) row.get("name");
						f.PI = PI;
						f.SUMMARY = false;
						f.show(getChildFragmentManager(), "");
					}
				}
				return false;
			}
		});
		
		/* 點選帳戶後，顯示帳戶的備註 */
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				String memo = (String)((Hashtable)Rows.get(position)).get("remark");
				// A missing remark counts as empty, and empty remarks, including the totals row's,
				// show no alert.
				if(memo==null) memo="";
				if(!memo.isEmpty()){
					Util.showAlert("備註", memo);
				}
			}			
		});
		
		btnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				App.Account = null;
				AccountEditFragment f = new AccountEditFragment();
				f.FROM = AccountListFragment.this;
				f.show(getChildFragmentManager(), "");
			}
		});
		btnSort.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SortEditorDialogFragment f = new SortEditorDialogFragment();
				f.TABLE = "account";
				f.WHERE_COND = String.format("user_id=%d", App.UserId);
				// Passing handleRefresh lets the sort editor reload this list by sending it a
				// message.
				f.CloseHandler = handleRefresh;
				f.show(getChildFragmentManager(), "");
			}
		});
		
		btnTransfer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AccountTransferFragment f = new AccountTransferFragment();
				f.FROM = AccountListFragment.this;
				f.show(getChildFragmentManager(), "");
			}
		});

		btnHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String html_name = "account.html";

				String path = "file:///android_asset/" + html_name;
				Util.showWebView("帳戶管理方式說明", path);
			}
		});
		
		refresh();
		
		return true;
	}

	//刷新清單內容
	public void refresh() {

		String sqlstr = String.format(
				"SELECT * FROM account WHERE user_id=%d ORDER BY sort ASC",
				App.UserId);
		// Rows is replaced here and handed to the adapter below, so listener positions match what
		// is displayed.
		Rows = DB.getAll(sqlstr);
		Util.log(Rows);
		
		//合計
		Hashtable summary = new Hashtable();
		
		String base_currency = App.getDefaultCurrency();
		float sum = 0;
		float sumConverted = 0;
		for (int i = 0 ; i < Rows.size(); i++) {
			Hashtable row = (Hashtable) Rows.get(i);
			String exclude = (String)row.get("exclude");
			if(exclude==null) exclude = "";
			float balance = Util.parseFloat((String) row.get("balance"), 0f);
			// Excluded accounts stay in the list but are left out of both totals; for balances 100
			// and 50 with the second marked exclude "1", sum is 100.
			if (!exclude.equals("1")) {
				sum += balance;
				// The conversion reads the row's currency before the step below may blank it, so
				// this order must be kept.
				sumConverted += App.convertCurrency(balance, (String)row.get("currency"), base_currency); //轉換為本位幣欄位
			}
			
			//使用多重幣別
			String currency = (String)row.get("currency");
			boolean use_currency = Util.getAppConfigBoolean("use_currency", false);
			// With use_currency off the currency is blanked in the row itself, so the adapter
			// shows no currency for any account.
			if(!use_currency){
				row.put("currency", "");
			}
			
		}
		
		summary.put("name", "帳戶合計");
		summary.put("balance", App.formatNumber(sum));
		// With multiple currencies the plain sum is replaced by the sum converted to the default
		// currency, and that currency is shown on the totals row.
		if(Util.getAppConfigBoolean("use_currency", false)){
			summary.put("currency", base_currency);
			summary.put("balance", App.formatNumber(sumConverted));
		}

		
		//將合計資料放到列表末端
		Rows.add(summary);
		
		// The totals row sits at position Rows.size()-1; an exception while building the adapter
		// is printed and the previous adapter stays in place.
		try{
			AccountSimpleAdapter mla = new AccountSimpleAdapter(getActivity(),
					Rows, R.layout.listview_item_account, new String[] {
					"type", "name", "balance", "currency"
					
			}, new int[] { R.id.type, R.id.name, R.id.balance, R.id.currency });
			listView.setAdapter(mla);
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case Menu.FIRST:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Util.log("AccountListFragment.onAttach");
		
		// On first attach with the toolbar shown, account_help is set to 1 and the help page opens
		// after 1000 ms; btnHelp is assigned in initControl, which runs after onAttach, so the
		// click is deferred.
		if(SHOW_TOOLBAR && Util.getAppConfigInt("account_help", 0)==0) {
			Util.setAppConfigInt("account_help", 1);
			//自動延遲1秒後執行一次帳戶管理說明
	        Handler h = new Handler();
	        h.postDelayed(new Runnable() {
	            public void run() {
	            	btnHelp.performClick();
	            }
	        }, 1000);
		}
		
		//第一次檢查錢包解鎖
		if( Util.getAppConfigBoolean("enable_pinlock") ){
			// The unlock PIN is requested only when both enable_pinlock and pinlock_account are
			// set, and only once per instance.
			if( Util.getAppConfigBoolean("pinlock_account") ){
				if(!ShowOnce) {
					ShowOnce = true;
					App.showUnlockPin();
				}
			}
		}
	}
	public void onHiddenChanged(boolean hidden) {
		if(!hidden) {
			Util.log("onHiddenChanged");
		}
	}
	
	/**
	 * Any message delivered here reloads the list; its contents are ignored.
	 */
	Handler handleRefresh = new Handler() {
		public void handleMessage(Message msg) {
			refresh();
		}
	};

}
