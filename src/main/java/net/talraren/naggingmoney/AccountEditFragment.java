/*
 * Shows a dialog that edits the account in App.Account, or adds a new account when App.Account is
 * null. The type and currency spinners write their choice into disabled text fields, and Save
 * reads those fields back together with the typed name, balance and remark. The Save handler is
 * attached only once the dialog is shown, so failed checks can keep the dialog open. A valid save
 * either updates the account, first carrying a name change into the post_list and schedule tables,
 * or inserts a new row for App.UserId. It then refreshes the calling list when FROM is an
 * AccountListFragment.
 */
package net.talraren.naggingmoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;

import eclipse.DB;
import eclipse.Util;
import eclipse.v4.BaseDialogFragment;

import java.util.ArrayList;
import java.util.Hashtable;

public class AccountEditFragment extends BaseDialogFragment {
    ViewGroup layout;

    TextInputLayout textInput1;
    TextInputLayout textInput2;
    TextInputLayout textInput3;
    TextInputLayout textInput31;
    TextInputLayout textInput4;
    EditText edtType;
    EditText edtName;
    EditText edtBalance;
    EditText edtCurrency;
    EditText edtRemark;
    EditText edtExpense;
    EditText edtIncome;
    EditText edtExclude;

    ImageButton btnCalc;

    Spinner spType;
    Spinner spCurrency;

    Switch swExpense;
    Switch swIncome;
    Switch swExclude;

    ArrayList Types;
    ArrayList Currencies;

    String  strType;
    String  strCurrency;

