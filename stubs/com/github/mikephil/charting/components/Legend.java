// Stand-in for MPAndroidChart's Legend (the chart library is not served by any registry here):
// one coloured square and label per data set, in a row under the chart, when enabled. Own code, written from the app's calls.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    private float mFormSize = 8f;

    public Legend() {
        mYOffset = 3f;
    }

    public float getFormSize() {
        return mFormSize;
    }

    public void setFormSize(float dp) {
        mFormSize = dp;
    }
}
