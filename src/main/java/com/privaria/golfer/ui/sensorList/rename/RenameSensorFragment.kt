/*
 * Reads the sensor's MAC address and current name from the arguments that buildArgs makes, and
 * fills the name field. On the button, it checks the name through the view model, then saves it
 * and goes back. A rejected name keeps the screen open.
 */
package com.privaria.golfer.ui.sensorList.rename

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.core.os.bundleOf
import com.privaria.golfer.R
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.data.models.SensorModel
import com.privaria.golfer.utils.view.CtrlEditText
import org.koin.android.ext.android.inject

/**
 * Renames a sensor: the name is checked like the app's other name fields and kept in
 * SharedStorage.sensorMapNames, which the sensor list reads when it shows again.
 */
class RenameSensorFragment : BaseFragment(R.layout.fragment_rename_sensor) {
    companion object {
        const val macAddressKey = "sensorMacAddress"
        const val currentNameKey = "currentSensorName"

        fun buildArgs(sensorModel: SensorModel): Bundle =
            bundleOf(macAddressKey to sensorModel.macAddress, currentNameKey to sensorModel.deviceUserName)
    }

    override val toolbarTitleRes = R.string.rename_sensor

    private val viewModel: RenameSensorViewModel by inject()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This is assigned before super.onViewCreated runs, so anything the base does there with
        // baseViewModel finds it already set.
        baseViewModel = viewModel
        super.onViewCreated(view, savedInstanceState)
        // Missing arguments give an empty address and name instead of failing.
        val macAddress = arguments?.getString(macAddressKey) ?: ""
        val nameField = view.findViewById<CtrlEditText>(R.id.etSensorName)
        nameField.text = arguments?.getString(currentNameKey) ?: ""

        view.findViewById<AppCompatButton>(R.id.btnRenameSensor).setOnClickListener {
            // The duplicate check compares against the names of every other sensor, so saving the
            // sensor's own current name unchanged passes.
            if (!viewModel.validateSensorName(nameField, macAddress)) return@setOnClickListener
            viewModel.saveSensorName(macAddress, nameField.text)
            navigateBack()
        }
    }
}
