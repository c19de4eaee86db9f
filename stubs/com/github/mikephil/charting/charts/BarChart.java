// Stand-in for MPAndroidChart's BarChart (the chart library is not served by any registry here):
// a View that draws each bar entry as a rectangle from zero to its value, in its data set's colours,
// with the value written above it. Own code, written from the app's calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.Transformer;

public class BarChart extends BarLineChartBase<BarData> {
    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarData getBarData() {
        return mData;
    }

    /** Places the bars of the data sets side by side in groups (see BarData.groupBars) and redraws. */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        mData.groupBars(fromX, groupSpace, barSpace);
        notifyDataSetChanged();
    }

    @Override
    protected float getXSpace() {
        return mData.getBarWidth() / 2f;
    }

    /** Bars grow from zero, so zero is always on the value axis. */
    @Override
    protected float getDataYMin(YAxis.AxisDependency axis) {
        return Math.min(0f, super.getDataYMin(axis));
    }

    @Override
    protected float getDataYMax(YAxis.AxisDependency axis) {
        return Math.max(0f, super.getDataYMax(axis));
    }

    @Override
    protected void drawData(Canvas canvas) {
        float half = mData.getBarWidth() / 2f;
        mRenderPaint.setStyle(Paint.Style.FILL);
        for (IBarDataSet set : mData.getDataSets()) {
            Transformer trans = getTransformer(set.getAxisDependency());
            YAxis axis = getAxis(set.getAxisDependency());
            float zero = trans.getPixelY(Math.max(axis.getAxisMinimum(), Math.min(0f, axis.getAxisMaximum())));
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float left = trans.getPixelX(e.getX() - half);
                float right = trans.getPixelX(e.getX() + half);
                float value = trans.getPixelY(e.getY());
                mRenderPaint.setColor(set.getColor(i));
                canvas.drawRect(left, Math.min(value, zero), right, Math.max(value, zero), mRenderPaint);
                if (set.isDrawValuesEnabled()) {
                    drawValueText(canvas, set, e.getY(), (left + right) / 2f, Math.min(value, zero) - dp(4f));
                }
            }
        }
    }
}
