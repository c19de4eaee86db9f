// Stand-in for MPAndroidChart's IBarDataSet (the chart library is not served by any registry here):
// a data set of bars. Own code, written from the app's calls.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet extends IDataSet<BarEntry> {
}
