/*
 * Holds DataPackets up to Constants.bufferSizeLimit, kept newest first by the imuTime of each
 * packet's first reading.
 */
package com.privaria.golfer.sensors

import android.util.Log
import com.privaria.golfer.utils.Constants
import java.io.IOException

class PacketBuffer : DataBuffer<DataPacket>(){

    init {
        this.size = Constants.bufferSizeLimit
    }

    private fun checkBufferSizeAndPrune() {
        // Prune before adding: after the descending sort, the last entry is the oldest.
        if (buffer.size == size) {
            buffer.removeLast()
        }
    }

    fun addPacketToBuffer(dataPacket: DataPacket) {
        checkBufferSizeAndPrune()
        try {
            this.addToBuffer(dataPacket)
        }catch(e:IOException) {
            // An IOException from addToBuffer is logged, that packet is not added, and sorting
            // still runs.
            Log.e("Packet Buffer Error", e.message!!)
        }
        sortPacketBuffer()
    }

    private fun sortPacketBuffer() {
        if(buffer.size > 1) {
            // first() throws if a packet has no swingReadings.
            buffer.sortByDescending { it.swingReadings.first().imuTime }
        }
        return
    }

    fun getPacketBuffer(): ArrayList<DataPacket> {
        return buffer
    }

    fun getPacketCount(): Int {
        return buffer.size
    }
}
