/*
 * Shows a player's lifetime swing statistics in one RecyclerView: a top-feedbacks block followed
 * by consistency chart sections. When the shared calculator's calcDataFetched LiveData emits, the
 * fragment switches between the list and an empty-state layout, then rebuilds every section from
 * the calculator's lifetime queries. Each per-club or per-swing query becomes lists of name/value
 * points, then MPAndroidChart BarData (full, plus a shortened preview when needed), wrapped in
 * ConsistencyAdapter section objects. Four nullable fields keep the latest built sections, and
 * each rebuild pushes the non-null ones to the adapter in a fixed order. Tapping a chart's zoom
 * opens one reused full-screen dialog with the whole section.
 */
package com.privaria.golfer.ui.statistics.lifetime

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.annotation.RequiresApi
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.privaria.golfer.R
import com.privaria.golfer.Shared
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.statistics.FeedbackType
import com.privaria.golfer.statistics.getLifetimeConsistencyPerClub
import com.privaria.golfer.statistics.getLifetimeConsistencyPerSwing
import com.privaria.golfer.statistics.getLifetimeTopFeedbacks
import com.privaria.golfer.statistics.StatCalculator
import com.privaria.golfer.ui.calibration.CalibrationFragment
import com.privaria.golfer.ui.statistics.FullScreenDialogFragment
import com.privaria.golfer.ui.statistics.lifetime.adapter.ConsistencyAdapter
import com.privaria.golfer.ui.statistics.lifetime.adapter.TopFeedBacksAdapter
import com.privaria.golfer.utils.Constants
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry

import java.util.Locale

class FragmentLifetime : BaseFragment() {

    /**
     * Taken from Shared when the fragment is constructed; all lifetime queries and the
     * calcDataFetched signal come from this one object, which the fragment reads but never
     * replaces.
     */
    val statCalculator: StatCalculator = Shared.statCalculator

    /**
     * Assigned in onViewCreated; updateConsistencyAdapter uses it, so it must not run before the
     * view is set up.
     */
    private lateinit var consistencyAdapter: ConsistencyAdapter


    /**
     * These four fields hold the most recently built section of each kind. Each stays null until
     * its display method first runs, and updateConsistencyAdapter skips null ones, so sections
     * appear as they are built.
     */
    private var consistencyPerClubList: ConsistencyAdapter.ConsistencyObject? = null
    private var consistencyPerModelList: ConsistencyAdapter.ConsistencyObject? = null
    private var tempoConsistencyPerClubList: ConsistencyAdapter.ConsistencyObject? = null
    private var tempoConsistencyPerModelList: ConsistencyAdapter.ConsistencyObject? = null


    /**
     * One bar: its x-axis label and its height. The Int constructor only widens the value to
     * Float, so integer percentages can be passed unchanged.
     */
    class BarChartDataPoints(val name: String, val value: Float) { constructor(name: String, value: Int) : this(name, value.toFloat()) }


    /**
     * Placed first in the ConcatAdapter, so its rows sit above every consistency section.
     */
    private lateinit var topFeedBacksAdapter: TopFeedBacksAdapter

