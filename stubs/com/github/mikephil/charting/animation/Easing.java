/*
 * Stand-in for MPAndroidChart 2.1.x (not served by the registries): animation curves; the
 * stand-in charts show their data at once.
 */
package com.github.mikephil.charting.animation;

public class Easing {
    public enum EasingOption {
        Linear, EaseInOutQuad
    }
}
