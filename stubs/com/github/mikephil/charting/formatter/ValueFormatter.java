// Stand-in for MPAndroidChart's ValueFormatter (the chart library is not served by any registry here):
// turns a chart value (a bar's or point's y, an axis position) into the text drawn for it. Own code, written from the app's calls.
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
