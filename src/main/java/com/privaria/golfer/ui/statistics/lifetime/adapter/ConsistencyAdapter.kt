/*
 * Renders sections of consistency charts: each ConsistencyObject becomes one item_consistency row,
 * and that row's ConsistencyView gets the section title and its list of chart items. Clicks on the
 * view's title or zoom control go to the ActionConsistencyListener given at construction. Each
 * click carries the section object it came from, so the caller knows which section was touched.
 * updateSourceList replaces the data and rebinds every row.
 */
package com.privaria.golfer.ui.statistics.lifetime.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.privaria.golfer.R
import com.privaria.golfer.ui.view.ConsistencyView
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.RadarData
import com.github.mikephil.charting.formatter.ValueFormatter

class ConsistencyAdapter(
    var sourceList: List<ConsistencyObject>,
    var actionListener: ActionConsistencyListener
) : RecyclerView.Adapter<ConsistencyAdapter.SwingViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SwingViewHolder {
        return SwingViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_consistency,
                parent,
                false
            )
        )
    }

    fun updateSourceList(newList: List<ConsistencyObject>) {
        // The list is copied, so later edits to newList are not seen by the adapter until this
        // method is called again. Every row is rebound afterwards.
        sourceList = ArrayList(newList)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(
        holder: SwingViewHolder,
        position: Int
    ) {
        // The listener is read from the adapter on each bind, so if actionListener is reassigned,
        // rows pick up the new one when they are next bound.
        holder.bind(sourceList[position], actionListener)
    }

    override fun getItemCount() = sourceList.size

    inner class SwingViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        private val chipView: ConsistencyView = view.findViewById(R.id.chipElement)

        fun bind(
            item: ConsistencyObject,
            actionListener: ActionConsistencyListener
        ) {
            with(item) {
                chipView.setTitle(sectionTitle)
                chipView.setItems(itemList)
                // A new listener object is built on every bind and captures the item being bound.
                // Its clicks therefore report the section this holder is showing now.
                chipView.setOnTitleClickListener(object : ConsistencyView.ActionChipListener {

                    override fun onTitleClick(title: String) {
                        // this@with is the ConsistencyObject from the with block. A plain this
                        // would refer to the anonymous listener instead.
                        actionListener.onItemTitleClick(this@with, title)
                    }

                    override fun onZoomClick(currentSectionTitle: String) {
                        actionListener.onDiagramZoomClick(this@with, currentSectionTitle)
                    }
                })
            }
        }
    }

    /**
     * Both callbacks pass the whole section object along with a title string, so the receiver gets
     * the section data without looking it up by position.
     */
    interface ActionConsistencyListener {
        fun onItemTitleClick(item: ConsistencyObject, viewTitle: String)
        fun onDiagramZoomClick(item: ConsistencyObject, currentSectionTitle: String)
    }

    class ConsistencyObject(
        var sectionTitle: String,
        var itemList: List<ConsistencyItemObject>
    )

    /**
     * Describes one chart inside a section. Each chart data source defaults to null, so a caller
     * fills in only the kind it needs.
     */
    class ConsistencyItemObject(
        var title: String,
        var radarData: RadarData? = null,
        var barData: BarData? = null,
        var lineData: LineData? = null,
        var xLabels: List<String>? = null
    ) {
        /**
         * These settings are not constructor parameters. They keep these defaults unless they are
         * changed after the object is built.
         */
        var displaySection = true
        var showLegend = false
        var isGroupBars = false
        var multilineLables = true
        var rightYAxisEnabled = false
        var previewBarData: BarData? = null
        var valueFormatterXAxis: ValueFormatter? = null
        var yAxisPercentRange = true
    }
}
