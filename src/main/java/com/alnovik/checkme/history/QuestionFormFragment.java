/*
 * Collects a problem report of question kind, mission type, place, date and free text, and sends
 * it as an email through whichever mail app the user picks. sendFeedbackEmail joins the form
 * details from buildQuestionDetails with device and app details from buildDeviceInfo, and tags the
 * subject with the stored vendor token. The date lives as the single item of dateSpinner: touching
 * the spinner opens a DatePickerDialog, and each chosen date replaces the spinner's adapter
 * through showDate. Another button opens the question and answer screen in the host activity.
 */
package com.alnovik.checkme.history;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.alnovik.checkme.R;
import com.alnovik.checkme.ui.BaseFragmentActivity;
import com.alnovik.checkme.ui.FeedbackImageButton;
import com.alnovik.checkme.util.AppUtil;
import com.alnovik.checkme.util.PrefsHelper;

import java.util.Calendar;
import java.util.Locale;

public class QuestionFormFragment extends Fragment implements View.OnClickListener {

    private EditText placeInput;
    private EditText descInput;
    private Spinner questionSpinner;
    private Spinner missionTypeSpinner;
    private Spinner dateSpinner;
    /**
     * Rebuilt on every touch of the date spinner.
     */
    private DatePickerDialog datePickerDialog;

    /**
     * Form details and device details are separated by one blank line.
     */
    private String buildEmailBody(Context context){

        final String questionDetails = buildQuestionDetails(context);
        final String deviceInfo = buildDeviceInfo(context);

        return String.format("%s\n\n%s", questionDetails, deviceInfo);
    }

