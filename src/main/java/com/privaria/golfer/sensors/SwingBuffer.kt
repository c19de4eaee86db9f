/*
 * Builds a window of sensor packets around an impact and repairs gaps in it.
 * constructSwingBufferFromPeak walks packet sequence numbers, wrapping from Int.MAX_VALUE to 0,
 * starting two thirds of a window before the impact and ending one third after. It stores each
 * DataPacket it finds, or the bare sequence number as an Int when no packet arrived. The inherited
 * buffer is therefore a mixed list, and isMissingPackets detects those Int placeholders.
 * synthesizeSwingData then replaces the whole buffer with packets rebuilt by linear interpolation
 * over the IMU timestamps of the packets received, using interpolateArrays.
 */
package com.privaria.golfer.sensors

import android.util.Log
import com.privaria.golfer.utils.Constants
import java.io.IOException
import kotlin.math.abs

class SwingBuffer : DataBuffer<Any>() {

    init {
        // The buffer length is counted in packets, not readings.
        size = Constants.windowSize
    }

    /**
     * Take the packet sequence number of a peak and construct the buffer.
     * Missing packets are stored as their sequence number.
     */
    fun constructSwingBufferFromPeak(impactPacketSequence: Int, packetBuffer: ArrayList<DataPacket>) {
        // With windowSize 30 the window starts 20 before the impact and ends 10 after it. For
        // impact 5 the start wraps to Int.MAX_VALUE - 14: 15 values up to MAX plus 0..4 make 20.
        val startOfBufferAtPeak = Constants.windowSize * 2 / 3
        val endOfBufferAtPeak = Constants.windowSize * 1 / 3

        // Construct swing buffer
        var currPacketSequence = if (startOfBufferAtPeak > impactPacketSequence) (Int.MAX_VALUE - ((startOfBufferAtPeak-1) - impactPacketSequence)) else impactPacketSequence-startOfBufferAtPeak
        // The end wraps the same way. For impact MAX - 3 and 10 after, the end is 10 - 3 - 1 = 6:
        // four values up to MAX, then 0..5.
        val endPacketSequence = if (impactPacketSequence > Int.MAX_VALUE - endOfBufferAtPeak) (endOfBufferAtPeak - (Int.MAX_VALUE - impactPacketSequence)) - 1 else impactPacketSequence+endOfBufferAtPeak
        // The end sequence is exclusive, so start + end entries are appended. Nothing is cleared
        // first; entries are added after whatever the buffer already holds.
        while (currPacketSequence != endPacketSequence) {
            // Each step scans the whole packetBuffer. If sequence numbers repeat, only the first
            // match is kept.
            val matchingPackets = packetBuffer.filter { t -> t.packetSequence == currPacketSequence }
            if (matchingPackets.isNotEmpty()) {
                this.buffer.add(matchingPackets.first())
            } else {
                // The Int placeholder records which sequence number is missing.
                this.buffer.add(currPacketSequence)
            }
            // Sequence numbers wrap from Int.MAX_VALUE to 0, matching the start and end arithmetic
            // above.
            currPacketSequence = if (currPacketSequence == Int.MAX_VALUE) 0 else currPacketSequence+1
        }
    }

    /**
     * Returns the live list itself, so callers must handle both DataPacket and Int entries.
     */
    fun getSwingBuffer(): ArrayList<Any> {
        return this.buffer
    }

    fun addPacketToSwing(packet: Any) {
        try {
            this.addToBuffer(packet)
        } catch (e: IOException) {
            Log.e("SwingBuffer Error", e.message!!)
        }
    }

    /**
     * True when every entry is a DataPacket, which includes an empty buffer.
     */
    fun isMissingNoPackets(): Boolean {
        for (packet in this.buffer) {
            if (packet !is DataPacket) {
                return false
            }
        }
        return true
    }

    fun isMissingPackets(): Boolean {
        return !isMissingNoPackets()
    }

