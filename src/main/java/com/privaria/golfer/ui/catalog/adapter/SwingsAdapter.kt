/*
 * Shows swing cards in a RecyclerView: each row is inflated from item_catalog and filled by
 * SwingViewHolder.bind from one SwingUiModel in sourceList. updateSourceList replaces the list and
 * lets DiffUtil report only the rows that changed; assigning sourceList directly sends no
 * notification to the view. Every click in a row goes to the ActionListener given at construction.
 * The dot menu gets the whole model, and every other action gets the item id, so the owning screen
 * decides what happens.
 */
package com.privaria.golfer.ui.catalog.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.privaria.golfer.R
import com.privaria.golfer.utils.Constants

class SwingsAdapter(
    var sourceList: List<SwingUiModel>,
    private var actionListener: ActionListener
) : RecyclerView.Adapter<SwingsAdapter.SwingViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SwingViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val viewItem = inflater.inflate(R.layout.item_catalog, parent, false)
        return SwingViewHolder(viewItem)
    }

    fun updateSourceList(newList: List<SwingUiModel>) {
        val diffCallback =
            DiffCallbackSwingUiModel(this.sourceList, newList)
        // The diff is computed against the old list before it is replaced. Doing it after the
        // assignment would compare the new list with itself and report no changes.
        val diffResult = DiffUtil.calculateDiff(diffCallback)

        // A copy is stored, so later changes the caller makes to newList do not alter what the
        // adapter shows. Updates are dispatched only after this, so getItemCount already returns
        // the new size when the RecyclerView applies them.
        this.sourceList = ArrayList(newList)
        diffResult.dispatchUpdatesTo(this)
    }

    override fun onBindViewHolder(holder: SwingViewHolder, position: Int) =
        holder.bind(this.sourceList[position], actionListener)

    override fun getItemCount() = this.sourceList.size

    class SwingViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: SwingUiModel, actionListener: ActionListener) {
            val context = itemView.context

            // Логика отображения статуса
            itemView.findViewById<AppCompatTextView>(R.id.tvCreatedTitle).text =
                context.getString(
                    R.string.training_create_format,
                    Constants.displayDateFormat.format(item.createdDate)
                )

            // A null statusEnum falls back to R.string.empty_string. tvStatus is shown only when
            // the resolved text is non-empty, and the same emptiness decides the button styling
            // below.
            val status = context.getString(item.statusEnum?.displayNameRes ?: R.string.empty_string)
            itemView.findViewById<AppCompatTextView>(R.id.tvStatus).isVisible = status.isNotEmpty()
            itemView.findViewById<AppCompatTextView>(R.id.tvStatus).text = status

            // Логика отображения клуба
            itemView.findViewById<AppCompatTextView>(R.id.tvClubValue).text = item.club

            // Логика отображения свингов
            itemView.findViewById<AppCompatTextView>(R.id.tvSwingsValue).text = item.swingsCount.toString()

            // Логика отображения полета
            if (item.isEasyMode) {
                // Easy mode labels the value as a landing zone and shows landingZone; otherwise
                // flight is shown under the flight title.
                itemView.findViewById<AppCompatTextView>(R.id.tvFlightTitle).text = context.getString(R.string.landing_zone_title)
                itemView.findViewById<AppCompatTextView>(R.id.tvFlightValue).text = item.landingZone
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.tvFlightTitle).text = context.getString(R.string.flight_title)
                itemView.findViewById<AppCompatTextView>(R.id.tvFlightValue).text = item.flight
            }

            // Логика отображения группы
            itemView.findViewById<Group>(R.id.expandedGroup).isVisible = item.isOpen

            // Отображение кнопки старта тренировки
            itemView.findViewById<AppCompatButton>(R.id.btnStartTraining).isEnabled = item.canStartTraining


            // логика отображения кнопок
            val bgStart: Int
            val colorStart: Int
            val bgImprove: Int
            val colorImprove: Int
            val btnStartTraining: AppCompatButton
            val btnImproveBaseline: AppCompatButton

            bgStart = R.drawable.bg_button_confirm_state
            colorStart = R.color.text_color_btn_confirm

            // With no status, each style goes to the button its name matches: btnStartTraining
            // gets the confirm look and btnImproveBaseline gets the bg_button_connect_google
            // background with white text.
            if (status.isEmpty()) {
                btnStartTraining = itemView.findViewById(R.id.btnStartTraining)
                btnImproveBaseline = itemView.findViewById(R.id.btnImproveBaseline)
                bgImprove = R.drawable.bg_button_connect_google
                colorImprove = R.color.colorWhiteBgPure
            } else {
                // With a status, the two view references are swapped, so the confirm look lands on
                // btnImproveBaseline and btnStartTraining gets the gray background and disabled
                // text color. Only styling is swapped; the click listeners below look the buttons
                // up by id, so each still fires its own action.
                btnStartTraining = itemView.findViewById(R.id.btnImproveBaseline)
                btnImproveBaseline = itemView.findViewById(R.id.btnStartTraining)
                bgImprove = R.drawable.bg_button_gray
                colorImprove = R.color.textColorDisabled
            }
            btnStartTraining.setBackgroundResource(bgStart)
            btnStartTraining.setTextColor(ContextCompat.getColor(context, colorStart))

            btnImproveBaseline.setBackgroundResource(bgImprove)
            btnImproveBaseline.setTextColor(ContextCompat.getColor(context, colorImprove))


            // Логика отображения имени свинга
            val displayedName = item.displayedName
            // An empty displayedName is replaced by the generic my_training_title text.
            itemView.findViewById<AppCompatTextView>(R.id.tvTrainingTitle).text =
                displayedName.ifEmpty {
                    context.getString(R.string.my_training_title)
                }

            // Начать тренировку
            itemView.findViewById<AppCompatButton>(R.id.btnStartTraining).setOnClickListener {
                // Listeners are set again on every bind because holders are reused. Each lambda
                // captures the item of this bind, so a recycled row never reports a previous
                // item's id.
                actionListener.onStartTrainingClick(item.id)
            }

            // Улучшить результат
            itemView.findViewById<AppCompatButton>(R.id.btnImproveBaseline).setOnClickListener {
                actionListener.onImproveClick(item.id)
            }

            // Pазвернуть/свернуть тренировку
            itemView.setOnClickListener {
                // The adapter never toggles isOpen itself. expandedGroup changes only when a later
                // bind receives a model with a different isOpen.
                actionListener.onItemClick(item.id, itemView)
            }

            // Меню действий
            itemView.findViewById<AppCompatImageView>(R.id.menuOptions).setOnClickListener {
                actionListener.onDotMenuClick(item, it)
            }
        }
    }

    /**
     * Implemented by the owning screen. Every action except the dot menu identifies the swing only
     * by its id string.
     */
    interface ActionListener {

        fun onStartTrainingClick(id: String)

        fun onImproveClick(id: String)

        fun onItemClick(id: String, itemView: View)

        fun onDotMenuClick(swingUiModel: SwingUiModel, viewToAnchor: View)
    }

}
