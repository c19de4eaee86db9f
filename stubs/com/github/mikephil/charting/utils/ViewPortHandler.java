// Stand-in for MPAndroidChart's ViewPortHandler (the chart library is not served by any registry here):
// the chart's size and the content rectangle its data is drawn in. Own code, written from the app's calls.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    private final RectF mContent = new RectF();
    private float mChartWidth;
    private float mChartHeight;

    public void setChartDimens(float width, float height) {
        mChartWidth = width;
        mChartHeight = height;
        mContent.set(0f, 0f, width, height);
    }

    /** Places the content rectangle inside the chart, the given pixels away from each edge. */
    public void restrainViewPort(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
        mContent.set(offsetLeft, offsetTop, Math.max(offsetLeft + 1f, mChartWidth - offsetRight),
                Math.max(offsetTop + 1f, mChartHeight - offsetBottom));
    }

    public RectF getContentRect() {
        return mContent;
    }

    public float contentLeft() {
        return mContent.left;
    }

    public float contentRight() {
        return mContent.right;
    }

    public float contentTop() {
        return mContent.top;
    }

    public float contentBottom() {
        return mContent.bottom;
    }

    public float contentWidth() {
        return mContent.width();
    }

    public float contentHeight() {
        return mContent.height();
    }

    public float getChartWidth() {
        return mChartWidth;
    }

    public float getChartHeight() {
        return mChartHeight;
    }

    public boolean isInBoundsX(float x) {
        return x >= mContent.left - 1f && x <= mContent.right + 1f;
    }
}
