/*
 * Shows TrainingObject rows as cards in a RecyclerView. Each row displays its title, date and
 * club/flight text. A click on a card passes that row's item to the ActionTrainingListener
 * supplied by the owner. updateSourceList replaces the whole list and redraws every row.
 */
package com.privaria.golfer.ui.statistics.training.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.privaria.golfer.R
import com.privaria.golfer.getDateFromFb
import com.privaria.golfer.ui.statistics.training_details.TrainingModel

class TrainingAdapter(
        var sourceList: List<TrainingObject>,
        var actionListener: ActionTrainingListener
) : RecyclerView.Adapter<TrainingAdapter.SwingViewHolder>() {

    /**
     * The same object also serves as a TrainingModel: itemId, modelName and createdTime return id,
     * title and date. createdDate parses date with getDateFromFb on each access.
     */
    data class TrainingObject(
            val id: String,
            val title: String,
            val clubAndFlight: String,
            val date: String
    ) : TrainingModel {
        val createdDate get() = date.getDateFromFb()

        override val itemId: String get() = id
        override val modelName: String get() = title
        override val createdTime: String get() = date
    }

    /**
     * The child views are looked up once per inflated row and then reused on every bind.
     */
    inner class SwingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleTextView: AppCompatTextView = view.findViewById(R.id.textTrainingTitle)
        val createdTimeTextView: AppCompatTextView = view.findViewById(R.id.textTrainingTime)
        val clubAndFlightTextView: AppCompatTextView = view.findViewById(R.id.textClubAndFlight)


        val cardRootView: CardView = view.findViewById(R.id.cardTrainingItem)

        @SuppressLint("SetTextI18n")
        fun bind(
                item: TrainingObject,
                actionListener: ActionTrainingListener
        ) {
            titleTextView.text = item.title
            createdTimeTextView.text = item.date
            clubAndFlightTextView.text = item.clubAndFlight
            // The click listener is replaced on each bind, so a recycled card reports its current
            // item rather than an earlier one.
            cardRootView.setOnClickListener { actionListener.onItemClick(item) }
        }
    }

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
    ): SwingViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_training, parent, false)
        return SwingViewHolder(view)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updateSourceList(newList: List<TrainingObject>) {
        // Copying newList means that later changes to the caller's list do not alter the rows.
        // notifyDataSetChanged then rebinds every visible row.
        sourceList = ArrayList(newList)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(
            holder: SwingViewHolder,
            position: Int
    ) {
        // position falls in the range 0 until getItemCount, which indexes sourceList directly.
        holder.bind(sourceList[position], actionListener)
    }

    override fun getItemCount() = sourceList.size

    interface ActionTrainingListener {
        fun onItemClick(trainingObject: TrainingObject)
    }
}
