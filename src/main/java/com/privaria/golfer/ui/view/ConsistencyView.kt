/*
 * Shows one of several charts inside a card, with a title, a zoom button and a row of checkable
 * chips that picks which chart is shown. The constructor inflates consistency_view, reads the XML
 * attributes in initAttrs and builds the chips in setUpUI. setItems then turns each
 * ConsistencyItemObject into a radar, bar or line chart, or an empty-state image, stores it in
 * chartsMap under the item's title, rebuilds the chips and shows the current section. Chip clicks
 * and the zoom button report the selected title to an ActionChipListener, and onSectionChanged
 * swaps the container's single child for that title's view.
 */
package com.privaria.golfer.ui.view

import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.content.Context
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.appcompat.widget.AppCompatImageView
import com.privaria.golfer.R
import com.privaria.golfer.updateMargin
import com.privaria.golfer.ui.statistics.lifetime.adapter.ConsistencyAdapter
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.RadarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.RadarData
import kotlinx.android.synthetic.main.consistency_view.view.*

class ConsistencyView : LinearLayout {
    // Fallbacks used when the XML omits an attribute; DEFAULT_TITLES also seeds currentSection
    // before any attributes are read.
    companion object {
        private const val DEFAULT_USE_CARDVIEW_CONTAINER = true
        private const val DEFAULT_TITLE_HAS_UPPER_CASE = true
        private val DEFAULT_TITLES = listOf("dgvdvd", "dsvsdvsv")
        private const val DEFAULT_TITLE_GRAVITY = 1
        private const val DEFAULT_DIAGRAM = ""
        private const val DEFAULT_DIAGRAM_IS_ZOOMABLE = true
        private const val DEFAULT_TITLE = "Overall"
    }

    // Callbacks for the host: onTitleClick fires after a chip becomes the selected section, and
    // onZoomClick passes whichever section is selected when the zoom button is tapped.
    interface ActionChipListener {
        fun onTitleClick(title: String)
        fun onZoomClick(currentSectionTitle: String)
    }

    private val attrs: AttributeSet?
    private val defStyleAttr: Int
    // Every chip built by the latest setUpUI call, kept so a click can uncheck all the others by
    // comparing tags.
    private val arrayTextViews = HashSet<AppCompatCheckedTextView>()
    // Title of the visible section; it is the key looked up in chartsMap and the value sent to
    // both listener callbacks.
    private var currentSection = DEFAULT_TITLES[0]
    private var title: String = DEFAULT_TITLE
    private var titleHasUpperCase: Boolean = DEFAULT_TITLE_HAS_UPPER_CASE
    private var titleGravity: Int = DEFAULT_TITLE_GRAVITY
    private var diagram: String = DEFAULT_DIAGRAM
    private var diagramIsZoomable: Boolean = DEFAULT_DIAGRAM_IS_ZOOMABLE
    private var useCardViewAsContainer: Boolean = DEFAULT_USE_CARDVIEW_CONTAINER
    private var userInteractionEnabled: Boolean = true
    private var titles: List<String> = DEFAULT_TITLES
    private var displaySections = true
    // Applied as extraTopOffset on line, bar and radar charts to leave room above the plot.
    private var topOffset = 40F
    private var showExpandButton = true

    private var mapRadarData = hashMapOf<String, RadarData>()
    private var mapBarData = hashMapOf<String, BarData>()
    private var mapLineData = hashMapOf<String, LineData>()
    // Chart or placeholder view per section title; entries are overwritten by title and never
    // removed, so sections from an earlier setItems call stay reachable by name.
    private var chartsMap = hashMapOf<String, View>()

    private val rootLayout: View
    private val layoutTopTitles: LinearLayout
    private var clickListener: ActionChipListener? = null
    private val params: LinearLayout.LayoutParams

