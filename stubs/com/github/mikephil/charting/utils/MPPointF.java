// Stand-in for MPAndroidChart's MPPointF (the chart library is not served by any registry here):
// a point, here the anchor of a label as fractions of its size. Own code, written from the app's calls.
package com.github.mikephil.charting.utils;

public class MPPointF {
    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
