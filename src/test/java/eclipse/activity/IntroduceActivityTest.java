/*
 * Runs IntroduceActivity with its static IMAGES list replaced by two asset paths before each
 * launch. The first test pages to the end, waits for the skip button to switch to its done label,
 * confirms the dialog and expects the activity to finish. The second test finds the single Timer
 * thread started during setup and expects it to end once the activity is destroyed on the first
 * page.
 */
package eclipse.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ImageView;

import eclipse.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroduceActivityTest {

    @Test
    public void pagesTheIntroImagesAndSkipsAfterConfirm() throws Exception {
        // Set before buildActivity so that the pager adapter sees exactly two images.
        IntroduceActivity.IMAGES = new ArrayList(Arrays.asList("introduce/introduce_1.png", "introduce/introduce_2.png"));
        IntroduceActivity activity = Robolectric.buildActivity(IntroduceActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The first page's image decodes to a bitmap, which shows the asset path was read.
        assertNotNull(((BitmapDrawable) ((ImageView) pager.getChildAt(0)).getDrawable()).getBitmap());

        Button skip = (Button) activity.findViewById(R.id.btnSkip);
        assertEquals(activity.getString(R.string.introduce_skip), skip.getText());
        pager.setCurrentItem(1);
        // The label does not change right after setCurrentItem, so it is polled up to 20 times,
        // sleeping 100 ms and idling the main looper each round.
        for (int i = 0; i < 20 && !skip.getText().equals(activity.getString(R.string.introduce_done)); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(activity.getString(R.string.introduce_done), skip.getText());

        skip.performClick();
        // Clicking done opens a confirmation dialog instead of finishing straight away.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.introduce_skip_message), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the looper so the positive button's work runs before isFinishing is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingBeforeTheLastPageStopsItsTimer() throws Exception {
        IntroduceActivity.IMAGES = new ArrayList(Arrays.asList("introduce/introduce_1.png", "introduce/introduce_2.png"));
        // Snapshot of the live threads, so any thread started during setup can be told apart from
        // the ones already running.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<IntroduceActivity> controller = Robolectric.buildActivity(IntroduceActivity.class).setup();
        ArrayList<Thread> timers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (!before.contains(thread) && thread.getName().startsWith("Timer-"))
                timers.add(thread);
        assertEquals(1, timers.size());

        controller.pause().stop().destroy();	// skipped on the first page, or rotated
        // Waits at most two seconds for the timer thread to end after destroy.
        timers.get(0).join(2000);
        assertFalse(timers.get(0).isAlive());
    }
}
