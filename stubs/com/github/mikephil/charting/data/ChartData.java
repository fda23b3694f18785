/*
 * Stand-in for MPAndroidChart 2.1.x (not served by the registries): the x labels and the series
 * of a chart, with the value formatting and text style set on it (nothing is drawn).
 */
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends DataSet<? extends Entry>> {
    protected List<String> mXVals;
    protected List<T> mDataSets;
    private ValueFormatter mFormatter;
    private float mTextSize = 10f;
    private int mTextColor;
    private Typeface mTypeface;

    public ChartData(List<String> xVals, List<T> dataSets) {
        mXVals = xVals == null ? new ArrayList<String>() : xVals;
        mDataSets = dataSets == null ? new ArrayList<T>() : dataSets;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public int getXValCount() {
        return mXVals.size();
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public T getDataSetByIndex(int index) {
        return index >= 0 && index < mDataSets.size() ? mDataSets.get(index) : null;
    }

    /** Sum of all values of all series. */
    public float getYValueSum() {
        float sum = 0f;
        for (T set : mDataSets) sum += set.getYValueSum();
        return sum;
    }

    public void setValueFormatter(ValueFormatter f) {
        mFormatter = f;
    }

    public void setValueTextSize(float size) {
        mTextSize = size;
    }

    public void setValueTextColor(int color) {
        mTextColor = color;
    }

    public void setValueTypeface(Typeface tf) {
        mTypeface = tf;
    }
}
