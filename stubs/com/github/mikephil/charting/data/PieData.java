/*
 * Stand-in for MPAndroidChart 2.1.x (not served by the registries): the data of a pie chart,
 * one series of slices.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieData extends ChartData<PieDataSet> {
    public PieData(List<String> xVals, PieDataSet dataSet) {
        super(xVals, one(dataSet));
    }

    private static List<PieDataSet> one(PieDataSet set) {
        List<PieDataSet> l = new ArrayList<PieDataSet>();
        if (set != null) l.add(set);
        return l;
    }

    public PieDataSet getDataSet() {
        return getDataSetByIndex(0);
    }
}
