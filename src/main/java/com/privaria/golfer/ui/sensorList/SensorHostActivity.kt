/*
 * Declares what a host activity offers the sensor list screen: starting and stopping BLE scans,
 * with a callback that takes an action string, an optional device and a default name; checking
 * location and Bluetooth state and permissions; showing a connection-failed dialog; updating the
 * profile; and registering interruption and Bluetooth-change listeners. Each check returns a
 * Boolean and also takes a success callback.
 */
package com.privaria.golfer.ui.sensorList

import com.polidea.rxandroidble2.RxBleDevice

interface SensorHostActivity {
    fun initiateScan(callback: (action: String, bleDevice: RxBleDevice?, defaultName: String) -> Unit)
    fun stopScan()

    fun clearCallbacks()

    fun onSignOutCall()


    fun onForceDestroyCallback(destroyServiceCallback: () -> Unit)

    fun isLocationEnabled(successCallback: () -> Unit): Boolean
    fun isLocationGranted(successCallback: () -> Unit): Boolean
    fun isBluetoothEnabled(successCallback: () -> Unit): Boolean
    fun isBluetoothScanningGranted(successCallback: () -> Unit): Boolean
    fun isBluetoothConnectionGranted(successCallback: () -> Unit): Boolean


    fun showConnectionFailedDialog(confirmAction: (()->Unit)? = null)

    fun checkAndUpdateProfile()

    fun setInterruptionListener(listener: InterruptionListener)

    fun setBluetoothChangeCallback(onBluetoothStateChanged: ((isBluetoothEnabled: Boolean) -> Unit)?)

    val startId: Int

    interface InterruptionListener{
        fun onLocationDisabled(): Boolean
        fun onBluetoothDisabled(): Boolean
    }
}
