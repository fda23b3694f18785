/*
 * Builds a form dialog for one row of a table from parallel lists of field names, hints and editor
 * types, optionally preloaded from the record whose id is ID. Each field becomes a row holding an
 * EditText tagged with the field name, plus a Spinner or Switch for those types, which writes its
 * choice into the hidden EditText. On OK, the values are read back by tag into Row and then
 * inserted or updated. After that CloseHandler is notified and the dialog closes.
 */
package net.talraren.naggingmoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import eclipse.DB;
import eclipse.Util;
import eclipse.v4.BaseDialogFragment;

import java.util.ArrayList;
import java.util.Hashtable;

//必須指定以下變數 TITLE, TABLE, ID, FIELDS, HINTS, TYPES, READ_ONLY, FIELD_ITEMS
public class MultiValueEditorDialogFragment extends BaseDialogFragment {
	ViewGroup layout;
	String TITLE = "";
	String TABLE = "";
	String ID = ""; //使用 ID 來編輯現有資料

	/**
	 * FIELDS, HINTS and TYPES are read by the same index, so they must be the same length; a
	 * shorter HINTS or TYPES throws while the dialog is being built.
	 */
	ArrayList FIELDS = new ArrayList();
	ArrayList HINTS = new ArrayList();
	ArrayList TYPES = new ArrayList(); //editor 的 type: text, number, spinner, switch, multi, multichoice

	//唯讀欄位 ID 清單
	ArrayList READ_ONLY = new ArrayList();

	//欄位 ID 對應的選項清單 (csv)
	Hashtable FIELD_ITEMS = new Hashtable();
	//按鈕 Handler
	Hashtable HANDLER = new Hashtable();

	//顯示資料列
	Hashtable Row = new Hashtable();

