/*
 * Lists the current user's post_list rows whose type is 4 in a swipe-menu list whose edit and
 * delete buttons act on the swiped row, shown either inside a host layout or as an AlertDialog.
 * onCreateView and onCreateDialog both go through initControl, which builds the view, wires the
 * swipe menu and calls refresh. refresh rebuilds Rows from the database and binds a new adapter,
 * so swipe positions index straight into Rows.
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

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import eclipse.DB;
import eclipse.Util;
import eclipse.adapter.SimpleAdapter;
import eclipse.v4.BaseDialogFragment;

import java.util.ArrayList;
import java.util.Hashtable;

/*
 * 帳戶轉帳記錄
 */
public class AccountHistoryFragment extends BaseDialogFragment {
	
	ViewGroup layout;
	SwipeMenuListView listView = null;
	/**
	 * Replaced on every refresh and read by position in the swipe listener, so it must stay the
	 * same list the adapter was given.
	 */
	public ArrayList Rows = new ArrayList();

	String BUTTON_TEXT_COLOR = "#0000EE"; //按鈕文字色彩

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

	/**
	 * Returns false only when an inflater is supplied and the fragment is showing as a dialog;
	 * onCreateView then falls back to the superclass, because onCreateDialog builds the layout
	 * itself using the activity's inflater.
	 */
	private boolean initControl(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if(inflater==null){
			inflater = getActivity().getLayoutInflater();
		}else{
			if(getShowsDialog()){
				return false;
			}
		}
		if(container==null){
			layout = (ViewGroup)inflater.inflate(R.layout.fragment_account_history, null);
		}else{
			layout = (ViewGroup)inflater.inflate(R.layout.fragment_account_history, container, false);
		}
		
		listView = (SwipeMenuListView)layout.findViewById(R.id.listView);
		
		/* SwipeMenuListView Initialize */
		int fgcolor = Color.parseColor(BUTTON_TEXT_COLOR);
		String[] titles = {"編輯", "刪除"};
		int[] icons = {0, 0};
		ArrayList items = Util.createSwipeMenuItem(titles, icons, fgcolor);
		Util.setSwipeMenu(listView, items);
		/* 點選選單按鈕事件 */
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener(){
			public boolean onMenuItemClick(int pos, SwipeMenu menu, int index) {
				Hashtable row = (Hashtable) Rows.get(pos);
				// Rows without an id key are ignored by both buttons.
				if(row.containsKey("id")){
					String id = (String) row.get("id");
					if(index==0){
						// The record is loaded into App.PostList before the transfer fragment is
						// shown, and the fragment gets this fragment as FROM plus the row id.
						App.PostList = DB.getRecord("post_list", "id", id);
						AccountTransferFragment f = new AccountTransferFragment();
						f.FROM = AccountHistoryFragment.this;
						f.ID = id;
						f.show(getChildFragmentManager(), "");
					}else if(index==1){
						// After deletion the list is reloaded so Rows and the adapter drop the row
						// together.
						App.deletePostList(id);
						refresh();
						Util.showToast("資料刪除完成");
					}
				}
				return false;
			}
		});
				
		refresh();
		return true;
	}

	public void refresh() {
		
		// The sort direction comes from the transfer_sort setting, defaulting to ASC, and is
		// pasted into ORDER BY.
		String sqlstr = String
				.format("SELECT * FROM post_list WHERE type=4 AND user_id=%d ORDER BY date %s",
						App.UserId, Util.getAppConfigString("transfer_sort",
								"ASC"));
		Rows = DB.getAll(sqlstr);
		
		SimpleAdapter mla = new SimpleAdapter(getActivity(),
				Rows, R.layout.listview_item_account_history, 
				new String[] {
					"date", "src", "dest", "money", "content"
				},
				new int[] {
					R.id.date, R.id.src, R.id.dest, R.id.money, R.id.remark
				}
		);
		listView.setAdapter(mla);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				
			}
		});
				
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
		Util.log("AccountHistoryFragment.onAttach");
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
