/*
 * Stand-in for MPAndroidChart 2.1.x (not served by the registries): text settings of a chart part;
 * kept, not drawn.
 */
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

public abstract class ComponentBase {
    protected Typeface mTypeface;
    protected float mTextSize = 10f;
    protected float mYOffset;

    public void setTypeface(Typeface tf) {
        mTypeface = tf;
    }

    public void setTextSize(float size) {
        mTextSize = size;
    }

    public void setYOffset(float offset) {
        mYOffset = offset;
    }
}
