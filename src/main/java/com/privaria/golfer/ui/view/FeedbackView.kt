/*
 * Shows a feedback tile made of a top title, a bottom title and an icon with a tinted background,
 * all inflated from a layout into this LinearLayout. The init block fixes the order of steps: the
 * layout is inflated first so findViewById can reach its children, then the XML attributes replace
 * the defaults, then setUpUI pushes those values into the views. After that, setValue changes only
 * the bottom text.
 */
package com.privaria.golfer.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.privaria.golfer.R

class FeedbackView @JvmOverloads constructor(
    context: Context,
    private val attrs: AttributeSet? = null,
    private val defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var titleTop: String = DEFAULT_TITLE_TOP
    private var titleBottom: String = DEFAULT_TITLE_BOTTOM
    private var feedbackTypeOrdinal = DEFAULT_FEEDBACK_TYPE

    init {
        LayoutInflater.from(context).inflate(R.layout.feedback_view, this, true)
        initAttrs()
        setUpUI()
    }

    private fun initAttrs() {
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.FeedbackView, 0, 0
        ).apply {
            titleTop = getString(R.styleable.FeedbackView_titleTop) ?: DEFAULT_TITLE_TOP
            titleBottom = getString(R.styleable.FeedbackView_titleBottom) ?: DEFAULT_TITLE_BOTTOM
            // feedbackType is read as a plain int and later used as a position in Type, so it must
            // lie in 0..5; for example 0 selects OVERALL and 3 selects DOWNSWING.
            feedbackTypeOrdinal = getInt(R.styleable.FeedbackView_feedbackType, DEFAULT_FEEDBACK_TYPE)
            recycle()
        }
    }

    fun setValue(valueString: String) {
        // Updates the field and the bottom text view directly; the top title and the icon keep
        // what setUpUI gave them.
        titleBottom = valueString
        findViewById<AppCompatTextView>(R.id.textBottomTitle).text = valueString
    }

    private fun setUpUI() {
        findViewById<AppCompatTextView>(R.id.textTopTitle).text = titleTop
        findViewById<AppCompatTextView>(R.id.textBottomTitle).text = titleBottom
        val type = Type.values()[feedbackTypeOrdinal]
        findViewById<AppCompatImageView>(R.id.imageFeedback).setImageResource(type.imageRes)
        findViewById<AppCompatImageView>(R.id.imageFeedback).setBackgroundResource(type.backgroundRes)
    }

    /**
     * Each constant pairs an icon drawable with its background drawable. The declaration order is
     * what the feedbackType attribute indexes, so reordering the constants changes which icon an
     * existing XML value shows.
     */
    enum class Type(var imageRes: Int, var backgroundRes: Int) {
        OVERALL(R.drawable.ic_overall, R.drawable.bg_feedback_overall),
        TEMPO(R.drawable.ic_tempo, R.drawable.bg_feedback_tempo),
        BACKSWING(R.drawable.ic_backswing, R.drawable.bg_feedback_backswing),
        DOWNSWING(R.drawable.ic_downswing, R.drawable.bg_feedback_downswing),
        FACE(R.drawable.ic_clubface, R.drawable.bg_feedback_clubface),
        PATH(R.drawable.ic_clubpath, R.drawable.bg_feedback_clubpath)
    }

    companion object {
        private const val DEFAULT_TITLE_TOP = "Overall"
        private const val DEFAULT_TITLE_BOTTOM = "Great Clubface"
        private const val DEFAULT_FEEDBACK_TYPE = 0
    }
}
