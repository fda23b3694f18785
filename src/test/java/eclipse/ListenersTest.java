/*
 * Checks the gesture and page-change listeners by feeding them real events and recording what they
 * report in the shared heard list. The records come through main-looper handlers or through
 * fragment callbacks. Tests that assert on heard clear it first. The handler-based tests idle the
 * main looper before asserting, because handler messages are only delivered when it runs.
 */
package eclipse;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import eclipse.v4.BaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ListenersTest {
    /**
     * Shared by all the tests and by the page classes below.
     */
    static final List<String> heard = new ArrayList<>();

    /**
     * Returns a handler that adds its label to heard for each message delivered to it, whatever
     * the message holds.
     */
    private static Handler note(final String what) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                heard.add(what);
            }
        };
    }

    @Test
    public void simpleGestureListenerTellsALeftSwipe() {
        heard.clear();
        AppCompatActivity host = Host.start().get();
        SimpleGestureListener listener = new SimpleGestureListener();
        listener.SwipeLeftHandler = note("left");
        listener.SwipeRightHandler = note("right");
        View view = new View(host);
        host.setContentView(view);
        // The detector is attached through Util, so the swipe must reach the listener through the
        // view's own touch dispatch.
        Util.setGestureDetector(view, new GestureDetector(host, listener));

        long t = SystemClock.uptimeMillis();
        // x falls from 400 to 250, 150 pixels to the left, in 10 ms steps at a constant y; the
        // first event is a down, the last an up and the middle ones moves.
        float[] xs = {400, 350, 300, 250};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, xs[i], 100, 0));
        }
        ShadowLooper.idleMainLooper();
        // Only the left handler may fire; a report from the right one would fail this check.
        assertEquals(Arrays.asList("left"), heard);
    }

    @Test
    public void simpleGestureListenerHandsOnWhereTheTapWas() {
        AppCompatActivity host = Host.start().get();
        SimpleGestureListener listener = new SimpleGestureListener();
        final float[] x = {0};
        listener.SingleTapHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Reads x from the event carried in the message, so the handler learns where the
                // tap happened.
                x[0] = Util.getMotionEventFromMessage(msg).getX();
            }
        };
        GestureDetector detector = new GestureDetector(host, listener);
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 30, 40, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 30, 40, 0);
        // A down followed 10 ms later by an up at the same spot forms a single tap.
        detector.onTouchEvent(down);
        detector.onTouchEvent(up);
        up.recycle();	// as the framework does once the touch is dispatched
        // After recycling, obtain may hand out the up event's storage again with new coordinates;
        // since the check below expects 30, the listener must pass on its own copy of the tap
        // rather than the recycled event.
        MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_DOWN, 90, 90, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(30f, x[0], 0);
    }

    @Test
    public void listenerExampleStartsAndSetsItsListeners() {
        // Passes if starting the example activity and calling Code throws nothing.
        Robolectric.buildActivity(eclipse.example.ListenerExample.class).setup().get().Code();
    }

    /**
     * Records the pause and resume calls that the page listener makes on it.
     */
    public static class Page extends BaseFragment {
        @Override
        public void onPauseFragment() {
            heard.add("pause " + TITLE);
        }

        @Override
        public void onResumeFragment() {
            heard.add("resume " + TITLE);
        }
    }

    /**
     * A plain fragment gets no such calls, so it records hidden changes instead.
     */
    public static class PlainPage extends Fragment {
        @Override
        public void onHiddenChanged(boolean hidden) {
            heard.add(hidden ? "hidden" : "shown");
        }
    }

    @Test
    public void simplePageChangeListenerTellsTheLeftAndTheNewPage() {
        heard.clear();
        AppCompatActivity host = Host.start().get();
        final Page first = new Page();
        first.TITLE = "first";
        final Fragment second = new PlainPage();
        ViewPager pager = new ViewPager(host);
        // The fragment adapter needs the pager to have a view id to place its pages in.
        pager.setId(View.generateViewId());
        host.setContentView(pager);
        FragmentStatePagerAdapter adapter = new FragmentStatePagerAdapter(host.getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? first : second;
            }

            @Override
            public int getCount() {
                return 2;
            }
        };
        pager.setAdapter(adapter);
        SimplePageChangeListener listener = new SimplePageChangeListener();
        // The listener is given the adapter so it can find the fragment at each position.
        listener.setAdapter(adapter);
        pager.addOnPageChangeListener(listener);

        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        // Going to page 1 pauses the first page and shows the second; going back hides the second
        // and resumes the first.
        assertEquals(Arrays.asList("pause first", "shown", "hidden", "resume first"), heard);
    }
}
