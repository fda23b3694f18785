/*
 * Starts the terms activity through its full lifecycle and checks that its content view holds the
 * expected phrase as rendered text rather than raw paragraph markup. It then checks that pressing
 * the close button finishes the activity.
 */
package com.alnovik.checkme.history;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.alnovik.checkme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TermsActivityTest {

    @Test
    public void showsTheTermsAssetAndClosesOnTheCloseButton() {
        // setup() runs create, start and resume, so the content is already in place when the view
        // is read.
        ActivityController<TermsActivity> controller = Robolectric.buildActivity(TermsActivity.class).setup();
        TermsActivity activity = controller.get();

        String shown = ((TextView) activity.findViewById(R.id.txtContent)).getText().toString();
        assertTrue(shown, shown.contains("點數僅限本人使用"));
        assertTrue("markup is rendered, not shown", !shown.contains("<p>"));

        activity.findViewById(R.id.fbtnClose).performClick();
        assertTrue(activity.isFinishing());
    }
}
