/*
 * A sensor card inflated from ctrl_sensor_view, showing the sensor's name, status icon, a
 * tap-to-connect prompt, a battery line and a firmware line. updateStatus stores currentStatus and
 * sets the name color, icon and prompt from it. setFirmwareVersion checks that stored status, so
 * call updateStatus before setting a version. Battery level is set on its own and is hidden only
 * by the disconnected statuses.
 */
package com.privaria.golfer.utils.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.privaria.golfer.R
import kotlinx.android.synthetic.main.ctrl_sensor_view.view.*

class SensorView : FrameLayout {

    // Set in init from the inflated layout, so these inner views can be reached by callers.
    lateinit var tapToConnectView: View
    lateinit var menuView: View

    enum class Status {
        INACTIVE,
        CONNECTED,
        NOT_FOUND,
        UPDATE_FIRMWARE
    }

    // Starts as INACTIVE, but init does not call updateStatus, so the views keep their layout
    // defaults until the first update.
    var currentStatus: Status = Status.INACTIVE

    constructor(context: Context) : super(context) { init(context, null) }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { init(context, attrs) }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) { init(context, attrs) }

    private fun init(context: Context, attrs: AttributeSet?) {
        inflate(context, R.layout.ctrl_sensor_view, this)
        tapToConnectView = tvTapToConnect
        menuView = menuOptions
    }

    fun setTitle(title: String) {
        tvSensorName.text = title
    }

    fun updateStatus(status: Status) {
        currentStatus = status
        // Hidden on every update, with INVISIBLE keeping its space. Only NOT_FOUND shows it again,
        // with a not-found message; a version must be set again after a connected status.
        tvFirmwareVersion.visibility = View.INVISIBLE
        val icon: Int
        var isConnected: Boolean
        val colorRes: Int

        when(status) {
            Status.INACTIVE -> {
                isConnected = false
                icon = R.drawable.ic_sensor_inactive
                colorRes = R.color.edtStrokeColor
                // The disconnected statuses hide the battery. The connected ones leave its
                // visibility as setBatteryLevel last set it.
                tvBattery.gone()
            }
            Status.CONNECTED -> {
                isConnected = true
                icon = R.drawable.ic_sensor_connected
                colorRes = R.color.colorDarkGrey
            }
            Status.NOT_FOUND -> {
                isConnected = false
                icon = R.drawable.ic_sensor_inactive
                colorRes = R.color.edtStrokeColor
                tvBattery.gone()
                tvFirmwareVersion.visible()
                tvFirmwareVersion.setText(R.string.sensor_not_found)
            }
            Status.UPDATE_FIRMWARE -> {
                isConnected = true
                icon = R.drawable.ic_sensor_update
                colorRes = R.color.colorDarkGrey
            }
        }

        tvSensorName.setTextColor(ContextCompat.getColor(context, colorRes))
        // The prompt shows only for the two disconnected statuses.
        tvTapToConnect.visibility = if (isConnected) View.GONE else View.VISIBLE
        sensorImg.setImageResource(icon)
    }

    fun setFirmwareVersion(version: String) {
        // A version is shown only in connected states. Otherwise it is hidden and the text is left
        // unchanged.
        if (currentStatus == Status.CONNECTED || currentStatus == Status.UPDATE_FIRMWARE) {
            tvFirmwareVersion.visible()
            tvFirmwareVersion.text = context.getString(R.string.sensor_firmware_version_field, version)
        } else {
            tvFirmwareVersion.visibility = View.INVISIBLE
        }
    }

    fun setBatteryLevel(batteryLevel: Int, isCharging: Boolean) {
        tvBattery.visible()
        tvBattery.text = context.getString(R.string.sensor_battery_field, batteryLevel)
        // Thresholds are strict and charging takes priority. For example 81 gives ic_battery_100,
        // 80 and 61 give ic_battery_80, 60 gives ic_battery_60, and 20, 0 or a negative level give
        // ic_battery_20.
        val drawable = when {
            isCharging -> R.drawable.ic_battery_charging
            batteryLevel > 80 -> R.drawable.ic_battery_100
            batteryLevel > 60 -> R.drawable.ic_battery_80
            batteryLevel > 40 -> R.drawable.ic_battery_60
            batteryLevel > 20 -> R.drawable.ic_battery_40
            else -> R.drawable.ic_battery_20
        }
        // The third argument puts the icon on the right side of the battery text.
        tvBattery.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0)
    }

}
