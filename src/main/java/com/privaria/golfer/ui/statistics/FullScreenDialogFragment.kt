/*
 * Shows one consistency section in a bottom sheet that opens fully expanded. A caller passes the
 * data through setChartData before the sheet is shown. onViewCreated then fills the
 * ConsistencyView and sets its height to 80% of the screen, and registers a listener that expands
 * the sheet once the view reaches a window. onDestroyView removes that listener again.
 */
package com.privaria.golfer.ui.statistics

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.privaria.golfer.R
import com.privaria.golfer.ui.statistics.lifetime.adapter.ConsistencyAdapter
import com.privaria.golfer.ui.view.ConsistencyView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class FullScreenDialogFragment : BottomSheetDialogFragment() {

    /**
     * Set by setChartData. If it is still null when the view is created, the title and items stay
     * unset and only the height is applied.
     */
    var item: ConsistencyAdapter.ConsistencyObject? = null
    var height = LinearLayout.LayoutParams.WRAP_CONTENT
    var currentSectionTitle: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies the app's bottom sheet theme. This has to happen in onCreate, before the dialog
        // is built.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.BaseBottomSheetDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_chart_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.addOnAttachStateChangeListener(attachStateChangeListener)

        val screenHeight = requireActivity().resources.displayMetrics.heightPixels
        // For example, a display 2000 px tall gives 1600 px for the chart view.
        val desiredCustomHeight = (screenHeight * 0.80f).toInt()

        item?.let { data ->
            view.findViewById<ConsistencyView>(R.id.constViewDialog).setTitle(data.sectionTitle)
            view.findViewById<ConsistencyView>(R.id.constViewDialog).setItems(data.itemList, currentSectionTitle)
        }

        view.findViewById<ConsistencyView>(R.id.constViewDialog).setCustomHeight(desiredCustomHeight)
    }

    private val attachStateChangeListener = object : View.OnAttachStateChangeListener {
        // The parent of the inflated root is the sheet container. Its CoordinatorLayout params
        // hold the BottomSheetBehavior, so the state is changed here, once attachment has given
        // the view that parent. If any cast fails, the sheet keeps its default behavior.
        override fun onViewAttachedToWindow(v: View) {
            val parent = v.parent as? ViewGroup
            parent?.let {
                val layoutParams = it.layoutParams as? CoordinatorLayout.LayoutParams
                layoutParams?.let { lp ->
                    val bottomSheetBehavior = lp.behavior as? BottomSheetBehavior<*>
                    bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
                    bottomSheetBehavior?.skipCollapsed = true // Skip COLLAPSED
                    bottomSheetBehavior?.isHideable = true // Позволяет полностью закрывать
                }
            }
        }

        override fun onViewDetachedFromWindow(v: View) {

        }
    }

    override fun onDestroyView() {
        // Pairs with the add in onViewCreated, so each new view carries exactly one listener.
        view?.removeOnAttachStateChangeListener(attachStateChangeListener)
        super.onDestroyView()
    }

    fun setChartData(
        item: ConsistencyAdapter.ConsistencyObject,
        currentSectionTitle: String
    ) {
        this.item = item
        this.currentSectionTitle = currentSectionTitle
    }
}