    /**
     * A single dialog instance is reused for every zoom tap; showBottomSheetDialog checks isAdded
     * before showing it again.
     */
    private var fullScreenDialog = FullScreenDialogFragment()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_lifetime, container, false)
    }


    /**
     * Registers the data observer, builds the adapters and wires the button. The observer can be
     * registered before the lateinit adapters are assigned because LiveData delivers values only
     * once the view lifecycle is at least STARTED, which is after this method returns.
     */
    @SuppressLint("NotifyDataSetChanged")
    @RequiresApi(Build.VERSION_CODES.M)
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)



        // The empty-state message takes Constants.requiredSwingsForStats as its format argument,
        // so changing that constant changes the text too.
        requireView().findViewById<AppCompatTextView>(R.id.tvEmptySectionText).text =
            getString(
                R.string.once_you_have_completed_nm,
                Constants.requiredSwingsForStats
            )

        // The emitted value is ignored and used only as a signal; every emission while the view is
        // active re-runs the whole rebuild.
        statCalculator.calcDataFetched.observe(viewLifecycleOwner) {

            // Only the per-club consistency list decides emptiness: if it is empty the whole list
            // is hidden, even when other queries return data.
            val consistencyPerClubs = statCalculator.getLifetimeConsistencyPerClub()
            val hasItems = consistencyPerClubs.isNotEmpty()

            requireView().findViewById<RecyclerView>(R.id.rvLifeTime).isVisible = hasItems
            requireView().findViewById<ConstraintLayout>(R.id.layoutLifetimeEmpty).isVisible =
                !hasItems
            // The progress bar is hidden on the first emission and nothing here shows it again.
            requireView().findViewById<ProgressBar>(R.id.progressBar).isVisible = false

            // Runs even when the list is hidden, so the adapters are already filled if the list
            // later becomes visible.
            displayStats()

        }

        val actionConsistencyListener: ConsistencyAdapter.ActionConsistencyListener =
            object : ConsistencyAdapter.ActionConsistencyListener {
                // Title taps are accepted but do nothing.
                override fun onItemTitleClick(
                    item: ConsistencyAdapter.ConsistencyObject,
                    viewTitle: String
                ) {

                }

                // The section passed here goes to showBottomSheetDialog, which changes its items
                // before showing them.
                override fun onDiagramZoomClick(
                    item: ConsistencyAdapter.ConsistencyObject,
                    currentSectionTitle: String
                ) {
                    showBottomSheetDialog(
                        item,
                        currentSectionTitle
                    )
                }
            }


        topFeedBacksAdapter = TopFeedBacksAdapter()

        consistencyAdapter = ConsistencyAdapter(
            mutableListOf(),
            actionConsistencyListener
        )

        // Adapter order fixes screen order: all top-feedback rows, then the consistency sections.
        val concatAdapter = ConcatAdapter(
            topFeedBacksAdapter,
            consistencyAdapter
        )

        requireView().findViewById<RecyclerView>(R.id.rvLifeTime).layoutManager =
            LinearLayoutManager(requireContext())

        requireView().findViewById<RecyclerView>(R.id.rvLifeTime).adapter =
            concatAdapter

        //Start create new swings
        requireView().findViewById<AppCompatButton>(R.id.btnCreateNewSwings).also {
            // Opens calibration through the toCalibrate action, passing swingSetupFragment's id
            // via CalibrationFragment.buildArgs.
            it.setOnClickListener {
                findNavController().navigate(
                    R.id.toCalibrate,
                    CalibrationFragment.buildArgs(R.id.swingSetupFragment)
                )
            }
        }

    }


    /**
     * Top feedbacks first, then four consistency builders. Each builder calls
     * updateConsistencyAdapter itself, so one pass updates the consistency adapter four times; the
     * on-screen order of sections comes from updateConsistencyAdapter, not from this call order.
     */
    private fun displayStats() {
        displayTopFeedbacks()
        displayConsistencyPerClub()
        displayConsistencyPerModel()
        displayTempConsistencyPerClub()
        displayTempConsistencyPerModel()
    }


    /**
     * Maps each FeedbackType to the matching field of the lifetime result and hands the whole map
     * to the adapter in one call.
     */
    private fun displayTopFeedbacks() {

        val lifeTopFeedbacks = statCalculator.getLifetimeTopFeedbacks()
        // face and path take the clubFace and clubPath fields. A HashMap keeps no insertion order,
        // so this listing does not set the order rows appear in.
        val feedbackMap = hashMapOf(
            FeedbackType.overall to lifeTopFeedbacks.overall,
            FeedbackType.tempo to lifeTopFeedbacks.tempo,
            FeedbackType.backswing to lifeTopFeedbacks.backswing,
            FeedbackType.downswing to lifeTopFeedbacks.downswing,
            FeedbackType.face to lifeTopFeedbacks.clubFace,
            FeedbackType.path to lifeTopFeedbacks.clubPath
        )

        topFeedBacksAdapter.updateSourceMap(feedbackMap)

    }


    /**
     * Turns each per-club record into one bar in six parallel lists, one list per metric, keeping
     * the calculator's club order. For example, clubs A (overall 80) and B (overall 60) give the
     * overall list [(A, 80), (B, 60)] and bars at x 0 and 1.
     */
    private fun displayConsistencyPerClub() {
        val lifeTimeConsistencyPerClub = statCalculator.getLifetimeConsistencyPerClub()

        val lifetimeDataSetOverallPerClub = mutableListOf<BarChartDataPoints>()
        val lifetimeDataSetTempoPerClub = mutableListOf<BarChartDataPoints>()
        val lifetimeDataSetBackswingPerClub = mutableListOf<BarChartDataPoints>()
        val lifetimeDataSetDownswingPerClub = mutableListOf<BarChartDataPoints>()
        val lifetimeDataSetClubFacePerClub = mutableListOf<BarChartDataPoints>()
        val lifetimeDataSetClubPathPerClub = mutableListOf<BarChartDataPoints>()

        lifeTimeConsistencyPerClub.forEach {
            lifetimeDataSetOverallPerClub.add(
                BarChartDataPoints(
                    it.club,
                    it.overallPercentage
                )
            )
            lifetimeDataSetTempoPerClub.add(BarChartDataPoints(it.club, it.tempoPercentage))
            lifetimeDataSetBackswingPerClub.add(
                BarChartDataPoints(
                    it.club,
                    it.backswingPercentage
                )
            )
            lifetimeDataSetDownswingPerClub.add(
                BarChartDataPoints(
                    it.club,
                    it.downswingPercentage
                )
            )
            lifetimeDataSetClubFacePerClub.add(BarChartDataPoints(it.club, it.clubFacePercentage))
            lifetimeDataSetClubPathPerClub.add(BarChartDataPoints(it.club, it.clubPathPercentage))
        }



        // The same section title labels all six data sets and, uppercased, heads the section.
        val title = getString(R.string.consistency_per_club)

        val consistencyItemOverallPerClubs = buildChartDataFromEntries(
            data = lifetimeDataSetOverallPerClub,
            dataSetTitle = title,
            title = getString(R.string.feedback_overall)
        )


        val consistencyItemTempoPerClubs = buildChartDataFromEntries(
            data = lifetimeDataSetTempoPerClub,
            dataSetTitle = title,
            title = getString(R.string.feedback_tempo)
        )

        val consistencyItemBackswingPerClubs = buildChartDataFromEntries(
            data = lifetimeDataSetBackswingPerClub,
            dataSetTitle = title,
            title = getString(R.string.feedback_backswing)
        )

        val consistencyItemDownswingPerClubs = buildChartDataFromEntries(
            data = lifetimeDataSetDownswingPerClub,
            dataSetTitle = title,
            title = getString(R.string.feedback_downswing)
        )

        val consistencyItemClubfacePerClubs = buildChartDataFromEntries(
            data = lifetimeDataSetClubFacePerClub,
            dataSetTitle = title,
            title = getString(R.string.feedback_clubface)
        )

        val consistencyItemClubpathPerClubs = buildChartDataFromEntries(
            data = lifetimeDataSetClubPathPerClub,
            dataSetTitle = title,
            title = getString(R.string.feedback_clubpath)
        )

        // Items are stored in a fixed order: overall, tempo, backswing, downswing, clubface,
        // clubpath.
        consistencyPerClubList = ConsistencyAdapter.ConsistencyObject(
            title.uppercase(Locale.ROOT),
            listOf(
                consistencyItemOverallPerClubs,
                consistencyItemTempoPerClubs,
                consistencyItemBackswingPerClubs,
                consistencyItemDownswingPerClubs,
                consistencyItemClubfacePerClubs,
                consistencyItemClubpathPerClubs
            )
        )
        updateConsistencyAdapter()
    }


    /**
     * Builds one chart item from ordered points. Each point becomes a BarEntry at x equal to its
     * position, with its name as the entry's data and as an x-label at the same index. The first
     * Constants.lifetimeBarChartPreviewCount entries also go into a preview list; a preview data
     * set exists only when there are more points than that. With a count of 3 and 5 points, bars
     * sit at x 0 to 4 and the preview holds x 0 to 2; with 3 points no preview is built.
     */
    private fun buildChartDataFromEntries(
        data: MutableList<BarChartDataPoints>,
        dataSetTitle: String = "",
        title: String
    ): ConsistencyAdapter.ConsistencyItemObject {
        val verticalLabels = mutableListOf<String>()
        val entries = mutableListOf<BarEntry>()
        val previewEntries = mutableListOf<BarEntry>()
        var barDataSet: BarDataSet? = null
        var previewDataSet: BarDataSet? = null
        // Empty input leaves both data sets null, so the item gets null barData, no preview and no
        // labels.
        if (data.size > 0) {

            data.forEachIndexed { index, barChartDataPoints ->

                val entry = BarEntry(
                    entries.size.toFloat(),
                    barChartDataPoints.value,
                    barChartDataPoints.name
                )
                entries.add(entry)
                // The preview reuses the same BarEntry objects as the full list rather than
                // copies.
                if (previewEntries.size < Constants.lifetimeBarChartPreviewCount) {
                    previewEntries.add(entry)
                }
                verticalLabels.add(barChartDataPoints.name)
            }

            if (entries.isNotEmpty()) {
                barDataSet =
                    BarDataSet(
                        entries,
                        dataSetTitle
                    )
                // A shortened preview is only built when there are more bars than it holds
                if (entries.size > previewEntries.size) {
                    previewDataSet = BarDataSet(
                        previewEntries,
                        dataSetTitle
                    )
                }
            }
        }

        // xLabels run in the same order as the x positions, so label i names the bar at x = i.
        val consistencyItemObject = ConsistencyAdapter.ConsistencyItemObject(
            title,
            barData = lifeTimeBarData(barDataSet, title),
            xLabels = verticalLabels
        )

        // previewBarData is set only when a shortened preview exists.
        if (previewDataSet != null) {
            consistencyItemObject.apply {
                previewBarData = lifeTimeBarData(previewDataSet, title)
            }
        }
        return consistencyItemObject
    }


    /**
     * Styles a data set and wraps it in BarData; null input gives null. The colour is picked by
     * comparing the item title with the localized feedback strings, so a title that matches none
     * of them, such as the empty title from displayTempConsistencyPerClub or the perfect-tempo
     * title, falls through to colorPerfectTempoChart.
     */
    private fun lifeTimeBarData(barDataSet: BarDataSet?, title: String): BarData? {
        if (barDataSet != null) {
            barDataSet.valueTextSize = Constants.chartValueTextSize
            if (title == getString(R.string.feedback_overall)) {
                barDataSet.setColors(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorOverallChart
                    )
                )
            } else if (title == getString(R.string.feedback_tempo)) {
                barDataSet.setColors(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorTempoChart
                    )
                )
            } else if (title == getString(R.string.feedback_backswing)) {
                barDataSet.setColors(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorBackSwingChart
                    )
                )
            } else if (title == getString(R.string.feedback_downswing)) {
                barDataSet.setColors(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorDownSwingChart
                    )
                )
            } else if (title == getString(R.string.feedback_clubface)) {
                barDataSet.setColors(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorClubFaceChart
                    )
                )
            } else if (title == getString(R.string.feedback_clubpath)) {
                barDataSet.setColors(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorClubPathChart
                    )
                )
            } else {
                barDataSet.setColors(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorPerfectTempoChart
                    )
                )
            }
            // The same call styles both the full and the preview data set, so both get identical
            // colour, text size and formatter.
            val barData = BarData(barDataSet)
            // Value labels above bars use the shared percent formatter from Constants.
            barData.setValueFormatter(Constants.percentFormatter)
            return barData
        }
        return null
    }

    /**
     * Rebuilds the section list from the four fields in a fixed order: tempo per club, tempo per
     * model, per club, per model. In one displayStats pass the adapter sees [per club], then [per
     * club, per model], then [tempo per club, per club, per model], then all four.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun updateConsistencyAdapter() {
        val adapterList = mutableListOf<ConsistencyAdapter.ConsistencyObject>()
        tempoConsistencyPerClubList?.let {
            adapterList.add(it)
        }
        tempoConsistencyPerModelList?.let {
            adapterList.add(it)
        }
        consistencyPerClubList?.let {
            adapterList.add(it)
        }
        consistencyPerModelList?.let {
            adapterList.add(it)
        }

        consistencyAdapter.updateSourceList(adapterList)
    }


    /**
     * Same shape as the per-club builder, but bars are keyed by swingName, with one pass over the
     * records for each of the six metrics.
     */
    private fun displayConsistencyPerModel() {
        val lifeTimeConsistencyPerSwing = statCalculator.getLifetimeConsistencyPerSwing()

        val lifetimeDataSetOverallPerSwing =
            mutableListOf<BarChartDataPoints>()
        val lifetimeDataSetTempoPerSwing = mutableListOf<BarChartDataPoints>()
        val lifetimeDataSetBackswingPerSwing =
            mutableListOf<BarChartDataPoints>()
        val lifetimeDataSetDownswingPerSwing =
            mutableListOf<BarChartDataPoints>()
        val lifetimeDataSetClubFacePerSwing = mutableListOf<BarChartDataPoints>()
        val lifetimeDataSetClubPathPerSwing = mutableListOf<BarChartDataPoints>()

        lifeTimeConsistencyPerSwing.forEach {
            lifetimeDataSetOverallPerSwing.add(
                BarChartDataPoints(
                    it.swingName,
                    it.overallPercentage
                )
            )
        }

        lifeTimeConsistencyPerSwing.forEach {
            lifetimeDataSetTempoPerSwing.add(
                BarChartDataPoints(
                    it.swingName,
                    it.tempoPercentage
                )
            )
        }

        lifeTimeConsistencyPerSwing.forEach {
            lifetimeDataSetBackswingPerSwing.add(
                BarChartDataPoints(
                    it.swingName,
                    it.backswingPercentage
                )
            )
        }

        lifeTimeConsistencyPerSwing.forEach {
            lifetimeDataSetDownswingPerSwing.add(
                BarChartDataPoints(
                    it.swingName,
                    it.downswingPercentage
                )
            )
        }

        lifeTimeConsistencyPerSwing.forEach {
            lifetimeDataSetClubFacePerSwing.add(
                BarChartDataPoints(
                    it.swingName,
                    it.clubFacePercentage
                )
            )
        }

        lifeTimeConsistencyPerSwing.forEach {
            lifetimeDataSetClubPathPerSwing.add(
                BarChartDataPoints(
                    it.swingName,
                    it.clubPathPercentage
                )
            )
        }

        // Uppercased with Locale.ROOT so the heading does not depend on the device locale's casing
        // rules.
        val title = getString(R.string.consistency_per_swing)

        val consistencyItemOverallPerSwing = buildChartDataFromEntries(
            data = lifetimeDataSetOverallPerSwing,
            dataSetTitle = title,
            title = getString(R.string.feedback_overall)
        )


        val consistencyItemTempoPerSwings = buildChartDataFromEntries(
            data = lifetimeDataSetTempoPerSwing,
            dataSetTitle = title,
            title = getString(R.string.feedback_tempo)
        )

        val consistencyItemBackswingPerSwings = buildChartDataFromEntries(
            data = lifetimeDataSetBackswingPerSwing,
            dataSetTitle = title,
            title = getString(R.string.feedback_backswing)
        )

        val consistencyItemDownswingPerSwings = buildChartDataFromEntries(
            data = lifetimeDataSetDownswingPerSwing,
            dataSetTitle = title,
            title = getString(R.string.feedback_downswing)
        )

        val consistencyItemClubfacePerSwings = buildChartDataFromEntries(
            data = lifetimeDataSetClubFacePerSwing,
            dataSetTitle = title,
            title = getString(R.string.feedback_clubface)
        )

        val consistencyItemClubpathPerSwings = buildChartDataFromEntries(
            data = lifetimeDataSetClubPathPerSwing,
            dataSetTitle = title,
            title = getString(R.string.feedback_clubpath)
        )

        consistencyPerModelList = ConsistencyAdapter.ConsistencyObject(
            title.uppercase(Locale.ROOT), listOf(
                consistencyItemOverallPerSwing,
                consistencyItemTempoPerSwings,
                consistencyItemBackswingPerSwings,
                consistencyItemDownswingPerSwings,
                consistencyItemClubfacePerSwings,
                consistencyItemClubpathPerSwings
            )
        )
        updateConsistencyAdapter()
    }


    /**
     * Builds a one-item section from each swing's perfectTempoConsistency value.
     */
    private fun displayTempConsistencyPerModel() {
        val lifeTimeConsistencyPerSwing = statCalculator.getLifetimeConsistencyPerSwing()

        val lifetimeDataSetTempoPerSwing = mutableListOf<BarChartDataPoints>()

        lifeTimeConsistencyPerSwing.forEach {
            lifetimeDataSetTempoPerSwing.add(
                BarChartDataPoints(
                    it.swingName,
                    it.perfectTempoConsistency
                )
            )
        }

        val title = getString(R.string.tempo_consistency_per_swing)

        val consistencyItemTempoPerSwings = buildChartDataFromEntries(
            data = lifetimeDataSetTempoPerSwing,
            dataSetTitle = title,
            title = getString(R.string.perfect_tempo_consistency)
        )

        tempoConsistencyPerModelList = ConsistencyAdapter.ConsistencyObject(
            title.uppercase(Locale.ROOT), listOf(
                consistencyItemTempoPerSwings,
            )
        )
        updateConsistencyAdapter()
    }


    /**
     * Builds a one-item section from each club's perfectTempoPercentage. The item and data-set
     * titles are empty strings, so the item shows no title and lifeTimeBarData gives it the
     * fallback colour.
     */
    private fun displayTempConsistencyPerClub() {
        val lifeTimeConsistencyPerClub = statCalculator.getLifetimeConsistencyPerClub()

        val lifetimeDataSetTempoPerClub = mutableListOf<BarChartDataPoints>()

        lifeTimeConsistencyPerClub.forEach {
            lifetimeDataSetTempoPerClub.add(
                BarChartDataPoints(
                    it.club,
                    it.perfectTempoPercentage
                )
            )
        }

        val title = getString(R.string.tempo_consistency_per_club)

        val consistencyItemTempoPerClubs = buildChartDataFromEntries(
            data = lifetimeDataSetTempoPerClub,
            dataSetTitle = "",
            title = ""
        )

        tempoConsistencyPerClubList = ConsistencyAdapter.ConsistencyObject(
            title.uppercase(Locale.ROOT), listOf(
                consistencyItemTempoPerClubs,
            )
        )
        updateConsistencyAdapter()
    }


    /**
     * Prepares a section for the full-screen dialog and shows it.
     */
    private fun showBottomSheetDialog(
        consistencyObject: ConsistencyAdapter.ConsistencyObject,
        currentSectionTitle: String
    ) {
        // A second tap while the shared dialog is still added would add it again and crash.
        if (fullScreenDialog.isAdded) return

        // Drops each item's preview so the dialog draws the full chart, and turns on the right
        // y-axis. The item objects are changed in place, so anything else holding them sees the
        // change until a rebuild creates new ones.
        consistencyObject.itemList.forEach {
            it.previewBarData = null
            it.rightYAxisEnabled = true
        }

        fullScreenDialog.setChartData(
            consistencyObject,
            currentSectionTitle,
        )

        // Shown on the child fragment manager, so the dialog belongs to this fragment.
        fullScreenDialog.show(childFragmentManager, "lifeTimeFullDialog")
    }

    /**
     * Used by BaseFragment to set the toolbar title.
     */
    override val toolbarTitleRes: Int get() {
        return R.string.statistics_title
    }

}
