// Stand-in for MPAndroidChart's IDataSet (the chart library is not served by any registry here):
// what a chart reads from, and sets on, any data set. Own code, written from the app's calls.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;

public interface IDataSet<T extends Entry> {
    String getLabel();

    int getEntryCount();

    T getEntryForIndex(int index);

    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();

    int getColor();

    /** The colour of entry index; colours repeat when there are fewer than entries. */
    int getColor(int index);

    ValueFormatter getValueFormatter();

    void setValueFormatter(ValueFormatter formatter);

    float getValueTextSize();

    void setValueTextSize(float dp);

    boolean isDrawValuesEnabled();

    void setDrawValues(boolean enabled);

    YAxis.AxisDependency getAxisDependency();
}
