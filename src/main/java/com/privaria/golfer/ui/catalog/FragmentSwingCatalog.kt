/*
 * Shows the user's saved swings in a list with filter chips, and switches between an empty
 * placeholder and the list. A Koin-provided view model is installed as the base view model in
 * onCreate. In onViewCreated the first-fetch stream sets placeholder and content visibility and
 * restyles the new-baseline button, while the catalog stream feeds the adapter. Chip clicks map
 * through FilterType to viewModel.filterSelected. Opening calibration for improve or training
 * passes the training model as arguments and also publishes its ranges on
 * PublisherOwn.didShowSwingAnalyzer. Rename results come back as the "reqRenameKey" fragment
 * result.
 */
package com.privaria.golfer.ui.catalog

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.setFragmentResultListener
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.privaria.golfer.PublisherOwn
import com.privaria.golfer.R
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.data.models.TrainingUiModel
import com.privaria.golfer.ui.calibration.CalibrationFragment
import com.privaria.golfer.ui.catalog.adapter.SwingUiModel
import com.privaria.golfer.ui.catalog.adapter.SwingsAdapter
import com.privaria.golfer.ui.catalog.rename.RenameSwingFragment
import com.privaria.golfer.updateMenuItemAppearance
import com.privaria.golfer.utils.DisplayUtils
import kotlin.LazyThreadSafetyMode
import kotlinx.android.synthetic.main.fragment_swing_catalog.view.*
import org.koin.android.ext.android.getKoin

