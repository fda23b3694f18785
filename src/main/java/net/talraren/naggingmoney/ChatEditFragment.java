/*
 * A form for one record, filled from App.PostList, or from the stored post_list row when an edit
 * has an id. OK runs save(), which checks the amount and date, packs the fields into a Hashtable
 * and passes it to updateMessage when MODE is 1 or to addMessage otherwise. The dialog closes only
 * when save returns true. FROM is then refreshed if it is one of four screen types, and any
 * non-null FROM also makes the chat reload its history. App.PostList must be set before the dialog
 * is created.
 */
package net.talraren.naggingmoney;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import eclipse.DB;
import eclipse.Util;
import eclipse.v4.BaseDialogFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/**
 * Record editor for an expense (PI_TYPE 1) or an income (PI_TYPE 3). MODE 1 edits the record in
 * App.PostList through App.ChatFragment.updateMessage; MODE 2 adds a record with App.PostList's
 * date and account through App.ChatFragment.addMessage. FROM is the screen outside the chat that
 * opened it and is refreshed after saving; only an edit opened by the chat itself (FROM null)
 * names a chat row (App.ChatPosition), since App.ChatPosition is stale for every other screen.
 */
public class ChatEditFragment extends BaseDialogFragment {

	/**
	 * A value of 3 lists accounts flagged for income; any other value lists those for expense. The
	 * value is also saved as "type" and sets the title.
	 */
	public int PI_TYPE = 1;
	/**
	 * 1 edits; any other value adds, though the title says "add" only for 2.
	 */
	public int MODE = 1;
	public Object FROM = null;

	ViewGroup layout;
	EditText edtItem, edtMoney, edtDate, edtTime, edtRemark, edtInvNum;
	Spinner spPi;
	CheckBox chkRemovePhoto;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		layout = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.fragment_chat_edit, null);
		edtItem = (EditText) layout.findViewById(R.id.edtItem);
		edtMoney = (EditText) layout.findViewById(R.id.edtMoney);
		edtDate = (EditText) layout.findViewById(R.id.edtDate);
		edtTime = (EditText) layout.findViewById(R.id.edtTime);
		edtRemark = (EditText) layout.findViewById(R.id.edtRemark);
		edtInvNum = (EditText) layout.findViewById(R.id.edtInvNum);
		spPi = (Spinner) layout.findViewById(R.id.spPi);
		chkRemovePhoto = (CheckBox) layout.findViewById(R.id.chkRemovePhoto);

		// Lists show formatted amounts, so an edited record is read again as stored.
		Hashtable post = App.PostList;
		// Only an edit with an id is reloaded; when the lookup gives null, the values from
		// App.PostList are used.
		Hashtable stored = MODE == 1 && post.get("id") != null
				? DB.getRecord("post_list", "id", (String) post.get("id")) : null;
		if (stored != null) {
			post = stored;
		}

		edtItem.setText(App.text(post, "content"));
		edtMoney.setText(App.text(post, "money"));
		edtRemark.setText(App.text(post, "remark"));
		edtInvNum.setText(App.text(post, "inv_num"));

		Date date = Util.getDate(App.text(post, "date"));
		// A missing or unparseable date falls back to the current time.
		if (date == null) date = new Date();
		edtDate.setText(Util.getDateFormat(date, "yyyy-MM-dd"));
		edtTime.setText(Util.getDateFormat(date, "HH:mm:ss"));
		edtDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.showDate(edtDate.getText().toString(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						// The picker's month is zero-based, so month 0 is stored as 1.
						edtDate.setText(Util.getDateFormat(Util.getDate(year, month + 1, day), "yyyy-MM-dd"));
					}
				});
			}
		});

		String pi = App.text(post, "pi");
		ArrayList accounts = DB.getCol("SELECT name FROM account WHERE user_id=? AND "
				+ (PI_TYPE == 3 ? "income" : "expense") + "=1 ORDER BY sort ASC", App.UserId);
		// An account that is not in the list for this type is put first, so the spinner can still
		// select it.
		if (!pi.isEmpty() && accounts.indexOf(pi) == -1) {
			accounts.add(0, pi);
		}
		Util.setSpinnerItem(spPi, Util.toArray(accounts), pi, null);

		// The option to remove a photo is shown only when editing a record that has one.
		if (MODE == 1 && !App.text(post, "post_photo").isEmpty()) {
			chkRemovePhoto.setVisibility(View.VISIBLE);
		}

		String title = (MODE == 2 ? "新增" : "編輯") + (PI_TYPE == 3 ? "收入" : "支出");
		return App.okDialog(getActivity(), title, layout, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (save()) {
					dismiss();
				}
			}
		});
	}

	private boolean save() {
		String money = edtMoney.getText().toString().trim();
		// Only emptiness is checked here; the amount is not parsed.
		if (money.isEmpty()) {
			Util.showToast("請輸入金額");
			edtMoney.requestFocus();
			return false;
		}
		// Date and time are parsed together, so a bad value in either field blocks the save; focus
		// goes to the time field in both cases.
		Date date = Util.getDate(edtDate.getText().toString().trim() + " " + edtTime.getText().toString().trim());
		if (date == null) {
			Util.showToast("請輸入正確的日期與時間");
			edtTime.requestFocus();
			return false;
		}

		Hashtable ht = new Hashtable();
		ht.put("item", edtItem.getText().toString().trim());
		ht.put("money", money);
		ht.put("date", Util.getDateFormat(date, "yyyy-MM-dd HH:mm:ss"));
		// With no accounts there is no selection, so an empty name is stored.
		ht.put("pi", spPi.getSelectedItem() == null ? "" : spPi.getSelectedItem().toString());
		ht.put("remark", edtRemark.getText().toString().trim());
		ht.put("inv_num", edtInvNum.getText().toString().trim());
		ht.put("type", String.valueOf(PI_TYPE));

		if (MODE == 1) {
			if (chkRemovePhoto.isChecked()) {
				// The key is added only when the box is checked.
				ht.put("post_photo", "");
			}
			ht.put("position", FROM == null ? App.ChatPosition : "-1");
			App.ChatFragment.updateMessage(ht);
		} else {
			App.ChatFragment.addMessage(ht);
		}

		// Only these four types are refreshed; any other non-null FROM still triggers the history
		// reload below.
		if (FROM instanceof SearchFragment) {
			((SearchFragment) FROM).search();
		} else if (FROM instanceof RecordDialogFragment) {
			((RecordDialogFragment) FROM).setData();
		} else if (FROM instanceof BarChartFragment) {
			((BarChartFragment) FROM).setData();
			((BarChartFragment) FROM).loadRecord();
		} else if (FROM instanceof PieChartFragment) {
			((PieChartFragment) FROM).loadRecord();
		}
		// With FROM null the chat made the edit itself, so no reload is done here.
		if (FROM != null) {
			App.ChatFragment.loadHistory();
		}
		return true;
	}
}
