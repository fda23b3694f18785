/*
 * Stand-in for MPAndroidChart 2.1.x (not served by the registries): a series of bars.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {
    private float mBarSpace = 0.15f;

    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }

    /** Space left between bars, in percent of a bar's slot. */
    public void setBarSpacePercent(float percent) {
        mBarSpace = percent / 100f;
    }
}
