/*
 * Shows one card per game session in a RecyclerView list, built from the GameStatsViewModel items
 * held in sourceList. onCreateViewHolder inflates the session card layout, and onBindViewHolder
 * passes the item at that position to the holder. The holder fills in the score, date, swing count
 * and two consistency rings, and it sends a tap on the card to the ActionListener. The date text
 * comes from convertTimestampToCalendarTime, which parses the stored timestamp string again on
 * every bind. getItemCount and binding both read sourceList, so they always agree on which list is
 * shown.
 */
package com.privaria.golfer.ui.games.game_stats.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.privaria.golfer.R
import com.privaria.golfer.ui.games.GameStatsViewModel
import java.text.SimpleDateFormat

class ClutchGameResultsAdapter(
    var sourceList: List<GameStatsViewModel>,
    val context: Context, private var actionListener: ActionListener) :
    RecyclerView.Adapter<ClutchGameResultsAdapter.ClutchGameResultViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ClutchGameResultViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_clutch_game_result, parent, false)
        return ClutchGameResultViewHolder(view)
    }

    override fun onBindViewHolder(holder: ClutchGameResultViewHolder, position: Int) {
        holder.bind(sourceList[position])
        Log.e("RB", "ejkhlaikgjlsgbikj")
    }

    override fun getItemCount(): Int {
        return sourceList.size
    }

    /**
     * Stores a copy, so later changes to newList do not reach this adapter's count or bindings.
     */
    fun updateSourceList(newList: List<GameStatsViewModel>) {
        this.sourceList = ArrayList(newList)
    }

    /**
     * Declared inner so that bind can read the adapter's context and actionListener.
     */
    inner class ClutchGameResultViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: GameStatsViewModel) {

            val sessionScoreText = "Score: ${item.score}"
            itemView.findViewById<AppCompatTextView>(R.id.textSessionScore).text = sessionScoreText

            // A timestamp that does not match the parser pattern makes parse throw, and that ends
            // this bind.
            val  obtainedDate = convertTimestampToCalendarTime(item.timestamp)

            val sessionDateText  = "Date: $obtainedDate"
            itemView.findViewById<AppCompatTextView>(R.id.textSessionDate).text  = sessionDateText

            val totalSwingsText = "Total Swings: ${item.swingCount}"
            itemView.findViewById<AppCompatTextView>(R.id.textTotalSwings).text = totalSwingsText

            // Both rings get the progress_circle drawable before their progress is set, so the
            // values below are drawn on it.
            itemView.findViewById<ProgressBar>(R.id.gameConsistencyProgressView).progressDrawable = ContextCompat.getDrawable(context,R.drawable.progress_circle)
            itemView.findViewById<ProgressBar>(R.id.gameTempoConsistencyProgress).progressDrawable = ContextCompat.getDrawable(context,
                R.drawable.progress_circle)

            // The setProgress overload with an animate flag exists only from API 24 (N). Older
            // devices set the same value without animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                itemView.findViewById<ProgressBar>(R.id.gameConsistencyProgressView)
                    .setProgress(item.consistency ,true)

                itemView.findViewById<ProgressBar>(R.id.gameTempoConsistencyProgress)
                    .setProgress(item.tempoConsistency ,true)

            } else {
                itemView.findViewById<ProgressBar>(R.id.gameConsistencyProgressView)
                    .setProgress(item.consistency)

                itemView.findViewById<ProgressBar>(R.id.gameTempoConsistencyProgress)
                    .setProgress(item.tempoConsistency)
            }

            // Each value is shown as given plus a percent sign, so consistency 73 reads "73%". The
            // ring above uses the same number against the ProgressBar's max.
            itemView.findViewById<TextView>(R.id.gameTempoConsistencyTextView).text = "${item.tempoConsistency}%"

            itemView.findViewById<TextView>(R.id.gameConsistencyTextView).text =  "${item.consistency}%"

            itemView.findViewById<CardView>(R.id.cardSessionItem)
                .setOnClickListener {
                    // The tap reports the session's timestamp string as its id.
                    actionListener.onDidClickSessionResult(item.timestamp)
                }
        }
    }

    // Timestamps are stored as yyyyMMddhhmmssSSS; only the date part is shown.
    @SuppressLint("SimpleDateFormat")
    fun convertTimestampToCalendarTime(timestamp: String): String {
        // The first eight characters of the stamp carry year, month and day. The remaining digits
        // hold the time and milliseconds, which the output pattern drops.
        val parser = SimpleDateFormat("yyyyMMddhhmmssSSS")

        val date = parser.parse(timestamp)

        // Reorders the parsed date as month/day/year, with two-digit month and day.
        val formatter = SimpleDateFormat("MM/dd/yyyy")
        return formatter.format(date)

    }

    /**
     * Callback for taps on a session card. The id it receives is the session's timestamp string,
     * not a separate key.
     */
    interface ActionListener {
        fun onDidClickSessionResult(id: String)
    }

}
