/*
 * Runs the calibration screen. It installs itself as delegate of the shared calibration object,
 * binds to the sensor service to learn how many sensors are connected, and shows one or two sensor
 * cards. Each delegate callback goes through onMain, which posts to the UI thread and does nothing
 * once the activity or view is gone. On completion it forwards the incoming model and the detected
 * handedness to the next screen. onDestroyView undoes the delegate and the service binding.
 */
package com.privaria.golfer.ui.calibration

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import com.privaria.golfer.PublisherOwn
import com.privaria.golfer.R
import com.privaria.golfer.Shared
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.data.models.TrainingUiModel
import com.privaria.golfer.databinding.FragmentCalibrationBinding
import com.privaria.golfer.sensors.CalibrateData
import com.privaria.golfer.sensors.DataPacket
import com.privaria.golfer.services.SensorInteractionService
import com.privaria.golfer.utils.Constants

/**
 * Finds where each connected sensor is worn and the golfer's handedness (CalibrateData), then
 * opens the screen given by nextFragmentId with the model under trainModelKey and the handedness
 * under handednessKey.
 */
class CalibrationFragment : BaseFragment(), CalibrateData.CalibrationDelegate {
    companion object {
        const val nextFragmentIdKey = "nextFragmentId"
        const val trainModelKey = "trainModelKey"
        const val handednessKey = "handednessKey"

        /**
         * A null model is stored under trainModelKey as null, so onViewCreated's safe cast skips
         * setModelHandedness.
         */
        fun buildArgs(nextFragmentId: Int, model: TrainingUiModel? = null): Bundle =
            bundleOf(nextFragmentIdKey to nextFragmentId, trainModelKey to model)
    }

    override val toolbarTitleRes = R.string.calibration_title

    /**
     * Nulled in onDestroyView, so later callbacks find no binding and do nothing.
     */
    private var binding: FragmentCalibrationBinding? = null
    private val calibrateData = Shared.calibrateData
    /** Sensor id to the card (0 first, 1 second) that shows it. */
    private val sensorCards = LinkedHashMap<String, Int>()
    /**
     * Holds bindService's result, so unbindService runs only after a bind that succeeded.
     */
    private var isBound = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentCalibrationBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        calibrateData.calibrationDelegate = this
        (arguments?.getSerializable(trainModelKey) as? TrainingUiModel)?.let {
            calibrateData.setModelHandedness(it.handedness)
        }
        // Hidden until the service reports the sensor count.
        binding?.secondCardView?.isVisible = false
        // The connected sensors are the ones the sensor service holds.
        isBound = requireActivity().bindService(
            Intent(requireActivity(), SensorInteractionService::class.java), serviceConnection, Context.BIND_AUTO_CREATE
        )
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The map's size decides the layout: 0 shows the no-sensor text, 1 only the first
            // card, and 2 or more both cards.
            val sensorCount = (service as SensorInteractionService.LocalBinder).getService().albaPeripheralMap.size
            startCalibration(sensorCount)
        }

        override fun onServiceDisconnected(name: ComponentName) {}
    }

    private fun startCalibration(sensorCount: Int) {
        val binding = binding ?: return
        // A fresh connection starts card assignment over at the first card.
        sensorCards.clear()
        binding.secondCardView.isVisible = sensorCount > 1
        // With no sensors the spinner is hidden and no show event is published.
        if (sensorCount == 0) {
            binding.tvEmptyText.setText(R.string.calibration_no_sensors)
            binding.progressBar.isVisible = false
            return
        }
        binding.tvEmptyText.setText(R.string.calibration_instructions)
        PublisherOwn.didShowCalibrationScreen.onNext(mapOf("sensorCount" to sensorCount))
    }

    private fun onMain(block: FragmentCalibrationBinding.() -> Unit) {
        activity?.runOnUiThread { binding?.block() }
    }

    override fun sendCalibrationTimerStarted() = onMain { progressBar.isVisible = true }

    override fun sendCalibrationTimerStopped() = onMain { progressBar.isVisible = true }

    override fun sendCalibrationComplete() = onMain {
        progressBar.isVisible = false
        tvEmptyText.setText(R.string.calibration_complete)
        val args = Bundle().apply {
            // Forwards the incoming model unchanged, or null when none was given.
            putSerializable(trainModelKey, arguments?.getSerializable(trainModelKey))
            putString(handednessKey, calibrateData.handedness.rawValue)
        }
        // requireArguments throws IllegalStateException when there are no arguments, and a missing
        // nextFragmentId reads as 0.
        navigateTo(requireArguments().getInt(nextFragmentIdKey), args)
    }

    override fun sendHandedCheckFailed(handedness: Constants.Handedness) = onMain {
        progressBar.isVisible = false
        tvEmptyText.setText(R.string.calibration_handedness_mismatch)
        handednessTextView.text = handedness.rawValue
    }

    override fun sendSensorCalibrationStatus(
        sensorId: String,
        sensorName: String,
        sensorPosition: DataPacket.Position,
        currentHandedness: Constants.Handedness
    ) = onMain {
        // New ids get the next index in arrival order: the first gets 0, the second 1, and a third
        // 2, which also falls to the second card since only 0 picks the first.
        val card = sensorCards.getOrPut(sensorId) { sensorCards.size }
        if (card == 0) {
            sensFirstTitle.text = sensorName
            sensFirstPosition.text = sensorPosition.displayText
        } else {
            sensSecondTitle.text = sensorName
            sensSecondPosition.text = sensorPosition.displayText
        }
        handednessTextView.text = currentHandedness.rawValue
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Identity check: a delegate installed later by another screen is left in place.
        if (calibrateData.calibrationDelegate === this) calibrateData.calibrationDelegate = null
        // Unbinds before isBound is reset, so a second onDestroyView does not unbind twice.
        if (isBound) requireActivity().unbindService(serviceConnection)
        isBound = false
        binding = null
    }
}
