/*
 * Collects sample listener setups for common Android widgets. onCreate builds one of each widget
 * in code, and Code attaches a listener to each. Most handlers are empty; the radio handler
 * toggles the plain view's visibility, and the date handler opens a picker through Util and
 * formats the chosen date. Code uses the widget fields, so it must run after onCreate.
 */
package eclipse.example;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import eclipse.Util;

public class ListenerExample extends Activity {
    View view;
    Button button;
    RadioButton radio;
    Spinner spinner;
    ListView listView;
    AlertDialog.Builder dialog;
    ViewPager pager;
    EditText edit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here, once the activity has its context.
        view = new View(this);
        button = new Button(this);
        radio = new RadioButton(this);
        spinner = new Spinner(this);
        listView = new ListView(this);
        dialog = new AlertDialog.Builder(this);
        pager = new ViewPager(this);
        edit = new EditText(this);
    }

    public void Code() {
        // button click
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // radio button
        radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                // Reads the button's state instead of arg1. INVISIBLE hides the view but keeps its
                // space in the layout, unlike GONE.
                if (radio.isChecked())
                    view.setVisibility(View.VISIBLE);
                else
                    view.setVisibility(View.INVISIBLE);
            }
        });
        // spinner
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView a, View v, int p, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView arg0) {
            }
        });
        // ListView item click
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // Dialog ok
        dialog.setPositiveButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // ViewPager
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // OnPageChangeListener requires all three callbacks, even when only one is used.
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // EditText for Date
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String today = Util.getToday();
                // Util.showDate gets the string from Util.getToday and the listener below, which
                // receives the chosen date.
                Util.showDate(today, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The picker's month counts from 0, hence the +1. %02d pads to two digits,
                        // so month 0 and day 5 become 01 and 05.
                        String s = String.format("%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                    }
                });
            }
        });
        // AbsListView scroll
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView aview, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView aview, int scrollState) {
                // The unqualified SCROLL_STATE_IDLE resolves because the anonymous class
                // implements OnScrollListener, which declares it. Other states match no case and
                // do nothing.
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        break;
                }
            }
        });
    }


}
