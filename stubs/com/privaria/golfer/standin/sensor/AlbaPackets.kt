// Stand-in for the sensor's firmware side (the device itself is missing here): builds the BLE
// notification packets in the layout sensors/AlbaPeripheral.kt parses. Used by StandInSensor.
package com.privaria.golfer.standin.sensor

/** One IMU sample as the sensor stores it: gyro and accelerometer counts and a 10 kHz tick time. */
class ImuSample(
    val gx: Int, val gy: Int, val gz: Int,
    val ax: Int, val ay: Int, val az: Int,
    val time: Int
)

/** Status values a status packet carries. */
class SensorStatus(
    var batteryMv: Int = 3900,
    var firmwareMajor: Int = 1,
    var firmwareMinor: Int = 3,
    var firmwarePatch: Int = 0,
    var powerState: Int = 0,
    var bytesInBuffer: Int = 0,
    var bleTxTicks: Int = 0,
    var currentMcuTicks: Int = 0,
    var tempCx100: Int = 2500
)

object AlbaPackets {
    const val PACKET_SIZE = 230
    const val SAMPLES_PER_PACKET = 14

    private fun putShort(b: ByteArray, at: Int, v: Int) {
        b[at] = (v and 0xff).toByte()
        b[at + 1] = ((v shr 8) and 0xff).toByte()
    }

    private fun putInt(b: ByteArray, at: Int, v: Int) {
        for (k in 0 until 4) b[at + k] = ((v shr (8 * k)) and 0xff).toByte()
    }

    private fun header(type: Int, packetId: Int): ByteArray {
        val b = ByteArray(PACKET_SIZE)
        b[0] = type.toByte()
        b[1] = (packetId and 0xff).toByte()
        putShort(b, 2, packetId)
        return b
    }

    /**
     * Type 1 packet with 14 samples. The sensor sends the accelerometer axes with the opposite
     * sign convention of what the app keeps (the app turns v into -v-1), so they are sent as -v-1.
     */
    fun imuPacket(packetId: Int, samples: List<ImuSample>, bufferCount: Int = 0): ByteArray {
        require(samples.size == SAMPLES_PER_PACKET) { "an IMU packet holds $SAMPLES_PER_PACKET samples" }
        val b = header(1, packetId)
        samples.forEachIndexed { k, s ->
            val at = 4 + 16 * k
            putShort(b, at, s.gx)
            putShort(b, at + 2, s.gy)
            putShort(b, at + 4, s.gz)
            putShort(b, at + 6, -s.ax - 1)
            putShort(b, at + 8, -s.ay - 1)
            putShort(b, at + 10, -s.az - 1)
            putInt(b, at + 12, s.time)
        }
        putShort(b, 228, bufferCount)
        return b
    }

    /** Type 2 status packet (type 0 in the sensors' older single-pipe firmware). */
    fun statusPacket(packetId: Int, status: SensorStatus, type: Int = 2): ByteArray {
        val b = header(type, packetId)
        putInt(b, 16, status.currentMcuTicks)
        putShort(b, 20, status.batteryMv)
        b[26] = status.firmwarePatch.toByte()
        b[27] = status.firmwareMinor.toByte()
        b[28] = status.firmwareMajor.toByte()
        putShort(b, 35, status.tempCx100)
        b[37] = status.powerState.toByte()
        putInt(b, 50, status.bytesInBuffer)
        putShort(b, 54, status.bleTxTicks)
        return b
    }
}
