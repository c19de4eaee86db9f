package com.privaria.golfer.sensors

import java.io.Serializable

public class DeviceInfo(var identifier: String,
                        var packetType: Int,
                        var dataLen: Int,
                        var packetSequence: Int
) : Serializable {

    var currentMcuTicks: Int? = null
    var batteryMv: Int? = null
    var buildDate: Int = 0
    var firmwareVersionMajor: Int = 0
    var firmwareVersionMinor: Int = 0
    var firmwareVersionPatch: Int = 0
    var discardedImuVectors : Int? = null
    var underVoltageCount : Int? = null
    var tempCx100 : Int? = null
    var powerState: Int? = null
    var txPacketSent: Int? = null
    var txPacketAckCount: Int? = null
    var discardedTxPackets: Int? = null
    var bytesInBuffer: Int? = null
    var bleTxTicks: Int? = null
    var receivedTime: Double? = null

    val batteryLevel: Int
        get() {
            return mapMvToLevel()
        }

    /**
     * Joins the three parts with dots, giving "0.0.0" when none were set.
     */
    val firmwareVersion: String
        get() {
            return firmwareVersionMajor.toString() + "." + firmwareVersionMinor.toString() + "." + firmwareVersionPatch.toString()
        }

    //Convert as if battery powered (3.1V-4.1V)
    private fun mapMvToLevel() : Int {
        var percentage = 0
        // A null reading is treated as 0 mV, so the level is 0; anything below 3100 mV also stays
        // 0.
        val millivolts = batteryMv?: 0
        when {
            //Each 200 mV band adds up to 20% on top of its base level.
            //Calculating the percentage in each set of mV to maintain the
            //mV to percent correspondence throughout the entire range.
            millivolts >= 4100 -> {
                percentage = 100
            }
            millivolts >= 3900 -> {
                percentage = 80 + getPercent(4100, 3900, millivolts)
            }
            millivolts >= 3700 -> {
                percentage = 60 + getPercent(3900, 3700, millivolts)
            }
            millivolts >= 3500 -> {
                percentage = 40 + getPercent(3700, 3500, millivolts)
            }
            millivolts >= 3300 -> {
                percentage = 20 + getPercent(3500, 3300, millivolts)
            }
            millivolts >= 3100 -> {
                percentage = 0 + getPercent(3300, 3100, millivolts)
            }
        }
        // The result is always in 0..100.
        return percentage
    }

    //Scales the position of current between min and max to a 0-20% step
    private fun getPercent(max : Int, min: Int, current: Int) : Int{
        // Example: 3800 mV in the 3700–3900 band gives 100 / 200 * 100 = 50.
        val percent = (current - min).toFloat() / (max - min) * 100
        // Integer math makes steps of one level point per 5% of a band, so 50 becomes 10 and 3800
        // mV reads 70; 4% rounds to 0.
        return percent.toInt() * 20 / 100
    }

    override fun toString(): String {
        return "DeviceInfo(id=$identifier batteryMv=$batteryMv, bytesInBuffer=$bytesInBuffer)"
    }
}
