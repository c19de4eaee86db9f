/*
 * Binds session rows into cards for a RecyclerView. updateSourceList replaces the whole list and
 * redraws every row. Each card's click passes its SessionObject to the listener typed as
 * SessionDetailsModel. SessionObject is both the row data and the details model, since it maps its
 * constructor fields onto the interface properties.
 */
package com.privaria.golfer.ui.statistics.session.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.privaria.golfer.R
import com.privaria.golfer.ui.statistics.session_details.SessionDetailsModel
import com.google.firebase.Timestamp

class SessionAdapter(
    var sourceList: List<SessionObject>,
    var actionListener: ActionSessionListener
) : RecyclerView.Adapter<SessionAdapter.SwingViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SwingViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_session, parent, false)
        return SwingViewHolder(view)
    }

    fun updateSourceList(newList: List<SessionObject>) {
        // toMutableList makes a new list, so later changes to the caller's list do not reach the
        // adapter.
        sourceList = newList.toMutableList()
        // There is no diffing, so every visible row is rebound after each update.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: SwingViewHolder, position: Int) {
        holder.bind(sourceList[position], actionListener)
    }

    override fun getItemCount(): Int {
        return sourceList.size
    }

    inner class SwingViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The view ids are filled as follows: textSessionDate shows the title and textSessionTime
         * shows the model name.
         */
        var tvSessionTitle: AppCompatTextView = view.findViewById<AppCompatTextView>(R.id.textSessionDate)
        var tvSessionSubTitle: AppCompatTextView = view.findViewById<AppCompatTextView>(R.id.textSessionTime)
        var tvSessionFlightAndClub: AppCompatTextView = view.findViewById<AppCompatTextView>(R.id.textClubAndFlight)
        var cardViewRoot: CardView = view.findViewById<CardView>(R.id.cardSessionItem)

        fun bind(item: SessionObject, actionListener: ActionSessionListener) {
            tvSessionTitle.text = item.title
            tvSessionSubTitle.text = item.subTitle
            tvSessionFlightAndClub.text = item.clubAndFlight
            // The listener is set again on every bind, so a recycled card reports the item it
            // currently shows.
            cardViewRoot.setOnClickListener {
                actionListener.onItemClick(item)
            }
        }
    }

    /**
     * title maps to sessionTitle and subTitle maps to modelName. startTimestamp is private and is
     * read only through sessionStartTimestamp.
     */
    data class SessionObject(
        val id: String,
        val startFullDateString: String,
        val endFullDateString: String,
        val clubAndFlightString: String,
        override val sessionTitle: String,
        override val modelName: String,
        private val startTimestamp: Timestamp
    ) : SessionDetailsModel {
        val title: String
            get() = sessionTitle

        val subTitle: String
            get() = modelName

        override val clubAndFlight: String
            get() = clubAndFlightString

        override val itemId: String
            get() = id

        override val startTimeStr: String
            get() = startFullDateString

        override val endTimeStr: String
            get() = endFullDateString

        override val sessionStartTimestamp: Timestamp
            get() = startTimestamp
    }

    /**
     * The implementation receives the tapped row as its details-model interface, not as the
     * concrete row type.
     */
    interface ActionSessionListener {
        fun onItemClick(sessionObject: SessionDetailsModel)
    }
}
