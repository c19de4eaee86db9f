// Stand-in for MPAndroidChart's BarData (the chart library is not served by any registry here):
// the bar data sets of a bar chart, the bar width in x units, and the placing of bars side by side in groups.
// Own code, written from the app's calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BarData extends ChartData<IBarDataSet> {
    private float mBarWidth = 0.8f;

    public BarData(IBarDataSet... dataSets) {
        super(new ArrayList<>(Arrays.asList(dataSets)));
    }

    public BarData(List<IBarDataSet> dataSets) {
        super(dataSets);
    }

    public float getBarWidth() {
        return mBarWidth;
    }

    public void setBarWidth(float width) {
        mBarWidth = width;
    }

    /** The x span of one group: a bar and its space per data set, plus the space between groups. */
    public float getGroupWidth(float groupSpace, float barSpace) {
        return getDataSetCount() * (mBarWidth + barSpace) + groupSpace;
    }

    /**
     * Puts the i-th entries of all data sets side by side as group i, the groups one after the other
     * from fromX, each beginning with half the group space and giving every bar half a bar space on each side.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        float groupWidth = getGroupWidth(groupSpace, barSpace);
        int groups = getMaxEntryCount();
        for (int g = 0; g < groups; g++) {
            float x = fromX + g * groupWidth + groupSpace / 2f;
            for (IBarDataSet set : mDataSets) {
                float center = x + (barSpace + mBarWidth) / 2f;
                if (g < set.getEntryCount()) {
                    set.getEntryForIndex(g).setX(center);
                }
                x += mBarWidth + barSpace;
            }
        }
    }
}
