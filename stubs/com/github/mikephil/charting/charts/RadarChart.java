// Stand-in for MPAndroidChart's RadarChart (the chart library is not served by any registry here):
// a View that draws a web of one spoke per entry index and rings at the y axis's label values, each data
// set as a polygon on it (filled when asked), the x axis's label at the end of every spoke (one line per
// '\n'), and that turns when dragged round if rotation is on. Own code, written from the app's calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;
import com.github.mikephil.charting.utils.Utils;

public class RadarChart extends Chart<RadarData> {
    private final YAxis mYAxis = new YAxis(YAxis.AxisDependency.LEFT);
    private boolean mRotationEnabled = true;
    /** Direction of the first spoke, in degrees clockwise from 3 o'clock; 270 points it up. */
    private float mRotationAngle = 270f;
    private float mTouchStartAngle;
    private float mCenterX;
    private float mCenterY;

    public RadarChart(Context context) {
        super(context);
    }

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getYAxis() {
        return mYAxis;
    }

    public boolean isRotationEnabled() {
        return mRotationEnabled;
    }

    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    private float pointX(float angle, float radius) {
        return mCenterX + (float) (radius * Math.cos(Math.toRadians(angle)));
    }

    private float pointY(float angle, float radius) {
        return mCenterY + (float) (radius * Math.sin(Math.toRadians(angle)));
    }

    @Override
    protected void drawChart(Canvas canvas) {
        int spokes = mData.getMaxEntryCount();
        mYAxis.calculate(mData.getYMin(), mData.getYMax());
        mYAxis.computeEntries(mYAxis.getAxisMinimum(), mYAxis.getAxisMaximum());

        mTextPaint.setTextSize(dp(mXAxis.getTextSize()));
        float lineHeight = Utils.calcTextHeight(mTextPaint);
        float labelWidth = 0f;
        int labelLines = 1;
        String[][] labels = new String[spokes][];
        for (int i = 0; i < spokes; i++) {
            labels[i] = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()
                    ? mXAxis.getValueFormatter().getFormattedValue(i).split("\n") : new String[0];
            labelLines = Math.max(labelLines, labels[i].length);
            for (String line : labels[i]) {
                labelWidth = Math.max(labelWidth, mTextPaint.measureText(line));
            }
        }
        mViewPortHandler.restrainViewPort(dp(5f), dp(mExtraTopOffset) + dp(5f), dp(5f),
                dp(mExtraBottomOffset) + getLegendHeight() + dp(5f));
        mCenterX = mViewPortHandler.getContentRect().centerX();
        mCenterY = mViewPortHandler.getContentRect().centerY();
        float labelGap = dp(mXAxis.getYOffset());
        float radius = Math.min(mViewPortHandler.contentWidth() / 2f - labelWidth - labelGap,
                mViewPortHandler.contentHeight() / 2f - labelLines * lineHeight - labelGap);
        radius = Math.max(radius, dp(10f));
        float slice = 360f / spokes;
        float factor = radius / mYAxis.getAxisRange();

        // The web: spokes and one ring per y axis label value.
        mRenderPaint.setStyle(Paint.Style.STROKE);
        // The web takes the y axis's grid colour at a fixed 1 dp, whereas MPAndroidChart's
        // RadarChart draws it with its own web colour, width and alpha.
        mRenderPaint.setStrokeWidth(dp(1f));
        mRenderPaint.setColor(mYAxis.getGridColor());
        for (int i = 0; i < spokes; i++) {
            float angle = mRotationAngle + i * slice;
            canvas.drawLine(mCenterX, mCenterY, pointX(angle, radius), pointY(angle, radius), mRenderPaint);
        }
        for (int j = 0; j < mYAxis.getEntryCount(); j++) {
            float r = (mYAxis.getEntryPosition(j) - mYAxis.getAxisMinimum()) * factor;
            Path ring = new Path();
            for (int i = 0; i < spokes; i++) {
                float angle = mRotationAngle + i * slice;
                if (i == 0) {
                    ring.moveTo(pointX(angle, r), pointY(angle, r));
                } else {
                    ring.lineTo(pointX(angle, r), pointY(angle, r));
                }
            }
            ring.close();
            canvas.drawPath(ring, mRenderPaint);
        }

        for (IRadarDataSet set : mData.getDataSets()) {
            Path shape = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                RadarEntry e = set.getEntryForIndex(i);
                float angle = mRotationAngle + i * slice;
                float r = Math.max(0f, (e.getY() - mYAxis.getAxisMinimum()) * factor);
                if (i == 0) {
                    shape.moveTo(pointX(angle, r), pointY(angle, r));
                } else {
                    shape.lineTo(pointX(angle, r), pointY(angle, r));
                }
            }
            shape.close();
            if (set.isDrawFilledEnabled()) {
                mRenderPaint.setStyle(Paint.Style.FILL);
                mRenderPaint.setColor(set.getColor());
                mRenderPaint.setAlpha(set.getFillAlpha());
                canvas.drawPath(shape, mRenderPaint);
            }
            mRenderPaint.setStyle(Paint.Style.STROKE);
            mRenderPaint.setStrokeWidth(dp(set.getLineWidth()));
            mRenderPaint.setColor(set.getColor());
            canvas.drawPath(shape, mRenderPaint);
            if (set.isDrawValuesEnabled()) {
                for (int i = 0; i < set.getEntryCount(); i++) {
                    RadarEntry e = set.getEntryForIndex(i);
                    float angle = mRotationAngle + i * slice;
                    float r = Math.max(0f, (e.getY() - mYAxis.getAxisMinimum()) * factor);
                    drawValueText(canvas, set, e.getY(), pointX(angle, r), pointY(angle, r) - dp(4f));
                }
            }
        }

