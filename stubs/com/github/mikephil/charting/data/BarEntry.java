// Stand-in for MPAndroidChart's BarEntry (the chart library is not served by any registry here):
// one bar, its height y at position x. Own code, written from the app's calls.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float x, float y) {
        super(x, y);
    }

    public BarEntry(float x, float y, Object data) {
        super(x, y, data);
    }
}
