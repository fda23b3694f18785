/*
 * Untitled, transparent dialog that collects an invoice number, a date, the random field and the
 * eid field, checks them and hands the joined string to the caller's Handler. The date button
 * opens a date picker, whose choice is kept as a year-offset code and shown on the button. Send
 * checks the number, date, random and eid in that order, and the first failure shows an alert and
 * leaves the dialog open. On success it posts a message with what INPUT_INVOICE and the joined
 * code as obj, then dismisses.
 */
package com.alnovik.checkme.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;

import com.alnovik.checkme.R;
import com.alnovik.checkme.util.AppUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class InvoiceInputDialog extends Dialog implements View.OnClickListener {
    private EditText numberInput, randomInput, eidInput;
    private Button dateButton;
    /**
     * Stays null until a date is picked, which is how send detects a missing date.
     */
    private String rocDate = null;
    private Activity activity;
    private Handler handler;

    public InvoiceInputDialog(Activity context, Handler h) {
        super(context);
        // requestWindowFeature must come before setContentView, which initViews calls next.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        activity = context;
        handler = h;
        initViews();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initViews() {
        setContentView(R.layout.dialog_input_invoice);

        ImageButton imageBtn = (ImageButton) findViewById(R.id.ibtnSend);
        imageBtn.setOnClickListener(this);
        imageBtn = (ImageButton) findViewById(R.id.ibtnBack);
        imageBtn.setOnClickListener(this);

        numberInput = (EditText) findViewById(R.id.etxtNumberInput);
        dateButton = (Button) findViewById(R.id.btnDateInput);
        dateButton.setOnClickListener(this);
        randomInput = (EditText) findViewById(R.id.etxtRandomInput);
        eidInput = (EditText) findViewById(R.id.etxtEidInput);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnDateInput) {
            // show calendar
            GregorianCalendar today = new GregorianCalendar();
            // Opens on today's date; the picker's months are zero-based, like Calendar's.
            DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    String month = AppUtil.padNumber(monthOfYear + 1, 2), day = AppUtil.padNumber(dayOfMonth, 2);
                    // The year minus 1911 followed by the padded month: year 2000 with monthOfYear
                    // 0 gives 8901. The day is shown on the button but left out of the code.
                    rocDate = String.format("%d%s", year - 1911, month).toString();
                    dateButton.setText(String.format("%d-%s-%s", year, month, day).toString());
                }
            }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        } else {
            if (v.getId() == R.id.ibtnSend) {
                // Uppercased before any check, so letters reach the code as capitals whatever was
                // typed.
                String number = numberInput.getText().toString().toUpperCase();

                if (number.isEmpty()) {
                    String message = getContext().getString(R.string.dialog_invoice_no_number);
                    AppUtil.showAlert(activity, false, null, message);
                    return;
                } else {
                    // remove dash
                    if (number.contains("-") || number.contains(" ")) {
                        // Dashes and spaces are stripped before the length check, so AB-1234 5678
                        // passes as AB12345678.
                        number = number.replace("-", "").replaceAll(" ", "");
                    }

                    // Exactly 10 characters after stripping; the characters themselves are not
                    // checked.
                    if (number.length() != 10) {
                        String message = getContext().getString(R.string.dialog_invoice_number_err);
                        AppUtil.showAlert(activity, false, null, message);
                        return;
                    }
                }
                if (rocDate == null) {
                    String message = getContext().getString(R.string.dialog_invoice_no_date);
                    AppUtil.showAlert(activity, false, null, message);
                    return;
                }
                String random = randomInput.getText().toString();
                if (random.isEmpty()) {
                    String message = getContext().getString(R.string.dialog_invoice_no_random);
                    AppUtil.showAlert(activity, false, null, message);
                    return;
                } else {
                    // Only the length is checked: exactly 4 characters.
                    if (random.length() != 4) {
                        String message = getContext().getString(R.string.dialog_invoice_random_err);
                        AppUtil.showAlert(activity, false, null, message);
                        return;
                    }
                }
                String eid = eidInput.getText().toString();
                if (eid.isEmpty()) {
                    String message = getContext().getString(R.string.dialog_invoice_no_eid);
                    AppUtil.showAlert(activity, false, null, message);
                    return;
                } else {
                    // Exactly 8 characters; as with the other fields, the content is not checked.
                    if (eid.length() != 8) {
                        String message = getContext().getString(R.string.dialog_invoice_eid_err);
                        AppUtil.showAlert(activity, false, null, message);
                        return;
                    }
                }

                // The order is date code, number, random, eid; with a five-character date code the
                // result is 27 characters.
                String codes = rocDate + number + random + eid;
                Message message = new Message();
                message.what = R.id.INPUT_INVOICE;
                message.obj = codes;
                handler.sendMessage(message);
            }

            // Reached after a successful send and on any other click, such as the back button; a
            // failed check has already returned and keeps the dialog open.
            dismiss();
        }
    }

}
