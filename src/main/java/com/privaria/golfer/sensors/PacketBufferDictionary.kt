/*
 * Routes each DataPacket to a PacketBuffer for its Position and creates that buffer on first use.
 * Callers can check for a duplicate by packetSequence before integrating a packet.
 */
package com.privaria.golfer.sensors

import com.privaria.golfer.sensors.DataPacket.Position
import java.io.IOException
import java.util.EnumMap

class PacketBufferDictionary {

    /**
     * EnumMap iterates its keys in Position declaration order.
     */
    private var packetBufferDict: MutableMap<Position, PacketBuffer> = EnumMap(Position::class.java)

    fun integrateNewPacket(dataPacket: DataPacket){
        checkAndInitNewBuffer(dataPacket.position)
        addPacketToBuffer(dataPacket)
    }

    private fun checkAndInitNewBuffer(position: Position) {
        if(packetBufferDict[position] == null){
            packetBufferDict[position] = PacketBuffer()
        }
    }

    fun clearAllBuffers(){
        for(position in packetBufferDict.keys){
            // Empties the contents but keeps each buffer in the map.
            packetBufferDict[position]?.clearBuffer()
        }
    }

    fun getBufferByPosition(position: Position):PacketBuffer?{
        return packetBufferDict[position]
    }

    fun doesNotContainPacket(dataPacket: DataPacket): Boolean{
        // Creates an empty buffer for an unseen position as a side effect, so the lookup below
        // finds it.
        checkAndInitNewBuffer(dataPacket.position)
        val buffer = packetBufferDict[dataPacket.position] ?: throw IOException("doesNotContainPacket")
        var doesNotContain = true

        // Linear scan with no early exit; any buffered packet with an equal packetSequence counts
        // as present.
        for(bufferedPacket in buffer.buffer){
            if (bufferedPacket.packetSequence == dataPacket.packetSequence) {
                doesNotContain = false
            }
        }
        return doesNotContain
    }

    private fun addPacketToBuffer(dataPacket: DataPacket){
        packetBufferDict[dataPacket.position]?.addPacketToBuffer(dataPacket)
    }
}
