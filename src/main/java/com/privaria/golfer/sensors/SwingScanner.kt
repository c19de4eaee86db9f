/*
 * Finds a swing in a packet buffer. Once the buffer holds more packets than the scan window, any
 * az reading above the threshold anywhere in the buffer counts as a match. A match publishes a
 * peak event, sets the found flag, and returns the packet with the largest absolute ax among the
 * first window's packets.
 */
package com.privaria.golfer.sensors

import com.privaria.golfer.PublisherOwn
import com.privaria.golfer.utils.Constants
import kotlin.math.absoluteValue

class SwingScanner {

    private var swingFound = false
    private var wristThreshold = 12000

    fun scanForSwingPattern(packetBuffer: PacketBuffer): DataPacket? {
        val listSwingPacks = packetBuffer.getPacketBuffer()

        // The check is strictly greater, so a buffer of exactly the window size returns null; this
        // also keeps the subList in findPeakInSwing in range.
        if (listSwingPacks.size > Constants.bufferScanWindowSize) {
            if (detectPeakInPacketBuffer(listSwingPacks)) {
                // Peak found -- pick the packet holding the strongest ax reading
                val peakPacket = findPeakInSwing(listSwingPacks)
                PublisherOwn.didFindPeak.onNext(emptyMap())
                swingFound = true
                return peakPacket
            }
        }

        return null
    }


    // true if any reading in the buffer exceeds the wrist threshold on az

    fun detectPeakInPacketBuffer(packetBuffer: ArrayList<DataPacket>): Boolean {

        for (packet in packetBuffer) {

            val accel = packet.swingReadings
                    .map { it.az!! }
                    .filter { it.absoluteValue > wristThreshold }

            // The comparison is strict, so an |az| exactly equal to the threshold never counts,
            // and a null az throws at the !!.
            if (accel.isNotEmpty()) return true
        }

        return false
    }

    // packet with the largest absolute ax within the scan window

    fun findPeakInSwing(packetBuffer: ArrayList<DataPacket>): DataPacket {

        var currentMax = 0
        var returnPacket: DataPacket = packetBuffer[0]

        for (packet in packetBuffer.subList(0, Constants.bufferScanWindowSize)) {

            // A packet with no readings gives null and is skipped. Ties keep the earlier packet,
            // and if no |ax| exceeds 0 the first packet is returned.
            val packetMax = packet.swingReadings.map { it.ax!!.absoluteValue }.maxOrNull()

            if (packetMax != null) {
                if (packetMax > currentMax) {
                    currentMax = packetMax
                    returnPacket = packet
                }
            }
        }

        return returnPacket
    }
}