	//關閉時的 Handler
	Handler CloseHandler = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		layout = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.fragment_multivalue_editor, null);

		LinearLayout vLinear = (LinearLayout) layout.findViewById(R.id.vLinear);

		// With ID set, Row becomes the stored record, so each field starts from its saved value;
		// fields missing from it start as an empty string.
		if (!ID.isEmpty()) {
			Row = DB.getRecord(TABLE, "id", ID);
			Util.log(Row);
		}

		for (int i = 0; i < FIELDS.size(); i++) {
			String field = (String) FIELDS.get(i);
			String hint = (String) HINTS.get(i); //hint for TextInput
			String type = (String) TYPES.get(i);
			String value = (String) Row.get(field);

			View view = createLinearLayout(field, hint, type, value);
			vLinear.addView(view);
		}

		// This positive listener does nothing; the real OK logic is attached in onShow below.
		builder.setTitle(TITLE).setView(layout)
				.setPositiveButton(Util.DIALOG_OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

			}
		})
				.setNegativeButton(Util.DIALOG_CANCEL, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		Dialog dialog = builder.create();

		// Replacing the positive button's click listener after show stops AlertDialog's automatic
		// dismiss, so the dialog stays open unless checkData passes.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				AlertDialog d = (AlertDialog) dialog;
				Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);

				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String field, value;

						// Each value is read from the view tagged with its field name and
						// overwrites the loaded value in Row; keys not in FIELDS keep what was
						// loaded.
						for (int i = 0; i < FIELDS.size(); i++) {
							field = (String) FIELDS.get(i);
							value = Util.getViewData(layout, field);
							Row.put(field, value);
						}

						if (checkData()) {
							saveData();
							if (CloseHandler != null) {
								CloseHandler.sendEmptyMessage(0);
							}
							dialog.dismiss();
						}
					}
				});
			}
		});

		return dialog;
	}

	/**
	 * Returns a horizontal row whose EditText always holds the field's current value as text;
	 * weight splits the width between the text box and any Spinner or Switch.
	 */
	LinearLayout createLinearLayout(final String field, final String hint, final String type, String value) {
		if (value == null) { value = ""; }

		LinearLayout layout = new LinearLayout(getActivity());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(layoutParams);

		final EditText editText = new EditText(getActivity());
		editText.setHint(hint);
		editText.setTag(field);
		editText.setText(value);

		if (READ_ONLY.contains(field)) {
			editText.setEnabled(false);
		}

		LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		editText.setLayoutParams(editTextParams);

		// weight applies to the TextInputLayout: 0.5 leaves 0.5 for a spinner, 0.8 sits beside a
		// switch that wraps its own width, and 1 fills the row.
		float weight = 1f;
		if (type.equals("spinner")) {
			weight = 0.5f;
		} else if (type.equals("switch")) {
			weight = 0.8f;
		} else if (type.equals("number")) {
			Util.log(type);
			// Allows decimal input and limits keys to digits, dot, comma and minus.
			editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			editText.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));
		} else if (type.equals("multi") || type.equals("multichoice")) {
			Util.log(type);
			// The box cannot be typed into. A tap opens a multi-choice list of the field's csv
			// options with the current values pre-checked, and the joined selection is written
			// back.
			editText.setInputType(InputType.TYPE_NULL);
			editText.setFocusable(false);

			editText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String csv = (String) FIELD_ITEMS.get(field);
					String[] ids = Util.toArray(csv);

					String values = editText.getText().toString();
					String[] checked = Util.toArray(values);

					Util.showAlertMultiChoice("", ids, checked, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int i) {
							ArrayList al = Util.getAlertMultiChoiceCheckedItem(dialog);

							String s = Util.join(al);
							editText.setText(s);
						}
					});
				}
			});
		} else { //default is text
			// Sets up the csv picker, then removes the key listener so the text can't be typed
			// over.
			if (FIELD_ITEMS.containsKey(field)) {
				String csv = (String) FIELD_ITEMS.get(field);
				Util.setEditTextItem(editText, csv);
				//禁止在 EditText 上編輯
				editText.setKeyListener(null);
			}
		}

		// A registered Handler takes over the field: typing and focus are turned off and a tap
		// sends it message 0. This click listener replaces any set above, such as the multi-choice
		// one.
		if (HANDLER.containsKey(field)) {
			editText.setInputType(InputType.TYPE_NULL);
			editText.setFocusable(false);

			editText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Handler hdl = (Handler) HANDLER.get(field);
					hdl.sendEmptyMessage(0);
				}
			});
		}

		TextInputLayout til = new TextInputLayout(getActivity());
		LinearLayout.LayoutParams tilParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, weight);
		til.setLayoutParams(tilParams);
		til.addView(editText, editTextParams);

		layout.addView(til);

		// Selecting an item copies that csv entry into the EditText, which is disabled and hidden
		// so only the spinner shows; value is passed in as the initial selection.
		if (type.equals("spinner")) {
			Spinner sp = new Spinner(getActivity());
			LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Util.dp2px(48), 1f - weight);
			sp.setLayoutParams(spinnerParams);
			sp.setGravity(Gravity.BOTTOM);

			final String csv = (String) FIELD_ITEMS.get(field);
			Util.setSpinnerItem(sp, csv, value, new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					ArrayList al = Util.toArrayList(csv);
					editText.setText((String) al.get(position));
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			editText.setEnabled(false);

			layout.addView(sp);
		} else if (type.equals("switch")) {
			Switch sw = new Switch(getActivity());
			LinearLayout.LayoutParams switchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			sw.setLayoutParams(switchParams);

			// Only the exact string 1 starts the switch on; toggling writes 1 or 0 into the
			// EditText.
			if (value.equals("1")) { sw.setChecked(true); }

			sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						editText.setText("1");
					} else {
						editText.setText("0");
					}
				}
			});

			editText.setEnabled(false);

			layout.addView(sw);
		}

		// INVISIBLE rather than GONE keeps the text box's weighted space, so the spinner or switch
		// stays at its share of the row.
		if (type.equals("spinner") || type.equals("switch")) {
			editText.setVisibility(View.INVISIBLE);
		}

		return layout;
	}

	/**
	 * The OK handler saves only when this returns true; as written it accepts every Row.
	 */
	boolean checkData () {
		boolean result = true;

		return result;
	}

	/**
	 * Inserts only when no ID was given and Row has no id key; otherwise Row is passed to
	 * DB.updateRecord.
	 */
	void saveData() {
		if (ID.isEmpty() && !Row.containsKey("id")) {
			DB.insertRecord(TABLE, Row);
		} else {
			DB.updateRecord(TABLE, Row);
		}
	}
}
