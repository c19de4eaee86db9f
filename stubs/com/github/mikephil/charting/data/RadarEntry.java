// Stand-in for MPAndroidChart's RadarEntry (the chart library is not served by any registry here):
// one value of a radar chart; its spoke is its index in the data set. Own code, written from the app's calls.
package com.github.mikephil.charting.data;

public class RadarEntry extends Entry {
    public RadarEntry(float value) {
        super(0f, value);
    }

    public float getValue() {
        return getY();
    }
}
