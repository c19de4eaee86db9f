/*
 * A single-item RecyclerView adapter draws one summary card showing a title, a date, an
 * encouragement message and three consistency fractions with ball counts, which it passes to a
 * TrainingProgressDetails view. Callers push data through updateConsistency, which stores the
 * values in fields and picks a message by rounding the perfect fraction to a percent. bind later
 * reads those same fields. updateConsistency does not trigger a redraw itself, so new values
 * appear only when the card is next bound.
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
import com.privaria.golfer.utils.view.TrainingProgressDetails
import kotlin.math.roundToInt

class TrainingDetailsConsistencyAdapter(
    val title: String,
    val date: String
) :
    RecyclerView.Adapter<TrainingDetailsConsistencyAdapter.DetailViewHolder>() {
    private var perfectSwingConsistency = 0f
    private var greatSwingConsistency = 0f
    private var goodSwingConsistency = 0f
    private var perfectBallsHit = 0
    private var totalBallsHit = 0
    /**
     * Stays empty until updateConsistency runs, and bind hides the message view while it is empty.
     */
    private var encouragementText = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DetailViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.detail_summary_card_consistency, parent, false)
        // The parent's context must be an Activity, or this cast throws when the back button is
        // tapped.
        view.findViewById<ImageView>(R.id.btnTrainingDetailsBack).setOnClickListener {
            (parent.context as Activity).onBackPressed()
        }
        return DetailViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: DetailViewHolder, position: Int) {
        viewHolder.bind()
    }

    override fun getItemCount(): Int {
        // There is always exactly one card, so position is ignored when binding.
        return 1
    }

    fun updateConsistency(
        perfectConsistency: Float,
        greatConsistency: Float,
        goodConsistency: Float,
        perfectBalls: Int,
        totalBalls: Int
    ) {
        perfectSwingConsistency = perfectConsistency
        greatSwingConsistency = greatConsistency
        goodSwingConsistency = goodConsistency
        perfectBallsHit = perfectBalls
        totalBallsHit = totalBalls

        // The fraction is expected in 0..1. For example, 0.734 becomes 73.
        val percent = (perfectConsistency * 100).roundToInt()
        val messages = assembleEncouragementMessages()
        encouragementText = getEncouragementMessage(messages, percent)
    }

    /**
     * The list order sets the bands: index i covers percents i*20 to i*20+19, and index 4 also
     * covers 100.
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
        // With five lists the interval is 20. A percent of 73 gives 73/20 = 3, which selects the
        // eighty-percent list, and 19 gives index 0. Exactly 100 would give 5, so it is mapped to
        // the last index, 4.
        val consistencyIndex = messages.size
        val filterInterval = 100 / consistencyIndex
        // Not to get a bound ArrayIndexOutOfBounds
        val messagesListIndex = if (percent != 100) percent / filterInterval else consistencyIndex - 1
        val onePickedList = messages[messagesListIndex]
        // random() throws on an empty list, so every Constants message list must hold at least one
        // entry.
        return onePickedList.random()
    }

    inner class DetailViewHolder(item: View): RecyclerView.ViewHolder(item) {
        val trainingDetail: ConstraintLayout = item.findViewById(R.id.layoutTrainingDetailsTop)

        fun bind() {
            trainingDetail.findViewById<AppCompatTextView>(R.id.trainingDetailsTitle).text = title
            trainingDetail.findViewById<AppCompatTextView>(R.id.trainingDetailsDate).text = date

            // Hide encouragement message text view if it's empty
            if (encouragementText != "") {
                trainingDetail.findViewById<AppCompatTextView>(R.id.trainingDetailsBottom).visibility = View.VISIBLE
                trainingDetail.findViewById<AppCompatTextView>(R.id.trainingDetailsBottom).text = encouragementText
            } else {
                trainingDetail.findViewById<AppCompatTextView>(R.id.trainingDetailsBottom).visibility = View.GONE
            }

            // The raw fractions and counts go to the custom view unchanged, and the view does its
            // own formatting.
            trainingDetail.findViewById<TrainingProgressDetails>(R.id.trainingProgressView).updateProgressAndText(perfectSwingConsistency,
                greatSwingConsistency, goodSwingConsistency, perfectBallsHit, totalBallsHit)
        }
    }
}
