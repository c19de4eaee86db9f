// Stand-in for MPAndroidChart's ILineDataSet (the chart library is not served by any registry here):
// a data set drawn as a line through circled points. Own code, written from the app's calls.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet extends IDataSet<Entry> {
    float getLineWidth();

    int getCircleColor(int index);

    int getCircleHoleColor();

    float getCircleRadius();

    float getCircleHoleRadius();
}
