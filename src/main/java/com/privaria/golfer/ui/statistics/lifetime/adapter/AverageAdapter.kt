/*
 * Shows average tempo, backswing and downswing values in a RecyclerView, with one row per
 * AverageObject. The adapter inflates item_average_consistency for each row, and the holder copies
 * the three strings into its text views. updateSourceList swaps in new data and redraws every row.
 */
package com.privaria.golfer.ui.statistics.lifetime.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.privaria.golfer.R
import com.google.firebase.Timestamp

class AverageAdapter(
    var sourceList: List<AverageObject>
) : RecyclerView.Adapter<AverageAdapter.AverageViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AverageViewHolder {
        return AverageViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_average_consistency,
                parent,
                false
            )
        )
    }

    fun updateSourceList(newList: List<AverageObject>) {
        // The list is copied into a new ArrayList, so later changes to the caller's list do not
        // alter what is bound. notifyDataSetChanged then rebinds every row, because no per-item
        // diff is computed.
        sourceList = ArrayList(newList)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(
        holder: AverageViewHolder,
        position: Int
    ) {
        holder.bind(sourceList[position])
    }

    override fun getItemCount() = sourceList.size

    inner class AverageViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Views are looked up once per holder, so a reused row only has its text set in bind.
         */
        private val tempoTextView: AppCompatTextView = view.findViewById(R.id.tvTempoValue)
        private val backswingTextView: AppCompatTextView = view.findViewById(R.id.tvBackSwingValue)
        private val downswingTextView: AppCompatTextView = view.findViewById(R.id.tvDownSwingValue)

        fun bind(item: AverageObject) {
            with(item) {
                tempoTextView.text = tempo
                backswingTextView.text = backswing
                downswingTextView.text = downswing
            }
        }
    }

    /**
     * Holds the data for one row. The three strings are shown exactly as given, so any formatting
     * must happen before they reach the adapter.
     */
    class AverageObject(
        var sessionId: Timestamp,
        var tempo: String,
        var backswing: String,
        var downswing: String
    )
}
