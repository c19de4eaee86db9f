// Stand-in for MPAndroidChart's IRadarDataSet (the chart library is not served by any registry here):
// a data set drawn as a polygon on a radar web, filled or not. Own code, written from the app's calls.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.RadarEntry;

public interface IRadarDataSet extends IDataSet<RadarEntry> {
    boolean isDrawFilledEnabled();

    void setDrawFilled(boolean enabled);

    int getFillAlpha();

    float getLineWidth();
}
