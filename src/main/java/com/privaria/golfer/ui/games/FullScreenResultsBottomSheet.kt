/*
 * Shows detailed clutch-mode results in a bottom sheet dialog whose single RecyclerView holds
 * either overview cards or per-swing cards. The caller picks the mode by calling setAdapterData or
 * setSwingAdapterData before the sheet's view is created, because onViewCreated reads the flag and
 * list those setters leave behind to build the adapter. An attach listener forces the sheet fully
 * expanded when it is shown, and it is removed again when the view is destroyed.
 */
package com.privaria.golfer.ui.games

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privaria.golfer.R
import com.privaria.golfer.ui.games.game_stats.adapter.DetailedOverviewCardAdapter
import com.privaria.golfer.ui.games.game_stats.adapter.DetailedSwingCardAdapter
import com.privaria.golfer.ui.statistics.lifetime.adapter.ConsistencyAdapter
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class FullScreenResultsBottomSheet : BottomSheetDialogFragment() {
    lateinit var overviewCardAdapter: DetailedOverviewCardAdapter
    lateinit var swingOverviewCardAdapter: DetailedSwingCardAdapter
    /**
     * These lists start empty, so if neither setter runs before onViewCreated the list shows no
     * rows.
     */
    private var viewModels = ArrayList<ClutchModeResultViewModel>()
    private var swingViewModels = ArrayList<ClutchModeSwingResultViewModel>()
    var currentSectionTitle: String = ""
    /**
     * True selects overview cards and false selects per-swing cards; each setter sets it to match
     * the data it stores.
     */
    var showOverviewCard = true
    var height = ViewGroup.LayoutParams.WRAP_CONTENT

    // Opens the sheet fully expanded and skips the collapsed state
    private val attachStateChangeListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            // The sheet's parent container carries the CoordinatorLayout params that hold the
            // BottomSheetBehavior; any other layout returns early and leaves the sheet in its
            // default state.
            val parent = v.parent as? ViewGroup ?: return
            val params = parent.layoutParams as? CoordinatorLayout.LayoutParams ?: return
            (params.behavior as? BottomSheetBehavior<*>)?.apply {
                state = BottomSheetBehavior.STATE_EXPANDED
                skipCollapsed = true
                isHideable = true
            }
        }

        override fun onViewDetachedFromWindow(v: View) = Unit
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the dialog fragment adds the returned view itself.
        return inflater.inflate(R.layout.bottom_sheet_result_details, container, false);
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set here, before the dialog is created, so the theme applies to it.
        setStyle(STYLE_NORMAL, R.style.BaseBottomSheetDialog)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.addOnAttachStateChangeListener(attachStateChangeListener)
        val displayMetrics = requireActivity().resources.displayMetrics
        val deviceHeight = displayMetrics.heightPixels

        // Both branches use the same RecyclerView id, so each view creation shows only one kind of
        // adapter.
        if (showOverviewCard) {
            overviewCardAdapter =
                DetailedOverviewCardAdapter(viewModels, requireContext())


            requireView().findViewById<RecyclerView>(R.id.clutchGameDetailedResults).apply {
                layoutManager = LinearLayoutManager(requireContext())
                adapter = overviewCardAdapter
            }
        } else {
            swingOverviewCardAdapter =
                DetailedSwingCardAdapter(swingViewModels, requireContext())

            requireView().findViewById<RecyclerView>(R.id.clutchGameDetailedResults).apply {
                layoutManager = LinearLayoutManager(requireContext())
                adapter = swingOverviewCardAdapter
            }
        }
    }

    override fun onDestroyView() {
        // Undoes the registration made in onViewCreated, pairing the two across the view's
        // lifetime.
        view?.removeOnAttachStateChangeListener(attachStateChangeListener)
        super.onDestroyView()
    }

    fun setAdapterData(clutchModeResults: ArrayList<ClutchModeResultViewModel>){
        showOverviewCard = true
        // Keeps the caller's list reference rather than a copy, and onViewCreated hands that
        // reference to the adapter.
        viewModels = clutchModeResults
    }

    fun setSwingAdapterData(swings: ArrayList<ClutchModeSwingResultViewModel>) {
        showOverviewCard = false
        swingViewModels = swings
    }

    fun setChartData(item: ConsistencyAdapter.ConsistencyObject, currentSectionTitle: String) {
        this.currentSectionTitle = currentSectionTitle
    }
}
