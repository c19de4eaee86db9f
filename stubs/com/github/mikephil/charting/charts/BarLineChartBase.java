// Stand-in for MPAndroidChart's BarLineChartBase (the chart library is not served by any registry here):
// a chart with an x axis, a left and a right y axis, optional grid and background, and a visible x range
// that can be capped, the rest reached by dragging sideways. Own code, written from the app's calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {
    protected final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    protected final Transformer mLeftAxisTransformer = new Transformer(mViewPortHandler);
    protected final Transformer mRightAxisTransformer = new Transformer(mViewPortHandler);
    protected XAxisRenderer mXAxisRenderer = new XAxisRenderer(mViewPortHandler, mXAxis, mLeftAxisTransformer);
    protected boolean mDrawGridBackground = true;
    protected float mVisibleXRangeMaximum = Float.MAX_VALUE;
    /** The x value at the left edge of the content; NaN until the first drawing puts it at the axis minimum. */
    protected float mLowX = Float.NaN;
    private float mLastTouchX;
    private final Paint mLinePaint = new Paint();

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
    }

    public Transformer getTransformer(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mLeftAxisTransformer : mRightAxisTransformer;
    }

    public void setXAxisRenderer(XAxisRenderer renderer) {
        mXAxisRenderer = renderer;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    /** Shows at most this many x units at once; the rest is reached by dragging sideways. */
    public void setVisibleXRangeMaximum(float maxXRange) {
        mVisibleXRangeMaximum = maxXRange;
        invalidate();
    }

    /** The room kept on each side of the data on the x axis, in x units. */
    protected float getXSpace() {
        return 0f;
    }

    protected float getDataYMin(YAxis.AxisDependency axis) {
        return mData.getYMin(axis);
    }

    protected float getDataYMax(YAxis.AxisDependency axis) {
        return mData.getYMax(axis);
    }

    /** Draws the data sets; the transformers are ready and the canvas is clipped to the content's width
     * when the visible x range is capped. */
    protected abstract void drawData(Canvas canvas);

    private float getVisibleXRange() {
        return Math.min(mXAxis.getAxisRange(), mVisibleXRangeMaximum);
    }

    private float yAxisWidth(YAxis axis) {
        float width = dp(5f);
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return width;
        }
        mTextPaint.setTextSize(dp(axis.getTextSize()));
        float widest = 0f;
        for (int i = 0; i < axis.getEntryCount(); i++) {
            widest = Math.max(widest, mTextPaint.measureText(axis.getFormattedLabel(i)));
        }
        return width + widest + dp(axis.getXOffset());
    }

    @Override
    protected void drawChart(Canvas canvas) {
        mXAxis.calculate(mData.getXMin() - getXSpace(), mData.getXMax() + getXSpace());
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            axis.calculate(getDataYMin(axis.getAxisDependency()), getDataYMax(axis.getAxisDependency()));
            axis.computeEntries(axis.getAxisMinimum(), axis.getAxisMaximum());
        }
        float visible = getVisibleXRange();
        if (Float.isNaN(mLowX)) {
            mLowX = mXAxis.getAxisMinimum();
        }
        mLowX = Math.max(mXAxis.getAxisMinimum(), Math.min(mLowX, mXAxis.getAxisMaximum() - visible));
        mXAxis.computeEntries(mLowX, mLowX + visible);

        float xLabels = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()
                ? mXAxisRenderer.getLabelLineHeight() + dp(mXAxis.getYOffset()) : 0f;
        boolean labelsAtBottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        mTextPaint.setTextSize(dp(mAxisLeft.getTextSize()));
        float top = dp(mExtraTopOffset) + Utils.calcTextHeight(mTextPaint) / 2f + (labelsAtBottom ? 0f : xLabels);
        float bottom = dp(mExtraBottomOffset) + getLegendHeight() + (labelsAtBottom ? xLabels : dp(5f));
        mViewPortHandler.restrainViewPort(yAxisWidth(mAxisLeft), top, yAxisWidth(mAxisRight), bottom);
        mLeftAxisTransformer.prepareMatrix(mLowX, visible, mAxisLeft.getAxisMinimum(), mAxisLeft.getAxisRange());
        mRightAxisTransformer.prepareMatrix(mLowX, visible, mAxisRight.getAxisMinimum(), mAxisRight.getAxisRange());

        if (mDrawGridBackground) {
            mRenderPaint.setStyle(Paint.Style.FILL);
            mRenderPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(mViewPortHandler.getContentRect(), mRenderPaint);
        }
        drawYGridLines(canvas);
        mXAxisRenderer.renderGridLines(canvas);

        // Only a capped visible range leaves data beside the content, which is cut off there.
        canvas.save();
        if (visible < mXAxis.getAxisRange()) {
            canvas.clipRect(mViewPortHandler.contentLeft(), 0f, mViewPortHandler.contentRight(), mViewPortHandler.contentBottom());
        }
        drawData(canvas);
        canvas.restore();

        mXAxisRenderer.renderAxisLine(canvas);
        mXAxisRenderer.renderAxisLabels(canvas);
        drawYAxis(canvas, mAxisLeft, mLeftAxisTransformer);
        drawYAxis(canvas, mAxisRight, mRightAxisTransformer);
    }

    private void drawYGridLines(Canvas canvas) {
        YAxis axis = mAxisLeft.isEnabled() ? mAxisLeft : mAxisRight;
        Transformer trans = getTransformer(axis.getAxisDependency());
        if (!axis.isEnabled() || !axis.isDrawGridLinesEnabled()) {
            return;
        }
        mLinePaint.setColor(axis.getGridColor());
        mLinePaint.setStrokeWidth(dp(1f));
        for (int i = 0; i < axis.getEntryCount(); i++) {
            float y = trans.getPixelY(axis.getEntryPosition(i));
            canvas.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mLinePaint);
        }
    }

    /** The axis line on its side of the content and its labels beside it, each centred on its value. */
    private void drawYAxis(Canvas canvas, YAxis axis, Transformer trans) {
        if (!axis.isEnabled()) {
            return;
        }
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        float x = left ? mViewPortHandler.contentLeft() : mViewPortHandler.contentRight();
        if (axis.isDrawAxisLineEnabled()) {
            mLinePaint.setColor(axis.getAxisLineColor());
            mLinePaint.setStrokeWidth(dp(1f));
            canvas.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mLinePaint);
        }
        if (!axis.isDrawLabelsEnabled()) {
            return;
        }
        mTextPaint.setTextSize(dp(axis.getTextSize()));
        mTextPaint.setColor(axis.getTextColor());
        mTextPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float textX = left ? x - dp(axis.getXOffset()) : x + dp(axis.getXOffset());
        for (int i = 0; i < axis.getEntryCount(); i++) {
            float y = trans.getPixelY(axis.getEntryPosition(i));
            canvas.drawText(axis.getFormattedLabel(i), textX, y - (fm.ascent + fm.descent) / 2f, mTextPaint);
        }
    }

    /** Dragging sideways moves the visible x range when it is capped below the whole axis. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null || getVisibleXRange() >= mXAxis.getAxisRange()) {
            return false;
        }
        ViewParent parent = getParent();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchX = event.getX();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                mLowX -= (event.getX() - mLastTouchX) * mLeftAxisTransformer.getXValuesPerPixel();
                mLastTouchX = event.getX();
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
