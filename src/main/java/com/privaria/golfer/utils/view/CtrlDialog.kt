/*
 * Builds an AlertDialog from the ctrl_dialog layout with a message, an optional title or info
 * icon, a confirm button and an optional action button. Texts come either as strings or as
 * resource ids through the secondary constructor, and onCreate binds them to views and wires the
 * clicks. With countDownOnActionButton set, the action button stays disabled while a 60-second
 * CountDownTimer shows the seconds left, then re-enables, and each click starts this again. The
 * running timer is kept in a field so dismiss can cancel it.
 */
package com.privaria.golfer.utils.view

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.privaria.golfer.R
import com.privaria.golfer.utils.DisplayUtils

class CtrlDialog(
    context: Context,
    private val title: CharSequence? = null,
    private val message: CharSequence,
    private val actionButton: String? = null,
    private val confirmButton: String = context.getString(R.string.btn_ok),
    private val action: (() -> Unit)? = null,
    var confirmAction: (() -> Unit)? = null,
    private val showInfoButton: Boolean = false,
    private val countDownOnActionButton: Boolean = true
): AlertDialog(context) {

    /**
     * Resolves each resource id with context.getString and delegates to the primary constructor.
     * Null title or action ids stay null, which hides those views.
     */
    constructor(
        context: Context,
        @StringRes titleResId: Int? = null,
        @StringRes messageResId: Int,
        @StringRes actionButtonResId: Int? = null,
        @StringRes confirmButtonResId: Int = R.string.btn_ok,
        action: (() -> Unit)? = null,
        confirmAction: (() -> Unit)? = null,
        showInfoButton: Boolean = false,
        countDownOnActionButton: Boolean = true
    ) : this(
        context,
        titleResId?.let { context.getString(it) },
        context.getString(messageResId),
        actionButtonResId?.let { context.getString(it) },
        context.getString(confirmButtonResId),
        action,
        confirmAction,
        showInfoButton,
        countDownOnActionButton
    )

    private var timer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ctrl_dialog)
        // Outside touches don't close the dialog. The window background is transparent and inset
        // by 20 dp on every side.
        setCanceledOnTouchOutside(false)
        val inset = DisplayUtils.dpToPx(context, 20)
        window?.setBackgroundDrawable(InsetDrawable(ColorDrawable(Color.TRANSPARENT), inset))
        if (title == null) {
            findViewById<TextView>(R.id.tvTitle).visibility = View.GONE
            // With no title, the message is reconnected to the top of the constraint layout with a
            // margin of 24, which ConstraintSet takes as pixels.
            val cs = ConstraintSet()
            cs.clone(findViewById<ConstraintLayout>(R.id.dialogContraintLayout))
            cs.connect(findViewById<TextView>(R.id.tvMessage).id, ConstraintSet.TOP, findViewById<ConstraintLayout>(R.id.dialogContraintLayout).id, ConstraintSet.TOP, 24)
            cs.applyTo(findViewById(R.id.dialogContraintLayout))
        } else
        findViewById<TextView>(R.id.tvTitle).text = title
        findViewById<TextView>(R.id.tvMessage).text = message
        findViewById<AppCompatImageView>(R.id.imgView).visibility = View.VISIBLE.takeIf { showInfoButton } ?: View.GONE
        findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE.takeIf { !showInfoButton } ?: View.GONE
        if (actionButton != null) {
            findViewById<AppCompatButton>(R.id.btnAction).visibility = View.VISIBLE
            findViewById<AppCompatButton>(R.id.btnAction).text = actionButton
            // With a countdown, the button starts disabled, and disabling it also starts the first
            // timer.
            if (countDownOnActionButton) enableActionButton(false)
            findViewById<AppCompatButton>(R.id.btnAction).setOnClickListener {
                action?.invoke()
                // After the action runs, the button is either disabled again with a fresh
                // countdown, or the dialog closes.
                if (countDownOnActionButton) enableActionButton(false) else dismiss()
            }
        }

        findViewById<AppCompatButton>(R.id.btnConfirm).text = confirmButton
        findViewById<AppCompatButton>(R.id.btnConfirm).setOnClickListener {
            // The dialog closes before confirmAction runs. confirmAction is a var, so it can be
            // assigned after construction.
            dismiss()
            confirmAction?.invoke()
        }
    }

    private fun scheduleActionButtonUpdate() {
        // Counts 60,000 ms down in 1,000 ms ticks and shows whole seconds by integer division, so
        // 42,500 ms left turns the label "Retry" into "Retry (42)". Text changes are posted to the
        // button, so they run on its UI thread.
        timer = object : CountDownTimer(60_000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                findViewById<AppCompatButton>(R.id.btnAction).apply {
                    post {
                        text = actionButton + " (" + (millisUntilFinished / 1000).toString() + ")"
                    }
                }
            }
            override fun onFinish() {
                findViewById<AppCompatButton>(R.id.btnAction).apply {
                    post {
                        text = actionButton
                        // Enabling does not schedule a timer, so the countdown stays stopped until
                        // the next disable.
                        enableActionButton(true)
                    }
                }
            }
        }
        timer?.start()
    }

    private fun enableActionButton(isEnabled: Boolean) {
        findViewById<AppCompatButton>(R.id.btnAction).isEnabled = isEnabled
        findViewById<AppCompatButton>(R.id.btnAction).alpha = if (isEnabled) 1.0f else 0.5f
        // Disabling is the only path that starts a countdown, and each call creates a new timer.
        if (!isEnabled) scheduleActionButtonUpdate()
    }

    override fun dismiss() {
        // Cancelling the timer first stops further ticks from updating the views of a closed
        // dialog.
        timer?.cancel()
        super.dismiss()
    }
}
