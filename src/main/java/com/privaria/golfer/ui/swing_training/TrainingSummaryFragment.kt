/*
 * Shows the end-of-session summary for one swing training. It reads the training and its swing
 * count from the fragment arguments. When enough swings were recorded, it shows a progress
 * indicator, asks the shared stat calculator to fetch data, and waits for calcDataFetched. It then
 * fills the ball-distribution views, the encouragement texts and five feedback-category bars, all
 * filtered by sessionTime, and hides the progress indicator. With too few swings it shows a dialog
 * instead. The toolbar is hidden while the screen is resumed and shown again on stop.
 */
package com.privaria.golfer.ui.swing_training

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.privaria.golfer.R
import com.privaria.golfer.Shared
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.data.models.TrainingUiModel
import com.privaria.golfer.repository.DataRepository
import com.privaria.golfer.statistics.SessionFeedbackCategoryConsistencies
import com.privaria.golfer.statistics.StatCalculator
import com.privaria.golfer.statistics.getSessionBallDistribution
import com.privaria.golfer.statistics.getSessionFeedbackConsistencies
import com.privaria.golfer.ui.activity.ToolbarActivity
import com.privaria.golfer.utils.Constants
import com.privaria.golfer.utils.view.TrainingProgressDetails
import com.privaria.golfer.utils.view.TrainingProgressPerfectTempoDetails
import com.google.firebase.Timestamp
import kotlin.comparisons.maxOf
import kotlin.comparisons.minOf
import kotlin.math.roundToInt
import org.koin.android.ext.android.inject
import java.util.Locale

class TrainingSummaryFragment : BaseFragment(R.layout.fragment_training_summary) {

    /**
     * Comes from Shared, not from injection. The fetch call, the calcDataFetched observer and the
     * two session extension functions all run on this one instance.
     */
    val statCalculator: StatCalculator = Shared.statCalculator
    /**
     * Starts as the construction time only as a default. prepareStats replaces it with the
     * repository's session date before any stats are read, and both display methods filter by it.
     */
    var sessionTime : Timestamp = Timestamp.now()
    val dataRepository : DataRepository by inject()

    /**
     * A Long, so the comparison with the Int swingCount and the subtraction in the dialog text are
     * both done in Long.
     */
    private val requiredSwingCount: Long = Constants.requiredSwingsForStats

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no arguments the whole block is skipped: the titles keep their layout text, and
        // neither the stats nor the dialog appear. Only the button listeners below are attached.
        arguments?.let {
            // The as? cast gives null when the key is missing or holds another type, so the titles
            // are left untouched in that case.
            val currentTraining = it.getSerializable("currentTrainingKey") as? TrainingUiModel
            currentTraining?.let { training ->
                requireView().findViewById<AppCompatTextView>(R.id.trainingSummaryTitle).text = training.trainingName
                requireView().findViewById<AppCompatTextView>(R.id.summaryPerfectTempoSummaryTitle).text = training.trainingName
            }

            // getInt returns 0 for a missing key, so a missing count is handled as zero swings.
            val swingCount = it.getInt("swingCountKey")

            // For example, with a requirement of 10 and 7 swings, this branch is skipped and the
            // dialog reports 3 more swings needed.
            if (swingCount >= requiredSwingCount) {
                setProgressVisibility(true)
                prepareStats()
            } else {
                alertNotEnoughSwings(swingCount)

            }
        }

        requireView().findViewById<ImageView>(R.id.btnTrainingSummaryBack).setOnClickListener {
            navigateBack()
        }

        // Both back arrows pop one step, while Finish below returns all the way to the swing
        // catalog.
        requireView().findViewById<ImageView>(R.id.btnSummaryPerfectTempoDetailsBack).setOnClickListener {
            navigateBack()
        }

