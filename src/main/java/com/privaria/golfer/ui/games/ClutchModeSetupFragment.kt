/*
 * Sets up a clutch-mode game: it shows the user's swing models in a selectable list, keeps the
 * options returned from the options screen, and builds the ordered list of models the game will
 * play. The view model's catalog LiveData fills the adapter once fetchSwingCatalog is called. The
 * toolbar action opens the options screen with the current options, and a fragment result under
 * "optionsRequest" replaces them when that screen returns. Pressing begin turns the adapter's
 * selection into model names and asks the view model for the matching models. It then orders them
 * by the grouping, randomness and consecutive-swing options and navigates to the game screen.
 */
package com.privaria.golfer.ui.games

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.setFragmentResultListener
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privaria.golfer.R
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.data.models.firebase.ModelsModel
import com.privaria.golfer.ui.MainActivity
import org.koin.android.ext.android.inject

class ClutchModeSetupFragment : BaseFragment(R.layout.fragment_clutch_mode_setup) {

    private val viewModel: ClutchModeSetupViewModel by inject()
    private lateinit var adapter: SwingAdapter
    /**
     * Defaults until the options screen returns a result; it is read when the game array is built
     * and is passed to both destinations.
     */
    private var clutchModeOptions = ClutchModeOptions()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shares the injected view model with BaseFragment through baseViewModel, set before the
        // view is created.
        baseViewModel = viewModel
    }

    override val toolbarTitleRes: Int = R.string.clutch_mode_setup

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? MainActivity)?.setToolbarCancelTextAndListener("Options") {
            findNavController().navigate(
                R.id.clutchModeOptionsFragment,
                ClutchModeOptionsFragment.buildArgs(
                    clutchModeOptions
                )
            )
        }

        adapter = SwingAdapter(arrayListOf(), requireContext())
        val layoutManager = LinearLayoutManager(requireContext())

        requireView().findViewById<RecyclerView>(R.id.rvClutchCatalog).layoutManager =
            layoutManager
        requireView().findViewById<RecyclerView>(R.id.rvClutchCatalog).adapter = adapter

        val btnBeginClutchMode =
            requireView().findViewById<AppCompatButton>(R.id.btnBeginClutchMode)
        btnBeginClutchMode.setOnClickListener {
            Log.e("ALEX", "${adapter.selectedItems}")
            onStartClutchModeClick()
        }

        // Each catalog emission replaces the adapter's list wholesale; fewer than three models
        // shows a dialog, but the list is still displayed, matching the three-model minimum
        // checked on start.
        viewModel.swingsCatalogLiveData.observe(viewLifecycleOwner, {
            if (it.size < 3) {
                showDialog(
                    R.string.not_enough_models_available,
                    R.string.create_more_models_prompt,
                )
            }
            adapter.updateSourceList(ArrayList(it))
            adapter.notifyDataSetChanged()
        })

        // The fetch starts only after the observer is attached; its results arrive through
        // swingsCatalogLiveData.
        viewModel.fetchSwingCatalog()

        // Options come back as a Serializable under "clutchGameOptions"; a missing or mistyped
        // value leaves the current options untouched.
        setFragmentResultListener("optionsRequest") { requestKey, bundle ->
            val options =
                bundle.getSerializable("clutchGameOptions") as? ClutchModeOptions
            Log.e("ALEX", "Options: $options")
            if (options != null) {
                clutchModeOptions = options
            }
        }
    }

    private fun onStartClutchModeClick() {
        val selectedModelNames =
            adapter.selectedItems.map { it.modelName }.toCollection(ArrayList<String>())
        // At least three models must be selected; otherwise a dialog is shown and no navigation
        // happens.
        if (selectedModelNames.size >= 3) {
            val gameArray = createGameArray(selectedModelNames)
            findNavController().navigate(
                R.id.clutchModeFragment,
                ClutchModeFragment.buildArgs(
                    gameArray,
                    clutchModeOptions.showLastResultEnabled
                )
            )
        } else {
            showDialog(
                R.string.not_enough_models_selected,
                R.string.select_more_models_prompt,
            )
        }

    }

    /**
     * The grouped and non-random branches map indices from generateEquallyDistributedList back to
     * userModels, so those games have numSwings entries and each model's count differs from any
     * other's by at most one. Group mode sorts the indices so each model's swings are contiguous:
     * for example, 3 models and 7 swings give 0,0,0,1,1,2,2. Random mode picks independently on
     * each swing, so counts are not balanced; with consecutive swings off, each pick excludes
     * models named like the previous pick.
     */
    private fun createGameArray(selectedModelNames: ArrayList<String>): ArrayList<ModelsModel> {
        val result = arrayListOf<ModelsModel>()
        val userModels = viewModel.getSelectedModels(selectedModelNames)

        val baseGameArray = generateEquallyDistributedList(ArrayList(userModels))

        if (clutchModeOptions.groupSwingsEnabled) {
            baseGameArray.sorted().forEach { result.add(userModels[it]) }
        } else if (clutchModeOptions.swingDistributionIsRandom) {
            if (clutchModeOptions.consecutiveSwingsEnabled) {
                for (i in 1..clutchModeOptions.numSwings) {
                    result.add(generateNextModel(ArrayList(userModels)))
                }
            } else {
                for (i in 1..clutchModeOptions.numSwings) {
                    result.add(
                        generateNextModel(
                            generateNonConsecutiveList(
                                ArrayList(userModels),
                                result.lastOrNull()?.name ?: ""
                            )
                        )
                    )
                }
            }
        } else if (!clutchModeOptions.swingDistributionIsRandom) {
            if (clutchModeOptions.consecutiveSwingsEnabled) {
                baseGameArray.shuffled().forEach { result.add(userModels[it]) }
            } else {
                // Keeps the balanced counts but reorders them so that no model plays twice in a
                // row.
                shuffleNonConsecutiveList(baseGameArray).forEach {
                    result.add(userModels[it])
                }
            }
        }

        return result
    }

    private fun generateNextModel(availableModels: ArrayList<ModelsModel>): ModelsModel {
        // random() throws on an empty list, so callers must pass at least one model.
        return availableModels.random()
    }

    // Cycles through the model indices so every model gets an even share of the swings.
    private fun generateEquallyDistributedList(selectedModels: ArrayList<ModelsModel>): ArrayList<Int> {
        val maxIndex = selectedModels.size - 1
        var currIndex = 0
        val result = ArrayList<Int>()

        for (i in 1..clutchModeOptions.numSwings) {
            result.add(currIndex)
            // Wraps to 0 after the last index: for example, 3 models and 5 swings give 0,1,2,0,1.
            if (currIndex < maxIndex) {
                currIndex += 1
            } else {
                currIndex = 0
            }
        }

        return result
    }

    private fun generateNonConsecutiveList(
        availableModels: ArrayList<ModelsModel>,
        modelName: String
    ): ArrayList<ModelsModel> {
        // Matches on name, so every model sharing the given name is removed.
        return availableModels.filterNot { it.name == modelName }.toCollection(arrayListOf())
    }

    // Reshuffles until no index appears twice in a row.
    private fun shuffleNonConsecutiveList(indexList: ArrayList<Int>): ArrayList<Int> {
        var finishedShuffle = false
        var shuffledList = indexList.shuffled()
        while (!finishedShuffle) {
            // Each pass assumes success and reshuffles; any adjacent duplicate forces another
            // pass.
            finishedShuffle = true
            shuffledList = shuffledList.shuffled()
            // Compares each adjacent pair; a list of size 0 or 1 gives an empty range and is
            // accepted on the first pass.
            for (i in (0..(shuffledList.size - 2))) {
                if (shuffledList[i] == shuffledList[i + 1]) {
                    finishedShuffle = false
                }
            }
        }
        return ArrayList(shuffledList)
    }
}
