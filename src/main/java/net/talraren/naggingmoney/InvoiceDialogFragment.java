/*
 * Shows an alert dialog listing the receipt numbers recorded in post_list within the invoice term
 * named by INV_TERM, each with its winning result. refresh turns the term into a start and end
 * date through App.getInvTermBeginEnd, queries the rows, blanks inv_win values of "1" and "-1",
 * and binds inv_num and inv_win to list items. When the purchase check passes, the check button
 * runs App.checkWinningList for the term and then calls refresh again. Both dialog buttons only
 * close the dialog.
 */
package net.talraren.naggingmoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import eclipse.DB;
import eclipse.Util;
import eclipse.adapter.SimpleAdapter;
import eclipse.v4.BaseDialogFragment;

import java.util.ArrayList;
import java.util.Hashtable;

public class InvoiceDialogFragment extends BaseDialogFragment {
    ViewGroup layout;
    ListView listView;
    Button btnCheck;

    /**
     * Used by refresh and by App.checkWinningList. It must be set before onCreateDialog, because
     * refresh runs there.
     */
    public String INV_TERM;
    public String TITLE;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        layout = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.fragment_invoice, null);
        listView = (ListView)layout.findViewById(R.id.listView);
        btnCheck = (Button)layout.findViewById(R.id.btnCheck);
        btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check runs only when Util.isPurchased reports this product id. Afterwards
                // the list is rebuilt so new inv_win values show. Otherwise a message appears and
                // no query runs.
                if ( Util.isPurchased( "net.talraren.naggingmoney.check_invoice" ) ) {
                    App.checkWinningList(INV_TERM, true);
                    refresh();
                } else {
                    Util.showAlert("此功能為付費功能，可以考慮支持我們讓本程式發展的更好！");
                }
            }
        });
        refresh();

        builder.setView(layout)
                .setTitle(TITLE)

                .setPositiveButton(Util.DIALOG_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setNegativeButton(Util.DIALOG_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        final AlertDialog dialog = builder.create();


        //Replace the positive button's click handling once the dialog is shown
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface _dialog) {
                AlertDialog dialog = (AlertDialog)_dialog;
                // The dialog's buttons exist only after it is shown, so the listener is swapped
                // here. The replacement listener only dismisses the dialog.
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });

        return dialog;
    }

    public void refresh() {
        // The first two elements are the term's begin and end dates. They are widened to whole
        // days in the query, for example from 00:00:00 on the first day to 23:59:59 on the last.
        ArrayList al = App.getInvTermBeginEnd(INV_TERM);
        String date1 = (String) al.get(0);
        String date2 = (String) al.get(1);

        // Only rows that have a non-empty inv_num are listed.
        String sql = String.format("SELECT * FROM post_list WHERE date >= '%s 00:00:00' AND date <= '%s 23:59:59' AND inv_num IS NOT NULL AND inv_num <> ''", date1, date2);
        ArrayList rows = DB.getAll(sql);

        for ( int i = 0; i < rows.size(); i++ ) {
            Hashtable row = (Hashtable)rows.get(i);

            String inv_win = (String) row.get("inv_win");
            // inv_win values "1" and "-1" show as empty text; any other value shows as stored.
            if ( inv_win.equals("1") || inv_win.equals("-1")) inv_win = "";
            row.put("inv_win", inv_win);
        }

        // Each call builds a new adapter that replaces the previous one, so refresh can be
        // repeated safely after a check.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(),
                rows,	R.layout.listview_item_invoice,
                new String[]{"inv_num", "inv_win"},
                new int[]{R.id.inv_num, R.id.inv_win});

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id_) {
            }
        });
    }
}
