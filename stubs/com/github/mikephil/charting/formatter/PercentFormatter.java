// Stand-in for MPAndroidChart's PercentFormatter (the chart library is not served by any registry here):
// a value shown as a percentage through the public, replaceable mFormat. Own code, written from the app's calls.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

public class PercentFormatter extends ValueFormatter {
    public DecimalFormat mFormat;

    public PercentFormatter() {
        mFormat = new DecimalFormat("###,###,##0.0");
    }

    @Override
    public String getFormattedValue(float value) {
        return mFormat.format(value) + " %";
    }
}
