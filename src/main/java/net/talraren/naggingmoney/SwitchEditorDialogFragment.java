/*
 * Shows the rows of a configurable table as a list of on/off switches and, on OK, writes each
 * row's switch value back to the database. Callers set TITLE, TABLE and the field and filter
 * fields before the dialog is created. refresh loads every column of the matching rows into Items,
 * and MySimpleAdapter shows FIELD_NAME beside a switch bound to FIELD_SWITCH. Toggling a switch
 * only changes that row's Hashtable in Items, so nothing is saved until OK, and Cancel leaves the
 * table as it was.
 */
package net.talraren.naggingmoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import eclipse.DB;
import eclipse.Util;
import eclipse.adapter.SimpleAdapter;
import eclipse.v4.BaseDialogFragment;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class SwitchEditorDialogFragment extends BaseDialogFragment {
	ListView listView = null;
	String TITLE = "";
	String TABLE = "";
	String FIELD_NAME = "name";
	/**
	 * By default this names the same column as FIELD_NAME; the switch column is written back as 1
	 * or 0.
	 */
	String FIELD_SWITCH = "name";
	/**
	 * Rows are listed in ascending id order unless a caller sets another column.
	 */
	String FIELD_SORT = "id";
	String WHERE_COND = "1=1";
	Handler CloseHandler = null;

	/**
	 * Hashtables returned by DB.getAll, one per row, with column values as strings; stays null
	 * while TABLE is empty.
	 */
	ArrayList Items;
	ViewGroup layout;

	public SwitchEditorDialogFragment() {

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		layout = (ViewGroup) getActivity().getLayoutInflater().inflate(
				R.layout.fragment_switch_editor, null);
		listView = layout.findViewById(R.id.listView);

		builder.setTitle(TITLE).setView(layout)
				.setPositiveButton(Util.DIALOG_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						if (!TABLE.isEmpty()) {
							for (int i = 0; i < Items.size(); i++) {
								Hashtable item = (Hashtable) Items.get(i);
								String id = (String) item.get("id");
								String sw = (String) item.get(FIELD_SWITCH);

								String sql = String.format(
										"UPDATE %s SET %s=%s WHERE id=%s",
										TABLE, FIELD_SWITCH, sw, id);
								DB.exec(sql);
							}
							// Sent only after every row has been written.
							if (CloseHandler != null)
								CloseHandler.sendEmptyMessage(0);
						}
					}
				}).setNegativeButton(Util.DIALOG_CANCEL, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		refresh();

		return builder.create();
	}

	public void refresh() {
		if (!TABLE.isEmpty()) {
			String sql = String.format(
					"SELECT * FROM %s WHERE %s ORDER BY %s ASC", TABLE,
					WHERE_COND, FIELD_SORT);
			Items = DB.getAll(sql);
			String[] from = { FIELD_NAME, FIELD_SWITCH };
			int[] to = { R.id.text, R.id.sw };
			MySimpleAdapter adapter = new MySimpleAdapter(getActivity(), Items,
					R.layout.listview_item_switch, from, to);
			listView.setAdapter(adapter);
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
	}

	public class MySimpleAdapter extends SimpleAdapter {
		public MySimpleAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// A recycled row's listener belongs to its previous row; it must not hear this bind.
			if (convertView != null)
				((Switch) convertView.findViewById(R.id.sw)).setOnCheckedChangeListener(null);
			View view = super.getView(position, convertView, parent);
			Switch sw = (Switch) view.findViewById(R.id.sw);

			// Keep the row's switch value in sync with the toggle
			sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton compoundButton,
						boolean Checked) {
					// Looks up the row by this bind's position in Items, the list the adapter was
					// created with.
					Hashtable item = (Hashtable) Items.get(position);
					if (Checked) {
						item.put(FIELD_SWITCH, "1");
					} else {
						item.put(FIELD_SWITCH, "0");
					}

				}
			});
			return view;

		}
	}
}
