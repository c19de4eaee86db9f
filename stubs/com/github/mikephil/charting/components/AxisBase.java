// Stand-in for MPAndroidChart's AxisBase (the chart library is not served by any registry here):
// an axis's range (from the data unless set), where its labels go (granularity, label count, centred
// labels) and how they read (value formatter). Own code, written from the app's calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
    protected ValueFormatter mValueFormatter;
    private ValueFormatter mDefaultFormatter;
    private int mDefaultFormatterDecimals = -1;

    protected float mGranularity = 1f;
    protected boolean mGranularityEnabled = false;
    protected int mLabelCount = 6;
    protected boolean mForceLabels = false;
    protected boolean mDrawGridLines = true;
    protected boolean mDrawLabels = true;
    protected boolean mDrawAxisLine = true;
    protected boolean mCenterAxisLabels = false;
    protected int mGridColor = Color.LTGRAY;
    protected int mAxisLineColor = Color.GRAY;

    protected boolean mCustomAxisMin = false;
    protected boolean mCustomAxisMax = false;
    protected float mAxisMinimum = 0f;
    protected float mAxisMaximum = 0f;

    /** Values of the labels, from the last computeEntries. */
    protected float[] mEntries = new float[0];
    protected float mInterval = 1f;
    protected int mDecimals = 0;

    public ValueFormatter getValueFormatter() {
        if (mValueFormatter != null) {
            return mValueFormatter;
        }
        if (mDefaultFormatter == null || mDefaultFormatterDecimals != mDecimals) {
            mDefaultFormatter = new DefaultValueFormatter(mDecimals);
            mDefaultFormatterDecimals = mDecimals;
        }
        return mDefaultFormatter;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public float getGranularity() {
        return mGranularity;
    }

    /** The smallest step between two labels; setting it also turns it on. */
    public void setGranularity(float granularity) {
        mGranularity = granularity;
        mGranularityEnabled = true;
    }

    public boolean isGranularityEnabled() {
        return mGranularityEnabled;
    }

    public void setGranularityEnabled(boolean enabled) {
        mGranularityEnabled = enabled;
    }

    /** How many labels to aim for; with force, exactly that many, evenly from minimum to maximum. */
    public void setLabelCount(int count, boolean force) {
        mLabelCount = count;
        mForceLabels = force;
    }

    public int getLabelCount() {
        return mLabelCount;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return mDrawLabels;
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    /** Puts each label in the middle between its value and the next one (for grouped bars). */
    public void setCenterAxisLabels(boolean enabled) {
        mCenterAxisLabels = enabled;
    }

    public boolean isCenterAxisLabelsEnabled() {
        return mCenterAxisLabels;
    }

    public int getGridColor() {
        return mGridColor;
    }

    public int getAxisLineColor() {
        return mAxisLineColor;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    /** Fixes the lower end of the axis instead of taking it from the data. */
    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    /** Fixes the upper end of the axis instead of taking it from the data. */
    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
    }

    public float getAxisRange() {
        return mAxisMaximum - mAxisMinimum;
    }

    /** Sets the range from the given extremes of the data, where no fixed minimum or maximum is set. */
    public void calculate(float dataMin, float dataMax) {
        float min = mCustomAxisMin ? mAxisMinimum : dataMin;
        float max = mCustomAxisMax ? mAxisMaximum : dataMax;
        if (max <= min) {
            if (!mCustomAxisMin) {
                min -= 0.5f;
            }
            if (!mCustomAxisMax || max <= min) {
                max = min + 1f;
            }
        }
        mAxisMinimum = min;
        mAxisMaximum = max;
    }

    /** Computes the label values for the part of the axis from min to max. */
    public void computeEntries(float min, float max) {
        float range = max - min;
        if (mLabelCount <= 0 || !(range > 0f) || Float.isInfinite(range)) {
            mEntries = new float[0];
            return;
        }
        if (mForceLabels) {
            mInterval = mLabelCount > 1 ? range / (mLabelCount - 1) : range;
            mEntries = new float[mLabelCount];
            for (int i = 0; i < mLabelCount; i++) {
                mEntries[i] = min + i * mInterval;
            }
        } else {
            double raw = range / mLabelCount;
            double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
            double step = raw / magnitude;
            double interval = (step > 5 ? 10 : step > 2 ? 5 : step > 1 ? 2 : 1) * magnitude;
            if (mGranularityEnabled && interval < mGranularity) {
                interval = mGranularity;
            }
            double first = Math.ceil(min / interval) * interval;
            if (mCenterAxisLabels) {
                first -= interval;
            }
            double last = Math.floor(max / interval) * interval;
            int count = (int) Math.round((last - first) / interval) + 1;
            mEntries = new float[Math.max(count, 0)];
            for (int i = 0; i < mEntries.length; i++) {
                double v = first + i * interval;
                mEntries[i] = v == 0.0 ? 0f : (float) v;
            }
            mInterval = (float) interval;
        }
        mDecimals = mInterval < 1f ? (int) Math.ceil(-Math.log10(mInterval)) : 0;
    }

    public int getEntryCount() {
        return mEntries.length;
    }

    /** Where the label of entry i sits on the axis. */
    public float getEntryPosition(int index) {
        return mCenterAxisLabels ? mEntries[index] + mInterval / 2f : mEntries[index];
    }

    public String getFormattedLabel(int index) {
        return getValueFormatter().getFormattedValue(mEntries[index]);
    }
}
