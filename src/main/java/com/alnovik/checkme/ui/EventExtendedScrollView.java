/*
 * ScrollView that passes every scroll-position change to one optional listener after the base
 * class has handled it.
 */
package com.alnovik.checkme.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class EventExtendedScrollView extends ScrollView {
    /**
     * Holds at most one listener; setScrollViewListener replaces it, and null stops forwarding.
     */
    private ScrollViewListener scrollViewListener = null;

    public EventExtendedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EventExtendedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventExtendedScrollView(Context context) {
        super(context);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        // super runs first, then the listener gets the new and previous offsets.
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    /**
     * Scroll events listener.
     *
     */
    public static interface ScrollViewListener {
        /**
         * Receives the view itself, so one listener can serve several scroll views.
         */
        public void onScrollChanged(EventExtendedScrollView scrollView, int x, int y, int oldX, int oldY);
    }
}
