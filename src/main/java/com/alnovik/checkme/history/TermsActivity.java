/*
 * Screen that renders the terms HTML asset as styled text and closes when its close button is
 * pressed.
 */
package com.alnovik.checkme.history;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.alnovik.checkme.R;
import com.alnovik.checkme.ui.FeedbackImageButton;
import com.alnovik.checkme.util.AppUtil;

public class TermsActivity extends Activity {

    /**
     * Asset key for the terms text read by AppUtil.readAsset.
     */
    private final String termsKey = "checkme_terms";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        final String htmlString = AppUtil.readAsset(this, termsKey);
        ((TextView)findViewById(R.id.txtContent)).setText(Html.fromHtml(htmlString));

        ((FeedbackImageButton)findViewById(R.id.fbtnClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish returns to the screen that started this activity, such as the host of
                // QuestionFragment.
                finish();
            }
        });
    }
}
