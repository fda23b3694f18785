/*
 * Checks that Util's dialogs appear and pass the user's answer to the OK listener a caller
 * supplies. Util.init in setUp sets the activity the dialogs attach to. shown() idles the main
 * looper before taking Robolectric's latest dialog, so a show that was posted to the main thread
 * has already run.
 */
package eclipse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The dialogs hand their answers back to the OK listeners the screens give them. */
@RunWith(RobolectricTestRunner.class)
public class UtilDialogTest {
    /**
     * Listener results, in the order the OK buttons were pressed.
     */
    private final ArrayList answers = new ArrayList();

    @Before
    public void setUp() {
        Util.init(Robolectric.buildActivity(Activity.class).setup().get());
    }

    private static AlertDialog shown() {
        // Runs anything posted to the main looper, such as a show posted from another thread,
        // before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void anAlertFromAWorkerThreadShowsOnTheMainThread() throws Exception {
        Thread worker = new Thread(new Runnable() {
            public void run() {
                Util.showAlert("這個QRCode是網址的資訊：\nhttp://x");
            }
        });
        worker.start();
        // Joining makes sure the worker's call has finished before shown() idles the looper.
        worker.join();
        assertEquals("這個QRCode是網址的資訊：\nhttp://x", shadowOf(shown()).getMessage().toString());
    }

    @Test
    public void inputAndMultiChoiceAnswersReachTheListener() {
        Util.showInput("新增資料", null, "早餐", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // getInputValue reads the text field of the dialog the listener receives.
                answers.add(Util.getInputValue(dialog));
            }
        });
        AlertDialog input = shown();
        ((EditText) input.findViewById(android.R.id.edit)).setText("午餐");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The items are "1" through "31", and the preset "1,15" starts those two items checked.
        Util.showAlertMultiChoice("", Util.toArray(Util.csvRange(1, 31)), Util.toArray("1,15"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                answers.add(Util.join(Util.getAlertMultiChoiceCheckedItem(dialog)));
            }
        });
        AlertDialog days = shown();
        // Index 2 is item "3", which joins the checked set.
        shadowOf(days).clickOnItem(2);
        days.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Checked items come back in list order, so the newly checked 3 sits between 1 and 15.
        assertEquals(Arrays.asList("午餐", "1,3,15"), answers);
    }
}
