/*
 * Shows a single fixed card of top feedback values inside a RecyclerView, with one FeedbackView
 * per FeedbackType. The adapter always reports one item. updateSourceMap stores a new type-to-text
 * map and rebinds that row. bind writes each map entry into the matching view and sets a click
 * handler that reports the entry's type to the optional ActionTopFeedBacksListener.
 */
package com.privaria.golfer.ui.statistics.lifetime.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.privaria.golfer.R
import com.privaria.golfer.statistics.FeedbackType
import com.privaria.golfer.ui.view.FeedbackView

class TopFeedBacksAdapter(
    var actionListener: ActionTopFeedBacksListener? = null
) : RecyclerView.Adapter<TopFeedBacksAdapter.TopFeedBacksViewHolder>() {

    /**
     * The map starts empty, so a bind before the first update sets no values and no click
     * handlers.
     */
    private var sourceMap: HashMap<FeedbackType, String> = HashMap()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): TopFeedBacksViewHolder {
        return TopFeedBacksViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_top_feedbacks,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(
        holder: TopFeedBacksViewHolder,
        position: Int
    ) {
        // The whole map goes to the single holder, so position is not needed.
        holder.bind(sourceMap, actionListener)
    }

    fun updateSourceMap(newMap: HashMap<FeedbackType, String>) {
        sourceMap = newMap
        // Only position 0 exists, so refreshing that one row is enough. The map is stored by
        // reference, not copied.
        notifyItemChanged(0)
    }

    /**
     * There is exactly one row whatever the map's size. The map's entries fill views inside that
     * row rather than becoming rows of their own.
     */
    override fun getItemCount() = 1

    inner class TopFeedBacksViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        fun bind(
            map: Map<FeedbackType, String>,
            actionListener: ActionTopFeedBacksListener?
        ) {
            // Only types present in the map are touched. Views for missing types keep whatever
            // value and click handler they had before.
            map.forEach {
                val type = it.key
                val value = it.value
                // This when has no else branch, so it must cover every FeedbackType value. Adding
                // a value needs a new view mapping here, or the code will not compile.
                val feedbackView: FeedbackView = when (type) {
                    FeedbackType.backswing -> view.findViewById(R.id.feedbackBackSwing)
                    FeedbackType.path -> view.findViewById(R.id.feedbackClubPath)
                    FeedbackType.downswing -> view.findViewById(R.id.feedbackDownSwing)
                    FeedbackType.face -> view.findViewById(R.id.feedbackClubFace)
                    FeedbackType.tempo -> view.findViewById(R.id.feedbackTempo)
                    FeedbackType.overall -> view.findViewById(R.id.feedbackOverAll)
                }
                feedbackView.setValue(value)
                // The listener is captured at bind time. If it is null, clicks do nothing, and a
                // listener set later only takes effect after the next bind.
                feedbackView.setOnClickListener {
                    actionListener?.onItemTopFeedBackClick(type)
                }
            }
        }
    }

    interface ActionTopFeedBacksListener {
        fun onItemTopFeedBackClick(feedBackType: FeedbackType)
    }
}
