/*
 * Shows the results of a finished game, built from a list of swing results passed in the fragment
 * arguments. When the view is created, it reads that list, fills an overall card, groups swings
 * into per-model and per-club totals, numbers each swing, and prints a score scaled by how many
 * distinct models were used. The three result buttons load one of the prepared lists into a single
 * shared bottom sheet. The build steps must run in their set order, because the club step sorts
 * the shared list in place, which fixes the swing numbering, and the score reads the model count.
 */
package com.privaria.golfer.ui.games

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.navigation.fragment.findNavController

import com.privaria.golfer.R
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.ui.MainActivity

class GameResultsFragment : BaseFragment(R.layout.fragment_game_results) {
    /**
     * One sheet instance serves all three result buttons, and setAdapterData or
     * setSwingAdapterData swaps its content just before each show.
     */
    private val bottomSheet = FullScreenResultsBottomSheet()

    /**
     * This list is replaced from the arguments in onViewCreated and then sorted in place by
     * swingIndex during the club step, so its order changes after creation.
     */
    private var swingResults = arrayListOf<SwingResultModel>()

    override val toolbarTitleRes: Int = R.string.game_results_title

    /**
     * Each of these lists holds one entry per distinct title, with running counts, and the size of
     * the model list also sets the score multiplier.
     */
    private var modelResultViewModels = arrayListOf<ClutchModeResultViewModel>()
    private var clubResultViewModels = arrayListOf<ClutchModeResultViewModel>()
    private var swingResultViewModels = arrayListOf<ClutchModeSwingResultViewModel>()


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as? MainActivity)?.setToolbarCancelVisibility(false)

        // A missing key, a null value or a value that is not an ArrayList all fall back to an
        // empty list, which leaves the overall card untouched and the score at 0.
        swingResults = (arguments?.getSerializable(swingResultModelKey) as? ArrayList<SwingResultModel>)
            ?: arrayListOf()
        // A recreated view builds the lists again from the arguments.
        modelResultViewModels.clear()
        clubResultViewModels.clear()
        swingResultViewModels.clear()

        requireView().findViewById<AppCompatButton>(R.id.btnResultsByClub).setOnClickListener {
            Log.e("MORGAN", "results by club")
            showDialogRecyclerViewClub()
        }

        requireView().findViewById<AppCompatButton>(R.id.btnResultsByModel).setOnClickListener {
            Log.e("MORGAN", "results by model")
            showDialogRecyclerView()
        }

        requireView().findViewById<AppCompatButton>(R.id.btnResultsBySwing).setOnClickListener {
            Log.e("MORGAN", "results by swing")
            showDialogRecyclerViewSwing()
        }

        requireView().findViewById<AppCompatButton>(R.id.btnExit).setOnClickListener {
            findNavController().navigate(R.id.gamesFragment)
        }

        // The model step runs before the sort, so model entries appear in arrival order, while
        // club and swing entries follow swingIndex order; calculateScore must come after the model
        // step because the multiplier reads its size.
        createOverallResultsViewModel()
        createModelResultsViewModel()
        createClubResultsViewModel()
        createSwingResultsViewModel()

        calculateScore()
    }

    private fun showDialogRecyclerView() {
        // A second tap while the shared sheet is still added would add it again and crash.
        if (bottomSheet.isAdded) return
        bottomSheet.setAdapterData(modelResultViewModels)
        bottomSheet.show(childFragmentManager, "RB")
    }

    private fun showDialogRecyclerViewClub() {
        if (bottomSheet.isAdded) return
        bottomSheet.setAdapterData(clubResultViewModels)
        bottomSheet.show(childFragmentManager, "RB")
    }

    private fun showDialogRecyclerViewSwing() {
        if (bottomSheet.isAdded) return
        bottomSheet.setSwingAdapterData(swingResultViewModels)
        bottomSheet.show(childFragmentManager, "RB")
    }

    private fun createOverallResultsViewModel() {

        // Returning here leaves the overall card as the layout set it.
        if (swingResults.isEmpty()) {
            Log.e("MORGAN", "ERROR: No Swings In Swing Resutls In Game Results Fragment")
            return
        }

        var perfectTempoCount = 0
        var perfectSwingCount = 0

        var goodSwingCount = 0
        var greatSwingCount = 0

        // Each flag is counted on its own, so one swing can add to good, great and perfect at
        // once; for example, three swings where one is both great and perfect give perfect 1,
        // great 1 and total 3.
        swingResults.forEach {

            if (it.goodSwing)
                goodSwingCount++

            if (it.greatSwing)
                greatSwingCount++

            if (it.perfectSwing)
                perfectSwingCount++

            if (it.perfectTempo)
                perfectTempoCount++

        }

        setOverallValues(
            ClutchModeResultViewModel(
                "Overall",
                perfectTempoCount,
                swingResults.size,
                perfectSwingCount,
                greatSwingCount,
                goodSwingCount
            )
        )
    }

    private fun createModelResultsViewModel() {

        // The first swing of a model seeds an entry with totalSwings 1 and each flag as 1 or 0,
        // and later swings with that title increment the existing entry. For example, model A
        // swung twice and perfect once ends with totalSwings 2 and perfectSwings 1.
        swingResults.forEach { swingResult ->

            val newModelResultViewModel = ClutchModeResultViewModel(
                title = swingResult.model,
                perfectTempoCount = checkIfTrue(swingResult.perfectTempo),
                totalSwings = 1,
                perfectSwings = checkIfTrue(swingResult.perfectSwing),
                greatSwings = checkIfTrue(swingResult.greatSwing),
                goodSwings = checkIfTrue(swingResult.goodSwing)
            )

            // find existing entry of model (if it exists)
            val foundEntry = modelResultViewModels.findLast { existingEntry ->
                existingEntry.title == newModelResultViewModel.title
            }

            if (foundEntry == null) {
                modelResultViewModels.add(newModelResultViewModel)
            } else {
                // Titles are unique in this list, so indexOf finds the entry that findLast
                // returned, and its counters are changed in place.
                val foundEntryIndex = modelResultViewModels.indexOf(foundEntry)
                modelResultViewModels[foundEntryIndex].totalSwings++

                // check all conditions
                if (swingResult.perfectSwing) {
                    modelResultViewModels[foundEntryIndex].perfectSwings++
                }
                if (swingResult.greatSwing) {
                    modelResultViewModels[foundEntryIndex].greatSwings++
                }
                if (swingResult.goodSwing) {
                    modelResultViewModels[foundEntryIndex].goodSwings++
                }
                if (swingResult.perfectTempo) {
                    modelResultViewModels[foundEntryIndex].perfectTempoCount++
                }
            }
        }
    }

    private fun createClubResultsViewModel() {

        // sort swing results array by swing index
        if (swingResults.size > 1)
            swingResults.sortBy { it.swingIndex }

        // iterate through swings
        swingResults.forEach { swingResult ->

            val newClubResultViewModel = ClutchModeResultViewModel(
                swingResult.club,
                checkIfTrue(swingResult.perfectTempo),
                1,
                checkIfTrue(swingResult.perfectSwing),
                checkIfTrue(swingResult.greatSwing),
                checkIfTrue(swingResult.goodSwing)
            )

            // find existing entry of club (if it exists)
            val foundEntry = clubResultViewModels.findLast { existingEntry ->
                existingEntry.title == newClubResultViewModel.title
            }

            if (foundEntry == null) {
                clubResultViewModels.add(newClubResultViewModel)
            } else {
                val foundEntryIndex = clubResultViewModels.indexOf(foundEntry)
                clubResultViewModels[foundEntryIndex].totalSwings++

                // check all conditions
                if (swingResult.perfectSwing) {
                    clubResultViewModels[foundEntryIndex].perfectSwings++
                }
                if (swingResult.greatSwing) {
                    clubResultViewModels[foundEntryIndex].greatSwings++
                }
                if (swingResult.goodSwing) {
                    clubResultViewModels[foundEntryIndex].goodSwings++
                }
                if (swingResult.perfectTempo) {
                    clubResultViewModels[foundEntryIndex].perfectTempoCount++
                }
            }
        }
    }

    private fun createSwingResultsViewModel() {
        // The shown swing number is the 1-based position after sorting, not the swingIndex value
        // itself, so swings with indexes 4, 9 and 12 show as 1, 2 and 3.
        var swingIndexCount = 1
        swingResults.forEach { swingResultModel ->
            swingResultViewModels.add(
                ClutchModeSwingResultViewModel(
                    swingResultModel.model,
                    swingResultModel.club,
                    swingIndexCount,
                    swingResultModel.goodTempo,
                    swingResultModel.goodBackswing,
                    swingResultModel.goodDownswing,
                    swingResultModel.goodFace,
                    swingResultModel.goodPath
                )
            )
            swingIndexCount++
        }
    }

    /**
     * The percentages come from the view model and are shown with a space before the percent sign,
     * for example 75 %.
     */
    private fun setOverallValues(overallResultsViewModel: ClutchModeResultViewModel) {
        requireView().findViewById<TextView>(R.id.textCardTitle).text =
            overallResultsViewModel.title

        requireView().findViewById<TextView>(R.id.textConsistencyVal).text =
            "${overallResultsViewModel.consistencyPercentage} %"

        requireView().findViewById<TextView>(R.id.textTempoConsistencyVal).text =
            "${overallResultsViewModel.tempoConsistencyPercentage} %"

        requireView().findViewById<TextView>(R.id.textTotalSwingsVal).text =
            overallResultsViewModel.totalSwings.toString()

        requireView().findViewById<TextView>(R.id.textPerfectSwingVal).text =
            overallResultsViewModel.perfectSwings.toString()

        requireView().findViewById<TextView>(R.id.textGreatSwingVal).text =
            overallResultsViewModel.greatSwings.toString()

        requireView().findViewById<TextView>(R.id.textGoodSwingVal).text =
            overallResultsViewModel.goodSwings.toString()
    }

    /**
     * The raw swing scores are summed, scaled by the model multiplier and then truncated, so
     * scores 30.5 and 40.2 across five models give 70.7 × 1.4 = 98.98, shown as SCORE: 98.
     */
    private fun calculateScore() {
        var totalScore = 0.0
        swingResults.forEach { result ->
            totalScore += result.score
        }
        totalScore = (totalScore * getModelMultiplier())
        requireView().findViewById<TextView>(R.id.textResultScore).text =
            "SCORE: ${totalScore.toInt()}"
    }

    /**
     * Up to three models give 1.0, four to seven 1.2 up to 1.8 in steps of 0.2, and 8 or more take
     * the else value of 2.0.
     */
    private fun getModelMultiplier() = when (modelResultViewModels.size) {
        0, 1, 2, 3 -> 1.0
        4 -> 1.2
        5 -> 1.4
        6 -> 1.6
        7 -> 1.8
        else -> 2.0
    }

    /**
     * A flag becomes 1 or 0 so that a new entry can start its counts from one swing.
     */
    private fun checkIfTrue(bool: Boolean): Int =
        if (bool) 1 else 0

    companion object {
        const val swingResultModelKey = "swingResultModelKey"

        /**
         * When the list is null nothing is stored, and onViewCreated then uses an empty list.
         */
        fun buildArgs(
            swingResults: ArrayList<SwingResultModel>? = null
        ) = Bundle().apply {
            if (swingResults != null) {
                putSerializable(swingResultModelKey, swingResults)
            }
        }
    }
}
