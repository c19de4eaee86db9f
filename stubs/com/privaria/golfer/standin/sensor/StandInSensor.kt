// Stand-in for the motion sensor, a BLE device this machine lacks. It plays the device at the
// level of the RxAndroidBle types the app calls (RxBleDevice, RxBleConnection; the library itself
// is served): it advertises, connects, discovers services, serves notifications on the UUIDs of
// utils/BLEConsts.kt with packets in the sensors/AlbaPeripheral.kt format built from what a run
// gives it (samples, battery, firmware version), and records every write (acks, commands, OTA
// blocks) where a run can read them. It reboots into its OTA loader on the reboot command and
// back into the app with the uploaded image's version after the OTA restart command.
package com.privaria.golfer.standin.sensor

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import com.polidea.rxandroidble2.ConnectionParameters
import com.polidea.rxandroidble2.NotificationSetupMode
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleCustomOperation
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.RxBleDeviceServices
import com.polidea.rxandroidble2.Timeout
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException
import com.polidea.rxandroidble2.internal.Priority
import com.privaria.golfer.utils.BLEConsts
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.io.ByteArrayOutputStream
import java.util.Collections
import java.util.UUID
import java.util.concurrent.TimeUnit

class StandInSensor(
    val macAddress: String,
    /** Manufacturer data; the app builds the sensor's pin from bytes 0 and 2. */
    val manufacturerData: ByteArray = byteArrayOf(0x1a, 0x00, 0x2b, 0x00, 0x00),
    val status: SensorStatus = SensorStatus(),
    /** The version the firmware image uploaded by OTA carries (the sensor reports it after restart). */
    var uploadedImageVersion: Triple<Int, Int, Int> = Triple(1, 3, 0)
) {
    companion object {
        const val APP_NAME = "Alba-01"
        const val OTA_NAME = "STM_OTA"
        /** Link-loss status the sensor's radio gives when it drops the link itself. */
        const val LINK_LOST = 19
    }

    /** One write the app made. */
    class Write(val uuid: UUID, val bytes: ByteArray)

    /** Every write, in order. */
    val writes: MutableList<Write> = Collections.synchronizedList(ArrayList())
    /** The image received over OTA. */
    val otaImage = ByteArrayOutputStream()

    var name: String = APP_NAME
        private set
    var isAdvertising = true
    var isOtaMode = false
        private set
    /** Called when the sensor starts advertising again (set by StandInRxBleClient). */
    internal var onAdvertise: ((StandInSensor) -> Unit)? = null

    val bluetoothDevice: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress).also { nameDevice(it, name) }
    val rxBleDevice: RxBleDevice = Device()

    private val stateSubject = BehaviorSubject.createDefault(RxBleConnection.RxBleConnectionState.DISCONNECTED)
    private var link: Link? = null
    private var packetId = 0

    /** The device name the host's Bluetooth stack reports (set on the shadow device when run under Robolectric). */
    private fun nameDevice(device: BluetoothDevice, newName: String) {
        runCatching {
            val shadow = Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Any::class.java).invoke(null, device)
            shadow.javaClass.getMethod("setName", String::class.java).invoke(shadow, newName)
        }
    }

    private fun rename(newName: String) {
        name = newName
        nameDevice(bluetoothDevice, newName)
    }

    val isConnected get() = link != null

    /** Sends a status packet (on pipe 1) if connected. */
    fun sendStatus(type: Int = 2) {
        link?.notify(BLEConsts.AlbChar.PIPE1.uuid, AlbaPackets.statusPacket(packetId++ and 0xffff, status, type))
    }

    /** Streams the samples as IMU packets of 14 (on pipes 1 to 4 in turn), with consecutive packet ids. */
    fun sendSamples(samples: List<ImuSample>) {
        val pipes = listOf(BLEConsts.AlbChar.PIPE1, BLEConsts.AlbChar.PIPE2, BLEConsts.AlbChar.PIPE3, BLEConsts.AlbChar.PIPE4)
        samples.chunked(AlbaPackets.SAMPLES_PER_PACKET).filter { it.size == AlbaPackets.SAMPLES_PER_PACKET }.forEach { chunk ->
            val id = packetId++ and 0xffff
            link?.notify(pipes[id % 4].uuid, AlbaPackets.imuPacket(id, chunk))
        }
    }

    /** Sets the next packet id (a run can start a stream anywhere, e.g. near the 16-bit wrap). */
    fun setNextPacketId(id: Int) { packetId = id }

    /** The sensor drops the link itself (out of range, battery, restart). */
    fun dropLink(state: Int = LINK_LOST) {
        link?.close(BleDisconnectedException(macAddress, state))
    }

    fun writesTo(uuid: UUID): List<ByteArray> = synchronized(writes) { writes.filter { it.uuid == uuid }.map { it.bytes } }

    private fun onWrite(uuid: UUID, bytes: ByteArray) {
        writes.add(Write(uuid, bytes.copyOf()))
        when (uuid) {
            BLEConsts.AlbChar.WRITE.uuid -> if (bytes.contentEquals(byteArrayOf(0, 0))) {
                // Restart: the sensor resets, which drops the link; it then advertises again.
                dropLink()
            } else if (bytes.isEmpty()) {
                // Recalibrate: the sensor reports that it is calibrating.
                status.bleTxTicks = -1
            }
            BLEConsts.AlbChar.REBOOT.uuid -> if (bytes.size == 3 && bytes[0] == 1.toByte() && bytes[1] == 7.toByte()) {
                // Reboot into the OTA loader once the app lets go of the link; the app says how
                // many 4000-byte blocks to erase for the image.
                otaImage.reset()
                otaBlocks = bytes[2].toInt() and 0xff
                pendingOta = true
            }
            BLEConsts.OTAChar.RAWDATA.uuid -> otaImage.write(bytes)
            BLEConsts.OTAChar.BASEADDRESS.uuid -> if (bytes.isNotEmpty() && bytes[0] == BLEConsts.firmwareCommand.restart.byte) {
                // Restart into the new image.
                pendingApp = true
            }
        }
    }

    private var pendingOta = false
    private var otaBlocks = 0
    private var pendingApp = false

    private fun onLinkClosed() {
        when {
            pendingOta -> { pendingOta = false; isOtaMode = true; rename(OTA_NAME) }
            pendingApp -> {
                pendingApp = false; isOtaMode = false; rename(APP_NAME)
                // Only a whole image replaces the firmware; after a cancelled upload the old one runs.
                if (otaImage.size() > 0 && otaImage.size() / 4000 + 1 == otaBlocks) {
                    status.firmwareMajor = uploadedImageVersion.first
                    status.firmwareMinor = uploadedImageVersion.second
                    status.firmwarePatch = uploadedImageVersion.third
                }
            }
        }
        advertise()
    }

    private fun advertise() {
        isAdvertising = true
        onAdvertise?.invoke(this)
    }

    /** One live connection: its notification streams end with the disconnection error when it closes. */
    private inner class Link : RxBleConnection {
        private val closed = PublishSubject.create<Unit>()
        private val notifications = HashMap<UUID, PublishSubject<ByteArray>>()
        var error: BleDisconnectedException? = null
        private var open = true

        fun notify(uuid: UUID, bytes: ByteArray) {
            synchronized(notifications) { notifications[uuid] }?.onNext(bytes)
        }

        fun close(e: BleDisconnectedException) {
            if (!open) return
            open = false
            error = e
            link = null
            stateSubject.onNext(RxBleConnection.RxBleConnectionState.DISCONNECTED)
            synchronized(notifications) { notifications.values.toList() }.forEach { it.onError(e) }
            closed.onNext(Unit)
            onLinkClosed()
        }

        fun closedSignal(): Observable<Unit> = closed

        private fun <T> whenOpen(block: () -> T): Single<T> = Single.defer {
            if (open) Single.just(block()) else Single.error(error ?: BleDisconnectedException(macAddress, 0))
        }

        override fun discoverServices(): Single<RxBleDeviceServices> = whenOpen { RxBleDeviceServices(emptyList()) }
        override fun discoverServices(timeout: Long, timeUnit: TimeUnit): Single<RxBleDeviceServices> = discoverServices()

        override fun setupNotification(uuid: UUID): Observable<Observable<ByteArray>> = Observable.defer {
            if (!open) Observable.error(error ?: BleDisconnectedException(macAddress, 0))
            else Observable.just<Observable<ByteArray>>(synchronized(notifications) { notifications.getOrPut(uuid) { PublishSubject.create() } })
                .concatWith(Observable.never())
        }
        override fun setupNotification(uuid: UUID, setupMode: NotificationSetupMode): Observable<Observable<ByteArray>> = setupNotification(uuid)

        override fun writeCharacteristic(uuid: UUID, data: ByteArray): Single<ByteArray> = whenOpen {
            onWrite(uuid, data)
            data
        }

        override fun getMtu(): Int = 247

        private fun unused(): Nothing = throw UnsupportedOperationException("not used by the app")
        override fun setupNotification(characteristic: BluetoothGattCharacteristic): Observable<Observable<ByteArray>> = unused()
        override fun setupNotification(characteristic: BluetoothGattCharacteristic, setupMode: NotificationSetupMode): Observable<Observable<ByteArray>> = unused()
        override fun setupIndication(uuid: UUID): Observable<Observable<ByteArray>> = unused()
        override fun setupIndication(characteristic: BluetoothGattCharacteristic): Observable<Observable<ByteArray>> = unused()
        override fun setupIndication(uuid: UUID, setupMode: NotificationSetupMode): Observable<Observable<ByteArray>> = unused()
        override fun setupIndication(characteristic: BluetoothGattCharacteristic, setupMode: NotificationSetupMode): Observable<Observable<ByteArray>> = unused()
        override fun getCharacteristic(characteristicUuid: UUID): Single<BluetoothGattCharacteristic> = unused()
        override fun readCharacteristic(characteristicUuid: UUID): Single<ByteArray> = unused()
        override fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Single<ByteArray> = unused()
        override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, data: ByteArray): Single<ByteArray> = unused()
        override fun createNewLongWriteBuilder(): RxBleConnection.LongWriteOperationBuilder = unused()
        override fun readDescriptor(serviceUuid: UUID, characteristicUuid: UUID, descriptorUuid: UUID): Single<ByteArray> = unused()
        override fun readDescriptor(descriptor: BluetoothGattDescriptor): Single<ByteArray> = unused()
        override fun writeDescriptor(serviceUuid: UUID, characteristicUuid: UUID, descriptorUuid: UUID, data: ByteArray): Completable = unused()
        override fun writeDescriptor(descriptor: BluetoothGattDescriptor, data: ByteArray): Completable = unused()
        override fun requestConnectionPriority(connectionPriority: Int, delay: Long, timeUnit: TimeUnit): Completable = unused()
        override fun observeConnectionParametersUpdates(): Observable<ConnectionParameters> = unused()
        override fun readRssi(): Single<Int> = unused()
        override fun requestMtu(mtu: Int): Single<Int> = unused()
        override fun <T : Any?> queue(operation: RxBleCustomOperation<T>): Observable<T> = unused()
        override fun <T : Any?> queue(operation: RxBleCustomOperation<T>, priority: Priority): Observable<T> = unused()
    }

    private inner class Device : RxBleDevice {
        override fun observeConnectionStateChanges(): Observable<RxBleConnection.RxBleConnectionState> = stateSubject
        override fun getConnectionState(): RxBleConnection.RxBleConnectionState = stateSubject.value!!
        override fun getName(): String = name
        override fun getMacAddress(): String = this@StandInSensor.macAddress
        override fun getBluetoothDevice(): BluetoothDevice = this@StandInSensor.bluetoothDevice
        override fun establishConnection(autoConnect: Boolean, operationTimeout: Timeout): Observable<RxBleConnection> = establishConnection(autoConnect)

        /** Connects at once while the sensor advertises; disposing the subscription disconnects (status 0). */
        override fun establishConnection(autoConnect: Boolean): Observable<RxBleConnection> = Observable.defer {
            if (!isAdvertising || link != null) return@defer Observable.error<RxBleConnection>(BleDisconnectedException(macAddress, 133))
            val newLink = Link()
            link = newLink
            isAdvertising = false
            stateSubject.onNext(RxBleConnection.RxBleConnectionState.CONNECTED)
            Observable.just<RxBleConnection>(newLink)
                .concatWith(newLink.closedSignal().flatMap { Observable.error<RxBleConnection>(newLink.error!!) })
                .doOnDispose { newLink.close(BleDisconnectedException(macAddress, 0)) }
        }
    }
}
