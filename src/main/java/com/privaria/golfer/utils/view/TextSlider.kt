/*
 * Builds a segmented text slider: setItems lays out one equal-width cell per string in two stacked
 * rows, and init sizes a highlight view (sliderView) to one cell and wires touch handling. The
 * lower row shows divider lines around invisible text, and the upper row shows the text with
 * invisible lines, so both rows take matching cell widths. A touch picks a cell from its x
 * position, recolours the labels, moves the highlight and, on release, animates it to that cell's
 * left edge. selectItem can run before or after layout: the index is held until the cell width is
 * known. Index changes reach currentSelectedIndexListeners.
 */
package com.privaria.golfer.utils.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.privaria.golfer.R
import com.privaria.golfer.utils.DisplayUtils
import kotlin.properties.Delegates

/**
 * A custom slider view that shows a list of texts.
 */
class TextSlider @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Index asked for by selectItem that is not yet applied; setSelectedItem sets it back to null
     * once it has used it.
     */
    private var initialSelectedIndex: Int? = null
    // Set once the cells are sized, so selectItem can apply an index at once.
    private var selectSizedItem: ((Int) -> Unit)? = null
    /**
     * One dp in pixels, used as the height of each divider line.
     */
    private val lineHeight = DisplayUtils.dpToPx(1).toInt()
    private val lineColor = ContextCompat.getColor(context, R.color.dividerColor)
    private val textSidePadding = DisplayUtils.dpToPx(5).toInt()
    private val defaultTextColor = ContextCompat.getColor(context, R.color.hintTextColor)
    private val selectedTextColor = ContextCompat.getColor(context, R.color.colorTextWhite)
    /**
     * Each listener runs on every assignment to currentSelectedIndex, even when the value is
     * unchanged, so it also fires for the reset to 0 in init.
     */
    var currentSelectedIndexListeners: ArrayList<(index: Int) -> Unit> = arrayListOf()

    private var currentSelectedIndex: Int by Delegates.observable(0) { _, _, newValue ->
        currentSelectedIndexListeners.forEach { it(newValue) }
    }

    var sourceList: List<String> = arrayListOf()
    private val textViewList: ArrayList<AppCompatTextView> = arrayListOf()

    init {
        inflate(context, R.layout.view_text_slider, this)
    }


    /**
     * Showing the slider view with custom text list.
     */
    fun setItems(list: List<String>) {
        // Kept so getSelectedItem can map the selected index back to its string.
        sourceList = list
        // A new list replaces the cells of an earlier one.
        textViewList.clear()
        this.findViewById<LinearLayout>(R.id.llDividerVisibleContainer).removeAllViews()
        this.findViewById<LinearLayout>(R.id.llTextViewVisibleContainer).removeAllViews()
        // Each string gets a pair of cells, one in each row, built from the same helpers so that
        // both cells have the same width.
        sourceList.forEach {
            val dividerCell = linearLay()
            dividerCell.addView(lineView(false))
            dividerCell.addView(textView(it, true))
            dividerCell.addView(lineView(false))
            this.findViewById<LinearLayout>(R.id.llDividerVisibleContainer).addView(dividerCell)

            val textCell = linearLay()
            textCell.addView(lineView(true))
            val txt = textView(it, false)
            textCell.addView(txt)
            textViewList.add(txt)
            textCell.addView(lineView(true))
            this.findViewById<LinearLayout>(R.id.llTextViewVisibleContainer).addView(textCell)
        }
        // An empty list has no cells to size or select.
        if (list.isNotEmpty()) init(list.size)
        this.findViewById<LinearLayout>(R.id.llTextViewVisibleContainer).bringToFront()
        // init has already set the index to 0, so updateTextColor(0) would see no change and not
        // repaint; the first label is therefore coloured here directly.
        if (textViewList.isNotEmpty()) {
            textViewList[0].setTextColor(selectedTextColor)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun init(sliderCount: Int) {
        val sliderView = this.findViewById<View>(R.id.sliderView)
        var cellWidth = 0
        val actionNormal = 0
        val actionMoved = 2
        // Holds the kind of the last touch event, so that ACTION_UP can tell a plain tap from a
        // drag.
        var lastAction = 0
        var endXLimit = 0
        // Cleared so that selectItem calls made before the new sizing are held in
        // initialSelectedIndex instead of using the old cell width.
        selectSizedItem = null
        currentSelectedIndex = 0
        val textContainer = this.findViewById<View>(R.id.llTextViewVisibleContainer)

        // Recolours the labels, animates the highlight to the cell, stores the index and drops any
        // pending request. The index is assigned again here, so listeners can fire twice for one
        // selection.
        fun setSelectedItem(safeSliderView: View, selectedIndex: Int, viewWidth: Int) {
            updateTextColor(selectedIndex)
            snapToClosetItem(safeSliderView, selectedIndex, viewWidth)
            currentSelectedIndex = selectedIndex
            initialSelectedIndex = null
        }
        // If the container already has a valid size, the slider is sized now; otherwise the same
        // sizing waits for the next layout pass.
        if (ViewCompat.isLaidOut(textContainer) && !textContainer.isLayoutRequested) {
            // Layout has happened and first time calculate the label width.
            cellWidth = textContainer.width / sliderCount
            sliderView.layoutParams = sliderView.layoutParams.apply {
                this.width = cellWidth
            }
            endXLimit = textContainer.width - cellWidth
            selectSizedItem = { setSelectedItem(sliderView, it, cellWidth) }
            // A pending index from selectItem is applied here, at sizing time, and is then
            // cleared; later calls apply at once through selectSizedItem.
            initialSelectedIndex?.apply {
                setSelectedItem(sliderView, this, cellWidth)
            }
        } else {
            textContainer.addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    safeTextContainer: View?,
                    p1: Int,
                    p2: Int,
                    p3: Int,
                    p4: Int,
                    p5: Int,
                    p6: Int,
                    p7: Int,
                    p8: Int
                ) {
                    // Removed first so the sizing runs only once for each call to init, not on
                    // every later layout change.
                    safeTextContainer?.removeOnLayoutChangeListener(this)
                    // Layout has happened and first time calculate the label width.
                    cellWidth =
                        safeTextContainer!!.width / sliderCount
                    sliderView.layoutParams = sliderView.layoutParams.apply {
                        this.width = cellWidth
                    }
                    endXLimit =
                        safeTextContainer.width - cellWidth
                    selectSizedItem = { setSelectedItem(sliderView, it, cellWidth) }
                    initialSelectedIndex?.apply {
                        setSelectedItem(sliderView, this, cellWidth)
                    }
                }
            })
        }

        // Prepare for Touch Action on Slider.
        this.findViewById<LinearLayout>(R.id.llTextViewVisibleContainer)
            .setOnTouchListener { _, motionEvent ->
                var safeSliderStartX = motionEvent.x - (sliderView.width) / 2
                // The cell index comes only from x: below one cell width is 0, below two cell
                // widths is 1, anything further is its own cell, up to the last one. Only the
                // first and last branches clamp the slider's start x.
                val currentSelectedIndex: Int = if (motionEvent.x < cellWidth) {
                    if (safeSliderStartX < 0) {
                        safeSliderStartX = 0f
                    }
                    0
                } else if (motionEvent.x < cellWidth * 2) {
                    1
                } else {
                    if (safeSliderStartX > endXLimit) {
                        safeSliderStartX = endXLimit.toFloat()
                    }
                    (motionEvent.x / cellWidth).toInt().coerceAtMost(sliderCount - 1)
                }

                // Labels are recoloured on every event, so the highlighted text follows the finger
                // while dragging, before the highlight snaps into place.
                updateTextColor(currentSelectedIndex)

                // DOWN animates the highlight toward the finger, MOVE tracks it with no animation,
                // and UP snaps it to the chosen cell's left edge.
                when (motionEvent.actionMasked) {
                    MotionEvent.ACTION_UP -> {
                        snapToClosetItem(
                            sliderView,
                            currentSelectedIndex,
                            cellWidth
                        )
                        // A click is performed only if no MOVE came between DOWN and UP.
                        if (lastAction == actionNormal) {
                            sliderView.performClick()
                        }
                    }
                    MotionEvent.ACTION_MOVE -> {
                        sliderView.x = safeSliderStartX
                        lastAction = actionMoved
                    }
                    MotionEvent.ACTION_DOWN -> {
                        sliderView.animate().x(safeSliderStartX)
                            .setDuration(100L)
                            .start()
                        lastAction = actionNormal
                    }
                }
                // The event is consumed, so this listener keeps getting the MOVE and UP events of
                // the same gesture.
                true
            }
    }

    /**
     * The index is stored first. If the cells are not sized yet, it waits and is applied by init's
     * sizing step.
     */
    fun selectItem(index: Int) {
        initialSelectedIndex = index
        // Once the cells are sized the index applies at once; until then, at sizing time.
        selectSizedItem?.invoke(index)
    }

    private fun updateTextColor(currentSelectedIndex: Int) {
        // The labels are repainted, and listeners notified, only when the index differs from the
        // stored one.
        if (currentSelectedIndex != this.currentSelectedIndex) {
            this.currentSelectedIndex = currentSelectedIndex
            textViewList.forEachIndexed { index, textView ->
                textView.setTextColor(
                    if (index == this.currentSelectedIndex) {
                        selectedTextColor
                    } else {
                        defaultTextColor
                    }
                )
            }
        }
    }

    /**
     * Returns value, when the slider moved to the particular cell.
     */
    fun getSelectedItem(): String {
        // Falls back to an empty string when the stored index lies past the end of the list.
        return if (currentSelectedIndex < sourceList.size) sourceList[currentSelectedIndex] else ""
    }

    /**
     * Moving the slider to the closest cell.
     */
    private fun snapToClosetItem(sliderView: View, selectedIndex: Int, cellWidth: Int) {
        // The highlight's left edge goes to index times cell width. For example, index 2 with 300
        // px cells moves it to x = 600, over 100 ms.
        sliderView.animate().x((selectedIndex * cellWidth).toFloat())
            .setDuration(100L)
            .start()
    }

    private fun linearLay(): LinearLayout {
        val linearLayout = LinearLayout(context)
        linearLayout.orientation = LinearLayout.HORIZONTAL

        // A width of 0 with weight 1 makes every cell in a row share the row's width equally.
        val linParam = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F
        )
        linParam.gravity = Gravity.CENTER_VERTICAL
        linearLayout.layoutParams = linParam
        return linearLayout
    }

    /**
     * With width 0 and weight 1, the two lines split whatever width the centred text leaves.
     * INVISIBLE still takes up layout space, which keeps the two rows aligned.
     */
    private fun lineView(isInvisibleV: Boolean): View {
        val view = View(context)
        val layoutParams = LinearLayout.LayoutParams(
            0,
            lineHeight,
            1.0f
        )
        layoutParams.gravity = Gravity.CENTER_VERTICAL
        view.layoutParams = layoutParams
        view.setBackgroundColor(lineColor)
        if (isInvisibleV) {
            view.visibility = View.INVISIBLE
        } else {
            view.visibility = View.VISIBLE
        }
        return view
    }

    /**
     * The label keeps its text even when it is invisible, so its cell in the divider row gets the
     * same text width as the visible label above it.
     */
    private fun textView(textStr: String, isInvisibleV: Boolean): AppCompatTextView {
        val textView = AppCompatTextView(
            ContextThemeWrapper(
                context,
                R.style.ballFlightTextviewSlider
            )
        )
        textView.text = textStr
        if (isInvisibleV) {
            textView.visibility = View.INVISIBLE
        } else {
            textView.visibility = View.VISIBLE
        }
        // The side padding leaves a gap between the text and the lines on either side.
        textView.setPadding(textSidePadding, 0, textSidePadding, 0)
        textView.setTextColor(defaultTextColor)
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.gravity = Gravity.CENTER
        textView.layoutParams = layoutParams
        return textView
    }
}
