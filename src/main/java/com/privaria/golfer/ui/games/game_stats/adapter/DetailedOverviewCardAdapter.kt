/*
 * Lists summary cards for clutch mode results, one card per ClutchModeResultViewModel. The adapter
 * inflates the overall results card layout. Its holder copies into text views the title, two
 * percentages, the total swing count and the perfect, great and good swing counts. Binding reads
 * sourceList directly, so the number of cards follows whatever list is assigned.
 */
package com.privaria.golfer.ui.games.game_stats.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privaria.golfer.R
import com.privaria.golfer.ui.games.ClutchModeResultViewModel

class DetailedOverviewCardAdapter(
    var sourceList: List<ClutchModeResultViewModel>,
    val context: Context
) :
    RecyclerView.Adapter<DetailedOverviewCardAdapter.OverviewCardViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): OverviewCardViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.item_clutch_mode_overall_results_card,
                    parent,
                    false
                )
        return OverviewCardViewHolder(view)
    }

    override fun onBindViewHolder(holder: OverviewCardViewHolder, position: Int) {
        holder.bind(sourceList[position])
    }

    override fun getItemCount(): Int {
        return sourceList.size
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to it show up in
     * getItemCount and in the next bind.
     */
    fun updateSourceList(newList: ArrayList<ClutchModeResultViewModel>) {
        this.sourceList = newList
    }

    inner class OverviewCardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: ClutchModeResultViewModel) {
            itemView.findViewById<TextView>(R.id.textCardTitle).text = item.title

            // Percentages are printed with a space before the sign, so 85 becomes "85 %".
            itemView.findViewById<TextView>(R.id.textConsistencyVal).text = "${item.consistencyPercentage} %"
            itemView.findViewById<TextView>(R.id.textTempoConsistencyVal).text = "${item.tempoConsistencyPercentage} %"
            // Counts are written as plain integer text, with no label or unit.
            itemView.findViewById<TextView>(R.id.textTotalSwingsVal).text = item.totalSwings.toString()

            itemView.findViewById<TextView>(R.id.textPerfectSwingVal).text = item.perfectSwings.toString()
            itemView.findViewById<TextView>(R.id.textGreatSwingVal).text = item.greatSwings.toString()
            itemView.findViewById<TextView>(R.id.textGoodSwingVal).text = item.goodSwings.toString()

        }
    }
}
