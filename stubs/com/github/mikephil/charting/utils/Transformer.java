// Stand-in for MPAndroidChart's Transformer (the chart library is not served by any registry here):
// turns chart values into pixels of the content rectangle. Own code, written from the app's calls.
package com.github.mikephil.charting.utils;

public class Transformer {
    private final ViewPortHandler mViewPortHandler;
    private float mXMin;
    private float mXRange = 1f;
    private float mYMin;
    private float mYRange = 1f;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    /** Maps the values [xMin, xMin + xRange] x [yMin, yMin + yRange] onto the content rectangle. */
    public void prepareMatrix(float xMin, float xRange, float yMin, float yRange) {
        mXMin = xMin;
        mXRange = xRange > 0f ? xRange : 1f;
        mYMin = yMin;
        mYRange = yRange > 0f ? yRange : 1f;
    }

    public float getPixelX(float x) {
        return mViewPortHandler.contentLeft() + (x - mXMin) / mXRange * mViewPortHandler.contentWidth();
    }

    public float getPixelY(float y) {
        return mViewPortHandler.contentBottom() - (y - mYMin) / mYRange * mViewPortHandler.contentHeight();
    }

    /** How many x units one pixel of the content rectangle spans. */
    public float getXValuesPerPixel() {
        return mXRange / mViewPortHandler.contentWidth();
    }
}
