/*
 * Shows the per-model training statistics screen, reading everything from the shared
 * StatCalculator for the model named in the fragment arguments. onViewCreated builds two
 * RecyclerViews: a horizontal, snapping strip of overview cards and a vertical list of top
 * feedbacks followed by chart sections. Every time calcDataFetched notifies, displayStats rebuilds
 * each section from fresh calculator queries. The chart sections are kept in four nullable fields
 * and pushed to the list adapter together, so sections that are not built yet are simply left out.
 * Tapping a chart's zoom control opens one reused full-screen dialog with that section's data.
 */
package com.privaria.golfer.ui.statistics.training_details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.privaria.golfer.R
import com.privaria.golfer.Shared
import com.privaria.golfer.statistics.FeedbackConsistencyType
import com.privaria.golfer.statistics.FeedbackType
import com.privaria.golfer.statistics.StatCalculator
import com.privaria.golfer.statistics.SwingAverageTempo
import com.privaria.golfer.statistics.SwingConsistencies
import com.privaria.golfer.statistics.SwingFeedbackCategoryConsistencies
import com.privaria.golfer.statistics.SwingFeedbackConsistencyPerSession
import com.privaria.golfer.statistics.getSwingBallDistribution
import com.privaria.golfer.statistics.getSwingFeedbackConsistency
import com.privaria.golfer.statistics.getSwingFeedbackConsistencyPerSession
import com.privaria.golfer.statistics.getSwingTempoStats
import com.privaria.golfer.statistics.getSwingTopFeedbacks
import com.privaria.golfer.statistics.TopFeedbacks
import com.privaria.golfer.ui.activity.ToolbarActivity
import com.privaria.golfer.ui.statistics.FullScreenDialogFragment
import com.privaria.golfer.ui.statistics.lifetime.adapter.ConsistencyAdapter
import com.privaria.golfer.ui.statistics.lifetime.adapter.TopFeedBacksAdapter
import com.privaria.golfer.ui.statistics.training_details.adapter.TrainingDetailsConsistencyAdapter
import com.privaria.golfer.ui.statistics.training_details.adapter.TrainingDetailsTempoConsistencyAdapter
import com.privaria.golfer.utils.Constants
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.DefaultValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

import java.util.ArrayList
import java.util.Locale

import kotlin.random.Random

/**
 * Hosted by a ToolbarActivity, whose toolbar it hides while resumed; the arguments are expected to
 * come from buildArgs.
 */
class TrainingDetailsFragment : Fragment() {

    private val statCalculator: StatCalculator = Shared.statCalculator
    /**
     * Filled from the arguments in onViewCreated and passed to every StatCalculator query, so it
     * must be set before the first displayStats call.
     */
    private var modelName = ""
    /**
     * A single dialog instance is reused for every zoom tap, which is why showBottomSheetDialog
     * checks isAdded before showing it.
     */
    private var fullScreenDialog = FullScreenDialogFragment()
    /**
     * These four hold the chart sections for the vertical list; each stays null until its display
     * method has run, and updateConsistencyAdapter skips the null ones.
     */
    private var feedBackConsistencyList: ConsistencyAdapter.ConsistencyObject? = null
    private var averageSwingTiming: ConsistencyAdapter.ConsistencyObject? = null
    private var tempoConsistencyOverSession: ConsistencyAdapter.ConsistencyObject? = null
    private var consistencyOverSession: ConsistencyAdapter.ConsistencyObject? = null
    /**
     * The adapters are lateinit because they are created in onViewCreated; displayStats relies on
     * them already existing.
     */
    private lateinit var topFeedBacksAdapter: TopFeedBacksAdapter
    private lateinit var trainingDetailsTempoConsistencyAdapter: TrainingDetailsTempoConsistencyAdapter
    private lateinit var trainingDetailsConsistencyAdapter: TrainingDetailsConsistencyAdapter
    private lateinit var consistencyAdapter: ConsistencyAdapter

