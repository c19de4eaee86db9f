/*
 * Keeps one BLE link per sensor MAC address through RxAndroidBle and turns what the sensors send
 * into app events. connect opens the link and discovers services, then after a delay enablePipes
 * subscribes to the notification characteristics. Each packet is unpacked by AlbaPeripheral,
 * acknowledged on the ACK characteristic, and passed on: sensor data goes to calibrateData, and
 * device info goes out as broadcasts and through deviceInfoPublisher. The per-MAC maps are filled
 * by connect and emptied by handleError when a BleDisconnectedException arrives. The command
 * methods only work after connect has stored a live connection for that address.
 */
package com.privaria.golfer.services

import android.app.Service
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import com.privaria.golfer.Shared
import com.privaria.golfer.data.models.SensorModel
import com.privaria.golfer.sensors.AlbaPeripheral
import com.privaria.golfer.sensors.DeviceInfo
import com.privaria.golfer.utils.BLEConsts.AlbChar
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import java.io.Serializable
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SensorInteractionService : Service() {
    init {
        Log.i("test", "SensorInteractionService init")
    }

    companion object {
        private const val prefix: String = ""
        /**
         * Holds the string of every Action, so a receiver registered with this filter gets every
         * broadcast the service sends, UNKNOWN included.
         */
        val intentFilter = IntentFilter().apply {
            Action.values().forEach {
                addAction(it.action)
            }
        }
        const val keyForMacAddress = "keyForPassMacAddress"
        const val keyForValue = "keyForValue"
    }

    /**
     * Int and String are tested before Serializable because both are Serializable too; the order
     * picks their typed putExtra overloads. A null value, or a value of any other type, leaves
     * keyForValue unset.
     */
    private fun sendBroadcast(action: Action, macAddress: String, value: Any? = null) {
        val intent = Intent(action.action).apply {
            putExtra(keyForMacAddress, macAddress)
            when (value) {
                is Int -> {
                    putExtra(keyForValue, value)
                }
                is String -> {
                    putExtra(keyForValue, value)
                }
                is Serializable -> {
                    putExtra(keyForValue, value)
                }
            }
        }

        // Resolves to Context.sendBroadcast because the argument is an Intent, not this private
        // overload, so there is no recursion.
        sendBroadcast(intent)
    }

    /**
     * The service starts at EMPTY and moves to CONNECTED or DISCONNECTED only after the first
     * connect success or disconnect error.
     */
    enum class State(var id: Int) {
        DISCONNECTED(0),
        CONNECTED(2),
        EMPTY(666)
    }

    enum class Action(var action: String) {
        GATT_CONNECTED("com.privaria.golf.ble.ACTION_GATT_CONNECTED"),
        GATT_DISCONNECTED("com.privaria.golf.ble.ACTION_GATT_DISCONNECTED"),
        GATT_SERVICES_DISCOVERED("com.privaria.golf.ble.ACTION_SERVICES_GATT_DISCONNECTED"),
        GATT_CONNECTION_STATE_FAILED("com.privaria.golf.ble.GATT_CONNECTION_STATE_FAILED"),
        GATT_DEVICE_INFO("com.privaria.golf.ble.GATT_DEVICE_INFO"),
        GATT_IS_CALIBRATING("com.privaria.golf.ble.GATT_IS_CALIBRATING"),
        GATT_MANUFACTURING_DETECTED("com.privaria.golf.ble.GATT_MANUFACTURING_DETECTED"),
        UNKNOWN("com.privaria.golf.ble.UNKNOWN");

        companion object {
            /**
             * Looks the action up with a linear scan. Any string that matches no entry returns
             * UNKNOWN instead of throwing.
             */
            operator fun get(action: String): Action {
                values().forEach {
                    if (it.action == action) return it
                }
                return UNKNOWN
            }
        }
    }

    private var currentConnectionState = State.EMPTY
    private val scope = CoroutineScope(Job())

    /**
     * A PublishSubject emits only to current subscribers, so a late subscriber misses earlier
     * device infos. Emission below is also guarded by hasObservers.
     */
    var deviceInfoPublisher = PublishSubject.create<DeviceInfo>()

    private var connectDisposable: Disposable? = null
    private var pipeDisposable: Disposable? = null
    private var writeDisposable: Disposable? = null

    /**
     * Each value is the trigger whose onNext ends that MAC's connection observable through
     * takeUntil in prepareConnectionObservable.
     */
    private var disconnectTriggerMap = HashMap<String, PublishSubject<Unit>>()
    private var deviceConnectionObserveMap = HashMap<String, Observable<RxBleConnection>>()
    /**
     * Live connections by MAC. Every write command looks its connection up here and silently does
     * nothing when none is stored.
     */
    private var deviceConnections = HashMap<String, RxBleConnection>()

    /**
     * Presence of an entry serves two purposes: connect treats it as "already connecting", and
     * handleError treats it as "loss not yet reported".
     */
    var albaPeripheralMap = HashMap<String, AlbaPeripheral>()
    /**
     * One repeating ack timer per DeviceInfo.identifier, replaced by setAckTimerForDevice and
     * cancelled by destroyAckTimerForSensor.
     */
    private var ackTimerMap = HashMap<String, Timer>()

    var calibrateData = Shared.calibrateData

    /**
     * These flags are service-wide, not per sensor. The calibrating and manufacturing broadcasts
     * therefore fire at most once per service instance, across all sensors.
     */
    private var hasAlertedCalibrationInSensor = false
    private var hasShownManufacturerUpdateAlert = false

    /**
     * Hands in-process clients the service object itself, so they call connect and the command
     * methods directly.
     */
    inner class LocalBinder : Binder() {
        init {
            Log.i("test", "SensorInteractionService LocalBinder created")
        }
        fun getService(): SensorInteractionService {
            Log.i("test", "LocalBinder getService()")
            return this@SensorInteractionService
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.i("test", "SensorInteractionService onCreate")
    }

    override fun onStart(intent: Intent?, startId: Int) {
        super.onStart(intent, startId)
        Log.i("test", "SensorInteractionService onStart")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i("test", "SensorInteractionService onStartCommand")
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onRebind(intent: Intent?) {
        super.onRebind(intent)
        Log.i("test", "SensorInteractionService onRebind")
    }

    override fun onBind(intent: Intent?): IBinder {
        Log.i("test", "SensorInteractionService onBind")
        return LocalBinder()
    }

    /**
     * The ack timer is stopped first so it does not keep writing to a link being closed. A null
     * device yields a null address, and every map lookup then finds nothing.
     */
    fun disconnect(device: BluetoothDevice?) {
        val macAddress = device?.address
        destroyAckTimerForSensor(macAddress)
        Log.i("test", "SensorInteractionService disconnect $macAddress")
        // The emission ends the establishConnection stream via takeUntil, and RxAndroidBle
        // releases the connection when that stream ends.
        disconnectTriggerMap[macAddress]?.onNext(Unit)
    }

    /**
     * Used after the OTA reboot write. It only fires the trigger.
     */
    private fun disconnect(macAddress: String) {
        disconnectTriggerMap[macAddress]?.onNext(Unit)
    }

    /**
     * Synchronized so two calls for one MAC cannot both pass the map check. The call returns
     * silently when the model has no rxBleDevice or a peripheral is already registered for that
     * address.
     */
    @Synchronized
    fun connect(sensorModel: SensorModel) {
        val rxBleDevice = sensorModel.rxBleDevice ?: return
        val macAddress = rxBleDevice.macAddress
        if (albaPeripheralMap[macAddress] != null) return

        val alba = AlbaPeripheral(rxBleDevice.bluetoothDevice).apply {
            pinValue = sensorModel.pinValue
            this.rxBleDevice = rxBleDevice
        }
        albaPeripheralMap[macAddress] = alba

        // Must exist before prepareConnectionObservable runs, because takeUntil reads the subject
        // from the map at that moment.
        disconnectTriggerMap[macAddress] = PublishSubject.create<Unit>()

        val connectionObservable = prepareConnectionObservable(rxBleDevice)
        deviceConnectionObserveMap[macAddress] = connectionObservable

        // The connection is stored before discoverServices so commands can use it. On success the
        // state becomes CONNECTED, GATT_CONNECTED is broadcast, and pipes are enabled 1500 ms
        // later on the main looper.
        connectDisposable = connectionObservable
                .flatMapSingle { rxBleConnection -> run {
                    deviceConnections[macAddress] = rxBleConnection
                    rxBleConnection.discoverServices()
                }}
                .subscribe({
                    currentConnectionState = State.CONNECTED
                    sendBroadcast(Action.GATT_CONNECTED, macAddress)
                    Handler(Looper.getMainLooper()).postDelayed({
                        // The link may have dropped meanwhile; handleError then removed it.
                        deviceConnections[macAddress]?.let { enablePipes(it, alba) }
                    }, 1500)
                }, { throwable ->
                    handleError(throwable)
                })
    }

    /**
     * establishConnection(false) asks for a direct connection rather than autoConnect. takeUntil
     * attaches the MAC's disconnect trigger.
     */
    private fun prepareConnectionObservable(bleDevice: RxBleDevice): Observable<RxBleConnection> {
        return bleDevice
                .establishConnection(false)
                .takeUntil(disconnectTriggerMap[bleDevice.macAddress])
    }

    private fun enablePipes(connection: RxBleConnection, albaPeripheral: AlbaPeripheral) {
        Log.i("test", "enablePipes")
        // Merges the four notification streams; flatMap turns each setup observable into its
        // packet stream. Packets from PIPE4 also send the default ack before unpacking.
        // unpackMaybe drops a packet when it completes empty. Any error falls back to
        // enableSinglePipe on the same connection instead of going to handleError.
        pipeDisposable = connection
                .setupNotification(AlbChar.PIPE1.uuid)
                .flatMap { it }
                .mergeWith(connection
                        .setupNotification(AlbChar.PIPE2.uuid)
                        .flatMap { it })
                .mergeWith(connection
                        .setupNotification(AlbChar.PIPE3.uuid)
                        .flatMap { it })
                .mergeWith(connection
                        .setupNotification(AlbChar.PIPE4.uuid)
                        .flatMap { it.apply { writeAckMethod(connection, null) } })
                .flatMapMaybe { albaPeripheral.unpackMaybe(it) }
                .subscribe({
                    // Packet types 1 and 2 are handled here. Any other type is only logged.
                    when (it.type) {
                        1 -> {
                            // sensor data

                            it.dataPacket?.let { dataPacket ->
                                scope.launch { calibrateData.distributeData(dataPacket) }
                            }
                        }
                        2 -> {
                            // Device info
                            val ack = it.ackArray
                            // The ack is echoed at once and then repeated by the timer. Each write
                            // gets its own copy, so no two writes share one array.
                            writeAckMethod(connection, ack.copyOf())
                            val deviceInfo = it.deviceInfo
                            deviceInfo?.let { info ->
                                setAckTimerForDevice(info, connection, ack)
                                sendBroadcast(Action.GATT_DEVICE_INFO, info.identifier, info)

                                // A bleTxTicks of -1 triggers GATT_IS_CALIBRATING, and the flag
                                // keeps it from being sent again.
                                if(info.bleTxTicks == -1 && !hasAlertedCalibrationInSensor) {
                                    sendBroadcast(Action.GATT_IS_CALIBRATING, info.identifier)
                                    hasAlertedCalibrationInSensor = true
                                }
                                calibrateData.distributeData(info)
                                if (deviceInfoPublisher.hasObservers()){
                                    deviceInfoPublisher.onNext(info)
                                }
                            }
                        }
                        else -> Log.e("", "")
                    }},
                        {
                        // Reached when setting up any of the four pipes fails, or when a packet
                        // callback throws.
                        enableSinglePipe(connection, albaPeripheral)
                    })
    }

    // Re-sends the ack every 600 ms until the timer is replaced or cancelled
    private fun setAckTimerForDevice(deviceInfo: DeviceInfo, connection: RxBleConnection, bytes: ByteArray) {
        // Cancels the previous timer for the same identifier, so each device has at most one
        // repeating ack. The first resend comes 600 ms after scheduling.
        ackTimerMap[deviceInfo.identifier]?.cancel()
        Timer().also {
            it.schedule(object: TimerTask() {
                override fun run() {
                    Log.e("", "Timer Fired")
                    // Runs on the Timer's own thread. writeAckMethod is synchronized, so it takes
                    // turns with writes started from the pipe callbacks.
                    writeAckMethod(connection, bytes.copyOf())
                }
            }, 600, 600)
        }.also {
            ackTimerMap[deviceInfo.identifier] = it
        }
    }

    private fun destroyAckTimerForSensor(address: String?) {
        // Cancels, then removes. A null or unknown address does nothing.
        ackTimerMap[address]?.cancel()
        ackTimerMap.remove(address)
    }

    private fun enableSinglePipe(connection: RxBleConnection, albaPeripheral: AlbaPeripheral) {
        Log.i("test", "enablePipe")
        // Listens on PIPE1 only and acks every packet before unpacking it. Here device info
        // arrives as type 0, and errors go straight to handleError.
        pipeDisposable = connection
                .setupNotification(AlbChar.PIPE1.uuid)
                .flatMap { it.apply { writeAckMethod(connection, null) } }
                .flatMapMaybe { albaPeripheral.unpackMaybe(it) }
                .subscribe({
                    Log.e("test", "unpack result")
                    when (it.type) {
                        0 -> {
                            val ack = it.ackArray
                            writeAckMethod(connection, ack.copyOf())
                            val deviceInfo = it.deviceInfo
                            deviceInfo?.let { info ->
                                setAckTimerForDevice(info, connection, ack)
                                // Sends the manufacturing alert once per service, then handles the
                                // info like a normal device-info packet.
                                if (!hasShownManufacturerUpdateAlert) {
                                    sendBroadcast(Action.GATT_MANUFACTURING_DETECTED, info.identifier, info)
                                    hasShownManufacturerUpdateAlert = true
                                }
                                sendBroadcast(Action.GATT_DEVICE_INFO, info.identifier, info)
                                calibrateData.distributeData(info)
                                if (deviceInfoPublisher.hasObservers()){
                                    deviceInfoPublisher.onNext(info)
                                }
                            }
                        }
                        else -> {
                            Log.e("", "")
                        }
                    }
                }, { throwable ->
                    handleError(throwable)
                })
    }

    private fun handleError(throwable: Throwable) {
        // Clears every per-MAC map, so a later connect for the same address builds everything
        // again. State 0 maps to GATT_DISCONNECTED; any other value, for example 8, maps to
        // GATT_CONNECTION_STATE_FAILED.
        if (throwable is BleDisconnectedException) {
            destroyAckTimerForSensor(throwable.bluetoothDeviceAddress)
            val macAddress = throwable.bluetoothDeviceAddress
            val state = throwable.state
            Log.i("bluetooth test", "state: $state")
            currentConnectionState = State.DISCONNECTED
            val action = if (state == 0) Action.GATT_DISCONNECTED else Action.GATT_CONNECTION_STATE_FAILED
            // One link loss errors every stream of the connection; only the first one reports it.
            val isReported = albaPeripheralMap.remove(macAddress) == null
            disconnectTriggerMap.remove(macAddress)
            deviceConnectionObserveMap.remove(macAddress)
            deviceConnections.remove(macAddress)
            if (!isReported) sendBroadcast(action, macAddress)
        }
        else {
            // Other errors are unwrapped recursively through their cause, so a
            // BleDisconnectedException wrapped by another exception still clears that sensor's
            // state. A self-referencing cause stops the recursion.
            if (throwable.cause != null) {
                if (throwable.cause != throwable) {
                    throwable.cause?.let { handleError(it) }
                }
                else {
                    Log.d("sensyBoi", "")
                }
            }
            Log.i("sensyBoi", "unhandled exception: ${throwable.message}")
        }
        throwable.printStackTrace()
    }

    @Synchronized
    private fun writeAckMethod(connection: RxBleConnection, dataToWrite: ByteArray?) {
        // With no data, the write uses a fresh 101-byte array whose first byte is 0x32 and whose
        // other bytes are zero.
        val ackByte = ByteArray(101).also {
                it[0] = 0x32.toByte() }
        val data = dataToWrite ?: ackByte
        // Each write replaces writeDisposable, so only the most recent ack or command write is
        // kept.
        writeDisposable = connection
                .writeCharacteristic(AlbChar.ACK.uuid, data)
                .subscribe({
                }, { throwable ->
                    handleError(throwable)
                })
    }

    @Synchronized
    fun sendFlushCommand(macAddress: String) {
        // Writes an empty array to the WRITE characteristic.
        writeToWriteDataChar(macAddress, byteArrayOf())
    }

    @Synchronized
    fun sendRestartCommand(macAddress: String) {
        // Sends the two bytes 0x00 0x00 to the WRITE characteristic.
        val restartCommand = byteArrayOf(0x00, 0x00)
        writeToWriteDataChar(macAddress, restartCommand)
    }

    @Synchronized
    fun sendRecalibrateCommand(macAddress: String) {
        writeToWriteDataChar(macAddress, byteArrayOf())
    }

    private fun writeToWriteDataChar(macAddress: String, data: ByteArray) {
        // Returns silently when the sensor was never connected or handleError has already removed
        // it.
        val connection = deviceConnections[macAddress] ?: return
        Log.i("test", "writing command to $macAddress")
        writeDisposable = connection
                .writeCharacteristic(AlbChar.WRITE.uuid, data)
                .subscribe({
                    Log.i("test", "data wrote to flush: ${it.joinToString()}")
                }, { throwable ->
                    handleError(throwable)
                })
    }

    @Synchronized
    fun sendRebootIntoOTACommand(macAddress: String, sectorsToDelete: Byte) {
        Log.i("SensorInteractionTest", "sendRebootCommand $macAddress")
        val connection = deviceConnections[macAddress] ?: return
        Log.i("SensorInteractionTest", "writing command to $macAddress")
        // The command is 0x01, 0x07, then the caller's sector count. Only a successful write is
        // followed by disconnect.
        val rebootCommand = byteArrayOf(0x01, 0x07, sectorsToDelete)
        writeDisposable = connection
                .writeCharacteristic(AlbChar.REBOOT.uuid, rebootCommand)
                .subscribe({
                    disconnect(macAddress)
                }, { throwable ->
                    handleError(throwable)
                })
    }

    override fun onDestroy() {
        disconnectOnAppClose()
        super.onDestroy()
    }

    /**
     * Fires every trigger first, then disposes only the last stored write, pipe and connect
     * subscriptions.
     */
    fun disconnectOnAppClose() {
        disconnectTriggerMap.forEach { (_, disconnectTriggerSubject) ->
            disconnectTriggerSubject.onNext(Unit)
        }
        writeDisposable?.dispose()
        pipeDisposable?.dispose()
        connectDisposable?.dispose()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        return super.onUnbind(intent)
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)

    }

    /**
     * Proceeds only for a sensor with a registered peripheral. sendRebootIntoOTACommand still
     * needs a stored connection for that address.
     */
    fun startFirmwareUpdate(macAddress: String, sectorsToDelete: Byte) {
        albaPeripheralMap[macAddress]?.let {
            sendRebootIntoOTACommand(macAddress, sectorsToDelete)
        }
    }
}
