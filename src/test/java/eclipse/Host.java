/*
 * Gives tests a themed AppCompat activity already registered with Util, ways to put a fragment or
 * staged tabs onto it, and a reader that flattens the visible texts of a view tree into a list.
 * Tests start a host, add pages to it, and then read what is shown through texts.
 */
package eclipse;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

/** Test helpers: an AppCompat host activity that pages are added to, and screen reading. */
public class Host {
    public static ActivityController<AppCompatActivity> start() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup, so the activity is created with it.
        controller.get().setTheme(R.style.EclipseTheme);
        controller.setup();
        // Util is handed the activity only after setup has created and resumed it.
        Util.init(controller.get());
        Util.setActivity(controller.get());
        return controller;
    }

    public static AppCompatActivity show(Fragment fragment) {
        AppCompatActivity activity = start().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Idling the main looper runs the work the fragment posted while it was being added.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Stages tabs for the tab activities and fragments (TabUtil's one-shot hand-off). */
    public static void stage(String[] titles, Object... fragments) {
        TabUtil.setTitles(new ArrayList(Arrays.asList(titles)));
        TabUtil.setFragments(new ArrayList(Arrays.asList(fragments)));
    }

    public static eclipse.v4.BaseFragment page(String title) {
        eclipse.v4.BaseFragment page = new eclipse.v4.BaseFragment();
        page.TITLE = title;
        return page;
    }

    /** The shown texts under view, top to bottom. */
    public static ArrayList<String> texts(View view) {
        ArrayList<String> texts = new ArrayList<>();
        // Hidden or gone subtrees add nothing and empty text views are skipped, so the list reads
        // like the screen; a row with a title and a price gives [title, price].
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
