// Stand-in for MPAndroidChart's LineChart (the chart library is not served by any registry here):
// a View that draws each line data set as a line through its entries, a circle with a hole at each entry
// and the value written above it. Own code, written from the app's calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Transformer;

public class LineChart extends BarLineChartBase<LineData> {
    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (ILineDataSet set : mData.getDataSets()) {
            Transformer trans = getTransformer(set.getAxisDependency());
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (i == 0) {
                    path.moveTo(trans.getPixelX(e.getX()), trans.getPixelY(e.getY()));
                } else {
                    path.lineTo(trans.getPixelX(e.getX()), trans.getPixelY(e.getY()));
                }
            }
            mRenderPaint.setStyle(Paint.Style.STROKE);
            mRenderPaint.setStrokeWidth(dp(set.getLineWidth()));
            mRenderPaint.setColor(set.getColor());
            canvas.drawPath(path, mRenderPaint);

            mRenderPaint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = trans.getPixelX(e.getX());
                float y = trans.getPixelY(e.getY());
                mRenderPaint.setColor(set.getCircleColor(i));
                canvas.drawCircle(x, y, dp(set.getCircleRadius()), mRenderPaint);
                mRenderPaint.setColor(set.getCircleHoleColor());
                canvas.drawCircle(x, y, dp(set.getCircleHoleRadius()), mRenderPaint);
                if (set.isDrawValuesEnabled()) {
                    drawValueText(canvas, set, e.getY(), x, y - dp(set.getCircleRadius()) - dp(3f));
                }
            }
        }
    }
}
