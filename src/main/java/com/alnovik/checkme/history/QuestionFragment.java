/*
 * Shows the question and answer page from an HTML asset and offers two actions: an email to
 * support prefilled with device details, and opening the terms screen. Every clickable text view,
 * including the content itself, shares onClick, which branches on view id; taps on the content
 * view match neither branch and do nothing.
 */
package com.alnovik.checkme.history;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnovik.checkme.R;
import com.alnovik.checkme.util.AppUtil;
import com.alnovik.checkme.util.PrefsHelper;

public class QuestionFragment extends Fragment implements View.OnClickListener {

    /**
     * Asset key passed to AppUtil.readAsset for the page content.
     */
    private final String qnaPageKey = "checkme_qna";

    /**
     * Builds four lines: device, system version, app version with channel, and invite code.
     */
    private String buildDeviceInfo(Context context){

        final StringBuilder sb = new StringBuilder();

        final String inviteCode = PrefsHelper.getPreference(context, "USER_INVITE_CODE");
        final String channel = PrefsHelper.getPreference(context, "src");
        final String labelDevice = context.getString(R.string.text_device_info_device);
        final String labelSysVersion = context.getString(R.string.text_device_info_sys_version);
        final String labelAppVersion = context.getString(R.string.text_device_info_app_version_n_src_format);
        final String labelInviteCode = context.getString(R.string.text_device_info_invite_code);

        final String appVersion = String.format(labelAppVersion, "2.7.4", channel);

        sb.append(labelDevice).append(Build.MANUFACTURER +"_" +Build.DEVICE).append("\n");
        sb.append(labelSysVersion).append(AppUtil.getAndroidVersionName()).append("\n");
        sb.append(appVersion).append("\n");
        sb.append(labelInviteCode).append(inviteCode);
        return sb.toString();
    }

    @Override
    public void onClick(View v) {
        // The email label and the address text both start the same email.
        if(v.getId() == R.id.labEmail || v.getId() == R.id.txtEmail){
            final Context context = getActivity();

            // The body holds only the device details, after a leading empty line.
            final String deviceInfo = "\n" +buildDeviceInfo(context);
            final String inviteCode = PrefsHelper.getPreference(context, "USER_INVITE_CODE");

            // The invite code is appended straight after the subject text, with no separator.
            final String subject = context.getString(R.string.text_history_question_email_subject) +inviteCode;

            final Intent email = new Intent(Intent.ACTION_SEND);
            email.putExtra(Intent.EXTRA_SUBJECT, subject);
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{ "support@mail.example" });
            email.putExtra(Intent.EXTRA_TEXT, deviceInfo);
            email.setType("message/rfc822");
            startActivity(Intent.createChooser(email, "Choose an Email client"));
        }
        // A separate if, but no view carries both the email and terms ids, so at most one branch
        // runs.
        if(v.getId() == R.id.labTerms){
            // Show user terms
            final Intent intent = new Intent(getActivity(), TermsActivity.class);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_history_question, container, false);

        final String htmlString = AppUtil.readAsset(getActivity(), qnaPageKey);
        final TextView content = ((TextView)view.findViewById(R.id.txtContent));
        // The asset is HTML, rendered as styled text rather than shown as markup.
        content.setText(Html.fromHtml(htmlString));
        content.setOnClickListener(this);

        ((TextView)view.findViewById(R.id.labTerms)).setOnClickListener(this);
        ((TextView)view.findViewById(R.id.labEmail)).setOnClickListener(this);
        ((TextView)view.findViewById(R.id.txtEmail)).setOnClickListener(this);
        return view;
    }
}