    /**
     * Approximate the missing data points using the data points that we received.
     * This should only be called if this.isMissingPackets() is true
     *
     * This should fill the swing buffer with swing windows
     */
    fun synthesizeSwingData () {
        // Nothing changes if there are no gaps, or if no packet at all arrived to interpolate
        // from.
        val missingPackets = this.buffer.filterIsInstance<Int>()
        if (missingPackets.isNotEmpty()) {
            val existingPackets = this.buffer.filterIsInstance<DataPacket>()
            if (existingPackets.isNotEmpty()) {
                val templatePacket = existingPackets[0]
                val windowSize = Constants.windowSize * Constants.sensorPacketSize
                val synthesizedIndexes = MutableList(windowSize) { 0F }
                // Readings are flattened in buffer order, so the timestamps must be ascending for
                // the interpolation below to work.
                val ax = existingPackets.flatMap { it.swingReadings.map { it.ax!!.toFloat() } }
                val ay = existingPackets.flatMap { it.swingReadings.map { it.ay!!.toFloat() } }
                val az = existingPackets.flatMap { it.swingReadings.map { it.az!!.toFloat() } }
                val gx = existingPackets.flatMap { it.swingReadings.map { it.gx!!.toFloat() } }
                val gy = existingPackets.flatMap { it.swingReadings.map { it.gy!!.toFloat() } }
                val gz = existingPackets.flatMap { it.swingReadings.map { it.gz!!.toFloat() } }
                val imuTime = existingPackets.flatMap { it.swingReadings.map { it.imuTime!!.toFloat() } }

                // convert the imuTime into a canonical array with a range [0, windowSize]
                val imuMin = imuTime.minOrNull()
                val imuMax = imuTime.maxOrNull()
                // Timestamps are scaled to the range 0..1. For example, [100, 150, 300] becomes
                // [0, 0.25, 1].
                val imuTimeSynthesizedIndexes = imuTime.map { (it - imuMin!!) / (imuMax!! - imuMin) }
                // The scaled times are stretched to reading positions. With 4 readings, [0, 0.25,
                // 1] becomes [0, 1, 4]; each axis is then sampled at the whole positions
                // 0..windowSize-1.
                val imuTimeSynthesizedIndexesZeroToWindowSize = imuTimeSynthesizedIndexes.map { it * windowSize }

                // resample each sensor axis
                val ax_resampled = interpolateArrays(ax, imuTimeSynthesizedIndexesZeroToWindowSize, windowSize)
                val ay_resampled = interpolateArrays(ay, imuTimeSynthesizedIndexesZeroToWindowSize, windowSize)
                val az_resampled = interpolateArrays(az, imuTimeSynthesizedIndexesZeroToWindowSize, windowSize)
                val gx_resampled = interpolateArrays(gx, imuTimeSynthesizedIndexesZeroToWindowSize, windowSize)
                val gy_resampled = interpolateArrays(gy, imuTimeSynthesizedIndexesZeroToWindowSize, windowSize)
                val gz_resampled = interpolateArrays(gz, imuTimeSynthesizedIndexesZeroToWindowSize, windowSize)
                val imuTime_resampled = interpolateArrays(imuTime, imuTimeSynthesizedIndexesZeroToWindowSize, windowSize)

                // reconstruct sequences to match the DataPacket format
                val reconstructedSwingBuffer = ArrayList<Any>()
                // Resampled reading n goes to packet n / sensorPacketSize, slot n %
                // sensorPacketSize, which is the inverse of swingIndex.
                for (i in 0 until Constants.windowSize) {
                    val packetSwingData = ArrayList<SwingData>()
                    for (j in 0 until Constants.sensorPacketSize) {
                        val newSwingData = SwingData(dataLen = Constants.sensorDataLen, crc = Constants.sensorCrc)
                        val swingIndex = j + Constants.sensorPacketSize * i
                        // Interpolated values are truncated toward zero when converted to Int.
                        newSwingData.ax = ax_resampled[swingIndex].toInt()
                        newSwingData.ay = ay_resampled[swingIndex].toInt()
                        newSwingData.az = az_resampled[swingIndex].toInt()
                        newSwingData.gx = gx_resampled[swingIndex].toInt()
                        newSwingData.gy = gy_resampled[swingIndex].toInt()
                        newSwingData.gz = gz_resampled[swingIndex].toInt()
                        newSwingData.imuTime = imuTime_resampled[swingIndex].toInt()

                        packetSwingData += newSwingData
                    }

                    // Every rebuilt packet copies the identifier, name and packetSequence of the
                    // first packet received, so they all share one sequence number.
                    val newDataPacket = DataPacket(
                        identifier = templatePacket.identifier,
                        packetSequence = templatePacket.packetSequence,
                        userCreatedName = templatePacket.userCreatedName,
                        position = DataPacket.Position.UNKNOWN,
                        packetType = 1,
                        swingReadings = packetSwingData
                    )
                    reconstructedSwingBuffer.add(newDataPacket)
                }
                // The replaced buffer holds no Int entries, so isMissingPackets becomes false
                // afterwards.
                this.buffer = reconstructedSwingBuffer
            } else {
                Log.e("SwingBuffer Error", "No existing packets to synthesize ")
            }

        }
    }