    private void sendFeedbackEmail() {
        final Context context = getActivity();

        // The leading newline makes the body start with an empty line.
        final String emailBody = "\n" +buildEmailBody(context);
        final String vendorToken = PrefsHelper.getPreference(context, "VENDOR_TOKEN");

        // Example: a stored token T gives the subject resource text followed by _T.
        final String emailSubject = context.getString(R.string.text_113_email_subject) +"_" +vendorToken;

        final Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{ "support@mail.example" });
        email.putExtra(Intent.EXTRA_TEXT, emailBody);
        // message/rfc822 asks for apps that handle mail messages.
        email.setType("message/rfc822");
        // The chooser lets the user pick the mail app; its title is fixed English text.
        startActivity(Intent.createChooser(email, "Choose an Email client"));
    }

    private void showDate(int year, int month, int day) {
        // month arrives zero-based from Calendar and DatePicker, hence month+1; month 0 with day 1
        // shows as year/1/1.
        final String [] date_sp = new String [] {String.format("%d/%d/%d",year, month+1, day)};

        // A one-item adapter is how the spinner holds the chosen date; getSelectedItem later
        // returns this string.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.textview_spinner, date_sp);
        adapter.setDropDownViewResource(R.layout.textview_spinner);
        this.dateSpinner.setAdapter(adapter);
    }

    private String buildQuestionDetails(Context context){
        final StringBuilder sb = new StringBuilder();

        // Spinner items are Strings from the array resources or from showDate, so these casts
        // hold.
        final String question = (String)this.questionSpinner.getSelectedItem();
        final String missionType = (String)this.missionTypeSpinner.getSelectedItem();
        final String place = this.placeInput.getText().toString();
        final String date = (String)this.dateSpinner.getSelectedItem();
        final String desc = this.descInput.getText().toString();

        // Each line is a label resource followed by its value; the last line has no trailing
        // newline.
        sb.append(context.getString(R.string.text_113_email_question)).append(question).append("\n");
        sb.append(context.getString(R.string.text_113_email_type)).append(missionType).append("\n");
        sb.append(context.getString(R.string.text_113_email_place)).append(place).append("\n");
        sb.append(context.getString(R.string.text_113_email_date)).append(date).append("\n");
        sb.append(context.getString(R.string.text_113_email_desc)).append(desc);
        return sb.toString();
    }

    /**
     * Produces the same text as QuestionFragment.buildDeviceInfo.
     */
    private String buildDeviceInfo(Context context){

        final StringBuilder sb = new StringBuilder();

        final String inviteCode = PrefsHelper.getPreference(context, "USER_INVITE_CODE");
        // The channel comes from the preference key src and is filled into the app version label
        // together with the version string.
        final String channel = PrefsHelper.getPreference(context, "src");
        final String labelDevice = context.getString(R.string.text_device_info_device);
        final String labelSysVersion = context.getString(R.string.text_device_info_sys_version);
        final String labelAppVersion = context.getString(R.string.text_device_info_app_version_n_src_format);
        final String labelInviteCode = context.getString(R.string.text_device_info_invite_code);

        // labelAppVersion is a format resource that receives the version and the channel as
        // arguments.
        final String appVersion = String.format(labelAppVersion, "2.7.4", channel);

        // The device line is the manufacturer and device name joined by an underscore.
        sb.append(labelDevice).append(Build.MANUFACTURER).append("_").append(Build.DEVICE).append("\n");
        sb.append(labelSysVersion).append(AppUtil.getAndroidVersionName()).append("\n");
        sb.append(appVersion).append("\n");
        sb.append(labelInviteCode).append(inviteCode);
        return sb.toString();
    }

    @Override
    public void onClick(View v) {
        final BaseFragmentActivity activity = (BaseFragmentActivity)getActivity();
        // A new question fragment is created on every tap.
        if(v.getId() == R.id.fbtnQnA){
            activity.showFragmentWithTitleRes(new QuestionFragment(), R.string.text_history_question_title);
        }else if(v.getId() == R.id.fbtnSend){
            sendFeedbackEmail();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_question_113, container, false);

        ((FeedbackImageButton)view.findViewById(R.id.fbtnQnA)).setOnClickListener(this);
        ((FeedbackImageButton)view.findViewById(R.id.fbtnSend)).setOnClickListener(this);

        placeInput = (EditText)view.findViewById(R.id.etxtPlace);
        descInput = (EditText)view.findViewById(R.id.etxtDesc);

        final String[] questionSpinnerArray = getResources().getStringArray(R.array.spinQestionArray);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.textview_spinner, questionSpinnerArray);
        adapter.setDropDownViewResource(R.layout.textview_spinner);
        questionSpinner = (Spinner)view.findViewById(R.id.spinQestion);
        questionSpinner.setAdapter(adapter);

        final String[] typeSpinnerArray = getResources().getStringArray(R.array.spinMissionTypeArray);
        final ArrayAdapter<String> missionTypeAdapter = new ArrayAdapter<String>(getContext(), R.layout.textview_spinner, typeSpinnerArray);
        missionTypeAdapter.setDropDownViewResource(R.layout.textview_spinner);
        missionTypeSpinner = (Spinner) view.findViewById(R.id.spinMissionType);
        missionTypeSpinner.setAdapter(missionTypeAdapter);

        // Today's date in the default locale seeds both the spinner and every picker opened later.
        final java.util.Calendar c = java.util.Calendar.getInstance(Locale.getDefault());
        final int year = c.get(java.util.Calendar.YEAR);
        final int month = c.get(java.util.Calendar.MONTH);
        final int day = c.get(java.util.Calendar.DAY_OF_MONTH);

        dateSpinner = (Spinner) view.findViewById(R.id.spinDate);
        // A touch listener opens the picker instead of the spinner's own item choice.
        dateSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View touchedView, MotionEvent event) {
                // Only the down event opens a picker and is reported as handled; other events
                // return false and go on to the spinner.
                if(event.getAction()== MotionEvent.ACTION_DOWN) {
                    // The picker always starts at the date captured when the view was built, not
                    // at the last chosen date.
                    datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                            showDate(year, month, day);
                        }
                        //设置初始日期
                    },year, month, day);
                    datePickerDialog.show();
                    return true;
                }
                return false;
            }
        });
        // Shows today's date before the user picks one, so the date spinner always has an item to
        // read.
        showDate(year, month, day);
        return view;
    }
}