        // Spoke labels, each a block of lines centred on a point just outside the web.
        mTextPaint.setTextSize(dp(mXAxis.getTextSize()));
        mTextPaint.setColor(mXAxis.getTextColor());
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        for (int i = 0; i < spokes; i++) {
            float angle = mRotationAngle + i * slice;
            float width = 0f;
            for (String line : labels[i]) {
                width = Math.max(width, mTextPaint.measureText(line));
            }
            float height = labels[i].length * lineHeight;
            // The block's centre is moved out from the spoke's end by half its size, so it stays off the web.
            float x = pointX(angle, radius + labelGap) + (float) Math.cos(Math.toRadians(angle)) * width / 2f;
            float top = pointY(angle, radius + labelGap) + (float) Math.sin(Math.toRadians(angle)) * height / 2f - height / 2f;
            for (int l = 0; l < labels[i].length; l++) {
                canvas.drawText(labels[i][l], x, top + l * lineHeight - fm.ascent, mTextPaint);
            }
        }

        if (mYAxis.isEnabled() && mYAxis.isDrawLabelsEnabled()) {
            mTextPaint.setTextSize(dp(mYAxis.getTextSize()));
            mTextPaint.setColor(mYAxis.getTextColor());
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            for (int j = 0; j < mYAxis.getEntryCount(); j++) {
                float r = (mYAxis.getEntryPosition(j) - mYAxis.getAxisMinimum()) * factor;
                canvas.drawText(mYAxis.getFormattedLabel(j), pointX(mRotationAngle, r) + dp(2f),
                        pointY(mRotationAngle, r), mTextPaint);
            }
        }
    }

    private float touchAngle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY() - mCenterY, event.getX() - mCenterX));
    }

    /** Dragging round the centre turns the web, when rotation is on. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Dragging sets the angle directly and stops when the finger does. By default,
        // MPAndroidChart's RadarChart keeps spinning after a fling and highlights a tapped value,
        // and neither happens here.
        if (!mTouchEnabled || !mRotationEnabled || mData == null) {
            return false;
        }
        ViewParent parent = getParent();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchStartAngle = touchAngle(event) - mRotationAngle;
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // The angle is kept as it is, even outside 0 to 360, whereas MPAndroidChart
                // normalises its rotation angle into that range.
                mRotationAngle = touchAngle(event) - mTouchStartAngle;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                return true;
            default:
                return true;
        }
    }
}
