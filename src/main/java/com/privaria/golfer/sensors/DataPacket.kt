/*
 * Holds one sensor packet: its source identifier, display name, assigned body position, type and
 * sequence numbers, and the readings it carries.
 */
package com.privaria.golfer.sensors

class DataPacket(
    var identifier: String,
    var userCreatedName: String,
    var position: Position = Position.UNKNOWN,

    var packetType: Int,
    var packetSequence: Int,

    var swingReadings: ArrayList<SwingData>
) {
    enum class Position(var displayText: String) {
        UNKNOWN("unidentified"),
        WRIST("wrist"),
        SHOULDER("shoulder"),
    }

}
