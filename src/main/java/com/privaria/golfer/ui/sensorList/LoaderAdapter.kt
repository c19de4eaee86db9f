/*
 * Shows a single list row, built from item_loading, that switches between an empty-state group
 * (text, logo and two spacers) and a scanning group (title, spinner and text). Each item is a pair
 * in which first turns on the empty group and second turns on the scanning group. updateSourceList
 * diffs the held list against the new one with LoaderDiff, copies the new pairs into sourceList
 * and then dispatches the changes. onBindViewHolder hands each pair to ViewHolder.bind, which sets
 * the visibilities and the row height.
 */
package com.privaria.golfer.ui.sensorList

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Space
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.privaria.golfer.R
import com.privaria.golfer.ui.view.ProgressDrawable

class LoaderAdapter : RecyclerView.Adapter<LoaderAdapter.ViewHolder>(){

    /**
     * Only updateSourceList changes this list in place, so the adapter is notified; assigning a
     * new list here sends no notifications.
     */
    var sourceList: ArrayList<Pair<Boolean, Boolean>> = arrayListOf()

    class ViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView){
        // The two flags are independent: (true, true) shows both groups, and (false, false) hides
        // every view while the row stays at wrap-content height.
        fun bind(state: Pair<Boolean, Boolean>){
            val isEmptyVisible = state.first
            val isProgressVisible = state.second

            itemView.findViewById<AppCompatTextView>(R.id.tvEmptyText)
                .visibility = if (isEmptyVisible) View.VISIBLE else View.GONE
            itemView.findViewById<Space>(R.id.spaceView1)
                .visibility = if (isEmptyVisible) View.VISIBLE else View.GONE
            itemView.findViewById<AppCompatImageView>(R.id.ivEmptyLogo)
                .visibility = if (isEmptyVisible) View.VISIBLE else View.GONE
            itemView.findViewById<Space>(R.id.spaceView2)
                .visibility = if (isEmptyVisible) View.VISIBLE else View.GONE


            itemView.findViewById<AppCompatTextView>(R.id.tvScanningTextTitle)
                .visibility = if (isProgressVisible) View.VISIBLE else View.GONE
            itemView.findViewById<ProgressBar>(R.id.progressBar)
                .visibility = if (isProgressVisible) View.VISIBLE else View.GONE
            itemView.findViewById<AppCompatTextView>(R.id.tvScanningText)
                .visibility = if (isProgressVisible) View.VISIBLE else View.GONE

            // Height depends only on the empty flag: (true, false) makes the row MATCH_PARENT so
            // the empty message fills the list, and (false, true) shrinks it to WRAP_CONTENT;
            // assigning layoutParams back at the end makes the change take effect.
            val mainLayoutParam = itemView.layoutParams
            mainLayoutParam.height = if (isEmptyVisible) ViewGroup.LayoutParams.MATCH_PARENT
             else ViewGroup.LayoutParams.WRAP_CONTENT

            itemView.layoutParams = mainLayoutParam
        }
    }

    class LoaderDiff(var oldList: List<Pair<Boolean, Boolean>>, var newList: List<Pair<Boolean, Boolean>>) : DiffUtil.Callback(){
        override fun getOldListSize() = oldList.size

        override fun getNewListSize() = newList.size

        /**
         * Every pair of positions counts as the same item, so a changed flag shows up as a change
         * rather than a remove and an insert; for example, old [(true, false)] and new [(false,
         * true)] give one change at position 0, and that row is rebound.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = true

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldList[oldItemPosition]
            val newItem = newList[newItemPosition]

            return oldItem.first == newItem.first && oldItem.second == newItem.second
        }

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_loading, parent, false)
        // Each new holder gets its own ProgressDrawable as the spinner's indeterminate animation.
        view.findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable = ProgressDrawable()
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(sourceList[position])
    }

    override fun getItemCount() = sourceList.size

    fun updateSourceList(list : List<Pair<Boolean, Boolean>>){
        // A first state with nothing visible removes the loader item entirely
        val updateList = if (list.isNotEmpty() && !list[0].first && !list[0].second) emptyList() else list
        // The diff is computed before the clear because LoaderDiff's oldList is this same
        // sourceList object.
        val diff = DiffUtil.calculateDiff(LoaderDiff(sourceList, updateList))
        sourceList.clear()
        sourceList.addAll(updateList)
        diff.dispatchUpdatesTo(this)
    }

    override fun getItemViewType(position: Int): Int = R.layout.item_loading

    enum class State{
        EMPTY, PROGRESS, BOTH_VISIBLE, BOTH_GONE
    }
}
