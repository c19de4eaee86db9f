/*
 * Shows the statistics for a single practice session. The caller packs a SessionDetailsModel into
 * a Bundle with buildArgs. onViewCreated reads those arguments back, including the start timestamp
 * as a millisecond-precision string, and wires up two RecyclerViews: a horizontal, snapping
 * carousel of consistency cards and a vertical list of top feedbacks, feedback consistency and
 * tempo averages. Each time StatCalculator signals fetched data, displayStats queries it by the
 * session start time and pushes fresh values into every adapter.
 */
package com.privaria.golfer.ui.statistics.session_details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.privaria.golfer.R
import com.privaria.golfer.Shared
import com.privaria.golfer.statistics.FeedbackType
import com.privaria.golfer.statistics.StatCalculator
import com.privaria.golfer.statistics.getSessionBallDistribution
import com.privaria.golfer.statistics.getSessionFeedbackConsistencies
import com.privaria.golfer.statistics.getSessionTempoStats
import com.privaria.golfer.statistics.getSessionTopFeedbacks
import com.privaria.golfer.ui.activity.ToolbarActivity
import com.privaria.golfer.ui.statistics.FullScreenDialogFragment
import com.privaria.golfer.ui.statistics.lifetime.adapter.AverageAdapter
import com.privaria.golfer.ui.statistics.lifetime.adapter.AverageAdapter.AverageObject
import com.privaria.golfer.ui.statistics.lifetime.adapter.ConsistencyAdapter
import com.privaria.golfer.ui.statistics.lifetime.adapter.ConsistencyAdapter.ConsistencyItemObject
import com.privaria.golfer.ui.statistics.lifetime.adapter.ConsistencyAdapter.ConsistencyObject
import com.privaria.golfer.ui.statistics.lifetime.adapter.TopFeedBacksAdapter
import com.privaria.golfer.ui.statistics.session.adapter.SessionAdapter
import com.privaria.golfer.ui.statistics.training_details.adapter.TrainingDetailsConsistencyAdapter
import com.privaria.golfer.ui.statistics.training_details.adapter.TrainingDetailsTempoConsistencyAdapter
import com.privaria.golfer.utils.Constants
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.google.firebase.Timestamp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Needs a SessionDetailsModel-derived Bundle as arguments, and its host activity is cast to
 * ToolbarActivity in onResume and onStop.
 */
class SessionDetailsFragment : Fragment() {

    /**
     * Bundle keys shared between buildArgs and onViewCreated; the two must agree or onViewCreated
     * reads the empty-string defaults.
     */
    companion object {
        private const val modelIdBundleKey = "modelSessionIdInArgs"
        const val modelStartDateKey = "modelSessionStartDateInArgs"
        const val modelEndDateKey = "modelSessionEndDateInArgs"
        const val modelNameKey = "modelNameKey"
        const val clubAndFlightKey = "clubAndFlightKey"
        const val sessionTitleKey = "sessionTitleKey"
        const val sessionStartTimestampKey = "sessionStartTimestampKey"

        /**
         * Stores every model field as a string; the Timestamp is flattened through
         * createTimestampString so onViewCreated can parse it back with the same pattern.
         */
        fun buildArgs(sessionModel: SessionDetailsModel): Bundle {
            val args = Bundle()
            args.putString(modelIdBundleKey, sessionModel.itemId)
            args.putString(modelStartDateKey, sessionModel.startTimeStr)
            args.putString(modelEndDateKey, sessionModel.endTimeStr)
            args.putString(modelNameKey, sessionModel.modelName)
            args.putString(sessionTitleKey, sessionModel.sessionTitle)
            args.putString(sessionStartTimestampKey, createTimestampString(sessionModel.sessionStartTimestamp))
            args.putString(clubAndFlightKey, sessionModel.clubAndFlight)
            return args
        }

        /**
         * The pattern yields 17 digits (year 4, then month, day, hour, minute and second with 2
         * each, then 3 for milliseconds), so millisecond precision survives the round trip through
         * the Bundle.
         */
        private fun createTimestampString(date: Timestamp): String {
            val timestampStrFormat = "yyyyMMddHHmmssSSS"
            val timestampStrDateFormat = SimpleDateFormat(timestampStrFormat)
            return timestampStrDateFormat.format(date.toDate())
        }
    }

    /**
     * Assigned in onViewCreated before the observer is registered, so displayStats never touches
     * them uninitialised.
     */
    private lateinit var trainingDetailsConsistencyAdapter: TrainingDetailsConsistencyAdapter
    private lateinit var trainingDetailsTempoConsistencyAdapter: TrainingDetailsTempoConsistencyAdapter
    private lateinit var topFeedBacksAdapter: TopFeedBacksAdapter
    private lateinit var consistencyAdapter: ConsistencyAdapter
    private lateinit var averageAdapter: AverageAdapter

