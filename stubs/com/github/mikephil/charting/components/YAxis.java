/*
 * Stand-in for MPAndroidChart 2.1.x (not served by the registries): a y axis's settings.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum YAxisLabelPosition {
        OUTSIDE_CHART, INSIDE_CHART
    }

    private YAxisLabelPosition mPosition = YAxisLabelPosition.OUTSIDE_CHART;
    private int mLabelCount = 6;
    private float mSpaceTop = 10f;

    public void setLabelCount(int count, boolean force) {
        mLabelCount = count;
    }

    public void setPosition(YAxisLabelPosition pos) {
        mPosition = pos;
    }

    public void setSpaceTop(float percent) {
        mSpaceTop = percent;
    }
}
