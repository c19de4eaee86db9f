/*
 * Holds one Bluetooth sensor, keyed by its MAC address, and turns its raw notification byte arrays
 * into typed results. unpackMaybe reads the first byte as a packet type. Type 1 becomes a
 * DataPacket of IMU samples, type 2 updates a DeviceInfo, and type 0 does both with an empty
 * sample list. Every packet that passes the size check also appends its two packet-id bytes to a
 * rolling acknowledgement buffer through addByte, and type 0 and 2 results hand that same buffer
 * to the caller. The DeviceInfo is created once and then overwritten field by field, so status
 * results all point at one object.
 */
package com.privaria.golfer.sensors

import android.bluetooth.BluetoothDevice
import android.util.Log
import com.privaria.golfer.toUnsignedInt
import com.privaria.golfer.utils.Constants
import com.polidea.rxandroidble2.RxBleDevice
import io.reactivex.Maybe
import io.reactivex.MaybeEmitter

/**
 * Only macAddress is in the primary constructor, so the generated equals, hashCode and copy use
 * only the address. pinValue, the device handles and the decoding state play no part in them.
 */
data class AlbaPeripheral(
    var macAddress: String
) {
    /**
     * Suffix for buildName; with the default value the name is Sensor-01.
     */
    var pinValue: String = "01"

    /**
     * Gives the name for every DataPacket built in unpackMaybe, so changing pinValue affects only
     * packets unpacked afterwards.
     */
    fun buildName(): String {
        return  ("Sensor-" + pinValue)

    }

    var rxBleDevice: RxBleDevice? = null
    var bluetoothDevice: BluetoothDevice? = null

    /**
     * Takes macAddress from the platform device, so two peripherals built from the same device
     * compare equal.
     */
    constructor(bluetoothDevice: BluetoothDevice) : this(bluetoothDevice.address) {
        this.bluetoothDevice = bluetoothDevice
    }

    /**
     * Next write slot in ackArray; it starts at 1 because slot 0 holds the fixed header byte 50.
     */
    private var currentAckArrayIndex = 1
    private val ackArrayLength = 101
    /**
     * Slot 0 is preset to 50 and slots 1 to 100 fill with packet-id bytes, two per unpacked
     * packet, so 50 packets fill the buffer.
     */
    private var ackArray: ByteArray = ByteArray(ackArrayLength).apply {
        this[0] = 50
    }

    @Synchronized
    fun addByte(b: Byte) {
        // Once the index passes 100, writing starts again at slot 1 and old bytes are not cleared.
        // Example: after 50 packets the index is 101, so the 51st packet writes its low byte to
        // slot 1 and its high byte to slot 2, with older ids still behind them.
        if (currentAckArrayIndex > ackArrayLength - 1) {
            ackArray[0] = 50
            currentAckArrayIndex = 1
        }
        ackArray[currentAckArrayIndex] = b
        currentAckArrayIndex++
    }

    /**
     * Created by the first type 0 or 2 packet and reused afterwards, so every DeviceInfo returned
     * by this peripheral is this same object.
     */
    private var deviceInfo: DeviceInfo? = null
    /**
     * Incremented for every packet that passes the size check, whatever its type.
     */
    private var unpackCalls = 0

    /**
     * Result of one unpack; type is the only constructor property, so data-class equality compares
     * only the type. The default ackArray is a fresh 101-byte array with slot 0 set to 50. Type 1
     * results keep it, while type 0 and 2 results replace it with the peripheral's buffer.
     */
    data class UnPackResult(var type: Int) {
        var dataPacket: DataPacket? = null
        var deviceInfo: DeviceInfo? = null
        var ackArray: ByteArray = ByteArray(101).apply {
            this[0] = 50
        }
    }

    /**
     * Returns -data - 1, the bitwise complement, which maps the signed 16-bit range onto itself.
     * For example, 100 becomes -101 and -32768 becomes 32767, whereas plain negation of -32768
     * would leave the short range.
     */
    private fun invertAxis(data: Int): Int {
        return (data + 1) * -1
    }

    /**
     * Decodes one notification when subscribed. Packets shorter than 230 bytes, and types other
     * than 0, 1 and 2, emit no result. Multi-byte fields are little-endian, read by masking each
     * byte to 0..255 and shifting.
     */
    fun unpackMaybe(data: ByteArray): Maybe<UnPackResult> {
        return Maybe.create { emitter: MaybeEmitter<UnPackResult> ->
            if (data.size < 230) {
                Log.i("AlbaPeripheral Error", "unpackData failed small size of bytes")
                return@create
            }

            val type = data[0].toUnsignedInt()
            var sequenceNumber = data[1].toUnsignedInt()

            // Packet id from bytes 2 and 3, low byte first: 0x34 then 0x12 give 0x1234 = 4660.
            val packetId = (data[3].toInt().and(0xff) shl 8) + data[2].toInt().and(0xff)

            // Bytes 228 and 229 read as a signed short, so 0xFF 0xFF gives -1; the value is copied
            // into every SwingData of a type 1 packet.
            val bufferCount: Short = (
                    (data[229].toInt().and(0xff) shl 8) +
                            data[228].toInt().and(0xff)
                    )
                .toShort()

            // Both raw id bytes go into the ack buffer, low byte first, before the type is
            // checked, so unknown types are recorded too.
            addByte(data[2])
            addByte(data[3])

            unpackCalls++

            when (type) {
                1 -> {
                    val dataPacket = DataPacket(
                        macAddress,
                        this.buildName(),
                        packetType = type,
                        packetSequence = packetId,
                        swingReadings = ArrayList()
                    )

                    // Each IMU sample is 16 bytes: six little-endian shorts followed by a 32-bit timestamp
                    var i = 4
                    // The index is advanced before the sample is read, so each pass covers bytes
                    // i-16 to i-1. For a 230-byte packet, i runs 20, 36, ..., 228, giving 14
                    // samples over bytes 4 to 227 and stopping before the buffer count in 228 and
                    // 229.
                    while (i < data.size - 2) {
                        i += 16
                        val swingData =
                            SwingData(sequenceNumber, bufferCount.toInt())

                        // Each axis is a signed short; toShort turns 0xFFFF into -1 before it is
                        // widened back to Int.
                        val gx =
                            ((data[i - 15].toInt().and(0xff) shl 8) +
                                    data[i - 16].toInt().and(0xff)).toShort()

                        val gy =
                            ((data[i - 13].toInt().and(0xff) shl 8) +
                                    data[i - 14].toInt().and(0xff)).toShort()

                        val gz =
                            ((data[i - 11].toInt().and(0xff) shl 8) +
                                    data[i - 12].toInt().and(0xff)).toShort()

                        val ax =
                            ((data[i - 9].toInt().and(0xff) shl 8) +
                                    data[i - 10].toInt().and(0xff)).toShort()

                        val ay =
                            ((data[i - 7].toInt().and(0xff) shl 8) +
                                    data[i - 8].toInt().and(0xff)).toShort()

                        val az =
                            ((data[i - 5].toInt().and(0xff) shl 8) +
                                    data[i - 6].toInt().and(0xff)).toShort()

                        // Four bytes fill all 32 bits of an Int, so a top byte of 0x80 or above
                        // yields a negative timestamp.
                        val timestamp = (data[i - 1].toInt().and(0xff) shl 24) +

                                (data[i - 2].toInt().and(0xff) shl 16) +
                                (data[i - 3].toInt().and(0xff) shl 8) +
                                data[i - 4].toInt().and(0xff)

                        swingData.imuTime = timestamp
                        // With isBeta set, the gyro axes keep their sign and all three
                        // accelerometer axes are complemented. Otherwise gz is kept, the
                        // accelerometer x and y readings trade places and az is complemented.
                        if (Constants.isBeta) {
                            swingData.gx = gx.toInt()
                            swingData.gy = gy.toInt()
                            swingData.gz = gz.toInt()
                            swingData.ax = this.invertAxis(ax.toInt())
                            swingData.ay = this.invertAxis(ay.toInt())
                            swingData.az = this.invertAxis(az.toInt())
                        } else {
                            swingData.gx = this.invertAxis(gx.toInt())
                            swingData.gy = this.invertAxis(gx.toInt())
                            swingData.gz = gz.toInt()
                            swingData.ax = ay.toInt()
                            swingData.ay = ax.toInt()
                            swingData.az = this.invertAxis(az.toInt())
                        }
                        dataPacket.swingReadings.add(swingData)
                    }
                    val result = UnPackResult(1)
                    result.dataPacket = dataPacket
                    emitter.onSuccess(result)
                }
                2 -> {
                    // The type, sequence number and packet id passed to the constructor come only
                    // from the packet that first creates the object; later packets only overwrite
                    // the fields below.
                    this.deviceInfo = deviceInfo ?: DeviceInfo(
                        macAddress, type, sequenceNumber, packetId
                    )


                    // Status fields start at byte 16. The 32-bit counters fill a whole Int and so
                    // turn negative above 0x7FFFFFFF, while the 16-bit fields are sign-extended
                    // through toShort.
                    this.deviceInfo!!.currentMcuTicks =
                        (data[19].toInt().and(0xff) shl 24) +
                                (data[18].toInt().and(0xff) shl 16) +
                                (data[17].toInt().and(0xff) shl 8) +
                                data[16].toInt().and(0xff)


                    this.deviceInfo!!.batteryMv =
                        ((data[21].toInt().and(0xff) shl 8) +
                                data[20].toInt().and(0xff)).toShort().toInt()
                    this.deviceInfo!!.buildDate =

                        (data[25].toInt().and(0xff) shl 24) +
                                (data[24].toInt().and(0xff) shl 16) +
                                (data[23].toInt().and(0xff) shl 8) +
                                data[22].toInt().and(0xff)
                    // The version bytes run from patch to major: byte 26 is patch, 27 minor and 28
                    // major.
                    this.deviceInfo!!.firmwareVersionMajor = data[28].toUnsignedInt()
                    this.deviceInfo!!.firmwareVersionMinor = data[27].toUnsignedInt()
                    this.deviceInfo!!.firmwareVersionPatch = data[26].toUnsignedInt()
                    this.deviceInfo!!.discardedImuVectors =
                        (data[33].toInt().and(0xff) shl 24) +
                                (data[32].toInt().and(0xff) shl 16) +
                                (data[31].toInt().and(0xff) shl 8) +
                                data[30].toInt().and(0xff)
                    this.deviceInfo!!.underVoltageCount = data[34].toUnsignedInt()
                    // Temperature is a signed 16-bit value; bytes 0xC4 and 0x09 give 0x09C4 =
                    // 2500.
                    this.deviceInfo!!.tempCx100 =
                        ((data[36].toInt().and(0xff) shl 8) +
                                data[35].toInt().and(0xff)).toShort().toInt()
                    this.deviceInfo!!.powerState = data[37].toUnsignedInt()
                    this.deviceInfo!!.txPacketSent =
                        (data[41].toInt().and(0xff) shl 24) +
                                (data[40].toInt().and(0xff) shl 16) +
                                (data[39].toInt().and(0xff) shl 8) +
                                data[38].toInt().and(0xff)
                    this.deviceInfo!!.txPacketAckCount =
                        (data[45].toInt().and(0xff) shl 24) +
                                (data[44].toInt().and(0xff) shl 16) +
                                (data[43].toInt().and(0xff) shl 8) +
                                data[42].toInt().and(0xff)
                    this.deviceInfo!!.discardedTxPackets =
                        (data[49].toInt().and(0xff) shl 24) +
                                (data[48].toInt().and(0xff) shl 16) +
                                (data[47].toInt().and(0xff) shl 8) +
                                data[46].toInt().and(0xff)
                    this.deviceInfo!!.bytesInBuffer =
                        (data[53].toInt().and(0xff) shl 24) +
                                (data[52].toInt().and(0xff) shl 16) +
                                (data[51].toInt().and(0xff) shl 8) +
                                data[50].toInt().and(0xff)
                    this.deviceInfo!!.bleTxTicks =
                        ((data[55].toInt().and(0xff) shl 8) +
                                data[54].toInt().and(0xff)).toShort().toInt()
                    //TODO: Does this time need to be returned as string for JSON
                    this.deviceInfo!!.receivedTime = System.currentTimeMillis().toDouble() * Constants.MILLISECONDS_SCALE_VALUE
                    val result = UnPackResult(2)
                    result.deviceInfo = this.deviceInfo
                    // The peripheral's own array is assigned here, not a copy, so later addByte
                    // calls change what the caller holds.
                    result.ackArray = this.ackArray
                    emitter.onSuccess(result)
                }
                // Packet type 0 yields an empty data packet together with the device info
                0 -> {
                    Log.e("RRBR", "found packet 0")
                    // The sample list stays empty; type 0 carries the same status layout as type 2
                    // and no IMU samples.
                    val dataPacket = DataPacket(
                        macAddress,
                        this.buildName(),
                        packetType = type,
                        packetSequence = packetId,
                        swingReadings = ArrayList()
                    )

                    // Same decoding as the type 2 branch, offset for offset, so a change to the
                    // status layout has to be made in both branches.
                    this.deviceInfo = deviceInfo ?: DeviceInfo(
                        macAddress, type, sequenceNumber, packetId
                    )

                    this.deviceInfo!!.currentMcuTicks =
                        (data[19].toInt().and(0xff) shl 24) +
                                (data[18].toInt().and(0xff) shl 16) +
                                (data[17].toInt().and(0xff) shl 8) +
                                data[16].toInt().and(0xff)


                    this.deviceInfo!!.batteryMv =
                        ((data[21].toInt().and(0xff) shl 8) +
                                data[20].toInt().and(0xff)).toShort().toInt()
                    this.deviceInfo!!.buildDate =

                        (data[25].toInt().and(0xff) shl 24) +
                                (data[24].toInt().and(0xff) shl 16) +
                                (data[23].toInt().and(0xff) shl 8) +
                                data[22].toInt().and(0xff)
                    this.deviceInfo!!.firmwareVersionMajor = data[28].toUnsignedInt()
                    this.deviceInfo!!.firmwareVersionMinor = data[27].toUnsignedInt()
                    this.deviceInfo!!.firmwareVersionPatch = data[26].toUnsignedInt()
                    this.deviceInfo!!.discardedImuVectors =
                        (data[33].toInt().and(0xff) shl 24) +
                                (data[32].toInt().and(0xff) shl 16) +
                                (data[31].toInt().and(0xff) shl 8) +
                                data[30].toInt().and(0xff)
                    this.deviceInfo!!.underVoltageCount = data[34].toUnsignedInt()
                    this.deviceInfo!!.tempCx100 =
                        ((data[36].toInt().and(0xff) shl 8) +
                                data[35].toInt().and(0xff)).toShort().toInt()
                    this.deviceInfo!!.powerState = data[37].toUnsignedInt()
                    this.deviceInfo!!.txPacketSent =
                        (data[41].toInt().and(0xff) shl 24) +
                                (data[40].toInt().and(0xff) shl 16) +
                                (data[39].toInt().and(0xff) shl 8) +
                                data[38].toInt().and(0xff)
                    this.deviceInfo!!.txPacketAckCount =
                        (data[45].toInt().and(0xff) shl 24) +
                                (data[44].toInt().and(0xff) shl 16) +
                                (data[43].toInt().and(0xff) shl 8) +
                                data[42].toInt().and(0xff)
                    this.deviceInfo!!.discardedTxPackets =
                        (data[49].toInt().and(0xff) shl 24) +
                                (data[48].toInt().and(0xff) shl 16) +
                                (data[47].toInt().and(0xff) shl 8) +
                                data[46].toInt().and(0xff)
                    this.deviceInfo!!.bytesInBuffer =
                        (data[53].toInt().and(0xff) shl 24) +
                                (data[52].toInt().and(0xff) shl 16) +
                                (data[51].toInt().and(0xff) shl 8) +
                                data[50].toInt().and(0xff)
                    this.deviceInfo!!.bleTxTicks =
                        ((data[55].toInt().and(0xff) shl 8) +
                                data[54].toInt().and(0xff)).toShort().toInt()
                    //TODO: Does this time need to be returned as string for JSON
                    this.deviceInfo!!.receivedTime = System.currentTimeMillis().toDouble() * Constants.MILLISECONDS_SCALE_VALUE
                    val result = UnPackResult(0)
                    result.dataPacket = dataPacket
                    result.deviceInfo = this.deviceInfo
                    // As for type 2, the result shares the peripheral's live ack buffer.
                    result.ackArray = this.ackArray
                    emitter.onSuccess(result)
                }
            }
        }
    }


}
