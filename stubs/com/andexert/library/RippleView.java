/*
 * Stand-in for the RippleEffect library's RippleView (com.github.traex.rippleeffect:ripple), which
 * the registry does not serve; lollipin's PIN keyboard wraps each key in it. No ripple is drawn:
 * "the animation" ends right after the tap has been handled and tells the listener, as the real view
 * does when its ripple ends.
 */
package com.andexert.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class RippleView extends RelativeLayout {
    private RippleAnimationListener listener;

    public RippleView(Context context) {
        super(context);
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RippleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRippleAnimationListener(RippleAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onRippleAnimationEnd();
                }
            });
        }
        return handled;
    }
}