    /**
     * Every stat query below goes through this shared calculator, keyed by sessionTime.
     */
    private val statCalculator: StatCalculator = Shared.statCalculator
    //Start Time
    private var sessionTime = Timestamp.now()
    /**
     * Latest feedback consistency chart; kept so updateConsistencyAdapter can rebuild the adapter
     * list from it.
     */
    private var feedBackConsistencyList: ConsistencyObject? = null
    /**
     * One dialog instance is reused for every zoom tap, which is why showBottomSheetDialog checks
     * isAdded.
     */
    private var fullScreenDialog: FullScreenDialogFragment = FullScreenDialogFragment()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_session_details, container, false)
    }

    /**
     * Uses the same pattern as the companion helper, so its output is parseable by onViewCreated.
     */
    fun createTimestampString(date: Timestamp): String {
        val formatter = SimpleDateFormat("yyyyMMddHHmmssSSS")
        return formatter.format(date.toDate())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val timestampStrFormat = "yyyyMMddHHmmssSSS"
        val timestampStrDateFormat = SimpleDateFormat(timestampStrFormat)
        // Each read falls back to an empty string both when the key is missing and when there are
        // no arguments.
        val modelId = arguments?.getString(modelIdBundleKey, "") ?: ""
        // Without arguments the current time is formatted instead, so the parse on the next line
        // still gets a string in the expected pattern.
        val sessionTimestamp = arguments?.getString(sessionStartTimestampKey, "") ?: timestampStrDateFormat.format(Date())
        // Replaces the field's default so every later stat query targets this session's start
        // time.
        sessionTime = Timestamp(timestampStrDateFormat.parse(sessionTimestamp))
        val modelSessionEndDate = arguments?.getString(modelEndDateKey, "") ?: ""
        val sessionTitle = arguments?.getString(sessionTitleKey, "") ?: ""
        val modelName = arguments?.getString(modelNameKey, "") ?: ""
        val clubAndFlight = arguments?.getString(clubAndFlightKey, "") ?: ""

        // The raw timestamp string is passed alongside the parsed Timestamp.
        val sessionObject = SessionAdapter.SessionObject(
            modelId,
            sessionTimestamp,
            modelSessionEndDate,
            clubAndFlight,
            sessionTitle,
            modelName,
            sessionTime)
        // this.view is the view just returned by onCreateView, so the non-null assertion holds
        // inside onViewCreated.
        val rvSessionDetails = this.view!!.findViewById<RecyclerView>(R.id.rvSessionDetails)
        val consistencyListener = object: ConsistencyAdapter.ActionConsistencyListener {
            // Zooming a chart opens it in the full-screen dialog, titled with the section it came
            // from.
            override fun onDiagramZoomClick(item: ConsistencyObject, currentSectionTitle: String) {
                showBottomSheetDialog(item, currentSectionTitle)
            }

            // Title taps are deliberately ignored on this screen.
            override fun onItemTitleClick(item: ConsistencyObject, viewTitle: String) {
            }
        }

        trainingDetailsConsistencyAdapter = TrainingDetailsConsistencyAdapter(sessionObject.title, sessionObject.subTitle)
        trainingDetailsTempoConsistencyAdapter = TrainingDetailsTempoConsistencyAdapter(sessionObject.title, sessionObject.subTitle)

        // Order decides card order in the carousel: the tempo card comes first, then the ball
        // consistency card.
        val concatAdapter = ConcatAdapter(trainingDetailsTempoConsistencyAdapter, trainingDetailsConsistencyAdapter)
        this.view!!.findViewById<RecyclerView>(R.id.rvTrainingDetailsOverviewCard).layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        this.view!!.findViewById<RecyclerView>(R.id.rvTrainingDetailsOverviewCard).adapter = concatAdapter
        // Snapping makes a horizontal fling settle on one card instead of stopping between two.
        val snapHelper = LinearSnapHelper()
        snapHelper.attachToRecyclerView(this.view!!.findViewById<RecyclerView>(R.id.rvTrainingDetailsOverviewCard))

        topFeedBacksAdapter = TopFeedBacksAdapter()
        // Adapters start empty and are filled only when the calculator reports data.
        consistencyAdapter = ConsistencyAdapter(arrayListOf(), consistencyListener)
        averageAdapter = AverageAdapter(arrayListOf())
        // Vertical list order: top feedbacks, then feedback consistency chart, then tempo
        // averages.
        val concatSessionAdapter = ConcatAdapter(topFeedBacksAdapter, consistencyAdapter, averageAdapter)
        rvSessionDetails.layoutManager = LinearLayoutManager(requireContext())
        rvSessionDetails.adapter = concatSessionAdapter

        // Bound to the view lifecycle, so updates stop when the view is destroyed and never reach
        // adapters of a dead view; each emission redraws all sections.
        statCalculator.calcDataFetched.observe(viewLifecycleOwner) { _ ->
            displayStats()
        }
    }

    /**
     * The four sections are independent; each queries the calculator for sessionTime and replaces
     * its adapter's contents.
     */
    private fun displayStats() {
        displaySessionConsistency()
        displayTopFeedbacks()
        displayFeedbackConsistency()
        displayTempoAverages()
    }

    private fun displaySessionConsistency() {
        // Rates are derived here as 0..1 fractions; e.g. 6 great balls out of 20 hits gives
        // greatPerc 0.3.
        val sessionConsistencies = statCalculator.getSessionBallDistribution(sessionTime)
        // consistencyPercentage comes on a 0..100 scale, so 75 becomes 0.75 to match the other
        // fractions.
        val consistencyPerc = sessionConsistencies.consistencyPercentage / 100f
        // Float division: with totalHit 0 these give NaN (0/0) or Infinity instead of throwing.
        val greatPerc = sessionConsistencies.greatBallsHit.toFloat() / sessionConsistencies.totalHit
        val goodPerc = sessionConsistencies.goodBallsHit.toFloat() / sessionConsistencies.totalHit
        val tempoPerc = sessionConsistencies.perfectTempoBallsHit.toFloat() / sessionConsistencies.totalHit

        trainingDetailsConsistencyAdapter.updateConsistency(consistencyPerc, greatPerc, goodPerc, sessionConsistencies.perfectBallsHit, sessionConsistencies.totalHit)
        trainingDetailsTempoConsistencyAdapter.updateConsistency(tempoPerc, sessionConsistencies.perfectTempoBallsHit, sessionConsistencies.totalHit)
    }

    /**
     * Maps each feedback category to its top entry so the adapter can look results up by
     * FeedbackType.
     */
    private fun displayTopFeedbacks() {
        val topFeedbacks = statCalculator.getSessionTopFeedbacks(sessionTime)
        topFeedBacksAdapter.updateSourceMap(
            hashMapOf(
                FeedbackType.overall to topFeedbacks.overall,
                FeedbackType.tempo to topFeedbacks.tempo,
                FeedbackType.backswing to topFeedbacks.backswing,
                FeedbackType.downswing to topFeedbacks.downswing,
                FeedbackType.face to topFeedbacks.clubFace,
                FeedbackType.path to topFeedbacks.clubPath)
        )
    }

    /**
     * Builds one bar chart with five bars; index, label and colour must stay in the same order for
     * a bar to match its caption.
     */
    private fun displayFeedbackConsistency() {
        val feedbackPercentages = statCalculator.getSessionFeedbackConsistencies(sessionTime)

        val feedbackConsistencyValues = ArrayList<BarEntry>()
        val barEntryYLabels = arrayListOf<String>()
        // X positions 0..4 are the indices into barEntryYLabels.
        feedbackConsistencyValues.add(BarEntry(0f, feedbackPercentages.tempoPercentage.toFloat()))
        barEntryYLabels.add(getString(R.string.feedback_tempo))
        feedbackConsistencyValues.add(BarEntry(1f, feedbackPercentages.backswingPercentage.toFloat()))
        barEntryYLabels.add(getString(R.string.feedback_backswing))
        feedbackConsistencyValues.add(BarEntry(2f, feedbackPercentages.downswingPercentage.toFloat()))
        barEntryYLabels.add(getString(R.string.feedback_downswing))
        feedbackConsistencyValues.add(BarEntry(3f, feedbackPercentages.clubFacePercentage.toFloat()))
        barEntryYLabels.add(getString(R.string.feedback_clubface))
        feedbackConsistencyValues.add(BarEntry(4f, feedbackPercentages.clubPathPercentage.toFloat()))
        barEntryYLabels.add(getString(R.string.feedback_clubpath))

        val barDataSet = BarDataSet(feedbackConsistencyValues, "Data Set")
        // Colours are applied per entry in order, so the first colour paints the tempo bar.
        barDataSet.setColors(
            ContextCompat.getColor(requireContext(), R.color.colorTempoChart),
            ContextCompat.getColor(requireContext(), R.color.colorBackSwingChart),
            ContextCompat.getColor(requireContext(), R.color.colorDownSwingChart),
            ContextCompat.getColor(requireContext(), R.color.colorClubFaceChart),
            ContextCompat.getColor(requireContext(), R.color.colorClubPathChart)
        )
        val feedbackBarChartList = ArrayList<IBarDataSet>()
        feedbackBarChartList.add(barDataSet)
        val barChartData = BarData(feedbackBarChartList)
        barChartData.setValueTextSize(Constants.chartValueTextSize)
        // The shared percent formatter is used for the values drawn above the bars.
        barChartData.setValueFormatter(Constants.percentFormatter)
        val itemList = arrayListOf(
            ConsistencyItemObject(
            "",
            barData = barChartData,
            xLabels = barEntryYLabels)
        )
        // Hides the per-item section header; the chart appears only under the ConsistencyObject
        // title.
        itemList[0].displaySection = false
        val feedbackConsists = ConsistencyObject(
            getString(R.string.feedback_consistency_title).uppercase(Locale.ROOT),
            itemList)
        // Stored first because updateConsistencyAdapter reads from this field, not from a
        // parameter.
        feedBackConsistencyList = feedbackConsists
        updateConsistencyAdapter()
    }

    private fun displayTempoAverages() {
        val tempoAvgStats = statCalculator.getSessionTempoStats(sessionTime)
        // Locale.US forces a dot as the decimal separator; 1.234 seconds becomes "1.23s".
        val backswingSec = String.format(Locale.US, "%.2fs", tempoAvgStats.backswing)
        val downswingSec = String.format(Locale.US, "%.2fs", tempoAvgStats.downswing)
        // The tempo ratio gets no unit suffix, unlike the two durations.
        val tempoRatio = String.format(Locale.US, "%.2f", tempoAvgStats.tempo)

        val averageObjectList = listOf(
            AverageObject(
                sessionTime,
                tempoRatio,
                backswingSec,
                downswingSec
            )
        )
        averageAdapter.updateSourceList(averageObjectList)
    }

    /**
     * When no chart has been built yet, the adapter receives an empty list.
     */
    private fun updateConsistencyAdapter() {
        val consistencyObjects = ArrayList<ConsistencyObject>()
        feedBackConsistencyList?.let { consistencyObjects.add(it) }
        consistencyAdapter.updateSourceList(consistencyObjects)
    }

    /**
     * The toolbar stays hidden while this screen is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        (activity as ToolbarActivity?)?.setToolbarVisible(false)
    }

    /**
     * Restores the toolbar once the screen is no longer visible.
     */
    override fun onStop() {
        super.onStop()
        (activity as ToolbarActivity?)?.setToolbarVisible(true)
    }

    private fun showBottomSheetDialog(itemObject: ConsistencyObject, currentSectionTitle: String) {
        // A second tap while the shared dialog is still added would add it again and crash.
        if (fullScreenDialog.isAdded) return
        // Show the right Y axis in the enlarged chart
        itemObject.itemList.forEach { it.rightYAxisEnabled = true }
        // This flag is set on the same objects the list adapter holds, and it stays set until the
        // next displayFeedbackConsistency builds new ones.
        fullScreenDialog.setChartData(itemObject, currentSectionTitle)
        fullScreenDialog.show(childFragmentManager, "sessionDetailsDialog")
    }

    /**
     * Index order matters: position i holds the messages for the i-th 20-percent band, which
     * getEncouragementMessage relies on.
     */
    private fun assembleEncouragementMessages(): ArrayList<ArrayList<String>> {
        val percentages = ArrayList<ArrayList<String>>()
        percentages.add(Constants.twentyPercentMessages)
        percentages.add(Constants.fortyPercentMessages)
        percentages.add(Constants.sixtyPercentMessages)
        percentages.add(Constants.eightyPercentMessages)
        percentages.add(Constants.hundredPercentMessages)
        return percentages
    }

    private fun getEncouragementMessage(messageLevels: ArrayList<ArrayList<String>>, trainingPercent: Int): String {
        // With five levels this gives 100 / 5 = 20 percent per band.
        val percentBase = 100 / messageLevels.size
        // 45 percent gives 45 / 20 = 2, the sixty-percent messages; 100 would give 5, past the
        // end, so it is mapped to the last level.
        val messageIndex: Int = if (trainingPercent == 100) messageLevels.size - 1 else trainingPercent / percentBase
        val messageList = messageLevels[messageIndex]
        // Picks uniformly at random, so repeated calls with the same percent can return different
        // messages.
        return messageList.random()
    }
}
