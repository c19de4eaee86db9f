// Stand-in for MPAndroidChart's Description (the chart library is not served by any registry here):
// a text drawn in the chart's lower right corner; none is drawn when it is empty or the chart has none.
// Own code, written from the app's calls.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    private String mText = "";

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }
}
