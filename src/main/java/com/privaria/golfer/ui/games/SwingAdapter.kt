package com.privaria.golfer.ui.games

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.privaria.golfer.R

import java.sql.Date
import java.text.SimpleDateFormat

/**
 * An adapter class for the list of swings in the mini game that you are creating.
 *
 * @param sourceList The [java.util.ArrayList] of [MiniGameModelViewModel] objects being displayed by the [SwingAdapter].
 * @param context The [Context] that the [RecyclerView] is running in.
 */
class SwingAdapter(private var sourceList: ArrayList<MiniGameModelViewModel>,
                   val context: Context)
    : RecyclerView.Adapter<SwingAdapter.SwingCardViewHolder>() {

    /**
     * Creates a new Swing Card on the RecyclerView
     *
     * @param parent The ViewGroup into which the new View will be added after it is bound to an adapter position.
     * @param viewType The view type of the new View.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SwingCardViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_clutch_mode_swing, parent, false)
        return SwingCardViewHolder(view)
    }

    /**
     * Adds details of each item to the cards in our recycler view
     *
     * Add onclick listener to recyclerview cards
     * Add recyclerview cards' details to the card when it joins the view
     *
     * @param viewHolder The view holder for the item to display.
     * @param position The index of the item to show in the RecyclerView.
     */
    override fun onBindViewHolder(viewHolder: SwingCardViewHolder, position: Int) {
        val item = sourceList[position]

        val itemColor = getColor(item.isModelSelected)

        viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, itemColor))

        // The listener is set again on every bind, so a recycled view always toggles the item it
        // is showing now.
        viewHolder.itemView.setOnClickListener {
            // The flag is changed on the item in sourceList itself, which is what getSelectedItems
            // later reads.
            item.isModelSelected = !item.isModelSelected
            val newItemColor = getColor(item.isModelSelected)
            viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, newItemColor))
        }

        viewHolder.bind(item)
    }

    /**
     * Gets the number of items in the list we want to display
     */
    override fun getItemCount(): Int {
        return sourceList.size
    }


    val selectedItems: ArrayList<MiniGameModelViewModel> get() {
        // Selection comes from the items' isModelSelected flags, not from view state, so
        // off-screen items count too.
        return sourceList.filter { item -> item.isModelSelected } as ArrayList<MiniGameModelViewModel>
    }

    fun updateSourceList(newList: ArrayList<MiniGameModelViewModel>) {
        // Only the reference is swapped; later binds and getItemCount read the new list.
        sourceList = newList
    }

    /**
     * ViewHolder class for the list of models that will be included in the mini game you are creating.
     * Allows us to easily access items in each card of the list of items displayed in the RecyclerView
     * since this recyclerview list is for selecting items that will be added to a model, we
     * would want to highlight the cards that we want to add to the model
     *
     * @param itemView The inflated view for a single item being displayed in the RecyclerView.
     */
    inner class SwingCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: MiniGameModelViewModel) {
            itemView.findViewById<TextView>(R.id.textModelName).text = item.modelName
            itemView.findViewById<TextView>(R.id.textModelDate).text = generateDateCreated(item.dateCreated)
            itemView.findViewById<TextView>(R.id.textClub).text = item.club
            itemView.findViewById<TextView>(R.id.textGoal).text = item.goal
        }
    }

    fun generateDateCreated(timestamp: String): String {

        // Multiply by 1000 to convert seconds to milliseconds
        val date = Date(timestamp.toLong() * 1000)
        // Set your desired format here.
        val format = SimpleDateFormat("MM/dd/yyyy")
        return "Created " + format.format(date)
    }

    fun getColor(isSelected: Boolean): Int {
        // This returns a colour resource ID, which still has to be resolved through
        // ContextCompat.getColor.
        return if(isSelected) R.color.colorAccent else R.color.white
    }
}
