/*
 * Models one Bluetooth sensor: its names, pin, MAC address, battery level, connection, saved,
 * firmware and charging state, plus the BLE device handles. The secondary constructor fills it
 * from an Android BluetoothDevice and treats a bonded device as connected. needsUpdate and
 * isCharging change only when checkIfUpdateNeeded or setIsCharging runs. Instances pass between
 * components through the hand-written Parcelable methods or through Serializable.
 */
package com.privaria.golfer.data.models

import android.bluetooth.BluetoothDevice
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.privaria.golfer.utils.Constants
import com.google.gson.annotations.Expose
import com.polidea.rxandroidble2.RxBleDevice
import java.io.Serializable

/**
 * [SensorModel] Represent a Sensor with its properties
 */
@Keep
data class SensorModel(
        @Expose var deviceName: String = "",
        @Expose var pinValue: String = "01",
        @Expose var deviceUserName: String = "",
        @Expose var macAddress: String = "",
        @Expose var batteryLevel: Int = -1,
        @Expose var isConnected: Boolean = false,
        @Expose var isSaved: Boolean = false,
        @Expose var firmwareVersion: String = "",
        var bluetoothDevice: BluetoothDevice? = null,
        var needsUpdate: Boolean = false,
        var isCharging: Boolean = false
) : Serializable, Parcelable {

    /**
     * This and isOTASensor are declared outside the constructor, so they are left out of equals,
     * hashCode, copy and the parcel.
     */
    var rxBleDevice: RxBleDevice? = null

    var isOTASensor: Boolean = false

   /**
     * This constructor maps BluetoothDevice object to the app specific model.
     */
    constructor(bluetoothDevice: BluetoothDevice?) : this(
            deviceName = bluetoothDevice?.name ?: "",
            pinValue = "",
            deviceUserName = bluetoothDevice?.name ?: "",
            macAddress = bluetoothDevice?.address ?: "",
            batteryLevel = -1,
            isConnected = bluetoothDevice?.bondState == BluetoothDevice.BOND_BONDED,
            isSaved = false,
            bluetoothDevice = bluetoothDevice
    )

    /**
     * Replaces the generated data-class string with only the name and MAC address.
     */
    override fun toString(): String {
        return "SensorModel(deviceName='$deviceName', macAddress='$macAddress') "
    }

    fun buildName(): String {
        // A pinValue of "01" gives "Sensor-01".
        return "Sensor-$pinValue"
    }

    fun checkIfUpdateNeeded() {
        // Only an exact string match with Constants.firmwareVersion clears needsUpdate; any other
        // reported version sets it.
        needsUpdate = (firmwareVersion != Constants.firmwareVersion)
    }

    fun setIsCharging(powerState: Int) {
        // power state 6 means the sensor is charging
        isCharging = (powerState == 6)
    }

    fun checkIfCharging(): Boolean {
        return isCharging
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written in constructor order, with booleans stored as 1 or 0. createFromParcel
     * reads them back by position, so both lists must change together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(deviceName)
            writeString(pinValue)
            writeString(deviceUserName)
            writeString(macAddress)
            writeInt(batteryLevel)
            writeInt(if (isConnected) 1 else 0)
            writeInt(if (isSaved) 1 else 0)
            writeString(firmwareVersion)
            writeParcelable(bluetoothDevice, flags)
            writeInt(if (needsUpdate) 1 else 0)
            writeInt(if (isCharging) 1 else 0)
        }
    }

    companion object CREATOR : Parcelable.Creator<SensorModel> {
        override fun createFromParcel(parcel: Parcel): SensorModel {
            // Arguments are positional and must mirror the order in writeToParcel. The !! reads
            // rely on those strings never having been written as null.
            return SensorModel(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readString()!!,
                    parcel.readParcelable<BluetoothDevice>(SensorModel::class.java.classLoader),
                    parcel.readInt() != 0,
                    parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<SensorModel?> {
            // Returns a null-filled array of the requested size, as Parcelable.Creator requires
            // for typed arrays.
            return arrayOfNulls(size)
        }
    }
}