class FragmentSwingCatalog : BaseFragment(R.layout.fragment_swing_catalog), SwingsAdapter.ActionListener {
    /**
     * Resolved from Koin on first access, which happens in onCreate. The NONE mode skips locking,
     * so it relies on being read from the main thread.
     */
    private val viewModel: FragmentSwingCatalogViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getKoin().get<FragmentSwingCatalogViewModel>()
    }
    lateinit var adapter: SwingsAdapter
    lateinit var chipsList: List<AppCompatCheckedTextView>
    /**
     * Set to true only while the ALL chip is the current filter; onChipClicked updates it.
     */
    private var isAllSelected = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned in onCreate so BaseFragment has the view model before any view exists.
        baseViewModel = viewModel
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts with an empty list; swingsCatalogLiveData fills it through updateSourceList.
        adapter = SwingsAdapter(mutableListOf(), this)

        // The placeholder stays up and the list stays hidden until the first fetch result arrives.
        requireView().placeholderGroup.visibility = View.VISIBLE
        requireView().contentGroup.visibility = View.GONE

        // Uses the empty styling until data proves otherwise.
        updateButton(true)

        viewModel.initialFetchOfSwingData.observe(viewLifecycleOwner) {
            // An empty first result keeps the placeholder and the empty-style button; any swings
            // swap in the content and the action-style button.
            val shouldShowContent = it.isNotEmpty()

            requireView().contentGroup.visibility =  if(shouldShowContent) View.VISIBLE else View.GONE
            updateButton(empty = !shouldShowContent)
            requireView().placeholderGroup.visibility = if(shouldShowContent) View.GONE else View.VISIBLE
            // handle empty placeholder and tint button to green or black
            // Automatically select All
            if (!requireView().chipAll.isSelected) {
                // A simulated click runs onChipClicked for chipAll, so the ALL filter is reapplied
                // after a first-fetch result.
                requireView().chipAll.callOnClick()
            }
        }

        viewModel.swingsCatalogLiveData.observe(viewLifecycleOwner) {
            // The empty-section text shows only when the filtered list is empty while the
            // placeholder is hidden, that is, swings exist but none match the chosen filter.
            requireView().tvEmptySectionText.visibility =
                if (it.isEmpty() && requireView().placeholderGroup.visibility != View.VISIBLE) View.VISIBLE else View.GONE
            adapter.updateSourceList(it)
        }

        requireView().rvCatalog.layoutManager = LinearLayoutManager(requireContext())
        requireView().rvCatalog.adapter = adapter
        requireView().btnNewBaselineBtn.setOnClickListener {
            // The new-baseline button opens calibration with swingSetupFragment as the target
            // argument and no training model.
            findNavController().navigate(R.id.toCalibrate, CalibrationFragment.buildArgs(R.id.swingSetupFragment))
        }

        // One listener is shared by all three chips; onChipClicked tells them apart by view id.
        val clickListener = View.OnClickListener { onChipClicked(it) }
        requireView().chipAll.setOnClickListener(clickListener)
        requireView().chipProgress.setOnClickListener(clickListener)
        requireView().chipReady.setOnClickListener(clickListener)
        // onChipClicked uses this list to keep exactly one chip checked.
        chipsList = listOf(requireView().chipAll, requireView().chipProgress, requireView().chipReady)

        // Setup listener for rename dialog
        setFragmentResultListener(
            "reqRenameKey"
        ) { _, args ->
            val renamedName: String? = args.getString("currentSwingName")
            // Both keys must match what the rename screen puts in its result; missing values reach
            // the view model as null.
            val swingId: String? = args.getString("swingId")
            viewModel.renameSwingAndUpdateList(swingId, renamedName)
        }

        // Called last, once the observers and listeners are in place.
        viewModel.fetchSwingCatalog()
    }

    private fun onChipClicked(chip: View) {
        // Only the chip whose id equals the clicked view's id stays checked.
        chipsList.forEach { it.isChecked = it.id == chip.id }
        // The loop returns on the first FilterType whose viewId matches. A view with no match only
        // changes the chip check states.
        FilterType.values().forEach {
            if (it.viewId == chip.id) {
                viewModel.filterSelected(it)
                isAllSelected = it == FilterType.ALL
                return
            }
        }
    }

    override fun onImproveClick(id: String) {
        // If no training details exist for this id, nothing happens.
        viewModel.getTrainingDetails(id)?.let { trainModel ->
            findNavController().navigate(R.id.toCalibrate, CalibrationFragment.buildArgs(R.id.swingModelFragment, trainModel))
            sendModelInfoToSwingParser(trainModel)
        }
    }

    override fun onStartTrainingClick(id: String) {
        val trainingUiModel = viewModel.getTrainingDetails(id)
        // Both a missing model and a model the view model rejects lead to the not-enough-swings
        // dialog.
        if(trainingUiModel != null && viewModel.isAbleToStartTraining(trainingUiModel)) {
            findNavController().navigate(R.id.toCalibrate, CalibrationFragment.buildArgs(R.id.swingTrainingFragment, trainingUiModel))
            sendModelInfoToSwingParser(trainingUiModel)
        } else {
            notEnoughGoodSwingsDialog()
        }
    }

    private fun sendModelInfoToSwingParser(trainModel: TrainingUiModel) {
        // These keys are the names read by subscribers of the analyzer stream; the values are
        // copied from the model's lower and upper bounds and goals.
        val trainModelParams: HashMap<String, Any> = hashMapOf(
            "back_swing_lower" to trainModel.backSwingValueLower,
            "back_swing_upper" to trainModel.backSwingValueUpper,
            "down_swing_lower" to trainModel.downSwingValueLower,
            "down_swing_upper" to trainModel.downSwingValueUpper,
            "id" to trainModel.id as Any,
            "ratio_lower" to trainModel.ratioValueLower,
            "ratio_upper" to trainModel.ratioValueUpper,
            "club_path_lower" to trainModel.clubPathValueLower,
            "club_path_upper" to trainModel.clubPathValueUpper,
            "clubface_mean" to trainModel.clubFaceValueMean,
            "goal_flight" to trainModel.goalFlight,
            "goal_flight_modifier" to trainModel.goalModifier,
            "goal_landing_zone" to trainModel.goalLandingZone,
            "club" to trainModel.selectedClub
        )

        // Emits the map to whatever currently subscribes to this stream.
        PublisherOwn.didShowSwingAnalyzer.onNext(trainModelParams)
    }

    override fun onItemClick(id: String, itemView: View) {
        viewModel.onItemPicked(id)
        // After the pick is recorded, an item at the edge of the screen is scrolled into view.
        makeItemVisibleIfOffscreen(itemView, id)
    }

    private fun makeItemVisibleIfOffscreen(view: View, swingId: String) {
        val layoutManager = requireView().rvCatalog.layoutManager
        // childCount counts only the attached rows, not the adapter size.
        val visibleItemCount = layoutManager?.childCount
        val firstItem = visibleItemCount?.let { layoutManager?.getChildAt(0) }
        // For example, with 5 attached rows the clicked view is compared against rows 0, 3 and 4.
        val preLastItem = visibleItemCount?.let { layoutManager?.getChildAt(it - 2) }
        val lastItem = visibleItemCount?.let { layoutManager?.getChildAt(it - 1) }

        // An identity comparison means only the first or the last two attached rows trigger a
        // scroll, since they may be partly cut off.
        if (view === firstItem || view === preLastItem || view === lastItem) {
            scrollItemOnScreen(swingId)
        }
    }

    private fun scrollItemOnScreen(swingId: String) {
        // With no list yet there is nothing to scroll to.
        val swingList = viewModel.swingsCatalogLiveData.value ?: return

        // Position of the view we need to scroll to
        var index = -1

        // Search for the index of the item that matches swingId
        for(i in 0 until swingList.size) {
            if(swingId == swingList[i].id) {
                index = i
                break
            }
        }

        // An index of -1 means the id is not in the current filtered list, so no scroll happens.
        if(index > -1) {
            // scrollToPosition moves only as far as needed to show the item.
            requireView().rvCatalog.scrollToPosition(index)
        }
    }

    override fun onDotMenuClick(swingUiModel: SwingUiModel, viewToAnchor: View) {
        showPopupMenu(viewToAnchor, swingUiModel)
    }

    private fun deleteConfirmationDialog(swingUiModel: SwingUiModel) {
        // The cancel label sits on the action button and delete on the confirm button. Only
        // confirming deletes the swing, and the action button has no countdown.
        showDialog(titleResId = R.string.delete_swing_title,
            messageResId = R.string.delete_swing_message,
            actionButtonResId = R.string.cancel,
            confirmButtonResId = R.string.delete,
            confirmAction = {
                viewModel.deleteSwing(swingUiModel)
            }, countDownOnActionButton = false)
    }

    private fun notEnoughGoodSwingsDialog() {
        showDialog(titleResId = R.string.not_enough_good_swings_title,
            messageResId = R.string.not_enough_good_swings_message,
            confirmButtonResId = R.string.btn_ok)
    }

    private fun showPopupMenu(v: View, swingUiModel: SwingUiModel) {
        val popupMenu = PopupMenu(requireContext(), v)
        // String resource ids double as the menu item ids, and the click listener matches on them.
        popupMenu.menu.add(1, R.string.rename, 1, R.string.rename)
        popupMenu.menu.add(1, R.string.delete, 2, R.string.delete)
        // Each added item gets the app's shared menu styling.
        for (xi in 0 until popupMenu.menu.size()) {
            popupMenu.menu.getItem(xi).updateMenuItemAppearance(requireContext())
        }
        popupMenu.setOnMenuItemClickListener { item: MenuItem ->
            return@setOnMenuItemClickListener when (item.itemId) {
                R.string.delete -> {
                    deleteConfirmationDialog(swingUiModel)
                    true
                }
                R.string.rename -> {
                    findNavController().navigate(R.id.toRenameSwing, RenameSwingFragment.buildArgs(swingUiModel))
                    true
                }
                else -> false
            }
        }
        popupMenu.show()
    }

    private fun updateButton(empty: Boolean) {
        // The filled-state padding is converted from dp to pixels for the current display.
        var startPadding = DisplayUtils.dpToPx(requireContext(), 11)
        var endPadding = DisplayUtils.dpToPx(requireContext(), 35)
        var resIconId = R.drawable.ic_add_filled_black
        var buttonTextColor = R.color.text_color_btn_confirm
        var backgroundResId = R.drawable.bg_button_action

        // In the empty state there is no padding and no icon, where 0 means no drawable, plus
        // black text on the confirm background.
        if (empty) {
            startPadding = 0
            endPadding = 0
            resIconId = 0
            buttonTextColor = R.color.colorTextBlack
            backgroundResId = R.drawable.bg_button_confirm
        }

        requireView().btnNewBaselineBtn.setPadding(startPadding, 0, endPadding, 0)
        requireView().btnNewBaselineBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(resIconId, 0, 0, 0)
        requireView().btnNewBaselineBtn.setTextColor(ContextCompat.getColor(requireContext(), buttonTextColor))
        requireView().btnNewBaselineBtn.setBackgroundResource(backgroundResId)
    }

    override val toolbarTitleRes: Int = R.string.swing_catalog_title

    /**
     * viewId ties each filter to its chip, and onChipClicked looks filters up by this value.
     */
    enum class FilterType(var viewId: Int) {
        ALL (R.id.chipAll),
        PROGRESS(R.id.chipProgress),
        READY(R.id.chipReady)
    }
}
