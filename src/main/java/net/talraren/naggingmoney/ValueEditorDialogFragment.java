/*
 * Shows a dialog that lists name values and lets the user add, rename and delete them through an
 * input prompt and a two-entry swipe menu. It runs in one of two modes chosen by TABLE: when TABLE
 * is empty, Items is an in-memory list of strings; otherwise rows are read from and written to
 * that database table through DB, and Items holds the fetched rows. Each change calls refresh,
 * which rebuilds the adapter from Items, first re-querying the table in database mode. Each add
 * and rename first rejects a blank name or one that already exists.
 */
package net.talraren.naggingmoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import eclipse.DB;
import eclipse.Util;
import eclipse.adapter.SimpleAdapter;
import eclipse.v4.BaseDialogFragment;

import java.util.ArrayList;
import java.util.Hashtable;

public class ValueEditorDialogFragment extends BaseDialogFragment {
    Button btnAdd;
    ViewGroup layout;
    SwipeMenuListView listView = null;

    /**
     * These settings are read in onCreateDialog and refresh, so they must be assigned before the
     * dialog is created; an empty TABLE selects list mode.
     */
    String TITLE = "";
    String TABLE = "";
    String FIELD_NAME = "name";
    String FIELD_SORT = "id";
    /**
     * Inserted verbatim into the refresh query as the WHERE clause; the default 1=1 matches every
     * row.
     */
    String WHERE_COND = "1=1";
    String BUTTON_TEXT_COLOR = "#0000EE";
    boolean SHOW_ADD = true;

    /**
     * Template for new rows in database mode: insertItem puts the name into it and inserts it, so
     * other columns set here go into each new row, and the same instance is reused for every
     * insert.
     */
    public Hashtable InsertRow = new Hashtable();
    /**
     * Holds plain strings in list mode; in database mode refresh replaces it with the rows from
     * DB.getAll, so its element type depends on the mode.
     */
    public ArrayList Items = new ArrayList();

    /**
     * Optional; when set, it receives an empty message with what 0 when the user presses the close
     * button.
     */
    Handler CloseHandler = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        layout = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.fragment_value_editor, null);
        btnAdd = (Button) layout.findViewById(R.id.btnAdd);
        listView = (SwipeMenuListView) layout.findViewById(R.id.listView);

        builder.setTitle(TITLE).setView(layout).setNegativeButton(Util.DIALOG_CLOSE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (CloseHandler != null)
                    CloseHandler.sendEmptyMessage(0);
            }
        });

        if (SHOW_ADD)
            btnAdd.setVisibility(View.VISIBLE);
        else
            btnAdd.setVisibility(View.GONE);

        // Parsed once and passed to both swipe menu entries; a malformed color string makes
        // parseColor throw.
        int color = Color.parseColor(BUTTON_TEXT_COLOR);

        btnAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Util.log("btnAdd");

                Util.showInput("新增資料", null, "", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        String value = Util.getInputValue(dialogInterface);
                        if (value.isEmpty()) {
                            Util.showToast("名稱不能空白");
                            return;
                        }

                        if (TABLE.isEmpty()) {
                            // In list mode duplicates are found by exact string equality against
                            // Items.
                            if (Items.contains(value)) {
                                Util.showToast("新增失敗，已存在該資料");
                                return;
                            }
                        } else {
                            // 是否已存在相同名稱資料
                            String sql = String.format("SELECT %s FROM %s WHERE %s = '%s'", FIELD_NAME, TABLE, FIELD_NAME, value.replace("'", "''"));
                            String str = DB.getOne(sql);
                            // A null or empty result means no row already has this name, so the
                            // insert goes ahead.
                            if (str != null && !str.isEmpty()) {
                                Util.showToast("新增失敗，已存在該資料");
                                return;
                            }
                        }

                        insertItem(value);
                    }

                });
            }
        });

        // Entry order matters: index 0 is edit and index 1 is delete in the click listener below.
        ArrayList items = Util.createSwipeMenuItem(new String[]{"編輯", "刪除"}, new int[]{0, 0}, color);
        Util.setSwipeMenu(listView, items);

        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int pos, SwipeMenu menu, int index) {
                // 編輯
                if (index == 0) {
                    updateItem(pos);
                }

                // 刪除
                else if (index == 1) {
                    deleteItem(pos);
                }

                // Returning false lets the swipe menu close after the click.
                return false;
            }
        });


        // Fills the list before the dialog is shown.
        refresh();

        return builder.create();
    }

    public void insertItem(String name) {
        if (TABLE.isEmpty()) {
            Items.add(name);
        } else {
            // Overwrites the name left from the previous insert in the shared template.
            InsertRow.put(FIELD_NAME, name);
            DB.insertRecord(TABLE, InsertRow);
        }
        Util.showToast("資料新增完成");

        refresh();
    }

    public void updateItem(final int pos) {
        String name;
        if (TABLE.isEmpty()) {
            // pos is the list position, which matches Items because the adapter was built from it.
            name = (String) Items.get(pos);
        } else {
            Hashtable row = (Hashtable) Items.get(pos);
            name = (String) row.get(FIELD_NAME);
        }
        Util.showInput("編輯資料", null, name, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                String value = Util.getInputValue(dialogInterface);
                // The rules of an insert; the item may keep its own name.
                if (value.isEmpty()) {
                    Util.showToast("名稱不能空白");
                    return;
                }
                // The duplicate check is skipped when the text is unchanged, so saving the same
                // name succeeds; in database mode the name is passed as a query argument rather
                // than quoted into the SQL.
                if (!value.equals(name) && (TABLE.isEmpty() ? Items.contains(value)
                        : !DB.getOne(String.format("SELECT %s FROM %s WHERE %s = ?", FIELD_NAME, TABLE, FIELD_NAME), value).isEmpty())) {
                    Util.showToast("更新失敗，已存在該資料");
                    return;
                }

                if (TABLE.isEmpty()) {
                    Items.set(pos, value);
                } else {
                    Hashtable row = (Hashtable) Items.get(pos);
                    // The fetched row is changed in place and then written back, so
                    // DB.updateRecord receives the whole row with its other columns.
                    row.put(FIELD_NAME, value);
                    DB.updateRecord(TABLE, row);
                }

                Util.showToast("資料更新完成");
                refresh();
            }
        });
    }

    public void deleteItem(int pos) {
        if (TABLE.isEmpty()) {
            // pos is an int, so this removes by index rather than by value.
            Items.remove(pos);
        } else {
            Hashtable row = (Hashtable) Items.get(pos);
            // The row stays in Items until refresh re-queries the table.
            DB.deleteRecord(TABLE, row);
        }

        Util.showToast("資料刪除完成");
        refresh();
    }

    public void refresh() {

        if (TABLE.isEmpty()) {
            ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, Util.toArray(Items));
            listView.setAdapter(adapter);

        } else {
            // Example: TABLE set to cat with the other defaults yields SELECT * FROM cat WHERE 1=1
            // ORDER BY id ASC.
            String sql = String.format("SELECT * FROM %s WHERE %s ORDER BY %s ASC", TABLE, WHERE_COND, FIELD_SORT);
            Items = DB.getAll(sql);

            // Maps each row's name column to the text view in each item layout.
            String[] from = new String[]{FIELD_NAME};
            int[] to = new int[]{R.id.text};
            SimpleAdapter adapter = new SimpleAdapter(getActivity(), Items, R.layout.listview_item_value, from, to);
            listView.setAdapter(adapter);
        }

        // Taps on an item do nothing; editing happens only through the swipe menu.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
    }
}
