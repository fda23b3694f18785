package net.talraren.naggingmoney;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import eclipse.Util;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** The signed-in chat (ChatScreenTestBase), plus what a user does on the other drawer pages. */
public abstract class DrawerPageTestBase extends ChatScreenTestBase {

    /** Opens the drawer item at this position and returns its page. */
    protected Fragment open(int item) {
        Menu menu = activity.navigationView.getMenu();
        menu.performIdentifierAction(menu.getItem(item).getItemId(), 0);
        idle();
        return Util.getVisibleSupportFragment(activity);
    }

    /** Files a record of the no-account user, as the chat would. */
    protected static String record(String type, String pi, String item, String money) {
        return App.insertPostList(AppTestBase.record(type, pi, item, money, Util.getNow()));
    }

    /** Picks this entry of the list dialog showing now. */
    protected static void choose(int which) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle();
    }

    /** Picks the entry of the list dialog showing now that reads this. */
    protected static void choose(String label) {
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(label)) {
                choose(i);
                return;
            }
        }
        throw new AssertionError(label + " not in " + java.util.Arrays.toString(items));
    }

    /** The title and message of the dialog showing now. */
    protected static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
    }

    protected static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The texts of each row of the list, as they show, times of day left out. */
    protected static List<String> rows(AdapterView list) {
        List<String> rows = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(texts(adapter.getView(i, null, list)).replaceAll(" ?\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d", ""));
        }
        return rows;
    }

    /** The non-empty texts under this view, joined by spaces. */
    protected static String texts(View view) {
        StringBuilder s = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            s.append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = texts(((ViewGroup) view).getChildAt(i));
                if (!t.isEmpty()) s.append(s.length() > 0 ? " " : "").append(t);
            }
        }
        return s.toString();
    }

    /** The first view of this type under the view, depth first. */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    protected static void click(AdapterView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** A finger that goes down at (x1, y) and up at (x2, y); a tap when x1 == x2. */
    protected static void stroke(View view, float x1, float x2, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
        if (x1 != x2) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, y, 0));
        idle();
    }

    /** Swipes across the middle of the view: leftwards or rightwards. */
    protected static void swipe(View view, boolean leftwards) {
        float w = view.getWidth();
        stroke(view, leftwards ? w * 0.9f : w * 0.1f, leftwards ? w * 0.1f : w * 0.9f, view.getHeight() / 2f);
    }
}
