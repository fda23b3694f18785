/*
 * Builds the transfer dialog from the post_list record that ID names, or from empty fields, and
 * fills both account spinners with the user's accounts in sort order. OK runs save(), which checks
 * the input and books the transfer through App.transferMoney. When editing, save() writes the new
 * transfer first and removes the old record only after that succeeds, so a refused edit leaves the
 * original and its balances as they were. The dialog closes only when save() returns true.
 */
package net.talraren.naggingmoney;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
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
 * Transfer editor: moves an amount from one account to another on a date, with an optional fee
 * that the paying account spends, through App.transferMoney. With ID set it edits that transfer
 * record: the new one is written and the old one removed, so the balances follow. Then the screen
 * that opened it (FROM) and the chat are refreshed.
 */
public class AccountTransferFragment extends BaseDialogFragment {

	/**
	 * The screen refreshed after a save; only AccountListFragment and AccountHistoryFragment are
	 * recognized, anything else is left alone.
	 */
	public Object FROM = null;
	/**
	 * The post_list id being edited; null means a new transfer, which also picks the title and the
	 * default destination.
	 */
	public String ID = null;

	ViewGroup layout;
	EditText edtDate, edtTime, edtMoney, edtFee, edtItem;
	Spinner spSrc, spDest;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		layout = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.fragment_account_transfer, null);
		edtDate = (EditText) layout.findViewById(R.id.edtDate);
		edtTime = (EditText) layout.findViewById(R.id.edtTime);
		edtMoney = (EditText) layout.findViewById(R.id.edtMoney);
		edtFee = (EditText) layout.findViewById(R.id.edtFee);
		edtItem = (EditText) layout.findViewById(R.id.edtItem);
		spSrc = (Spinner) layout.findViewById(R.id.spSrc);
		spDest = (Spinner) layout.findViewById(R.id.spDest);

		// An ID with no record falls back to an empty row; save() still calls deletePostList with
		// that ID, which then finds nothing to remove.
		Hashtable post = ID == null ? null : DB.getRecord("post_list", "id", ID);
		if (post == null) {
			post = new Hashtable();
		}

		ArrayList accounts = DB.getCol("SELECT name FROM account WHERE user_id=? ORDER BY sort ASC", App.UserId);
		String[] names = Util.toArray(accounts);
		String src = App.text(post, "src");
		String dest = App.text(post, "dest");
		// A new transfer starts from the first account to the second.
		if (ID == null && names.length > 1) {
			dest = names[1];
		}
		Util.setSpinnerItem(spSrc, names, src, null);
		Util.setSpinnerItem(spDest, names, dest, null);

		edtMoney.setText(App.text(post, "money"));
		edtItem.setText(App.text(post, "content"));

		Date date = Util.getDate(App.text(post, "date"));
		if (date == null) date = new Date();
		edtDate.setText(Util.getDateFormat(date, "yyyy-MM-dd"));
		edtTime.setText(Util.getDateFormat(date, "HH:mm:ss"));
		edtDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.showDate(edtDate.getText().toString(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						// DatePicker months are zero-based, hence month + 1; only the date field
						// changes, and edtTime keeps its time.
						edtDate.setText(Util.getDateFormat(Util.getDate(year, month + 1, day), "yyyy-MM-dd"));
					}
				});
			}
		});

		return App.okDialog(getActivity(), ID == null ? "新增轉帳" : "編輯轉帳", layout, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (save()) {
					dismiss();
				}
			}
		});
	}

	private boolean save() {
		String src = spSrc.getSelectedItem() == null ? "" : spSrc.getSelectedItem().toString();
		String dest = spDest.getSelectedItem() == null ? "" : spDest.getSelectedItem().toString();
		String money = edtMoney.getText().toString().trim();
		// The two fields are joined into one "date time" string; an unparsable pair gives null,
		// which is caught below.
		Date date = Util.getDate(edtDate.getText().toString().trim() + " " + edtTime.getText().toString().trim());

		if (src.isEmpty() || dest.isEmpty()) {
			Util.showToast("請先新增帳戶");
			return false;
		}
		if (src.equals(dest)) {
			Util.showToast("轉出與轉入帳戶不能相同");
			return false;
		}
		if (money.isEmpty()) {
			Util.showToast("請輸入金額");
			edtMoney.requestFocus();
			return false;
		}
		if (date == null) {
			Util.showToast("請輸入正確的日期與時間");
			edtTime.requestFocus();
			return false;
		}

		// The fee goes in as typed, and transferMoney books it as an expense only when it is above
		// 0. False means an account is no longer the user's or the amount is not a number, and
		// then nothing is written. show is false because the refreshes are done below.
		if (!App.transferMoney(Util.getDateFormat(date, "yyyy-MM-dd HH:mm:ss"), src, dest,
				edtItem.getText().toString().trim(), money, edtFee.getText().toString().trim(), false)) {
			Util.showToast("轉帳失敗，請確認金額");
			return false;
		}
		// Editing is a replace: deletePostList also takes back the old record's effect on the
		// balances.
		if (ID != null) {
			App.deletePostList(ID);
		}
		Util.showToast("轉帳完成");

		if (FROM instanceof AccountListFragment) {
			((AccountListFragment) FROM).refresh();
		} else if (FROM instanceof AccountHistoryFragment) {
			((AccountHistoryFragment) FROM).refresh();
		}
		// Reloads the chat so its history shows the new record.
		if (App.ChatFragment != null) {
			App.ChatFragment.loadHistory();
		}
		return true;
	}
}