    /**
     * Set by whoever opens the dialog. It is checked only after a successful save, to decide
     * whether to refresh an AccountListFragment and the chat's account data.
     */
    Object FROM;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        layout = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.fragment_account_edit, null);

        textInput1 = (TextInputLayout)layout.findViewById(R.id.textInput1);
        textInput2 = (TextInputLayout)layout.findViewById(R.id.textInput2);
        textInput3 = (TextInputLayout)layout.findViewById(R.id.textInput3);
        textInput31 = (TextInputLayout)layout.findViewById(R.id.textInput31);
        textInput4 = (TextInputLayout)layout.findViewById(R.id.textInput4);

        edtType     = (EditText)layout.findViewById(R.id.edtType);
        edtName     = (EditText)layout.findViewById(R.id.edtName);
        edtBalance  = (EditText)layout.findViewById(R.id.edtBalance);
        edtCurrency = (EditText)layout.findViewById(R.id.edtCurrency);
        edtRemark   = (EditText)layout.findViewById(R.id.edtRemark);
        edtExpense  = (EditText)layout.findViewById(R.id.edtExpense);
        edtIncome   = (EditText)layout.findViewById(R.id.edtIncome);
        edtExclude  = (EditText)layout.findViewById(R.id.edtExclude);

        btnCalc     = (ImageButton)layout.findViewById(R.id.btnCalc);

        spType      = (Spinner)layout.findViewById(R.id.spType);
        spCurrency  = (Spinner)layout.findViewById(R.id.spCurrency);
        swExpense   = (Switch)layout.findViewById(R.id.swExpense);
        swIncome    = (Switch)layout.findViewById(R.id.swIncome);
        swExclude   = (Switch)layout.findViewById(R.id.swExclude);

        // Edit mode fills the fields from the stored account map. Every value is read as a String,
        // so a non-String value in the map would fail the cast.
        if (App.Account!=null) {
            strType = (String) App.Account.get("type");
            strCurrency = (String) App.Account.get("currency");
            edtType.setText(strType);
            edtName.setText((String) App.Account.get("name"));
            edtBalance.setText((String) App.Account.get("balance"));
            edtCurrency.setText((String) App.Account.get("currency"));
            edtRemark.setText((String) App.Account.get("remark"));

            String expense = (String) App.Account.get("expense");
            String income = (String) App.Account.get("income");
            String exclude = (String) App.Account.get("exclude");

            // strCurrency is used only to preselect the currency spinner. A missing or empty value
            // falls back to App.DEFAULT_CURRENCY there, while edtCurrency keeps the stored text.
            if (strCurrency == null || strCurrency.isEmpty())
                strCurrency = App.DEFAULT_CURRENCY;

            // Only the exact text "1" turns a switch on; null, "0" or any other value leaves it in
            // its default state.
            if (expense == null) expense = "0";
            if (income == null) income = "0";
            if (exclude == null) exclude = "0";

            if (expense.equals("1")) swExpense.setChecked(true);
            if (income.equals("1")) swIncome.setChecked(true);
            if (exclude.equals("1")) swExclude.setChecked(true);
        }
        else {
            //add
            swExpense.setChecked(true);
            swIncome.setChecked(true);
            swExclude.setChecked(false);
        }

        //set currency
        if(! Util.getAppConfigBoolean("use_currency", false)){
            ((View)textInput31.getParent()).setVisibility(View.GONE);
        }

        // These fields are only filled by the spinner listeners or from the stored account, and
        // Save reads edtType and edtCurrency as the final values.
        edtType.setEnabled(false);
        edtCurrency.setEnabled(false);
        edtExpense.setEnabled(false);
        edtIncome.setEnabled(false);
        edtExclude.setEnabled(false);

        //type spinner
        Types = Util.toArrayList(App.ACCOUNT_TYPE_CSV);

        // strType preselects the stored type. An empty entry in App.ACCOUNT_TYPE_CSV is never
        // copied, so choosing it keeps the previous type text.
        Util.setSpinnerItem(spType, Util.toArray(Types), strType,
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String type = (String)Types.get(position);
                        if (!type.isEmpty()) {
                            edtType.setText(type);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                }
        );

        //currency spinner
        Currencies = App.getCurrencyList("tw");

        // The spinner lists entries from App.getCurrencyList, and each choice is turned into a
        // name by App.getCurrencyName. That name, not the list entry, is what edtCurrency holds
        // and Save stores.
        Util.setSpinnerItem(spCurrency, Util.toArray(Currencies), App.getCurrencyString(strCurrency),
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String Sign = (String)Currencies.get(position);
                    String Name = App.getCurrencyName(Sign);
                    edtCurrency.setText(Name);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            }
        );

        btnCalc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The calculator receives this dialog as FROM and starts from the current balance
                // text. setBalance below is the method that writes a value back into the balance
                // field.
                CalculatorDialogFragment frm = new CalculatorDialogFragment();
                frm.FROM = AccountEditFragment.this;
                frm.INIT_NUMNER = edtBalance.getText().toString();
                frm.show(getChildFragmentManager(), "");
            }
        });

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(layout)
                // Add action buttons
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    // A positive button must be declared for AlertDialog to create it. The real
                    // handler replaces this listener in onShow, because getButton returns the
                    // button only after the dialog is shown.
                    public void onClick(DialogInterface dialog, int _id) {
                        //設定按鈕監聽在OnShowListener中（避免自動關閉）
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        Dialog dialog = builder.create();

        //在dialog顯示時複寫onClickListener,避免自動關閉對話框
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface _dialog) {
                //取得實體
                AlertDialog dialog = (AlertDialog)_dialog;
                //改寫事件
                Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // Replacing the button's View listener stops the dialog from closing on its own.
                // It now closes only through the dismiss call at the end of a successful save.
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        //進行檢查...
                        String type     = edtType.getText().toString().trim();
                        String name     = edtName.getText().toString().trim();
                        String balance  = edtBalance.getText().toString().trim();
                        String currency = edtCurrency.getText().toString().trim();
                        String remark   = edtRemark.getText().toString().trim();

                        if(currency==null) currency = "";

                        // The checks run in order: empty name, then empty balance, then the rule
                        // on the two listed account types. Each failure shows an alert and leaves
                        // the dialog open.
                        if(name.isEmpty()) {
                            Util.showAlert("請輸入帳戶名稱");
                        }
                        else if(balance.isEmpty()) {
                            Util.showAlert("請輸入帳戶餘額");
                        }
                        else if( ( type.equals("信用卡") || type.equals("貸款") ) &&
                                   Util.parseInt(balance) > 0 ) {
                            String str = String.format("%s帳戶屬於借款，餘額請輸入0或負數（負數表示借款金額）", type);
                            Util.showAlert(str);
                        }
                        else {
                            Hashtable ht = new Hashtable();
                            String id = null;
                            // In add mode there is no id, so the map has no "id" key. That absence
                            // selects the insert branch below.
                            if(App.Account!=null)
                               id = (String)App.Account.get("id");

                            if(id!=null)
                               ht.put("id", id);

                            ht.put("type", type);
                            ht.put("name", name);
                            ht.put("balance", balance);
                            ht.put("currency", currency);
                            ht.put("remark", remark);

                            // Flags are saved as the strings "1" and "0", the same values the
                            // edit-mode code above reads back.
                            if(swExpense.isChecked())
                               ht.put("expense","1");
                            else
                               ht.put("expense","0");

                            if(swIncome.isChecked())
                               ht.put("income","1");
                            else
                               ht.put("income","0");

                            if(swExclude.isChecked())
                               ht.put("exclude","1");
                            else
                               ht.put("exclude","0");

                            //新增or修改?
                            if (ht.containsKey("id")) {
                                //檢查帳戶名稱是否與其他帳戶重複
                                if(!DB.getOne("SELECT id FROM account WHERE user_id=? AND name=? AND id<>?", App.UserId, name, id).isEmpty()) {
                                    Util.showAlert("帳戶名稱不可重複");
                                    return;
                                }

                                String old_name = (String)App.Account.get("name");
                                //若有修改name, 更新post_list與schedule中關聯的帳戶名稱
                                if(!name.equals(old_name)) {
                                   String sql = String.format( "UPDATE post_list SET pi='%s'  WHERE user_id=%d AND pi='%s' ",
                                                               escapeSql(name), App.UserId, escapeSql(old_name));
                                   DB.exec(sql);

                                   sql = String.format( "UPDATE post_list SET src='%s'  WHERE user_id=%d AND src='%s' ",
                                                                escapeSql(name), App.UserId, escapeSql(old_name));
                                   DB.exec(sql);

                                   sql = String.format( "UPDATE post_list SET dest='%s'  WHERE user_id=%d AND dest='%s' ",
                                                                escapeSql(name), App.UserId, escapeSql(old_name));
                                   DB.exec(sql);

                                   sql = String.format( "UPDATE schedule SET src='%s'  WHERE user_id=%d AND src='%s' ",
                                                                escapeSql(name), App.UserId, escapeSql(old_name));
                                   DB.exec(sql);

                                   sql = String.format( "UPDATE schedule SET dest='%s'  WHERE user_id=%d AND dest='%s' ",
                                                                escapeSql(name), App.UserId, escapeSql(old_name));
                                   DB.exec(sql);
                                }

                                DB.updateRecord("account", ht);
                            }
                            else {
                                //檢查帳戶名稱是否重複
                                String sql = String.format("SELECT id FROM account WHERE user_id=%d AND name='%s' ", App.UserId, escapeSql(name));
                                String same_name_id = DB.getOne(sql);
                                if(!same_name_id.isEmpty()) {
                                    Util.showAlert("帳戶名稱不可重複");
                                    return;
                                }

                                // user_id is stored as text like the other values, and only new
                                // rows get it.
                                ht.put("user_id", String.valueOf(App.UserId));
                                DB.insertRecord("account", ht);
                            }

                            //refresh
                            if(FROM instanceof AccountListFragment) {
                                AccountListFragment frm = (AccountListFragment)FROM;
                                frm.refresh();

                                //通知Chat重新讀取PI
                                App.ChatFragment.refreshPi();
                            }

                            //dissmiss
                            dialog.dismiss();
                        }
                    }
                });
            }
        });

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Writes a value into the balance field. It needs onCreateDialog to have run first, since
     * edtBalance is assigned there.
     */
    public void setBalance(String money) {
        edtBalance.setText(money);
    }

    //跳脫SQL字串中的單引號
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
