import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.design.widget.TextInputLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import checkme.server.CheckmeServer;
import naggingmoney.server.NaggingServer;

/**
 * The start command (see README): starts an activity of the app under Robolectric and prints the
 * screen it shows, top to bottom. Not a test; surefire runs it only when named with -Dtest=StartApp.
 * -Dactivity=class (default net.talraren.naggingmoney.MainActivity), -Dextras=key=value,key=value.
 * A checkme activity runs against the API server stand-in (stubs/checkme/server), any other against
 * the naggingmoney server stand-in (stubs/naggingmoney/server), started here. Sounds "play" 1 s.
 * Screens the activity opens are followed; each one still open is printed, then the open dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "net.talraren.naggingmoney.MainActivity");
        Intent intent = new Intent();
        String extras = System.getProperty("extras", "");
        // Each pair is split at its first '=', so a value may itself contain '='. Pairs without a
        // key or without '=' are skipped, which also covers the empty default.
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        CheckmeServer server = name.startsWith("com.alnovik.checkme.") ? CheckmeServer.start() : null;
        NaggingServer nagging = server == null ? NaggingServer.start() : null;
        if (server != null) {
            System.setProperty("checkme.api", server.url());
        } else {
            System.setProperty("naggingmoney.server", nagging.url());
        }
        // Every media source is given a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        List<Activity> screens = new ArrayList<>(Collections.singletonList(activity));
        // Polls 30 times at 100 ms, about three seconds. Each pass runs pending main-looper work
        // and builds the activity the newest screen started, so a chain of screens is followed one
        // per pass.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            intent = Shadows.shadowOf(activity).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                name = intent.getComponent().getClassName();
                activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
                screens.add(activity);
            }
        }
        for (Activity screen : screens) {
            // Finished screens are skipped, except the last one reached, which is printed even if
            // it is finishing.
            if (!screen.isFinishing() || screen == activity) {
                System.out.println("=== " + screen.getClass().getName() + " ===");
                print(screen.getWindow().getDecorView(), screen);
            }
        }
        // Only the latest dialog is examined, and its view ids are resolved against the last
        // activity.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            System.out.println("--- dialog ---");
            print(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity);
        }
        if (server != null) {
            server.stop();
        } else {
            nagging.stop();
        }
    }

    private static void print(View view, Activity activity) {
        // An invisible view prunes its whole subtree from the dump.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 ? idName(view, activity) : "";
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            CharSequence hint = edit.getHint();
            // When the field has no hint of its own, its ancestors are searched for a
            // TextInputLayout; the loop stops at the first hint it finds.
            for (ViewParent parent = edit.getParent(); hint == null && parent != null; parent = parent.getParent()) {
                if (parent instanceof TextInputLayout) {
                    hint = ((TextInputLayout) parent).getHint();
                }
            }
            // Typed text takes priority. An empty field prints its hint in parentheses, which
            // comes out as "(null)" when no hint exists.
            System.out.println("[input " + id + "] " + (edit.length() > 0 ? edit.getText() : "(" + hint + ")"));
        } else if (view instanceof Button || view instanceof CompoundButton) {
            System.out.println("[button " + id + "] " + ((TextView) view).getText());
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                System.out.println(text);
            }
        } else if (view instanceof ImageView && view.isClickable()) {
            System.out.println("[image button " + id + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), activity);
            }
        }
    }

    private static String idName(View view, Activity activity) {
        try {
            return activity.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
