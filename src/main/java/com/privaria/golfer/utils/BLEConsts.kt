/*
 * Holds Bluetooth LE characteristic UUIDs, parsed from strings through the uuid() extension, and
 * the firmware command bytes. The enums are plain lookups with no shared state and no required
 * call order.
 */
package com.privaria.golfer.utils

import com.privaria.golfer.uuid
import java.util.UUID

class BLEConsts {

    enum class AlbChar(var uuid: UUID) {
        ACK("444E5520-E477-11E2-A9E3-0002A5D5C51B".uuid()),
        WRITE("445E5520-E477-11E2-A9E3-0002A5D5C51B".uuid()),
        PIPE1("442E5520-E477-11E2-A9E3-0002A5D5C51B".uuid()),
        PIPE2("442E5620-E477-11E2-A9E3-0002A5D5C51B".uuid()),
        PIPE3("442E5720-E477-11E2-A9E3-0002A5D5C51B".uuid()),
        PIPE4("442E5820-E477-11E2-A9E3-0002A5D5C51B".uuid()),
        REBOOT("0000FE11-8E22-4541-9D4C-21EDAE82ED19".uuid())
    }

    enum class OTAChar(var uuid: UUID) {
        BASEADDRESS("0000FE22-8e22-4541-9d4c-21edae82ed19".uuid()),
        UPLOADCONFIRMATION("0000FE23-8e22-4541-9d4c-21edae82ed19".uuid()),
        RAWDATA("0000FE24-8e22-4541-9d4c-21edae82ed19".uuid())
    }

    /**
     * An instance property, so reading it needs a BLEConsts object; it holds the same 0x02 as
     * firmwareCommand.appUpload, but as an Int rather than a Byte.
     */
    val firmwareAppUploadCommand = 0x02

    enum class firmwareCommand constructor(var byte: Byte) {
    appUpload(0x02),
    restart(0x07)
}

}
