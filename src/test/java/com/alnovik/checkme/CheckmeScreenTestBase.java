package com.alnovik.checkme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alnovik.checkme.main.CheckmeMainActivity;
import com.alnovik.checkme.util.PrefsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import checkme.server.CheckmeServer;

/** Base of the checkme screen tests: the API server stand-in, the start through CheckmeActivity, waiting and reading screens. */
public abstract class CheckmeScreenTestBase {
    protected CheckmeServer server;
    protected Context app;

    @Before
    public void startServer() throws Exception {
        server = CheckmeServer.start();
        System.setProperty("checkme.api", server.url());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected String pref(String key) {
        return PrefsHelper.getPreference(app, key);
    }

    /** Changes a field of a seeded user on the server stand-in. */
    protected void user(int index, String key, Object value) throws Exception {
        // The write is synchronized on server.data, so it cannot interleave with other code that
        // locks the same object. The index is a position in the seeded users array.
        synchronized (server.data) {
            server.data.getJSONArray("users").getJSONObject(index).put(key, value);
        }
    }

    /**
     * This getter reads without the lock the setter takes.
     */
    protected JSONObject user(int index) throws Exception {
        return server.data.getJSONArray("users").getJSONObject(index);
    }

    protected static void until(BooleanSupplier done) throws InterruptedException {
        ShadowLooper.idleMainLooper();
        // Polls at most 200 times at 25 ms, about five seconds, idling the looper between checks.
        // It returns quietly on timeout, so callers must assert the state they expect themselves.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Waits until no progress dialog shows (the screen's request came back). */
    protected static void settle() throws InterruptedException {
        // Also returns at once when the latest dialog is not a progress dialog at all.
        until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
    }

    protected static AlertDialog alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so it is excluded explicitly. A null result means no
        // ordinary alert is showing.
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }

    protected static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    protected static void press(AlertDialog dialog) {
        // Only the positive button is clicked, and the looper is idled so that work posted by the
        // click runs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static void click(Activity activity, int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        settle();
    }

    /**
     * Starts CheckmeActivity with the vendor's extras and follows it to the main screen, synced or
     * stopped by an alert; CheckmeActivity itself when it opens no other screen.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T start(String extras) throws InterruptedException {
        Intent intent = new Intent();
        // Each pair is split at every '=' and only the first two parts are used, so a value must
        // not contain '=', and each pair needs one.
        for (String pair : extras.split(",")) {
            intent.putExtra(pair.split("=")[0], pair.split("=")[1]);
        }
        Activity first = Robolectric.buildActivity(CheckmeActivity.class, intent).setup().get();
        // No started intent means CheckmeActivity opened nothing further, and that activity itself
        // is returned.
        Intent next = shadowOf(first).getNextStartedActivity();
        if (next == null) {
            return (T) first;
        }
        // Whatever intent was started is built as CheckmeMainActivity, carrying that intent's
        // extras.
        Activity main = Robolectric.buildActivity(CheckmeMainActivity.class, next).setup().get();
        // The main screen counts as ready once the CHECKME_UPDATED preference is written or an
        // alert shows, subject to the time limit in until.
        until(() -> pref("CHECKME_UPDATED") != null || alert() != null);
        return (T) main;
    }

    /** Builds the activity the given one started last. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Each call consumes the next started intent recorded for that activity.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts of each row of a list or grid, as its adapter draws them, joined by " | ". */
    protected static List<String> rows(AdapterView<?> list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is drawn fresh through getView with no recycled view, so rows beyond the
            // visible ones are read as well.
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    protected static String texts(View view) {
        if (view instanceof TextView) {
            // A hidden TextView contributes an empty string, and the separator logic then skips
            // it.
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            // The separator goes only before a non-empty text that follows earlier output. For
            // example, the parts "a", "", "b" give "a | b".
            out.append(out.length() > 0 && !text.isEmpty() ? " | " : "").append(text);
        }
        return out.toString();
    }

    /** The view of the shown fragment of the given class, searched through the nested fragments. */
    protected static View screen(FragmentActivity activity, Class<? extends Fragment> type) {
        // Expects a shown fragment of that class; find returns null when there is none.
        return find(activity.getSupportFragmentManager(), type).getView();
    }

    private static Fragment find(FragmentManager manager, Class<? extends Fragment> type) {
        for (Fragment fragment : manager.getFragments()) {
            // A matching but hidden fragment is not returned. The search goes depth first in
            // manager order and descends only into the children of added fragments.
            Fragment found = type.isInstance(fragment) && fragment.isVisible() ? fragment
                    : fragment.isAdded() ? find(fragment.getChildFragmentManager(), type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static void tapRow(AdapterView<?> list, int position) throws InterruptedException {
        // The click passes a freshly drawn row view and id 0, then waits for any request the click
        // started.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        settle();
    }
}