    // The cast works only while chartContainer's parent gives it FrameLayout.LayoutParams; with
    // any other parent it throws a ClassCastException.
    fun setCustomHeight(customHeight: Int) {
        val layout = rootLayout.findViewById<FrameLayout>(R.id.chartContainer)
        layout.layoutParams = (layout.layoutParams as FrameLayout.LayoutParams).apply {
            height = customHeight
        }

        invalidate()
    }

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    // The order matters: the layout must be inflated and layoutTopTitles found before setUpUI adds
    // chips to it.
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.attrs = attrs
        this.defStyleAttr = defStyleAttr
        this.rootLayout = LayoutInflater.from(context).inflate(R.layout.consistency_view, this, true)
        this.layoutTopTitles = rootLayout.findViewById(R.id.layoutTopTitles)
        this.params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        initAttrs()
        setUpUI()
    }

    // Reads the attributes with default style 0, so defStyleAttr from the constructor does not
    // feed these values; recycle must run after the last read.
    private fun initAttrs() {
        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.ConsistencyView, 0, 0)
        title = attributes.getString(R.styleable.ConsistencyView_title) ?: DEFAULT_TITLE
        titleHasUpperCase = attributes.getBoolean(R.styleable.ConsistencyView_hasUpperCase, DEFAULT_TITLE_HAS_UPPER_CASE)
        titleGravity = attributes.getInt(R.styleable.ConsistencyView_gravity, DEFAULT_TITLE_GRAVITY)
        diagram = attributes.getString(R.styleable.ConsistencyView_diagram) ?: DEFAULT_DIAGRAM
        diagramIsZoomable = attributes.getBoolean(R.styleable.ConsistencyView_diagramIsZoomable, DEFAULT_DIAGRAM_IS_ZOOMABLE)
        showExpandButton = attributes.getBoolean(R.styleable.ConsistencyView_showExpandButton, showExpandButton)
        useCardViewAsContainer = attributes.getBoolean(R.styleable.ConsistencyView_useCardViewAsContainer, DEFAULT_USE_CARDVIEW_CONTAINER)
        userInteractionEnabled = attributes.getBoolean(R.styleable.ConsistencyView_userInteractionEnabled, userInteractionEnabled)
        // Keeps the current titles when the attribute is absent, so a layout without titles gets
        // the defaults.
        titles = attributes.getTextArray(R.styleable.ConsistencyView_titles)?.map { it.toString() } ?: titles
        attributes.recycle()
    }

    private fun setUpUI() {
        topConsistencyClub.text = title
        topConsistencyClub.isAllCaps = titleHasUpperCase
        // Values 1, 2 and 3 map to start, center and end; any other value leaves the gravity set
        // by the inflated layout.
        when (titleGravity) {
            1 -> topConsistencyClub.gravity = Gravity.START
            2 -> topConsistencyClub.gravity = Gravity.CENTER
            3 -> topConsistencyClub.gravity = Gravity.END
        }
        btnZoomImage.visibility = View.VISIBLE
        // Clears every margin of chartContainer when the expand button is shown.
        if (showExpandButton) {
            chartContainer.updateMargin(0, 0, 0, 0)
        }
        if (!useCardViewAsContainer) {
            cardDiagramItem.cardElevation = 0F
            cardDiagramItem.radius = 0F
        }

        btnZoomImage.setOnClickListener {
            clickListener?.onZoomClick(currentSection)
        }

        // setUpUI runs again from setItems, so earlier chips are dropped here before new ones are
        // built from the current titles.
        arrayTextViews.clear()
        layoutTopTitles.removeAllViews()

        val feedbackScollView = findViewById<HorizontalScrollView>(R.id.scrollViewFeedBacksItem)
        feedbackScollView.visibility = if (displaySections) HorizontalScrollView.VISIBLE else HorizontalScrollView.GONE

        // Selection resets to the first title on each rebuild; setItems reapplies its
        // newCurrentSection afterwards.
        currentSection = titles[0]

        for (i in titles.indices) {
            val textView = AppCompatCheckedTextView(ContextThemeWrapper(context, R.style.StatisticsChip))

            // A single section needs no picker, so its only chip is hidden, though it stays in
            // layout and in arrayTextViews.
            if (titles.size == 1) {
                textView.visibility = View.GONE
            }

            textView.text = titles[i]
            textView.tag = titles[i]
            textView.isChecked = (i == 0)
            val leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0F, resources.displayMetrics).toInt()
            val rightMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8F, resources.displayMetrics).toInt()

            // Gives the first chip an 8dp left margin and every chip but the last an 8dp right
            // margin; with three titles the margins are (8,8), (0,8) and (0,0).
            this.params.leftMargin = if (i == 0) rightMargin else leftMargin
            this.params.rightMargin = if (i != titles.size - 1) rightMargin else leftMargin

            // Each chip gets its own LayoutParams built from the shared params, because the shared
            // object is changed again on the next pass.
            layoutTopTitles.addView(textView, LinearLayout.LayoutParams(this.params))
            arrayTextViews.add(textView)
            // Selection is matched by tag, so two chips with the same title would both end up
            // checked.
            textView.setOnClickListener {
                currentSection = it.tag.toString()
                arrayTextViews.forEach { checkedView ->
                    checkedView.isChecked = checkedView.tag == it.tag
                }
                clickListener?.onTitleClick(currentSection)
                onSectionChanged(title = currentSection)
            }
        }

        // Shows the empty-state image until onSectionChanged replaces it; in the constructor no
        // data exists yet, so the placeholder is what the user sees.
        chartContainer.addView(getImagePlaceholder())
    }

    fun setOnTitleClickListener(listener: ActionChipListener) {
        clickListener = listener
    }

    fun setTitle(text: String) {
        title = text
        topConsistencyClub.text = title
    }

    // The zoom button is hidden when the stored view is a placeholder image or when
    // showExpandButton is false. A title with no entry falls back to a fresh placeholder, and the
    // container is cleared first so it only ever holds one child.
    fun onSectionChanged(title: String) {
        chartsMap[title].let { sectionView ->
            btnZoomImage.visibility = if (sectionView is AppCompatImageView || !showExpandButton) View.GONE else View.VISIBLE
            val view = sectionView ?: getImagePlaceholder()
            chartContainer.removeAllViews()
            chartContainer.addView(view)
        }
    }

    // Builds the charts first, because setUpUI reads the titles and displaySections that
    // fillUpViewMap sets. If newCurrentSection matches no chip, no chip is checked and the view
    // shown is whatever chartsMap holds for that name, or a placeholder.
    fun setItems(items: List<ConsistencyAdapter.ConsistencyItemObject>, newCurrentSection: String? = null) {
        fillUpViewMap(items)

        setUpUI()

        newCurrentSection?.let {
            arrayTextViews.forEach { checkedView ->
                checkedView.isChecked = checkedView.tag == it
            }
            currentSection = newCurrentSection
        }

        onSectionChanged(currentSection)
    }

    // Each item yields one chart, chosen by the first non-null data in the order radar, bar, line;
    // an item with none adds no entry. displaySections ends up as the last item's flag, and an
    // empty list leaves titles empty.
    private fun fillUpViewMap(items: List<ConsistencyAdapter.ConsistencyItemObject>) {
        titles = items.map { it.title }

        items.forEach { item ->
            when {
                item.radarData != null -> fillChartWithRadarData(item)
                item.barData != null -> fillCharWithBarData(item)
                item.lineData != null -> fillCharWithLineData(item)
            }

            displaySections = item.displaySection
        }
    }

    private fun fillCharWithLineData(item: ConsistencyAdapter.ConsistencyItemObject) {
        item.lineData?.let {
            mapLineData[item.title] = it
            // Data with no entries gets a placeholder instead of an empty chart, which also makes
            // onSectionChanged hide the zoom button.
            chartsMap[item.title] = if (it.entryCount > 0) {
                LineChart(context).apply {
                    it.dataSets.forEach { dataSet ->
                        dataSet.setDrawValues(true)
                    }

                    xAxis.apply {
                        valueFormatter = ConsistencyXAxisLabelFormatter(item.xLabels)
                        position = XAxis.XAxisPosition.BOTTOM
                        isGranularityEnabled = true
                        granularity = 1f
                        setDrawGridLines(false)
                    }
                    // With multi-line labels the bottom offset grows with the longest label, so
                    // wrapped labels are not clipped; otherwise the line chart adds no extra
                    // bottom offset.
                    val numKinesForXAxisLabels = getNumKinesForXAxisLabels(item.xLabels)
                    if (item.multilineLables) {
                        setXAxisRenderer(MultiLineXAxisRenderer(
                                viewPortHandler,
                                xAxis,
                                getTransformer(YAxis.AxisDependency.LEFT)
                        ))
                        extraBottomOffset = numKinesForXAxisLabels
                        extraTopOffset = topOffset
                    }
                    axisRight.isEnabled = item.rightYAxisEnabled
                    setDrawGridBackground(false)
                    description = null
                    legend.isEnabled = item.showLegend
                    setTouchEnabled(userInteractionEnabled)
                    data = it
                    // The line chart always uses a fixed 0–100 scale on both Y axes, whatever its
                    // data holds.
                    axisLeft.axisMinimum = 0F
                    axisRight.axisMinimum = 0F
                    axisLeft.axisMaximum = 100F
                    axisRight.axisMaximum = 100F
                }
            } else {
                getImagePlaceholder()
            }
        }
    }

    private fun fillCharWithBarData(item: ConsistencyAdapter.ConsistencyItemObject) {

        item.barData?.let {
            mapBarData[item.title] = it
            chartsMap[item.title] = if (it.entryCount > 0) {
                BarChart(context).apply {
                    it.dataSets.forEach { dataSet ->
                        dataSet.setDrawValues(true)
                    }

                    xAxis.apply {
                        valueFormatter = ConsistencyXAxisLabelFormatter(item.xLabels)
                        position = XAxis.XAxisPosition.BOTTOM
                        granularity = 1F
                        this.setDrawGridLines(false)
                    }

                    // The 0–100 range is applied only on request; otherwise the chart scales the
                    // axes from its data.
                    if (item.yAxisPercentRange) {
                        this.axisLeft.axisMaximum = 100F
                        this.axisLeft.axisMinimum = 0F
                        this.axisRight.axisMaximum = 100F
                        this.axisRight.axisMinimum = 0F
                    }

                    // The second argument forces exactly six evenly spaced labels on each Y axis.
                    axisLeft.setLabelCount(6, true)
                    axisRight.setLabelCount(6, true)
                    axisRight.isEnabled = item.rightYAxisEnabled

                    var numKinesForXAxisLabels = getNumKinesForXAxisLabels(item.xLabels)
                    if (item.multilineLables) {
                        setXAxisRenderer(MultiLineXAxisRenderer(
                                viewPortHandler,
                                xAxis,
                                getTransformer(YAxis.AxisDependency.LEFT)
                        ))
                    } else {
                        // Single-line labels get a flat 10 offset instead of one sized to the
                        // longest label.
                        numKinesForXAxisLabels = 10f
                    }
                    extraBottomOffset = numKinesForXAxisLabels
                    setDrawGridBackground(false)
                    description = null
                    this.legend.apply {
                        this.yOffset = 4F
                        this.isEnabled = item.showLegend
                    }
                    setTouchEnabled(userInteractionEnabled)
                    extraTopOffset = topOffset
                    this.data = it
                    this.data.isHighlightEnabled = false
                    // No more than six X units are visible at once; wider data has to be scrolled,
                    // and only if touch is enabled.
                    setVisibleXRangeMaximum(6f)

                    // The group width is count × (0.30 + 0.02) + 0.04, so with three data sets
                    // each group spans exactly 1.0 and five labels give axisMaximum 5. groupBars
                    // has to run after barWidth is set and starts the groups at x = 0, so the
                    // centered labels fall in the middle of each group.
                    if (item.isGroupBars) {
                        this.xAxis.setCenterAxisLabels(true)
                        val groupCount = item.xLabels?.size ?: 0
                        this.barData.barWidth = 0.30f

                        this.xAxis.axisMinimum = 0F
                        this.xAxis.axisMaximum = 0F + this.barData.getGroupWidth(0.04f, 0.02f) * groupCount
                        this.groupBars(0f, 0.04f, 0.02f)
                    }
                }
            } else {
                getImagePlaceholder()
            }
        }
    }

    private fun fillChartWithRadarData(item: ConsistencyAdapter.ConsistencyItemObject) {
        Log.e("TAG","radar Data size")
        item.radarData?.let {
            Log.e("TAG","radar Data size "+ it.labels.size)
            mapRadarData[item.title] = it
            chartsMap[item.title] = if (it.entryCount > 0) {
                RadarChart(context).apply {
                    it.dataSets.forEach { dataSet ->
                        dataSet.setDrawFilled(true)
                    }

                    xAxis.apply {
                        valueFormatter = ConsistencyXAxisLabelFormatter(it.labels)
                    }

                    // The maximum is 10% above the largest value, so 80 gives 88 and the polygon
                    // never touches the outer web ring.
                    yAxis.apply {
                        setLabelCount(it.labels.size, false)
                        axisMinimum = 0F
                        axisMaximum = 1.1f * it.yMax
                        setDrawLabels(false)
                    }

                    description = null
                    setTouchEnabled(userInteractionEnabled)
                    // Rotation follows the same flag as touch, so a read-only view cannot be spun
                    // either.
                    isRotationEnabled = userInteractionEnabled
                    legend.isEnabled = false
                    extraTopOffset = topOffset
                    data = it
                }
            } else {
                getImagePlaceholder()
            }
        }
    }

    // Returns a new centered, wrap-content image on each call, because one View instance can have
    // only one parent.
    fun getImagePlaceholder(): AppCompatImageView {
        return AppCompatImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }

            setImageResource(R.drawable.ic_empty_diagram_placeholder)
        }
    }

    // Returns the character count of the longest label plus 10, so labels of up to 7 characters
    // give 17f; null or empty labels give 10f. The result is used as the chart's
    // extraBottomOffset.
    fun getNumKinesForXAxisLabels(labels: List<String>?): Float {
        var longestLabel = ""
        labels?.forEach {
            if (it.length > longestLabel.length)
                longestLabel = it
        }
        return (longestLabel.length * 10).div(10).toFloat() + 10F
    }
}
