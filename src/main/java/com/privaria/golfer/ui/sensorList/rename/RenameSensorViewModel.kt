package com.privaria.golfer.ui.sensorList.rename

import com.privaria.golfer.base.BaseViewModel
import com.privaria.golfer.utils.SharedStorage
import com.privaria.golfer.utils.Validations
import com.privaria.golfer.utils.view.CtrlEditText

/**
 * View model of the rename-sensor screen, as di/ViewModelModule.kt names it; the sensor names live in SharedStorage.
 */
class RenameSensorViewModel(private val sharedStorage: SharedStorage) : BaseViewModel() {

    /** The name must be valid and not taken by another sensor. */
    fun validateSensorName(sensorName: CtrlEditText, macAddress: String): Boolean =
        Validations.validateCustomName(
            sensorName,
            sharedStorage.sensorMapNames.filterKeys { it != macAddress }.values.toList()
        )

    fun saveSensorName(macAddress: String, name: String) {
        sharedStorage.sensorMapNames = HashMap(sharedStorage.sensorMapNames).apply { put(macAddress, name) }
    }
}
