/*
 * Turns gesture callbacks into Handler messages and classifies horizontal flings as swipes. Double
 * tap, single tap up and long press each post a Bundle holding one event copy under "e". A fling
 * first posts copies of both events under "e1" and "e2" whenever FlingHandler is set, and only
 * then checks for a left or right swipe. Each callback that returns a value returns the base class
 * result, so gesture handling here never consumes the event.
 */
package eclipse;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Forwards selected gestures to optional Handlers. A handler left null is skipped, so a caller
 * sets only the handlers for the gestures it needs. A message carries copies of the events, since
 * the framework recycles its own once the touch is dispatched.
 */
public class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener {
	/**
	 * Public fields the caller assigns before events arrive; sendMessage only queues the message,
	 * so receiving code runs later on that Handler's looper thread.
	 */
	public Handler DoubleTapHandler = null;
	public Handler FlingHandler = null;
	public Handler LongPressHandler = null;
	public Handler SingleTapHandler = null;
	public Handler SwipeLeftHandler = null;
	public Handler SwipeRightHandler = null;

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		Util.log("onDoubleTap");
		Util.log(String.format("X:%f Y:%f", e.getX(), e.getY()));
		Util.log(String.format("RawX:%f RawY:%f", e.getRawX(), e.getRawY()));

		if (this.DoubleTapHandler != null) {
			Message msg = this.DoubleTapHandler.obtainMessage();
			Bundle bundle = new Bundle();
			// The copy belongs to the receiver of the message; nothing here recycles it.
			bundle.putParcelable("e", MotionEvent.obtain(e));
			msg.setData(bundle);
			this.DoubleTapHandler.sendMessage(msg);
		}

		return super.onDoubleTap(e);
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return super.onDoubleTapEvent(e);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return super.onDown(e);
	}

	/**
	 * Distances are in pixels and the velocity limit is in pixels per second, the units
	 * GestureDetector reports.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 100;

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean result = false;
		Util.log("onFling");

		if (this.FlingHandler != null) {
			Message msg = this.FlingHandler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putParcelable("e1", MotionEvent.obtain(e1));
			bundle.putParcelable("e2", MotionEvent.obtain(e2));
			msg.setData(bundle);
			this.FlingHandler.sendMessage(msg);
		}

		try {
			float diffAbs = Math.abs(e1.getY() - e2.getY());
			// Too much vertical drift ends the method early with false, skipping both swipe checks
			// and super.onFling; a drag from y=100 to y=400 drifts 300 > 250 and is never a swipe.
			if (diffAbs > this.SWIPE_MAX_OFF_PATH)
				return result;

			// right to left swipe
			if (e1.getX() - e2.getX() > this.SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > this.SWIPE_THRESHOLD_VELOCITY) {
				// Example: x going from 400 to 250 gives 150 > 120, and velocityX of -800 has
				// magnitude 800 > 100, so this is a left swipe.
				Util.log("onSwipeLeft");
				if (this.SwipeLeftHandler != null)
					this.SwipeLeftHandler.sendEmptyMessage(0);

			} else if (e2.getX() - e1.getX() > this.SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > this.SWIPE_THRESHOLD_VELOCITY) {
				// left to right swipe
				Util.log("onSwipeRight");
				// Needs the same 120 px distance and 100 px/s speed as a left swipe; swipe
				// messages are empty with what 0.
				if (this.SwipeRightHandler != null)
					this.SwipeRightHandler.sendEmptyMessage(0);
			}
		} catch (Exception e) {
		}
		// Reached whether or not a swipe was found.
		result = super.onFling(e1, e2, velocityX, velocityY);
		return result;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		Util.log("onLongPress");
		Util.log(String.format("X:%f Y:%f", e.getX(), e.getY()));
		Util.log(String.format("RawX:%f RawY:%f", e.getRawX(), e.getRawY()));

		if (this.LongPressHandler != null) {
			Message msg = this.LongPressHandler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putParcelable("e", MotionEvent.obtain(e));
			msg.setData(bundle);
			this.LongPressHandler.sendMessage(msg);
		}
		super.onLongPress(e);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public void onShowPress(MotionEvent e) {
		super.onShowPress(e);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return super.onSingleTapConfirmed(e);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		Util.log("onSingleTapUp");
		Util.log(String.format("X:%f Y:%f", e.getX(), e.getY()));
		Util.log(String.format("RawX:%f RawY:%f", e.getRawX(), e.getRawY()));

		if (this.SingleTapHandler != null) {
			Message msg = this.SingleTapHandler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putParcelable("e", MotionEvent.obtain(e));
			msg.setData(bundle);
			this.SingleTapHandler.sendMessage(msg);
		}

		return super.onSingleTapUp(e);
	}
}
