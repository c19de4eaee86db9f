/*
 * Lists one card per swing of a clutch mode session. The adapter inflates the detailed swing
 * layout, and each holder shows the swing index, model name and club. It then shows five icons
 * that mark whether tempo, backswing, downswing, clubface and club path passed. Every icon is
 * chosen from the same pair: a check circle when its flag is true, and a remove circle when it is
 * false.
 */
package com.privaria.golfer.ui.games.game_stats.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privaria.golfer.R
import com.privaria.golfer.ui.games.ClutchModeSwingResultViewModel

/**
 * sourceList is a public var, so assigning a new list changes both the item count and what gets
 * bound.
 */
class DetailedSwingCardAdapter(
    var sourceList: ArrayList<ClutchModeSwingResultViewModel>,
    val context: Context
) :
    RecyclerView.Adapter<DetailedSwingCardAdapter.SwingCardViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SwingCardViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.item_detailed_swing_restult,
                    parent,
                    false
                )
        return SwingCardViewHolder(view)
    }

    override fun onBindViewHolder(holder: SwingCardViewHolder, position: Int) {
        holder.bind(sourceList[ position ])
    }

    override fun getItemCount(): Int {
        return sourceList.size
    }

    /**
     * Nested rather than inner, so it uses only the item and its own itemView, never the adapter's
     * context.
     */
    class SwingCardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: ClutchModeSwingResultViewModel) {
            // Each of the five flags picks its drawable on its own. For example, tempo true and
            // path false give a check beside tempo and a remove icon beside club path.
            val tempoImage = if (item.tempo) {
                R.drawable.ic_baseline_check_circle_outline
            } else {
                R.drawable.ic_baseline_remove_circle_outline
            }

            val backswingImage = if (item.backswing) {
                R.drawable.ic_baseline_check_circle_outline
            } else {
                R.drawable.ic_baseline_remove_circle_outline
            }

            val downswingImage = if (item.downswing) {
                R.drawable.ic_baseline_check_circle_outline
            } else {
                R.drawable.ic_baseline_remove_circle_outline
            }

            val clubfaceImage = if (item.face) {
                R.drawable.ic_baseline_check_circle_outline
            } else {
                R.drawable.ic_baseline_remove_circle_outline
            }

            val clubPathImage = if (item.path) {
                R.drawable.ic_baseline_check_circle_outline
            } else {
                R.drawable.ic_baseline_remove_circle_outline
            }

            
            // The index is shown as its decimal text, so index 3 reads "3".
            itemView.findViewById<TextView>(R.id.swingIndex).text = item.index.toString()
            itemView.findViewById<TextView>(R.id.textModelName).text = item.model

            itemView.findViewById<TextView>(R.id.textClub).text = item.club
            // Icons are set only after all five drawables are chosen, and each ImageView gets
            // exactly the one picked for its own flag.
            itemView.findViewById<ImageView>(R.id.tempoImage).setImageResource(tempoImage)
            itemView.findViewById<ImageView>(R.id.backswingImage).setImageResource(backswingImage)
            itemView.findViewById<ImageView>(R.id.downSwingImage).setImageResource(downswingImage)

            itemView.findViewById<ImageView>(R.id.clubfaceImage).setImageResource(clubfaceImage)

            itemView.findViewById<ImageView>(R.id.clubPathImage).setImageResource(clubPathImage)

        }
    }
}
