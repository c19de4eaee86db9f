// Stand-in for MPAndroidChart's RadarDataSet (the chart library is not served by any registry here):
// a labelled list of radar values, outlined and, when asked, filled. Own code, written from the app's calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

import java.util.List;

public class RadarDataSet extends DataSet<RadarEntry> implements IRadarDataSet {
    private boolean mDrawFilled = false;
    private int mFillAlpha = 85;
    private float mLineWidth = 2f;

    public RadarDataSet(List<RadarEntry> yVals, String label) {
        super(yVals, label);
    }

    @Override
    public boolean isDrawFilledEnabled() {
        return mDrawFilled;
    }

    @Override
    public void setDrawFilled(boolean enabled) {
        mDrawFilled = enabled;
    }

    @Override
    public int getFillAlpha() {
        return mFillAlpha;
    }

    @Override
    public float getLineWidth() {
        return mLineWidth;
    }
}
