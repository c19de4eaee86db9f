/*
 * A single-item RecyclerView adapter draws one tempo summary card: a title, a date, an
 * encouragement message and a perfect-tempo fraction with ball counts, which it hands to a
 * TrainingProgressPerfectTempoDetails view. updateConsistency stores these values in fields and
 * chooses the message from five lists by rounding the fraction to a percent. bind reads the fields
 * when the card is bound. Calling updateConsistency alone does not redraw the card.
 */
package com.privaria.golfer.ui.statistics.training_details.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.privaria.golfer.R
import com.privaria.golfer.utils.Constants
import com.privaria.golfer.utils.view.TrainingProgressPerfectTempoDetails
import kotlin.math.roundToInt

class TrainingDetailsTempoConsistencyAdapter(
    val title: String,
    val date: String
) :
    RecyclerView.Adapter<TrainingDetailsTempoConsistencyAdapter.DetailViewHolder>() {
    private var perfectTempoConsistency = 0f
    private var perfectTempoBallsHit = 0
    private var totalBallsHit = 0
    /**
     * Empty until updateConsistency sets it, and bind hides the message view in that state.
     */
    private var encouragementText = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DetailViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.detail_summary_card_tempo_consistency, parent, false)
        // The cast requires the parent's context to be an Activity, otherwise tapping back throws.
        view.findViewById<ImageView>(R.id.btnTrainingPerfectTempoDetailsBack).setOnClickListener {
            (parent.context as Activity).onBackPressed()
        }
        return DetailViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: DetailViewHolder, position: Int) {
        viewHolder.bind()
    }

    override fun getItemCount(): Int {
        // The adapter always exposes exactly one card.
        return 1
    }

    fun updateConsistency(
        perfectConsistency: Float,
        perfectBalls: Int,
        totalBalls: Int
    ) {
        perfectTempoConsistency = perfectConsistency
        perfectTempoBallsHit = perfectBalls
        totalBallsHit = totalBalls

        // A fraction of 0.456 rounds to a percent of 46, which later picks list index 2.
        val percent = (perfectConsistency * 100).roundToInt()
        val messages = assembleEncouragementMessages()
        encouragementText = getEncouragementMessage(messages, percent)
    }

    /**
     * Each list covers a 20-point band in this order, with the last list also taking 100.
     */
    private fun assembleEncouragementMessages(): ArrayList<ArrayList<String>> {
        val encouragementMessages: ArrayList<ArrayList<String>> = arrayListOf()
        encouragementMessages.add(Constants.twentyPercentMessages)
        encouragementMessages.add(Constants.fortyPercentMessages)
        encouragementMessages.add(Constants.sixtyPercentMessages)
        encouragementMessages.add(Constants.eightyPercentMessages)
        encouragementMessages.add(Constants.hundredPercentMessages)

        return encouragementMessages
    }

    private fun getEncouragementMessage(
        messages: ArrayList<ArrayList<String>>,
        percent: Int
    ): String {
        // Five lists give an interval of 100/5 = 20. A percent of 46 gives 46/20 = 2, and 99 gives
        // 4. At exactly 100 the division would give 5, past the last list, so index 4 is used
        // instead.
        val consistencyIndex = messages.size
        val filterInterval = 100 / consistencyIndex
        // Not to get a bound ArrayIndexOutOfBounds
        val messagesListIndex = if (percent != 100) percent / filterInterval else consistencyIndex - 1
        val onePickedList = messages[messagesListIndex]
        // random() throws if the chosen list is empty, so each message list needs at least one
        // entry.
        return onePickedList.random()
    }

    inner class DetailViewHolder(item: View): RecyclerView.ViewHolder(item) {
        val trainingDetail: ConstraintLayout = item.findViewById(R.id.layoutTrainingPerfectTempoDetailsTop)

        fun bind() {
            trainingDetail.findViewById<AppCompatTextView>(R.id.trainingPerfectTempoDetailsTitle).text = title
            trainingDetail.findViewById<AppCompatTextView>(R.id.trainingPerfectTempoDetailsDate).text = date

            // Hide encouragement text message text view if it's empty
            if (encouragementText != "") {
                trainingDetail.findViewById<AppCompatTextView>(R.id.trainingPerfectTempoDetailsBottom).visibility = View.VISIBLE
                trainingDetail.findViewById<AppCompatTextView>(R.id.trainingPerfectTempoDetailsBottom).text = encouragementText
            } else {
                trainingDetail.findViewById<AppCompatTextView>(R.id.trainingPerfectTempoDetailsBottom).visibility = View.GONE
            }

            // Only the perfect-tempo fraction and the two counts are passed, and the view renders
            // them itself.
            trainingDetail.findViewById<TrainingProgressPerfectTempoDetails>(R.id.trainingPerfectTempoProgressView).updateProgressAndText(perfectTempoConsistency,
                perfectTempoBallsHit, totalBallsHit)
        }
    }
}
