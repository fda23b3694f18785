/*
 * Stand-in for the RippleEffect library (com.github.traex.rippleeffect:ripple), which the
 * registry does not serve; lollipin's PIN keyboard calls it. Only the members lollipin uses.
 */
package com.andexert.library;

public interface RippleAnimationListener {
    void onRippleAnimationEnd();
}
