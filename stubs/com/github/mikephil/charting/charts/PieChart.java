/*
 * Stand-in for MPAndroidChart 2.1.x (not served by the registries): a pie whose slices take their
 * share of the sum, clockwise from the rotation angle; a tap selects the slice under it. Nothing
 * is drawn.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * Keeps pie settings but draws nothing, unlike MPAndroidChart, which renders slices, hole and
 * centre text. A tap inside the radius and outside the hole becomes an angle clockwise from the
 * rotation angle, and each slice spans its percent times 3.6 degrees, so slices of 25 and 75
 * percent cover 0 to 90 and 90 to 360.
 */
public class PieChart extends Chart<PieData> {
    private boolean mUsePercentValues;
    private boolean mDrawHole = true;
    private float mHoleRadius = 50f;
    private float mTransparentCircleRadius = 55f;
    private int mTransparentCircleColor;
    private int mTransparentCircleAlpha = 100;
    private boolean mHoleTransparent;
    private float mRotationAngle = 270f;
    private boolean mRotationEnabled = true;
    private boolean mDrawCenterText = true;
    private String mCenterText = "";
    private float mDragDeceleration = 0.9f;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    /** The share of the sum that this entry has, in percent. */
    public float getPercentOfTotal(Entry e) {
        float sum = mData == null ? 0f : mData.getYValueSum();
        return sum == 0f ? 0f : Math.abs(e.getVal()) / sum * 100f;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public void setHoleColorTransparent(boolean enabled) {
        mHoleTransparent = enabled;
    }

    public void setTransparentCircleColor(int color) {
        mTransparentCircleColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        mTransparentCircleAlpha = alpha;
    }

    /** In percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        mHoleRadius = percent;
    }

    public void setTransparentCircleRadius(float percent) {
        mTransparentCircleRadius = percent;
    }

    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
    }

    public void setCenterText(String text) {
        mCenterText = text;
    }

    public void setRotationAngle(float angle) {
        mRotationAngle = angle;
    }

    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        mDragDeceleration = coef;
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        PieDataSet set = mData.getDataSet();
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        double dist = Math.hypot(x - cx, y - cy);
        if (set == null || radius <= 0 || dist > radius || (mDrawHole && dist < radius * mHoleRadius / 100f)) {
            return null;
        }
        // clockwise angle from the rotation angle, 0..360
        double angle = Math.toDegrees(Math.atan2(y - cy, x - cx)) - mRotationAngle;
        angle = ((angle % 360) + 360) % 360;
        float start = 0f;
        for (Entry e : set.getYVals()) {
            start += getPercentOfTotal(e) * 3.6f;
            if (angle < start) return new Highlight(e.getXIndex(), 0);
        }
        return null;
    }
}
