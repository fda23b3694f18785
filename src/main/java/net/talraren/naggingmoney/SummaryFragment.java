/*
 * Shows a table of income, expense and a last column for seven periods (today, yesterday, this and
 * last week, this and last month, and the total). It also lets the user pick which period feeds
 * App's summary. refresh builds one header row and seven data rows from App.getSummaryMoney and
 * the budget settings, and SummarySimpleAdapter renders them with a radio button on each row. MODE
 * chooses the last column: 1 shows income minus expense, 2 blanks income and shows the budget
 * left. Picking a radio stores the choice in App.ChatSummaryType and the summary_type setting,
 * then calls App.updateSummary.
 */
package net.talraren.naggingmoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import eclipse.Util;
import eclipse.adapter.SimpleAdapter;
import eclipse.v4.BaseDialogFragment;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class SummaryFragment extends BaseDialogFragment {

    ListView listView = null;
    ViewGroup layout;
    public ArrayList Rows = new ArrayList();
    /**
     * 1 shows income, expense and their balance; 2 shows expense and the budget left, and shifts
     * the stored summary type by 7.
     */
    public int MODE = 1;

    /**
     * Rebuilds the table whenever any message arrives, whatever its content.
     */
    Handler handleRefresh = new Handler() {
        public void handleMessage(Message msg) {
            refresh();
        }
    };

    public SummaryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initControl returns false when the fragment is shown as a dialog, so onCreateView falls
        // back to the base view and onCreateDialog supplies the layout instead.
        if (initControl(inflater, container, savedInstanceState) == false)
            return super.onCreateView(inflater, container, savedInstanceState);
        return layout;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null inflater and container make initControl use the activity's inflater and inflate
        // with no parent.
        initControl(null, null, savedInstanceState);
        builder.setView(layout)
                .setNegativeButton(Util.DIALOG_CLOSE, null);
        return builder.create();
    }

    private boolean initControl(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (inflater == null) {
            inflater = getActivity().getLayoutInflater();
        } else {
            // Do not use the dialog
            if (getShowsDialog()) return false;
        }

        if (container == null) {
            layout = (ViewGroup) inflater.inflate(R.layout.fragment_summary,
                    null);
        } else {
            layout = (ViewGroup) inflater.inflate(R.layout.fragment_summary,
                    container, false);
        }

        listView = layout.findViewById(R.id.listView);

        // refresh needs listView, so it runs only after the lookup above.
        refresh();
        return true;
    }

    /**
     * Red for any text containing a minus sign, black otherwise; both branches set a colour, so a
     * reused view does not keep an earlier red.
     */
    public void setBudgetColor(TextView tv) {
        String value = tv.getText().toString();
        if (value.contains("-"))
            tv.setTextColor(Color.RED);
        else
            tv.setTextColor(Color.BLACK);
    }

    public void refresh() {
        // Budgets read as 0 when unset, which MODE 2 shows as not set.
        int budget_day = Util.getAppConfigInt("budget_day", 0);
        int budget_week = Util.getAppConfigInt("budget_week", 0);
        int budget_month = Util.getAppConfigInt("budget_month", 0);

        ArrayList rows = new ArrayList();
        String text = "類型,今日,昨日,本週,上週,本月,上月,總計";
        ArrayList al = Util.toArrayList(text);
        // Index 0 is the header; each index i from 1 to 7 is passed to App.getSummaryMoney as the
        // period, with 1 for income and 2 for expense.
        for (int i = 0; i < al.size(); i++) {
            Hashtable row = new Hashtable();
            String name = (String) al.get(i);
            row.put("name", name);
            float income;
            float expense;
            float balance;
            float remain = 0;

            if (i == 0) {
                // 標題
                row.put("expense", "支出");
                if (MODE == 1) {
                    row.put("income", "收入");
                    row.put("balance", "結算");
                } else {
                    row.put("income", "");
                    row.put("balance", "預算餘額");
                }
            } else {
                income = App.getSummaryMoney(i, 1);
                expense = App.getSummaryMoney(i, 2);
                balance = income - expense;
                row.put("income", App.formatNumber(income));
                row.put("expense", App.formatNumber(expense));
                // Each budget covers a single period, so the total row (i == 7) keeps remain at 0.
                // For example, income 1000 and expense 320 give a balance of 680. With budget_day
                // 500, the today row's remain is 180, and an expense of 650 gives -150, which the
                // adapter shows in red.
                if (i == 1 || i == 2) {
                    // 本日預算、昨日預算(不含加總)
                    remain = budget_day - expense;
                } else if (i == 3 || i == 4) {
                    // 本週預算、上週預算(不含加總)
                    remain = budget_week - expense;
                } else if (i == 5 || i == 6) {
                    // 本月預算、上月預算(不含加總)
                    remain = budget_month - expense;
                }
                if (MODE == 1) {
                    row.put("balance", App.formatNumber(balance));
                } else if (MODE == 2) {
                    row.put("income", "");
                    row.put("balance", App.formatNumber(remain));
                }
                // Runs after the remain value is written, so a period with a zero budget has it
                // replaced by the not-set text, and the total row is cleared because no budget
                // applies to it.
                if (MODE == 2) {
                    // 如果尚未設定預算，則顯示為「無設定」；總計列顯示為空白
                    if ((i == 1 || i == 2) && budget_day == 0) {
                        row.put("balance", "無設定");
                    } else if ((i == 3 || i == 4) && budget_week == 0) {
                        row.put("balance", "無設定");
                    } else if ((i == 5 || i == 6) && budget_month == 0) {
                        row.put("balance", "無設定");
                    } else {
                        if (i == 7)
                            row.put("balance", "");
                    }
                }
            }
            rows.add(row);
        }
        // from and to pair each key with a view in the row layout: name, income, expense, balance.
        SummarySimpleAdapter adapter = new SummarySimpleAdapter(getActivity(), rows, R.layout.listview_item_summary,
                new String[]{"name", "income", "expense", "balance"},
                new int[]{R.id.name, R.id.income, R.id.expense, R.id.balance}
        );

        listView.setAdapter(adapter);
    }

    public class SummarySimpleAdapter extends SimpleAdapter {
        public SummarySimpleAdapter(Context context, List<? extends Map<String, String>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            // mData is the rows list built in refresh, so each entry is a Hashtable.
            Hashtable hash = (Hashtable) mData.get(position);
            final String name = (String) hash.get("name");
            TextView balance = view.findViewById(R.id.balance);

            // 金額為負值，變更為紅色
            if (balance.getText().toString().contains("-")) {
                balance.setTextColor(Color.RED);
            }

            RadioButton radio = view.findViewById(R.id.radio);
            // A recycled row keeps the radio state of the row it showed before.
            radio.setVisibility(View.VISIBLE);
            radio.setEnabled(true);
            radio.setChecked(false);
            radio.setText(name);
            // The tag is the row position as text; resetRadioButton finds radios by these tags,
            // and the click handler parses the tag back.
            radio.setTag(String.valueOf(position));

            // Set check listener:
            radio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = (String) v.getTag();
                    // Clears the radios currently on screen first, so only the tapped one stays
                    // checked.
                    resetRadioButton();
                    radio.setChecked(true);
                    // In MODE 2 the stored type is the position plus 7, so tapping this week
                    // (position 3) stores 10; in MODE 1 the same tap stores 3.
                    if (MODE == 2)
                        App.ChatSummaryType = Util.parseInt(tag, 1) + 7;
                    else
                        App.ChatSummaryType = Util.parseInt(tag, 1);
                    Util.log("ChatSummaryType:" + App.ChatSummaryType);
                    // The choice is saved as summary_type in the app config as well as in App.
                    Util.setAppConfigInt("summary_type", App.ChatSummaryType);
                    App.updateSummary();
                }
            });
            // The header row has no period, so its radio is hidden but still takes up its space.
            if (position == 0) {
                radio.setVisibility(View.INVISIBLE);
            }
            if (MODE == 2) {
                // In MODE 2 only today, this week and this month can be picked, so a tap can store
                // only types 8, 10 or 12.
                if (position == 2
                        || position == 4
                        || position == 6
                        || position == 7) {
                    radio.setEnabled(false);
                }
                // Checks the radio for the stored type again on every bind, undoing the
                // setChecked(false) above for that one row.
                if (position == App.ChatSummaryType - 7)
                    radio.setChecked(true);
            } else {
                if (position == App.ChatSummaryType) {
                    radio.setChecked(true);
                }
            }
            return view;
        }

    }

    public void resetRadioButton() {
        // Rows scrolled out of the list are not in the layout; getView sets their state when shown.
        for (int i = 1; i <= 7; i++) {
            String tag = String.valueOf(i);
            RadioButton radio = (RadioButton) layout.findViewWithTag(tag);
            if (radio != null)
                radio.setChecked(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Util.log("onAttach");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            Util.log("onHiddenChanged");
        }
    }
}
