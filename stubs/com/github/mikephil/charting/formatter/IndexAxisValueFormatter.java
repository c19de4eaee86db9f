// Stand-in for MPAndroidChart's IndexAxisValueFormatter (the chart library is not served by any registry here):
// an axis position taken as an index into a list of labels. Own code, written from the app's calls.
package com.github.mikephil.charting.formatter;

import java.util.Collection;

public class IndexAxisValueFormatter extends ValueFormatter {
    private String[] mValues = new String[0];

    public IndexAxisValueFormatter(Collection<String> values) {
        if (values != null) {
            mValues = values.toArray(new String[0]);
        }
    }

    /** The label at the nearest index, or "" where the position has none. */
    @Override
    public String getFormattedValue(float value) {
        int index = Math.round(value);
        if (index < 0 || index >= mValues.length) {
            return "";
        }
        return mValues[index];
    }
}
