package h3scratch

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.RadarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.*
import com.github.mikephil.charting.formatter.DefaultValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet
import com.privaria.golfer.ui.view.ConsistencyXAxisLabelFormatter
import com.privaria.golfer.ui.view.MultiLineXAxisRenderer
import com.privaria.golfer.utils.Constants
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChartDrawScratch {
    @After fun down() { stopKoin() }

    @Test fun draw() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE) }
        val labels = listOf("Driver", "Fairway wood long", "Hybrid", "7 Iron", "Pitching Wedge", "Putter", "Sand wedge", "3 Wood")
        val bars = BarDataSet(labels.indices.map { BarEntry(it.toFloat(), (it * 13 % 100).toFloat(), labels[it]) }, "Clubs").apply {
            setColors(Color.rgb(200, 80, 80), Color.rgb(80, 160, 80)); valueTextSize = 12f }
        val bd = BarData(bars).apply { setValueFormatter(Constants.percentFormatter) }
        box.addView(BarChart(a).apply {
            bd.dataSets.forEach { it.setDrawValues(true) }
            xAxis.apply { valueFormatter = ConsistencyXAxisLabelFormatter(labels); position = XAxis.XAxisPosition.BOTTOM; granularity = 1f; setDrawGridLines(false) }
            axisLeft.axisMaximum = 100f; axisLeft.axisMinimum = 0f; axisRight.axisMaximum = 100f; axisRight.axisMinimum = 0f
            axisLeft.setLabelCount(6, true); axisRight.setLabelCount(6, true); axisRight.isEnabled = false
            setXAxisRenderer(MultiLineXAxisRenderer(viewPortHandler, xAxis, getTransformer(YAxis.AxisDependency.LEFT)))
            extraBottomOffset = 27f; setDrawGridBackground(false); description = null
            legend.apply { yOffset = 4f; isEnabled = false }
            extraTopOffset = 40f; data = bd; data.isHighlightEnabled = false; setVisibleXRangeMaximum(6f)
        }, LinearLayout.LayoutParams(800, 480))
        val g = listOf(0, 1, 2).map { s -> BarDataSet(listOf(0, 1, 2, 3).map { BarEntry(it.toFloat(), 0.8f + s * 0.3f + it * 0.05f) }, listOf("Fastest", "Average", "Slowest")[s]).apply {
            color = listOf(Color.BLUE, Color.GREEN, Color.MAGENTA)[s]; valueFormatter = DefaultValueFormatter(2); valueTextSize = 12f; setDrawIcons(false) } as IBarDataSet }
        val gl = listOf("Mar 3\n09:00", "Mar 4\n09:00", "Mar 5\n09:00", "Mar 6\n09:00")
        box.addView(BarChart(a).apply {
            xAxis.apply { valueFormatter = ConsistencyXAxisLabelFormatter(gl); position = XAxis.XAxisPosition.BOTTOM; granularity = 1f; setDrawGridLines(false) }
            axisLeft.setLabelCount(6, true); axisRight.isEnabled = false
            setXAxisRenderer(MultiLineXAxisRenderer(viewPortHandler, xAxis, getTransformer(YAxis.AxisDependency.LEFT)))
            extraBottomOffset = 22f; setDrawGridBackground(false); description = null; legend.isEnabled = true
            extraTopOffset = 40f; data = BarData(g); setVisibleXRangeMaximum(6f)
            xAxis.setCenterAxisLabels(true); barData.barWidth = 0.3f; xAxis.axisMinimum = 0f
            xAxis.axisMaximum = barData.getGroupWidth(0.04f, 0.02f) * 4; groupBars(0f, 0.04f, 0.02f)
        }, LinearLayout.LayoutParams(800, 480))
        val sets: List<ILineDataSet> = listOf(0, 1).map { s -> LineDataSet((0 until 7).map { Entry(it.toFloat(), (20 + s * 30 + it * 7 % 40).toFloat()) }, "Line $s").apply {
            valueFormatter = Constants.percentFormatter; color = if (s == 0) Color.RED else Color.BLUE; circleHoleColor = color; setCircleColor(color); lineWidth = 2f; valueTextSize = 12f } }
        box.addView(LineChart(a).apply {
            xAxis.apply { valueFormatter = ConsistencyXAxisLabelFormatter((0 until 7).map { "Mar $it\n09:0$it" }); position = XAxis.XAxisPosition.BOTTOM; isGranularityEnabled = true; granularity = 1f; setDrawGridLines(false) }
            setXAxisRenderer(MultiLineXAxisRenderer(viewPortHandler, xAxis, getTransformer(YAxis.AxisDependency.LEFT)))
            extraBottomOffset = 20f; extraTopOffset = 40f; axisRight.isEnabled = false; setDrawGridBackground(false); description = null; legend.isEnabled = true
            data = LineData(sets); axisLeft.axisMinimum = 0f; axisLeft.axisMaximum = 100f
        }, LinearLayout.LayoutParams(800, 480))
        val rd = RadarData(listOf(RadarDataSet(listOf(80f, 60f, 45f, 90f, 30f).map { RadarEntry(it) }, "r").apply { color = Color.rgb(0, 120, 200) } as IRadarDataSet)).apply {
            setLabels(listOf("Tempo", "Backswing timing", "Downswing", "Club face", "Club path")) }
        box.addView(RadarChart(a).apply {
            rd.dataSets.forEach { it.setDrawFilled(true) }
            xAxis.valueFormatter = ConsistencyXAxisLabelFormatter(rd.labels)
            yAxis.apply { setLabelCount(rd.labels.size, false); axisMinimum = 0f; axisMaximum = 1.1f * rd.yMax; setDrawLabels(false) }
            description = null; legend.isEnabled = false; extraTopOffset = 40f; data = rd
        }, LinearLayout.LayoutParams(800, 480))
        box.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        box.layout(0, 0, 800, 1920)
        val bmp = Bitmap.createBitmap(800, 1920, Bitmap.Config.ARGB_8888)
        box.draw(Canvas(bmp))
        File("/tmp/h3charts.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val c0 = box.getChildAt(0)
        fun ev(action: Int, x: Float) = android.view.MotionEvent.obtain(0, 0, action, x, 200f, 0)
        c0.dispatchTouchEvent(ev(android.view.MotionEvent.ACTION_DOWN, 700f))
        c0.dispatchTouchEvent(ev(android.view.MotionEvent.ACTION_MOVE, 300f))
        c0.dispatchTouchEvent(ev(android.view.MotionEvent.ACTION_UP, 300f))
        val b2 = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)
        c0.draw(Canvas(b2))
        File("/tmp/h3scrolled.png").outputStream().use { b2.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