    /**
     * Interpolate the series at the positions 0 until outputVectorLength according to the indices
     */
    private fun interpolateArrays(series: List<Float>, indices: List<Float>, outputVectorLength: Int) :ArrayList<Float> {
        val array = ArrayList<Float>(MutableList(outputVectorLength) { 0F })
        val lengthOfIndices = indices.size
        var matchingIndex = 0

        for (i in 0 until outputVectorLength) {
            // Positions at or before the first index take the first value, and those past the last
            // index take the last value. An empty indices list throws here.
            if (i > indices[0]) {
                if (indices[lengthOfIndices - 1] < i) {
                    array[i] = series[lengthOfIndices - 1]
                } else {
                    // Finds the last index below i; this relies on indices being ascending.
                    for (indexCounter in indices.indices) {
                        if (indices[indexCounter] < i) {
                            matchingIndex = indexCounter
                        } else if (indices[indexCounter] >= i) {
                            break
                        }
                    }
                    // For indices [0, 1, 4], series [10, 20, 50] and i = 2, matchingIndex is 1,
                    // giving 20 + 30 * (2 - 1) / 3 = 30.
                    array[i] = series[matchingIndex] + (series[matchingIndex+1] - series[matchingIndex])*(i - indices[matchingIndex]) / (indices[matchingIndex+1] - indices[matchingIndex])
                }
            } else {
                array[i] = series[0]
            }
        }
        return array
    }

    /**
     * Flips the sign of values that lie after an odd number of jumps larger than threshold. For
     * [5, 6, -7, -8, 9] with threshold 10, the jumps are at differences 1 and 3, so the result is
     * [5, 6, 7, 8, 9].
     */
    private fun correctImuOverflowGap(axisValues: List<Int>, threshold: Int): ArrayList<Int> {
        val differenceBetweenFrames = ArrayList<Int>()
        for (i in 1 until axisValues.size) {
            differenceBetweenFrames.add(axisValues[i] - axisValues[i-1])
        }
        // Jump index j marks a step between values j and j + 1.
        val booleanDifferenceBetweenFrames = differenceBetweenFrames.map { abs(it) }.indices.filter { differenceBetweenFrames.map { abs(it) }[it] > threshold }

        val correctedAx = ArrayList<Int>(MutableList(axisValues.size) { 0 })
        for ((i, d) in axisValues.withIndex()) {
            // Counts the jumps that occur before value i.
            val sumMask = booleanDifferenceBetweenFrames.filter { it < i }.size
            if (sumMask % 2 == 1) {
                correctedAx[i] = d * -1
                if (sumMask == booleanDifferenceBetweenFrames.size) {
                    return correctedAx
                }
            } else {
                correctedAx[i] = d
            }
        }
        return correctedAx
    }

    /**
     * Logs the packet sequence of every buffered packet
     */
    fun printBuffer() {
        // Every entry must be a DataPacket. Call this only when isMissingNoPackets is true or
        // after synthesizeSwingData, otherwise the cast in the loop fails.
        for (packet in this.buffer as ArrayList<DataPacket>) {
            Log.d("Test", packet.packetSequence.toString())
        }
    }
}
