/*
 * Ties the firmware-upload screen to broadcasts in both directions. The receiver registered in
 * onViewCreated turns the service's progress, complete and connection-failed actions into either a
 * redrawn progress label and bar or a return to the previous screen, and onDestroyView unregisters
 * it. The Cancel button goes the other way: it broadcasts this screen's own action and sets a
 * fragment result before leaving. showProgress is the only place that draws progress, and it waits
 * for the card's layout before animating.
 */
package com.privaria.golfer.ui.sensorList.ota

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.os.bundleOf
import androidx.core.view.doOnLayout
import androidx.fragment.app.setFragmentResult
import com.privaria.golfer.R
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.safeUnregReceiver
import com.privaria.golfer.services.OTASensorInteractionService
import com.privaria.golfer.ui.view.OTAProgressCardView

/**
 * Shows the firmware upload's progress as OTASensorInteractionService broadcasts it. Cancel
 * broadcasts OTA_CANCELLED (the service restarts the sensor) and hands the sensor list the
 * "requestKey" result, which shows the cancelled dialog there.
 */
class OTAFragment : BaseFragment(R.layout.fragment_ota) {
    companion object {
        private const val prefix = "com.privaria.golf.ui.ota."
        const val requestKey = "requestKey"

        /** Lets a receiver register for every action this screen broadcasts. */
        val intentFilter = IntentFilter().apply {
            // UNKNOWN has an empty action and is filtered out, so the filter holds OTA_CANCELLED
            // alone.
            Action.values().filter { it.action.isNotEmpty() }.forEach { addAction(it.action) }
        }
    }

    enum class Action(var action: String) {
        OTA_CANCELLED(prefix + "OTA_CANCELLED"),
        UNKNOWN("");

        companion object {
            /**
             * A string that matches no action maps to UNKNOWN rather than null, so callers can
             * switch on the result without a null check.
             */
            fun get(action: String) = values().firstOrNull { it.action == action } ?: UNKNOWN
        }
    }

    override val toolbarTitleRes = R.string.ota_title

    private val otaReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // A broadcast with no action is dropped at once, and any action other than the three
            // below falls to the empty else branch.
            when (OTASensorInteractionService.Action.get(intent.action ?: return)) {
                // A progress broadcast without the value extra reads as 0 percent.
                OTASensorInteractionService.Action.OTA_PROGRESS_UPDATED -> showProgress(
                    intent.getIntExtra(OTASensorInteractionService.keyForValue, 0)
                )
                OTASensorInteractionService.Action.OTA_COMPLETE -> {
                    // The bar is drawn full before leaving; showProgress returns early if the view
                    // is already gone.
                    showProgress(100)
                    navigateBack()
                }
                OTASensorInteractionService.Action.GATT_CONNECTION_STATE_FAILED -> navigateBack()
                else -> {
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This is registered on the activity and paired with the unregister in onDestroyView, so
        // updates reach this screen only while its view exists.
        requireActivity().registerReceiver(otaReceiver, OTASensorInteractionService.intentFilter)
        view.findViewById<AppCompatButton>(R.id.btnCancelOta).setOnClickListener {
            requireActivity().sendBroadcast(Intent(Action.OTA_CANCELLED.action))
            // The bundle is empty, so the listener keyed on requestKey gets only the fact that the
            // upload was cancelled.
            setFragmentResult(requestKey, bundleOf())
            navigateBack()
        }
        // The label and bar start at 0 until the first progress broadcast arrives.
        showProgress(0)
    }

    private fun showProgress(progress: Int) {
        // With no view there is nothing to update, so the call is skipped.
        val view = view ?: return
        view.findViewById<AppCompatTextView>(R.id.tvOtaProgress).text = getString(R.string.ota_progress, progress)
        // The bar's baseline is the spacer's laid-out width, so it is read once the card is laid out.
        view.findViewById<OTAProgressCardView>(R.id.otaProgressCard).apply {
            // doOnLayout runs at once if the card is already laid out, and otherwise after its
            // next layout; each call resets the spacer width and then animates to the new
            // percentage.
            doOnLayout {
                setSpacerInitialWidth()
                animateToProgress(progress)
            }
        }
    }

    override fun onDestroyView() {
        // The receiver is unregistered before super, so no broadcast is handled for a fragment
        // whose view is being torn down.
        requireActivity().safeUnregReceiver(otaReceiver)
        super.onDestroyView()
    }
}
