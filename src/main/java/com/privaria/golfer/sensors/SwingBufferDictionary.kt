package com.privaria.golfer.sensors

import com.privaria.golfer.utils.Constants
import java.util.EnumMap

/**
 * A class to manage a dictionary of swing buffers for each sensor position.
 *
 * This class acts as a container for multiple `SwingBuffer` objects, each associated with a specific
 * sensor `Position`. It provides a centralized way to manage and interact with swing data from
 * various sensors.
 *
 * Key functionalities include:
 * - Adding and retrieving buffers by `Position`.
 * - Synthesizing and clearing all buffers at once.
 * - Checking the status of all buffers (e.g., populated, empty, validation-ready).
 * - Populating buffers with data packets.
 */
class SwingBufferDictionary {

    private var hasAttemptedSynthesis: Boolean = false

    /**
     * EnumMap keeps at most one buffer per Position and iterates in the enum's declaration order,
     * so synthesis and clearing run over sensors in that order.
     */
    private val swingBufferDict: MutableMap<DataPacket.Position, SwingBuffer> =
        EnumMap(DataPacket.Position::class.java)

    fun synthesizeAllBuffers() {
        for (entry in swingBufferDict) {
            entry.value.synthesizeSwingData()
        }
        // The flag records that synthesis was attempted, not whether any buffer produced data.
        hasAttemptedSynthesis = true
    }

    fun clearAllBuffers() {
        for (entry in swingBufferDict) {
            entry.value.clearBuffer()
        }
        // Clearing resets the flag so the next swing must be synthesized again.
        hasAttemptedSynthesis = false
    }

    /**
     * Replace the packet-sequence placeholder in a buffer with the data packet carrying that sequence
     * @param dataPacket DataPacket object
     */
    fun emplacePotentialSwingDataPacket(
        dataPacket: DataPacket
    ) {
        // Creating the buffer first means the lookup below always finds one for this position.
        addNewBuffer(dataPacket.position)
        swingBufferDict[dataPacket.position]?.also { buffer ->
            buffer.buffer.forEachIndexed { index, it ->
                if(it is Int && it == dataPacket.packetSequence) {
                    buffer.buffer[index] = dataPacket
                }
            }
        }
    }


    fun constructSwingBufferFromPeakPacket(
        peakPacket: DataPacket,
        dataBufferDictionary: PacketBufferDictionary
    ) {
        val position = peakPacket.position
        val sensorPacketBuffer = dataBufferDictionary.getBufferByPosition(position)
        sensorPacketBuffer?.getPacketBuffer()?.let {
            // A buffer is built from the peak only if it already exists and is still empty, so a
            // buffer that is already built is never rebuilt.
            swingBufferDict[position].also { swingBuffer ->
                if (swingBuffer != null && swingBuffer.buffer.isEmpty()) {
                    swingBuffer.constructSwingBufferFromPeak(peakPacket.packetSequence, it)
                }
            }
        }
    }

    /**
     * This method checks if there is no missing data in any of the swing buffers.
     * It first checks if there are any integer placeholders left in the buffers. If there are not,
     * it then checks if all buffers have the same size as the window size.
     *
     * @return True if there is no missing data in any of the swing buffers, false otherwise.
     */
    fun containsNoMissingData(): Boolean {
        // With no buffers this is true, and a buffer longer or shorter than windowSize counts as
        // missing data.
        return this.swingBufferDict.values.all { swingBuffer ->
            swingBuffer.buffer.filter {
                it is Int
            }.isEmpty() && swingBuffer.buffer.size == Constants.windowSize
        }
    }

    fun containsKey(key: DataPacket.Position): Boolean {
        return this.swingBufferDict.keys.contains(key)
    }

    fun doesNotContainPacket(dataPacket: DataPacket): Boolean {
        // This creates an empty buffer as a side effect, so a new position reports the packet as
        // absent.
        addNewBuffer(dataPacket.position)
        val swingBuffer = this.swingBufferDict[dataPacket.position] ?: return true
        return swingBuffer.buffer.none { it is DataPacket && it.packetSequence == dataPacket.packetSequence }
    }

    fun addNewBuffer(key: DataPacket.Position) {
        if(swingBufferDict[key] == null) {
            // An existing buffer is never replaced, so repeated calls keep its data.
            swingBufferDict[key] = SwingBuffer()
        }
    }

    fun someBuffersAreEmpty(): Boolean {
        // False when the dictionary has no buffers.
        return this.swingBufferDict.any { swingBuffer ->
            swingBuffer.value.isEmpty
        }
    }

    fun checkAllBuffersArePopulatedOrEmpty(): Boolean {
        return this.swingBufferDict.all { swingBuffer ->
            swingBuffer.value.isMissingNoPackets() || this.swingBufferDict.isEmpty()
        }
    }

    /**
     * Checks if all swing buffers in the dictionary are ready for validation.
     *
     * This function returns true if:
     * - No buffer is missing packets (`isMissingPackets()` is false)
     * - No buffer is empty (`isEmpty()` is false)
     *
     * @return Boolean indicating whether all buffers are validation-ready.
     */
    fun checkAllBuffersAreValidationReady(): Boolean {
        // True when the dictionary has no buffers, unlike the wrist check below.
        return this.swingBufferDict.all { swingBuffer ->
            !swingBuffer.value.isMissingPackets() && !swingBuffer.value.isEmpty
        }
    }

    /**
     * Checks if the wrist sensor buffer exists, has no missing packets, and is not empty.
     *
     * @return Boolean indicating whether the wrist buffer is validation-ready.
     */
    fun checkWristBufferIsReady(): Boolean {
        val wristBuffer = this.swingBufferDict[DataPacket.Position.WRIST]
        return wristBuffer != null && !wristBuffer.isMissingPackets() && !wristBuffer.isEmpty
    }

    fun checkHasSynthesized(): Boolean {
        return hasAttemptedSynthesis
    }

    fun getAllBuffers(): Map<DataPacket.Position, SwingBuffer> {
        // This returns the live map, so buffers added later show up in it.
        return swingBufferDict
    }

    fun getBuffer(key: DataPacket.Position): SwingBuffer? {
        return swingBufferDict[key]
    }
}