    /**
     * Picks the colour and legend of a tempo bar set: LOW is drawn from the fastest timing, AVE
     * from the average and TOP from the slowest.
     */
    enum class TempoValue { LOW, AVE, TOP }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
        inflater.inflate(R.layout.fragment_training_details, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Missing arguments or missing keys both end up as an empty string, so the queries below
        // still run, using "" as the model name.
        val createdTime = arguments?.getString(modelTimeStampKey, "") ?: ""
        modelName = arguments?.getString(modelNameBundleKey, "") ?: ""

        // The observer is registered before the adapters are assigned. This holds because LiveData
        // only calls observers once the view lifecycle is started, which happens after this method
        // returns. Using viewLifecycleOwner removes the observer when the view is destroyed, so
        // displayStats never runs against a dead view.
        statCalculator.calcDataFetched.observe(viewLifecycleOwner, Observer { displayStats() })

        setTempoConsistencyProgressBar()

        // Only the zoom action does anything; title clicks are accepted and ignored.
        val actionConsistencyListener = object :
            ConsistencyAdapter.ActionConsistencyListener {
            override fun onItemTitleClick(
                item: ConsistencyAdapter.ConsistencyObject,
                viewTitle: String
            ) {
            }

            override fun onDiagramZoomClick(
                item: ConsistencyAdapter.ConsistencyObject,
                currentSectionTitle: String
            ) {
                showBottomSheetDialog(item, currentSectionTitle)
            }
        }

        // Both overview adapters receive the model name and creation time so they can render them;
        // their numbers arrive later via updateConsistency.
        trainingDetailsTempoConsistencyAdapter =
            TrainingDetailsTempoConsistencyAdapter(modelName, createdTime)
        trainingDetailsConsistencyAdapter =
            TrainingDetailsConsistencyAdapter(modelName, createdTime)

        // The tempo card comes first and the overall consistency card second in the horizontal
        // strip.
        val concatAdapter = ConcatAdapter(
            trainingDetailsTempoConsistencyAdapter,
            trainingDetailsConsistencyAdapter
        )

        //setup recyclerView for the overview card
        requireView().findViewById<RecyclerView>(R.id.rvTrainingDetailsOverviewCard).run {
            layoutManager = LinearLayoutManager(
                requireContext(),
                LinearLayoutManager.HORIZONTAL,
                false
            )
        }

        requireView().findViewById<RecyclerView>(R.id.rvTrainingDetailsOverviewCard).adapter =
            concatAdapter
        // The snap helper centres the nearest card after a horizontal fling, so the strip settles
        // on one overview card at a time.
        val snapHelper = LinearSnapHelper()
        snapHelper.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.rvTrainingDetailsOverviewCard))

        topFeedBacksAdapter = TopFeedBacksAdapter()

        // The list starts empty; the sections are supplied later through updateSourceList once
        // statistics are available.
        val consistencyObjectList = ArrayList<ConsistencyAdapter.ConsistencyObject>()
        consistencyAdapter = ConsistencyAdapter(consistencyObjectList, actionConsistencyListener)

        // The vertical list shows the top feedbacks block above all consistency chart sections.
        val newConcatAdapter = ConcatAdapter(
            topFeedBacksAdapter,
            consistencyAdapter
        )

        //setup recyclerView for the top feedbacks and the consistency schedule card
        requireView().findViewById<RecyclerView>(R.id.rvTrainingDetails).run {
            layoutManager = LinearLayoutManager(
                requireContext()
            )
        }

        requireView().findViewById<RecyclerView>(R.id.rvTrainingDetails).adapter = newConcatAdapter
    }

    /**
     * Each call re-queries the calculator and replaces every section. The three chart methods each
     * call updateConsistencyAdapter, so the list fills step by step during one pass. It shows the
     * bar chart first, then the average timing, then the per-session charts.
     */
    private fun displayStats() {
        displayModelConsistency()
        displayTopFeedbacks()
        displayFeedbackConsistency()
        displayTempoOverSessions()
        displayConsistencyOverSessions()
    }

    /**
     * Turns the model's ball distribution into the fractions the two overview cards expect. For
     * example, totalHit 40 with greatBallsHit 10 gives 0.25, and a consistencyPercentage of 75
     * becomes 0.75. If totalHit is 0, the float divisions produce NaN (or Infinity when a count is
     * non-zero) rather than throwing.
     */
    private fun displayModelConsistency() {

        val swingBallDistribution: SwingConsistencies =
            statCalculator.getSwingBallDistribution(modelName)

        // consistencyPercentage is already a percentage and is scaled to 0..1. The other three
        // values are computed as count/total ratios.
        val consistencyPercentage = swingBallDistribution.consistencyPercentage / 100.0f
        val greatPercentage =
            swingBallDistribution.greatBallsHit / swingBallDistribution.totalHit.toFloat()
        val goodPercentage =
            swingBallDistribution.goodBallsHit / swingBallDistribution.totalHit.toFloat()
        val perfectTempoPercentage =
            swingBallDistribution.perfectTempoBallsHit / swingBallDistribution.totalHit.toFloat()

        // The tempo card gets the perfect-tempo ratio together with the raw counts, so it can show
        // both a fraction and "n of total".
        trainingDetailsTempoConsistencyAdapter.updateConsistency(
            perfectTempoPercentage,
            swingBallDistribution.perfectTempoBallsHit,
            swingBallDistribution.totalHit
        )

        trainingDetailsConsistencyAdapter.updateConsistency(
            consistencyPercentage,
            greatPercentage,
            goodPercentage,
            swingBallDistribution.perfectBallsHit,
            swingBallDistribution.totalHit
        )
    }

    /**
     * Groups the calculator's top-feedback lists by feedback category and hands them to the
     * adapter in a single update. The hash map has no ordering of its own.
     */
    private fun displayTopFeedbacks() {
        val topFeedbacks: TopFeedbacks = statCalculator.getSwingTopFeedbacks(modelName)

        val feedbackSourceMap = hashMapOf(
            FeedbackType.overall to topFeedbacks.overall,
            FeedbackType.tempo to topFeedbacks.tempo,
            FeedbackType.backswing to topFeedbacks.backswing,
            FeedbackType.downswing to topFeedbacks.downswing,
            FeedbackType.face to topFeedbacks.clubFace,
            FeedbackType.path to topFeedbacks.clubPath
        )
        topFeedBacksAdapter.updateSourceMap(feedbackSourceMap)
    }

    /**
     * Builds one bar chart with five bars, one per feedback category, and stores it as the first
     * chart section.
     */
    private fun displayFeedbackConsistency() {
        val feedbackConsistencyList: SwingFeedbackCategoryConsistencies =
            statCalculator.getSwingFeedbackConsistency(modelName)

        val titleList = ArrayList<String>()
        // Each bar's also block appends its title as the bar is created. Title index i therefore
        // labels the bar at x = i (0 = tempo … 4 = club path), and the five colours below follow
        // the same order.
        val feedbackConsistencyEntries = listOf(
            BarEntry(0f, feedbackConsistencyList.tempoPercentage.toFloat()).also {
                titleList.add(getString(R.string.feedback_tempo))
            },
            BarEntry(1f, feedbackConsistencyList.backswingPercentage.toFloat()).also {
                titleList.add(getString(R.string.feedback_backswing))
            },
            BarEntry(2f, feedbackConsistencyList.downswingPercentage.toFloat()).also {
                titleList.add(getString(R.string.feedback_downswing))
            },
            BarEntry(3f, feedbackConsistencyList.clubFacePercentage.toFloat()).also {
                titleList.add(getString(R.string.feedback_clubface))
            },
            BarEntry(4f, feedbackConsistencyList.clubPathPercentage.toFloat()).also {
                titleList.add(getString(R.string.feedback_clubpath))
            }
        )

        val feedBackConsistencyBarDataSet =
            BarDataSet(feedbackConsistencyEntries, "Data Set").apply {
                setColors(
                    ContextCompat.getColor(requireContext(), R.color.colorTempoChart),
                    ContextCompat.getColor(requireContext(), R.color.colorBackSwingChart),
                    ContextCompat.getColor(requireContext(), R.color.colorDownSwingChart),
                    ContextCompat.getColor(requireContext(), R.color.colorClubFaceChart),
                    ContextCompat.getColor(requireContext(), R.color.colorClubPathChart)
                )
                valueTextSize = Constants.chartValueTextSize
            }

        val dataSets: MutableList<IBarDataSet> = mutableListOf()
        dataSets.add(feedBackConsistencyBarDataSet)

        // The percent formatter is applied to the whole BarData, so every bar value is drawn with
        // it.
        val feedBackConsistencyBarData =
            BarData(dataSets).apply {
                setValueFormatter(Constants.percentFormatter)
            }

        // The section has a single untitled item whose section header is hidden; it carries only
        // the bar data and the category titles.
        val feedBackCategoryConsistencyObject = ConsistencyAdapter.ConsistencyObject(
            getString(R.string.feedback_consistency_title).uppercase(Locale.ROOT),
            listOf(
                ConsistencyAdapter.ConsistencyItemObject(
                    "",
                    null, feedBackConsistencyBarData, null, titleList
                ).apply { displaySection = false }
            )
        )

        // Storing the section in the field is what lets updateConsistencyAdapter include it on
        // this and every later rebuild.
        feedBackConsistencyList = feedBackCategoryConsistencyObject
        updateConsistencyAdapter()
    }

    /**
     * Rebuilds the whole section list in a fixed order: feedback consistency, average swing
     * timing, tempo over sessions, consistency over sessions. Sections still null are left out.
     * For example, after only displayFeedbackConsistency has run, the adapter receives one
     * section.
     */
    private fun updateConsistencyAdapter() {
        val consistencyAdapterList: ArrayList<ConsistencyAdapter.ConsistencyObject> = arrayListOf()

        feedBackConsistencyList?.let { consistencyAdapterList.add(it) }
        averageSwingTiming?.let { consistencyAdapterList.add(it) }
        tempoConsistencyOverSession?.let { consistencyAdapterList.add(it) }
        consistencyOverSession?.let { consistencyAdapterList.add(it) }

        consistencyAdapter.updateSourceList(consistencyAdapterList)
    }

    /**
     * Queries per-session consistency for six feedback types and turns each into a line chart.
     * Five charts go into one section and the perfect-tempo chart into its own section.
     */
    private fun displayConsistencyOverSessions() {
        val overAllFeedBackSessionEntries = ArrayList<Entry>()
        val backSwingSessionEntries = ArrayList<Entry>()
        val downSwingSessionEntries = ArrayList<Entry>()
        val clubFaceSessionEntries = ArrayList<Entry>()
        val clubPathSessionEntries = ArrayList<Entry>()
        val perfectTempoSessionEntries = ArrayList<Entry>()
        val labels = ArrayList<String>()

        val sessionConsistencyDateListOverall: ArrayList<SwingFeedbackConsistencyPerSession> =
            statCalculator.getSwingFeedbackConsistencyPerSession(
                modelName,
                FeedbackConsistencyType.overall
            )

        val sessionConsistencyDateListBackSwing: ArrayList<SwingFeedbackConsistencyPerSession> =
            statCalculator.getSwingFeedbackConsistencyPerSession(
                modelName,
                FeedbackConsistencyType.backswing
            )

        val sessionConsistencyDateListDownSwing: ArrayList<SwingFeedbackConsistencyPerSession> =
            statCalculator.getSwingFeedbackConsistencyPerSession(
                modelName,
                FeedbackConsistencyType.downswing
            )

        val sessionConsistencyDateListClubFace: ArrayList<SwingFeedbackConsistencyPerSession> =
            statCalculator.getSwingFeedbackConsistencyPerSession(
                modelName,
                FeedbackConsistencyType.face
            )

        val sessionConsistencyDateListClubPath: ArrayList<SwingFeedbackConsistencyPerSession> =
            statCalculator.getSwingFeedbackConsistencyPerSession(
                modelName,
                FeedbackConsistencyType.path
            )

        val sessionConsistencyDateListPerfectTempo: ArrayList<SwingFeedbackConsistencyPerSession> =
            statCalculator.getSwingFeedbackConsistencyPerSession(
                modelName,
                FeedbackConsistencyType.perfectTempo
            )

        // Only the overall series fills labels, so every chart here reuses the overall sessions'
        // timestamps as x-axis labels. Each x value is the entry count before adding, so three
        // sessions give x = 0, 1, 2, lining up with labels[0..2].
        sessionConsistencyDateListOverall.forEach {
            labels.add(it.timestamp)
            overAllFeedBackSessionEntries.add(
                Entry(
                    overAllFeedBackSessionEntries.size.toFloat(),
                    it.consistency.toFloat()
                )
            )
        }

        sessionConsistencyDateListBackSwing.forEach {
            backSwingSessionEntries.add(
                Entry(
                    backSwingSessionEntries.size.toFloat(),
                    it.consistency.toFloat()
                )
            )
        }

        sessionConsistencyDateListDownSwing.forEach {
            downSwingSessionEntries.add(
                Entry(
                    downSwingSessionEntries.size.toFloat(),
                    it.consistency.toFloat()
                )
            )
        }

        sessionConsistencyDateListClubFace.forEach {
            clubFaceSessionEntries.add(
                Entry(
                    clubFaceSessionEntries.size.toFloat(),
                    it.consistency.toFloat()
                )
            )
        }

        sessionConsistencyDateListClubPath.forEach {
            clubPathSessionEntries.add(
                Entry(
                    clubPathSessionEntries.size.toFloat(),
                    it.consistency.toFloat()
                )
            )
        }

        sessionConsistencyDateListPerfectTempo.forEach {
            perfectTempoSessionEntries.add(
                Entry(
                    perfectTempoSessionEntries.size.toFloat(),
                    it.consistency.toFloat()
                )
            )
        }

        // The five feedback data sets are added in a fixed order (overall, backswing, downswing,
        // face, path), and the items below read them back by index 0..4, so that order must be
        // kept.
        val lineDataSets: MutableList<ILineDataSet> = mutableListOf()
        val tempoChartLineDataSets: MutableList<ILineDataSet> = mutableListOf()
        val sessionConsistencyList: MutableList<ConsistencyAdapter.ConsistencyItemObject?> =
            mutableListOf()

        val sectionTitle =
            getString(R.string.consistency_per_session_feedback_title).uppercase(Locale.ROOT)

        lineDataSets.add(
            createLineDataSet(
                overAllFeedBackSessionEntries,
                FeedbackConsistencyType.overall
            )
        )
        lineDataSets.add(
            createLineDataSet(
                backSwingSessionEntries,
                FeedbackConsistencyType.backswing
            )
        )
        lineDataSets.add(
            createLineDataSet(
                downSwingSessionEntries,
                FeedbackConsistencyType.downswing
            )
        )
        lineDataSets.add(
            createLineDataSet(
                clubFaceSessionEntries,
                FeedbackConsistencyType.face
            )
        )
        lineDataSets.add(
            createLineDataSet(
                clubPathSessionEntries,
                FeedbackConsistencyType.path
            )
        )


        tempoChartLineDataSets.add(
            createLineDataSet(
                perfectTempoSessionEntries,
                FeedbackConsistencyType.perfectTempo
            )
        )

        // The perfect-tempo chart gets its own section, titled "tempo", but shares the section
        // title with the five-chart section built below.
        tempoConsistencyOverSession = ConsistencyAdapter.ConsistencyObject(
            sectionTitle,
            listOf(
                ConsistencyAdapter.ConsistencyItemObject(
                    getString(R.string.feedback_tempo),
                    null,
                    null, LineData(tempoChartLineDataSets), labels
                ).apply { multilineLables = true })
        )

        sessionConsistencyList.add(
            ConsistencyAdapter.ConsistencyItemObject(
                getString(R.string.feedback_overall),
                null,
                null, LineData(lineDataSets[0]), labels
            ).apply { multilineLables = true })
        sessionConsistencyList.add(
            ConsistencyAdapter.ConsistencyItemObject(
                getString(R.string.feedback_backswing),
                null,
                null, LineData(lineDataSets[1]), labels
            ).apply { multilineLables = true })
        sessionConsistencyList.add(
            ConsistencyAdapter.ConsistencyItemObject(
                getString(R.string.feedback_downswing),
                null,
                null, LineData(lineDataSets[2]), labels
            ).apply { multilineLables = true })
        sessionConsistencyList.add(
            ConsistencyAdapter.ConsistencyItemObject(
                getString(R.string.feedback_clubface),
                null,
                null, LineData(lineDataSets[3]), labels
            ).apply { multilineLables = true })
        sessionConsistencyList.add(
            ConsistencyAdapter.ConsistencyItemObject(
                getString(R.string.feedback_clubpath),
                null,
                null, LineData(lineDataSets[4]), labels
            ).apply { multilineLables = true })

        // sessionConsistencyList only ever receives non-null items, so filterNotNull just converts
        // it to the non-null list type the constructor takes.
        consistencyOverSession = ConsistencyAdapter.ConsistencyObject(
            sectionTitle,
            sessionConsistencyList.filterNotNull()
        )

        updateConsistencyAdapter()
    }

    /**
     * Builds grouped bar charts of fastest, average and slowest timing per session, one for
     * backswing and one for downswing. Both are stored together as the average-timing section.
     */
    private fun displayTempoOverSessions() {
        val backSwingTempoStats: ArrayList<SwingAverageTempo> =
            statCalculator.getSwingTempoStats(modelName, FeedbackType.backswing)
        val downSwingTempoStats: ArrayList<SwingAverageTempo> =
            statCalculator.getSwingTempoStats(modelName, FeedbackType.downswing)

        val averageBackSwingTimingLow = ArrayList<BarEntry>()
        val averageBackSwingTimingAve = ArrayList<BarEntry>()
        val averageBackSwingTimingTop = ArrayList<BarEntry>()

        val averageDownSwingTimingLow = ArrayList<BarEntry>()
        val averageDownSwingTimingAve = ArrayList<BarEntry>()
        val averageDownSwingTimingTop = ArrayList<BarEntry>()

        val labels = ArrayList<String>()

        // The x value counts sessions from 0, so all three bars of a session share one x and can
        // be grouped. Labels come from the backswing sessions only, and the downswing chart reuses
        // them.
        var barGraphXValueBackSwing = 0f
        backSwingTempoStats.forEach {
            labels.add(it.timestamp)
            averageBackSwingTimingLow.add(BarEntry(barGraphXValueBackSwing, it.fastest.toFloat()))
            averageBackSwingTimingAve.add(BarEntry(barGraphXValueBackSwing, it.average.toFloat()))
            averageBackSwingTimingTop.add(BarEntry(barGraphXValueBackSwing, it.slowest.toFloat()))
            barGraphXValueBackSwing += 1f
        }

        var barGraphXValueDownSwing = 0f
        downSwingTempoStats.forEach {
            averageDownSwingTimingLow.add(
                BarEntry(
                    barGraphXValueDownSwing,
                    it.fastest.toFloat()
                )
            )
            averageDownSwingTimingAve.add(
                BarEntry(
                    barGraphXValueDownSwing,
                    it.average.toFloat()
                )
            )
            averageDownSwingTimingTop.add(
                BarEntry(
                    barGraphXValueDownSwing,
                    it.slowest.toFloat()
                )
            )
            barGraphXValueDownSwing += 1f
        }

        val swingTimingConsistencyObjectTitle = getString(R.string.average_title)

        val barDataSetsBS: ArrayList<IBarDataSet> = arrayListOf()
        barDataSetsBS.add(createTempoBarDataSet(averageBackSwingTimingLow, TempoValue.LOW))
        barDataSetsBS.add(createTempoBarDataSet(averageBackSwingTimingAve, TempoValue.AVE))
        barDataSetsBS.add(createTempoBarDataSet(averageBackSwingTimingTop, TempoValue.TOP))

        // These timing values are not percentages, so the percent y-axis range is turned off. A
        // legend is shown so the three colours can be told apart.
        val backSwingTimingConsistencyItemObject = listOf(
            ConsistencyAdapter.ConsistencyItemObject(
                getString(R.string.feedback_backswing),
                null, BarData(barDataSetsBS), null, labels
            ).apply {
                showLegend = true
                isGroupBars = true
                multilineLables = true
                yAxisPercentRange = false
            },
        )

        val barDataSetsDS: ArrayList<IBarDataSet> = arrayListOf()
        barDataSetsDS.add(createTempoBarDataSet(averageDownSwingTimingLow, TempoValue.LOW))
        barDataSetsDS.add(createTempoBarDataSet(averageDownSwingTimingAve, TempoValue.AVE))
        barDataSetsDS.add(createTempoBarDataSet(averageDownSwingTimingTop, TempoValue.TOP))

        val downSwingTimingConsistencyItemObject = listOf(
            ConsistencyAdapter.ConsistencyItemObject(
                getString(R.string.feedback_downswing),
                null,
                BarData(barDataSetsDS), null,
                labels
            ).apply {
                showLegend = true
                isGroupBars = true
                multilineLables = true
                yAxisPercentRange = false
            }
        )

        // Only the first element of each one-item list is used, giving a section with the
        // backswing chart followed by the downswing chart.
        averageSwingTiming = ConsistencyAdapter.ConsistencyObject(
            swingTimingConsistencyObjectTitle.uppercase(Locale.ROOT),
            listOf(backSwingTimingConsistencyItemObject[0], downSwingTimingConsistencyItemObject[0])
        )

        updateConsistencyAdapter()
    }

    /**
     * Sets the colour and legend text for one tempo series. The values keep two decimals because
     * they are timings rather than percentages.
     */
    private fun createTempoBarDataSet(
        yVals: List<BarEntry?>?,
        barDataType: TempoValue
    ): BarDataSet {
        var color: Int
        var legendName: String

        // The when covers every TempoValue, so both vars are definitely assigned before use.
        when (barDataType) {
            TempoValue.LOW -> {
                color = R.color.colorBackSwingChart
                legendName = "Fastest"
            }
            TempoValue.AVE -> {
                color = R.color.colorClubPathChart
                legendName = "Average"
            }
            TempoValue.TOP -> {
                color = R.color.colorClubFaceChart
                legendName = "Slowest"
            }
        }

        return BarDataSet(yVals, legendName).apply {
            this.color = ContextCompat.getColor(requireContext(), color)
            valueFormatter = DefaultValueFormatter(2)
            valueTextSize = Constants.chartValueTextSize
            setDrawIcons(false)
        }
    }

    /**
     * Gives every feedback consistency line its category colour and legend name, and formats its
     * points with the percent formatter.
     */
    private fun createLineDataSet(
        yVals: List<Entry?>?,
        feedbackType: FeedbackConsistencyType
    ): LineDataSet {
        var lineName: Int
        val lineColor: Int

        when (feedbackType) {
            FeedbackConsistencyType.overall -> {
                lineColor = R.color.colorOverallChart
                lineName = R.string.feedback_overall
            }
            FeedbackConsistencyType.backswing -> {
                lineColor = R.color.colorBackSwingChart
                lineName = R.string.feedback_backswing
            }
            FeedbackConsistencyType.downswing -> {
                lineColor = R.color.colorDownSwingChart
                lineName = R.string.feedback_downswing
            }
            FeedbackConsistencyType.face -> {
                lineColor = R.color.colorClubFaceChart
                lineName = R.string.feedback_clubface
            }
            FeedbackConsistencyType.path -> {
                lineColor = R.color.colorClubPathChart
                lineName = R.string.feedback_clubpath
            }
            // Perfect tempo and tempo reuse the overall colour and legend name, so the tempo
            // section's line shows the overall legend text.
            FeedbackConsistencyType.perfectTempo, FeedbackConsistencyType.tempo -> {
                lineColor = R.color.colorOverallChart
                lineName = R.string.feedback_overall
            }
        }
        // The point circles and their holes use the line colour, so each point reads as a solid
        // dot of the series colour.
        return LineDataSet(yVals, getString(lineName)).apply {
            valueFormatter = Constants.percentFormatter
            color = ContextCompat.getColor(requireContext(), lineColor)
            circleHoleColor = ContextCompat.getColor(requireContext(), lineColor)
            setCircleColor(ContextCompat.getColor(requireContext(), lineColor))
            lineWidth = 2f
            valueTextSize = Constants.chartValueTextSize
            setDrawIcons(false)
        }
    }

    /**
     * Hides the host toolbar while this screen is in front. The cast throws if the host is not a
     * ToolbarActivity, and a null activity is skipped.
     */
    override fun onResume() {
        super.onResume()
        (activity as ToolbarActivity?)?.setToolbarVisible(false)
    }

    /**
     * The toolbar is restored in onStop rather than onPause, so it stays hidden while this screen
     * is only partly covered.
     */
    override fun onStop() {
        super.onStop()
        (activity as ToolbarActivity?)?.setToolbarVisible(true)
    }

    /**
     * Opens the shared full-screen dialog with the tapped section and its title.
     */
    private fun showBottomSheetDialog(
        item: ConsistencyAdapter.ConsistencyObject,
        currentSectionTitle: String
    ) {
        // A second tap while the shared dialog is still added would add it again and crash.
        if (fullScreenDialog.isAdded) return
        // Turns on the right y-axis for each chart of the passed section itself, not a copy,
        // before the dialog gets it.
        for (listItem in item.itemList) {
            listItem.rightYAxisEnabled = true
        }

        fullScreenDialog.setChartData(item, currentSectionTitle)
        // The dialog is attached to childFragmentManager, so it belongs to this fragment rather
        // than the activity.
        fullScreenDialog.show(childFragmentManager, "trainingDetailsDialog")
    }

    //not used
    private fun assembleEncouragementMessages(): ArrayList<ArrayList<String>> {
        // Index 0..4 maps to the twenty, forty, sixty, eighty and hundred percent message lists,
        // in that order. getEncouragementMessage depends on that ordering.
        val encouragementMessageWrapper = ArrayList<ArrayList<String>>()
        encouragementMessageWrapper.add(Constants.twentyPercentMessages)
        encouragementMessageWrapper.add(Constants.fortyPercentMessages)
        encouragementMessageWrapper.add(Constants.sixtyPercentMessages)
        encouragementMessageWrapper.add(Constants.eightyPercentMessages)
        encouragementMessageWrapper.add(Constants.hundredPercentMessages)

        return encouragementMessageWrapper
    }

    /**
     * Picks a random message from the list whose bucket contains the consistency value.
     */
    private fun getEncouragementMessage(
        messages: ArrayList<ArrayList<String>>,
        consistency: Int
    ): String {
        // With five lists, chunkSize is 20. A consistency of 45 gives 45 / 20 = 2, the
        // sixty-percent list, and 99 gives 4. An empty outer list makes this integer division
        // throw ArithmeticException.
        val chunkSize = 100 / messages.size

        var result = consistency.div(chunkSize)

        // 100 / 20 would be index 5, one past the end, so a full score is clamped to the last
        // list.
        if (consistency == 100) {
            result = messages.size.minus(1)
        }
        val messageListForPercentage = messages[result]
        // random throws NoSuchElementException if the chosen inner list is empty.
        return messageListForPercentage.random(Random)
    }

    private fun setTempoConsistencyProgressBar() {
    }


    /**
     * The three keys are shared by buildArgs, which writes them, and onViewCreated, which reads
     * the name and timestamp.
     */
    companion object {

        const val modelNameBundleKey = "modelNameInArgs"
        const val modelTimeStampKey = "modelTimeInArgs"
        const val modelIdBundleKey = "modelIdInArgs"

        /**
         * Copies the model's id, creation time and name into a new Bundle, to be set as this
         * fragment's arguments.
         */
        fun buildArgs(trainingModel: TrainingModel): Bundle {
            val args = Bundle()
            args.putString(modelIdBundleKey, trainingModel.itemId)
            args.putString(modelTimeStampKey, trainingModel.createdTime)
            args.putString(modelNameBundleKey, trainingModel.modelName)
            return args
        }
    }
}
