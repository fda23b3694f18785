package net.talraren.naggingmoney;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;

import eclipse.DB;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as a user does (MainActivity), signs in from the login dialog without an account,
 * and leaves the chat showing.
 */
public abstract class ChatScreenTestBase {
    protected MainActivity activity;
    protected ChatFragment chat;

    @Before
    public void startSignedIn() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        activity.LoginFragment_2.getView().findViewById(R.id.btnNoAccount).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        chat = App.ChatFragment;
    }

    @After
    public void closeDatabase() {
        DB.close();
        App.release();
        // a new process starts these afresh
        App.UserId = 0;
        App.ChatLastDate = "";
        App.ChatPosition = "";
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper until done holds, 5 s at most, then asserts it. */
    protected static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 50 && !done.call(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
    }

    /** The dialog fragment of this class that the host shows. */
    protected static <T extends Fragment> T shown(Fragment host, Class<T> type) {
        for (Fragment f : host.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
        }
        return null;
    }

    /** The first view (depth first) showing this text. */
    protected static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static void ok(android.support.v4.app.DialogFragment fragment) {
        ((AlertDialog) fragment.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Swipes the row at this position to the left and taps this button of its menu. */
    protected static void swipeMenu(SwipeMenuListView list, int position, String button) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        float width = list.getWidth();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width * 0.9f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, width * 0.1f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, width * 0.1f, y, 0));
        idle();
        withText(list.getChildAt(position - list.getFirstVisiblePosition()), button).performClick();
        idle();
    }

    /** The chat's input bar (expense page) field or button. */
    protected View input(int id) {
        return chat.view_expense.findViewById(id);
    }

    /** Records an expense through the chat's input bar. */
    protected void send(String item, String money) {
        ((EditText) input(R.id.edtItem)).setText(item);
        ((EditText) input(R.id.edtMoney)).setText(money);
        input(R.id.chatSendButton).performClick();
        idle();
    }
}
