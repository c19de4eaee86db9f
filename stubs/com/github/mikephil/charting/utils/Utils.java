// Stand-in for MPAndroidChart's Utils (the chart library is not served by any registry here):
// dp to pixel conversion, text measuring and the drawing of one axis label. Own code, written from the app's calls.
package com.github.mikephil.charting.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;

public final class Utils {
    private static DisplayMetrics sMetrics;

    private Utils() {
    }

    /** Takes the display metrics the dp sizes of the charts are converted with. */
    public static void init(Context context) {
        sMetrics = context.getResources().getDisplayMetrics();
    }

    public static float convertDpToPixel(float dp) {
        DisplayMetrics metrics = sMetrics != null ? sMetrics : Resources.getSystem().getDisplayMetrics();
        return dp * metrics.density;
    }

    public static float calcTextWidth(Paint paint, String text) {
        return paint.measureText(text);
    }

    /** Height of one line of text in the paint's font. */
    public static float calcTextHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    /**
     * Draws one line of text so that its anchor point (given as fractions of the text's width and
     * height, 0.5/0 being the middle of its top edge) lies at x, y, turned by angleDegrees about it.
     */
    public static void drawXAxisValue(Canvas c, String text, float x, float y, Paint paint,
                                      MPPointF anchor, float angleDegrees) {
        Paint.Align align = paint.getTextAlign();
        paint.setTextAlign(Paint.Align.LEFT);
        float left = x - paint.measureText(text) * anchor.x;
        float baseline = y - calcTextHeight(paint) * anchor.y - paint.getFontMetrics().ascent;
        if (angleDegrees != 0f) {
            c.save();
            c.rotate(angleDegrees, x, y);
        }
        c.drawText(text, left, baseline, paint);
        if (angleDegrees != 0f) {
            c.restore();
        }
        paint.setTextAlign(align);
    }
}
