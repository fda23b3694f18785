/*
 * Shows a dialog for keeping a list of names in the item_pi table under one PI_TYPE. The user adds
 * names through a text box and edits or deletes them by swiping a row. insertItem, updateItem and
 * deleteItem each change the in-memory Items list, send the same change to the database, then call
 * refresh, which reloads Items from item_pi and rebuilds the adapter, so the table decides what is
 * shown. onCreateDialog reads TITLE, BUTTON_TEXT_COLOR and PI_TYPE once, so they must be set
 * before the dialog is created.
 */
package net.talraren.naggingmoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import eclipse.DB;
import eclipse.Util;
import eclipse.v4.BaseDialogFragment;

import java.util.ArrayList;

public class PiEditDialogFragment extends BaseDialogFragment {

    ViewGroup layout;
    EditText edtItem;
    Button btnAdd;
    SwipeMenuListView listView = null;

    String TITLE = "";
    String BUTTON_TEXT_COLOR = "#0000EE";
    /**
     * Picks which item_pi rows this dialog lists and writes, since every query here filters or
     * inserts with type equal to this value.
     */
    int PI_TYPE = 1;
    /**
     * Names in list order; refresh replaces it with a fresh list from the database, and swipe-menu
     * positions index into it.
     */
    public ArrayList Items = new ArrayList();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        layout = (ViewGroup) inflater.inflate(R.layout.fragment_value_editor, null);

        edtItem = (EditText) layout.findViewById(R.id.edtItem);
        btnAdd = (Button) layout.findViewById(R.id.btnAdd);
        listView = (SwipeMenuListView) layout.findViewById(R.id.listView);

        builder.setTitle(TITLE)
                .setView(layout)
                .setNegativeButton(Util.DIALOG_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling lets the chat screen pick up any names changed while the
                        // dialog was open.
                        App.ChatFragment.refreshPi();
                    }
                });

        // Fills the list before the dialog is shown; listView must already be found above, because
        // refresh sets its adapter.
        refresh();

        // Parsed once and shared by the add button and the swipe menu; a string that is not a
        // valid color makes Color.parseColor throw IllegalArgumentException.
        final int m_color = Color.parseColor(BUTTON_TEXT_COLOR);

        btnAdd.setTextColor(m_color);

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.log("btnAdd");
                Util.hideKeyboard();

                // Trimmed, so a name made only of spaces counts as empty and is rejected.
                String row_name = edtItem.getText().toString().trim();

                if (row_name.isEmpty()) {
                    Util.showToast("名稱不能空白");
                    return;
                }

                // The duplicate check uses String equality against the names from the last
                // refresh, so "Food" and "food" are both accepted.
                if (Items.indexOf(row_name) != -1) {
                    Util.showToast("已經存在該資料");
                    return;
                }

                // The box is cleared only after both checks pass, so rejected text stays for the
                // user to correct.
                edtItem.setText("");

                insertItem(row_name);

                Util.showToast("資料新增完成");
            }
        });

        // Index 0 of this menu is edit and index 1 is delete, matching the listener below.
        final ArrayList menu = Util.createSwipeMenuItem(new String[]{"編輯", "刪除"}, new int[]{0, 0}, m_color);
        Util.setSwipeMenu(listView, menu);

        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(final int pos, SwipeMenu menu, int index) {
                if (index == 0) {
                    updateItem(pos);
                } else if (index == 1) {
                    deleteItem(pos);
                    Util.showToast("資料刪除完成");
                }
                return false;
            }
        });

        Util.showToastLong("往左滑動項目可以進行編輯或刪除");

        return builder.create();
    }

    // Doubles single quotes so text can be placed inside an SQL string literal
    private static String escapeSql(String s) {
        return s == null ? null : s.replace("'", "''");
    }

    /**
     * Inserts with user_id 0, status 1, kind 1 and the current PI_TYPE; a name such as Joe's goes
     * into the literal as 'Joe''s'.
     */
    public void insertItem(String name) {
        Items.add(name);

        String SQL = String.format("INSERT INTO item_pi(user_id,status,kind,type,name) VALUES(0,1,1,%d,'%s')", PI_TYPE, escapeSql(name));

        DB.exec(SQL);

        refresh();
    }

    /**
     * Opens an input box prefilled with the name at pos, and nothing changes until the user
     * confirms; the query renames every item_pi row of this type that has the old name.
     */
    public void updateItem(final int pos) {
        final String name = (String) Items.get(pos);

        Util.showInput("編輯資料", null, name, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String name = (String) Items.get(pos);
                String value = Util.getInputValue(dialogInterface);

                // The old name was read just above, before this overwrites it, so the WHERE clause
                // still matches the stored row.
                Items.set(pos, value);

                Util.showToast("資料更新完成");

                String SQL = String.format("UPDATE item_pi SET name='%s' WHERE type=%d AND name='%s'", escapeSql(value), PI_TYPE, escapeSql(name));

                DB.exec(SQL);

                refresh();
            }
        });
    }

    /**
     * Removes every item_pi row of this type with that name, so duplicates in the table go
     * together; pos must be a valid index into Items.
     */
    public void deleteItem(int pos) {
        String name = (String) Items.get(pos);

        Items.remove(pos);

        String SQL = String.format("DELETE FROM item_pi WHERE type=%d AND name='%s'", PI_TYPE, escapeSql(name));

        DB.exec(SQL);

        refresh();
    }

    /**
     * Reloads this type's names and gives the list a new ArrayAdapter built from
     * Util.toArray(Items), replacing the earlier one.
     */
    public void refresh() {
        String SQL = String.format("SELECT name FROM item_pi WHERE type=%d", PI_TYPE);

        Items = DB.getCol(SQL);

        ArrayAdapter<String> itemsAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, Util.toArray(Items));
        listView.setAdapter(itemsAdapter);
        // Tapping a row does nothing; editing and deleting go through the swipe menu.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
    }
}
