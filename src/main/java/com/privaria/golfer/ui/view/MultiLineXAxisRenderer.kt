package com.privaria.golfer.ui.view

import android.graphics.Canvas
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.renderer.XAxisRenderer
import com.github.mikephil.charting.utils.MPPointF
import com.github.mikephil.charting.utils.Transformer
import com.github.mikephil.charting.utils.Utils
import com.github.mikephil.charting.utils.ViewPortHandler

/**
 * Draws each x-axis label on as many lines as it has parts between '\n' (as the labels of
 * ConsistencyXAxisLabelFormatter and Constants.chartXAxisFormat have), each line centred under the
 * previous one. Labels anchored at their bottom (an axis on top) grow upwards instead.
 */
class MultiLineXAxisRenderer(
    viewPortHandler: ViewPortHandler,
    xAxis: XAxis,
    trans: Transformer
) : XAxisRenderer(viewPortHandler, xAxis, trans) {

    override fun drawLabel(c: Canvas, formattedLabel: String, x: Float, y: Float, anchor: MPPointF, angleDegrees: Float) {
        val lines = formattedLabel.split("\n")
        val lineHeight = Utils.calcTextHeight(mAxisLabelPaint)
        val firstLineY = y - (lines.size - 1) * lineHeight * anchor.y
        lines.forEachIndexed { index, line ->
            Utils.drawXAxisValue(c, line, x, firstLineY + index * lineHeight, mAxisLabelPaint, anchor, angleDegrees)
        }
    }
}