        requireView().findViewById<AppCompatButton>(R.id.btnFinish).setOnClickListener {
            navigateBack(R.id.swingCatalogFragment)
        }
    }

    /**
     * Hiding here and restoring in onStop keeps the toolbar hidden only while this screen is in
     * front.
     */
    override fun onResume() {
        super.onResume()
        (activity as ToolbarActivity?)?.setToolbarVisible(false)
    }

    override fun onStop() {
        super.onStop()
        (activity as ToolbarActivity?)?.setToolbarVisible(true)
    }

    /**
     * sessionTime must be assigned before the observer fires, because displayStats reads it. The
     * observer is bound to the view lifecycle, so it stops delivering once the view is destroyed.
     */
    private fun prepareStats() {
        sessionTime = Timestamp(dataRepository.getSessionDate())
        statCalculator.getFirestoreData()
        statCalculator.calcDataFetched.observe(viewLifecycleOwner) {
            displayStats()
            setProgressVisibility(false)
        }
    }

    /**
     * Positive "back" pops one screen, negative "exit" returns to the swing catalog, and the
     * action button gets no countdown.
     */
    private fun alertNotEnoughSwings(swingCount : Int)
    {
        context?.let {

            val alertBody = it.getString(R.string.not_enough_swings_session_summary, requiredSwingCount - swingCount)
            val btnPositive = it.getString(R.string.btn_back)
            val btnNegative = it.getString(R.string.btn_exit)
            val btnPositiveFunction = { navigateBack() }

            showDialog(null, alertBody, btnPositive, btnNegative, btnPositiveFunction, { navigateBack(R.id.swingCatalogFragment) },
                countDownOnActionButton = false)
        }
    }

    private fun displayStats() {
        displaySessionConsistency()
        displayFeedbackConsistency()
    }

    /**
     * The consistency percentage is turned into a 0..1 ratio, and each hit count is divided by
     * totalHit. For example, 5 great balls out of 20 hits gives 0.25.
     */
    private fun displaySessionConsistency(){
        val sessionBallDistribution =
            statCalculator.getSessionBallDistribution(sessionTime)

        val ballConsistencyRatio = sessionBallDistribution.consistencyPercentage / 100f
        // With no hits, each ratio is set to 0 and the views get real numbers.
        val greatBallsRatio = if (sessionBallDistribution.totalHit != 0)
            sessionBallDistribution.greatBallsHit / sessionBallDistribution.totalHit.toFloat() else 0F
        val goodBallsRatio = if (sessionBallDistribution.totalHit != 0)
            sessionBallDistribution.goodBallsHit / sessionBallDistribution.totalHit.toFloat() else 0F
        val perfectPerfectTempoRatio = if (sessionBallDistribution.totalHit != 0) sessionBallDistribution.perfectTempoBallsHit / sessionBallDistribution.totalHit.toFloat() else 0F

        // Receives the three ratios plus the raw perfect and total counts, so the view can show
        // both bars and numbers.
        requireView().findViewById<TrainingProgressDetails>(R.id.trainingProgressView)
            .updateProgressAndText(
                ballConsistencyRatio,
                greatBallsRatio,
                goodBallsRatio,
                sessionBallDistribution.perfectBallsHit,
                sessionBallDistribution.totalHit
            )

        requireView().findViewById<TrainingProgressPerfectTempoDetails>(R.id.summaryPerfectTempoProgressView).updateProgressAndText(perfectPerfectTempoRatio, sessionBallDistribution.perfectTempoBallsHit, sessionBallDistribution.totalHit)

        // One message list serves both bottom texts. Each text picks its band from its own
        // percentage, so the two can come from different bands.
        val encouragementMessages = assembleEncouragementMessages()
        requireView().findViewById<AppCompatTextView>(R.id.trainingSummaryBottom).visibility = View.VISIBLE
        // For example, a ratio of 0.734 rounds to 73, which falls in band 73 / 20 = 3, the
        // eighty-percent messages.
        requireView().findViewById<AppCompatTextView>(R.id.trainingSummaryBottom).text = getEncouragementMessage(encouragementMessages, (ballConsistencyRatio * 100).roundToInt())

        requireView().findViewById<AppCompatTextView>(R.id.summaryPerfectTempoDetailsBottom).visibility = View.VISIBLE
        requireView().findViewById<AppCompatTextView>(R.id.summaryPerfectTempoDetailsBottom).text = getEncouragementMessage(encouragementMessages, (perfectPerfectTempoRatio * 100).roundToInt())
    }

    /**
     * Colouring, bar progress and text labels each read the same consistencies object. They are
     * independent of each other, so their order only affects when each view updates.
     */
    private fun displayFeedbackConsistency(){
        val sessionConsistencies = statCalculator.getSessionFeedbackConsistencies(sessionTime)
        colorProgressBars(sessionConsistencies)
        showProgress(sessionConsistencies)
        labelConsistencyPercentage(sessionConsistencies)
    }

    private fun showProgress(sessionConsistencies: SessionFeedbackCategoryConsistencies){
        // The animated setProgress(int, boolean) exists only from API 24 (N). Older devices set
        // the value without animation.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            requireView().findViewById<ProgressBar>(R.id.progressBarTempo).setProgress(sessionConsistencies.tempoPercentage, true)
            requireView().findViewById<ProgressBar>(R.id.progressBarBackswing).setProgress(sessionConsistencies.backswingPercentage, true)
            requireView().findViewById<ProgressBar>(R.id.progressBarDownswing).setProgress(sessionConsistencies.downswingPercentage, true)
            requireView().findViewById<ProgressBar>(R.id.progressBarFace).setProgress(sessionConsistencies.clubFacePercentage, true)
            requireView().findViewById<ProgressBar>(R.id.progressBarPath).setProgress(sessionConsistencies.clubPathPercentage, true)

        }else{
            requireView().findViewById<ProgressBar>(R.id.progressBarTempo).setProgress(sessionConsistencies.tempoPercentage)
            requireView().findViewById<ProgressBar>(R.id.progressBarBackswing).setProgress(sessionConsistencies.backswingPercentage)
            requireView().findViewById<ProgressBar>(R.id.progressBarDownswing).setProgress(sessionConsistencies.downswingPercentage)
            requireView().findViewById<ProgressBar>(R.id.progressBarFace).setProgress(sessionConsistencies.clubFacePercentage)
            requireView().findViewById<ProgressBar>(R.id.progressBarPath).setProgress(sessionConsistencies.clubPathPercentage)
        }
    }

    private fun labelConsistencyPercentage(sessionConsistencies: SessionFeedbackCategoryConsistencies){
        // Locale.US keeps the number formatting the same on every device locale. If the fragment
        // has no context, the label is set to null.
        requireView().findViewById<AppCompatTextView>(R.id.progressLabelTempo).text = context?.let { String.format(Locale.US, it.getString(R.string.feedback_percentage), sessionConsistencies.tempoPercentage) }
        requireView().findViewById<AppCompatTextView>(R.id.progressLabelBackswing).text = context?.let { String.format(Locale.US, it.getString(R.string.feedback_percentage), sessionConsistencies.backswingPercentage) }
        requireView().findViewById<AppCompatTextView>(R.id.progressLabelDownswing).text = context?.let { String.format(Locale.US, it.getString(R.string.feedback_percentage), sessionConsistencies.downswingPercentage) }
        requireView().findViewById<AppCompatTextView>(R.id.progressLabelFace).text = context?.let { String.format(Locale.US, it.getString(R.string.feedback_percentage), sessionConsistencies.clubFacePercentage) }
        requireView().findViewById<AppCompatTextView>(R.id.progressLabelPath).text = context?.let { String.format(Locale.US, it.getString(R.string.feedback_percentage), sessionConsistencies.clubPathPercentage) }
    }

    /**
     * Ranks the five categories against each other, not against a fixed threshold. For example,
     * with 80, 60, 80, 40 and 50, tempo and downswing turn green, face turns red, and backswing
     * and path turn gold.
     */
    private fun colorProgressBars(sessionConsistencies: SessionFeedbackCategoryConsistencies){
        val maxPercentage = maxOf(sessionConsistencies.tempoPercentage, sessionConsistencies.backswingPercentage, sessionConsistencies.downswingPercentage, sessionConsistencies.clubFacePercentage, sessionConsistencies.clubPathPercentage)
        val minPercentage = minOf(sessionConsistencies.tempoPercentage, sessionConsistencies.backswingPercentage, sessionConsistencies.downswingPercentage, sessionConsistencies.clubFacePercentage, sessionConsistencies.clubPathPercentage)

        colorBar(
            requireView().findViewById(R.id.progressBarTempo),
            sessionConsistencies.tempoPercentage,
            maxPercentage,
            minPercentage
        )

        colorBar(
            requireView().findViewById(R.id.progressBarBackswing),
            sessionConsistencies.backswingPercentage,
            maxPercentage,
            minPercentage
        )

        colorBar(
            requireView().findViewById(R.id.progressBarDownswing),
            sessionConsistencies.downswingPercentage,
            maxPercentage,
            minPercentage
        )

        colorBar(
            requireView().findViewById(R.id.progressBarFace),
            sessionConsistencies.clubFacePercentage,
            maxPercentage,
            minPercentage
        )

        colorBar(
            requireView().findViewById(R.id.progressBarPath),
            sessionConsistencies.clubPathPercentage,
            maxPercentage,
            minPercentage
        )
    }

    /**
     * max is checked before min, so when all five values are equal every bar is green, and no bar
     * is red.
     */
    private fun colorBar(progressBar: ProgressBar, progress: Int, max: Int, min: Int){

        if(progress == max){
            progressBar.progressDrawable = ContextCompat.getDrawable(
                requireContext(),
                R.drawable.feedback_summary_progress_bar_green
            )
        }else if(progress == min){
            progressBar.progressDrawable = ContextCompat.getDrawable(
                requireContext(),
                R.drawable.feedback_summary_progress_bar_red
            )
        }else{
            progressBar.progressDrawable = ContextCompat.getDrawable(
                requireContext(),
                R.drawable.feedback_summary_progress_bar_gold
            )
        }
    }

    /**
     * The order sets the band index: 0 holds the lowest band and 4 the hundred-percent messages.
     * getEncouragementMessage depends on exactly this order.
     */
    private fun assembleEncouragementMessages() : ArrayList<ArrayList<String>> {
        val list = arrayListOf<ArrayList<String>>()
        list.add(Constants.twentyPercentMessages)
        list.add(Constants.fortyPercentMessages)
        list.add(Constants.sixtyPercentMessages)
        list.add(Constants.eightyPercentMessages)
        list.add(Constants.hundredPercentMessages)

        return list
    }

    private fun getEncouragementMessage(
        messageList: ArrayList<ArrayList<String>>,
        consistencyPercentage: Int,
    ) : String {

        // Width of each percentage bucket; 100 falls into the last bucket
        val percentageBucketWidth =
            (100 / messageList.size)

        // With five bands the width is 20, so 0–19 maps to index 0 and 80–99 to index 4. Without
        // the special case, 100 / 20 = 5 would run past the last index. The percentage must lie in
        // 0..100, and random() picks one message from the chosen band.
        return messageList[if (consistencyPercentage == 100) messageList.size - 1 else (consistencyPercentage / percentageBucketWidth)].random()
    }

    /**
     * Set to false for BaseFragment, while onResume and onStop also switch the toolbar directly
     * through ToolbarActivity.
     */
    override val toolbarVisibility: Boolean = false
}
