// Stand-in for MPAndroidChart's YAxis (the chart library is not served by any registry here):
// a value axis on the left or right; its range leaves 10 % room above and below the data, but not below
// zero for data that never goes below zero. Own code, written from the app's calls.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    private final AxisDependency mAxisDependency;
    private float mSpacePercentTop = 10f;
    private float mSpacePercentBottom = 10f;

    public YAxis(AxisDependency position) {
        mAxisDependency = position;
    }

    public AxisDependency getAxisDependency() {
        return mAxisDependency;
    }

    @Override
    public void calculate(float dataMin, float dataMax) {
        float range = dataMax - dataMin;
        if (range == 0f) {
            range = dataMax != 0f ? Math.abs(dataMax) : 1f;
        }
        float min = dataMin - range * mSpacePercentBottom / 100f;
        if (dataMin >= 0f && min < 0f) {
            min = 0f;
        }
        super.calculate(min, dataMax + range * mSpacePercentTop / 100f);
    }
}
