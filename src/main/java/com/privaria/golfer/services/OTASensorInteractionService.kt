package com.privaria.golfer.services

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.privaria.golfer.data.models.SensorModel
import com.privaria.golfer.ui.sensorList.ota.OTAFragment
import com.privaria.golfer.utils.BLEConsts
import com.privaria.golfer.utils.Constants
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.polidea.rxandroidble2.NotificationSetupMode
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.io.Serializable

class OTASensorInteractionService: Service() {
    companion object {
        const val keyForMacAddress = "keyForPassMacAddress"
        const val keyForValue = "keyForValue"
        private const val prefix = "com.privaria.golf.ble.ota."
        /**
         * Lets a receiver register for every action this service broadcasts.
         */
        val intentFilter = IntentFilter().apply {
            Action.values().forEach { addAction(it.action) }
        }
    }

    enum class Action(var action: String) {
        GATT_CONNECTED(prefix + "ACTION_GATT_CONNECTED"),
        GATT_DISCONNECTED(prefix + "ACTION_GATT_DISCONNECTED"),
        GATT_SERVICES_DISCOVERED(prefix + "ACTION_SERVICES_GATT_DISCONNECTED"),
        GATT_CONNECTION_STATE_FAILED(prefix + "GATT_CONNECTION_STATE_FAILED"),
        GATT_DEVICE_INFO(prefix + "GATT_DEVICE_INFO"),
        OTA_PROGRESS_UPDATED(prefix + "OTA_PROGRESS_UPDATED"),
        OTA_COMPLETE(prefix + "OTA_COMPLETE"),
        OTA_STARTED(prefix + "OTA_STARTED"),
        UNKNOWN("");

        companion object {
            /**
             * Strings that match no action map to UNKNOWN instead of failing.
             */
            operator fun get(action: String) =
                values().firstOrNull { it.action == action } ?: UNKNOWN
        }
    }

    enum class State(var id: Int) {
        DISCONNECTED(0),
        CONNECTED(2),
        EMPTY(666)
    }

    /**
     * These maps are all keyed by device MAC address.
     */
    private val disconnectTriggerMap = hashMapOf<String, PublishSubject<Unit>>()
    private val deviceConnectionObserveMap = hashMapOf<String, Observable<RxBleConnection>>()
    private val deviceConnections = hashMapOf<String, RxBleConnection>()

    private var otaFirmwareFile = byteArrayOf()
    private var currentConnectionState = State.EMPTY
    private var connectDisposable: Disposable? = null
    private var restartDisposable : Disposable? = null
    private var confirmationDisposable: Disposable? = null
    private var baseAddressDisposable: Disposable? = null
    private var writeDisposable: Disposable? = null

    private var isBroadcastsEnabled = true
    private val handler = Handler(Looper.getMainLooper())

    override fun onDestroy() {
        disconnectOnAppClose()

        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? {
        // Cancellation broadcasts are received only once a client has bound.
        initReceiver()

        return LocalBinder()
    }

    inner class LocalBinder:Binder(){
        fun getService() = this@OTASensorInteractionService
    }

    /**
     * Each trigger ends its establishConnection through takeUntil. The connection maps are left as
     * they are; only handleError removes entries.
     */
    private fun disconnectOnAppClose(){
        handler.removeCallbacksAndMessages(null)
        disconnectTriggerMap.forEach { it.value.onNext(Unit) }
        connectDisposable?.dispose()
        restartDisposable?.dispose()
        confirmationDisposable?.dispose()
        baseAddressDisposable?.dispose()
        writeDisposable?.dispose()
    }

    @Synchronized
    fun connect(sensorModel: SensorModel){
        isBroadcastsEnabled = true
        val bleDevice = sensorModel.rxBleDevice ?: return

        val macAddress = bleDevice.macAddress
        // The trigger must exist before the observable is built, because takeUntil reads this map
        // entry at build time and a missing entry would pass null.
        disconnectTriggerMap[macAddress] = PublishSubject.create()

        val connectionObservable = prepareConnectionObservable(bleDevice)
        deviceConnectionObserveMap[macAddress] = connectionObservable

        connectDisposable = connectionObservable
            .flatMapSingle { connection -> deviceConnections[macAddress] = connection; connection.discoverServices() }
            .subscribe({
                currentConnectionState = State.CONNECTED
                sendBroadcast(Action.GATT_CONNECTED, macAddress)

                val connection = deviceConnections[macAddress]!!

                enableNotifications(connection, sensorModel)
            }, {handleError(it)})
    }

    //This method starts uploading bytes to OTA characteristic by first writing to
    //the init characteristic for OTA. It writes [appUpload, 0, 0x70, 0]
    @Synchronized
    fun beginUpload(macAddress: String){
        // A four-byte command whose first byte is replaced by the upload command byte. The
        // remaining bytes are sent as written.
        val startCommand = byteArrayOf(8, 0, 0x70, 0)
        startCommand[0] = BLEConsts.firmwareCommand.appUpload.byte

        val connection = deviceConnections[macAddress]
        // With no stored connection for this address the upload never starts and nothing is
        // broadcast.
        if(connection != null) {
            writeDisposable = connection.writeCharacteristic(
                BLEConsts.OTAChar.BASEADDRESS.uuid,
                startCommand
            )
                .subscribe({
                    sendBroadcast(Action.OTA_STARTED)
                    // Data chunks start at offset 0 only after the start command write succeeds.
                    writeOTAData(connection, 0)
                }, { handleError(it) })
        }
    }

    @Synchronized
    fun sendRestartCommand(connection: RxBleConnection){
        val restartCommand = byteArrayOf(8, 0, 0x70, 0)
        restartCommand[0] = BLEConsts.firmwareCommand.restart.byte

        writeDisposable = connection.writeCharacteristic(BLEConsts.OTAChar.BASEADDRESS.uuid, restartCommand)
            .subscribe({
                // The address is recovered by matching the stored connection value.
                val deviceKey = deviceConnections.filterValues { it == connection }.keys
                Log.e("OTATest", "sent a successful restart command to $deviceKey")
                sendBroadcast(Action.GATT_DISCONNECTED, macAddress = deviceKey.first())

                // This ends every device connection and subscription, not just this one.
                disconnectOnAppClose()
            }, {handleError(it)})
    }

    /**
     * Sets up notifications on the OTA base address and upload confirmation characteristics,
     * then reads the firmware file to start the upload.
     */
    private fun enableNotifications(connection: RxBleConnection, sensorModel: SensorModel){
        // Notification values are ignored. The subscriptions keep notifications enabled until
        // disposed, and errors go to handleError.
        baseAddressDisposable = connection.setupNotification(BLEConsts.OTAChar.BASEADDRESS.uuid, NotificationSetupMode.COMPAT)
            .subscribe({
            }, {handleError(it)})

        confirmationDisposable = connection.setupNotification(BLEConsts.OTAChar.UPLOADCONFIRMATION.uuid)
            .flatMap { it }
            .subscribe({
            }, {handleError(it)})

        readFirmwareFile(sensorModel)
    }

    private fun readFirmwareFile(sensorModel: SensorModel){
        val storage = Firebase.storage
        var storageRef = storage.reference
            .child("firmware/rev2_${Constants.firmwareVersion}.bin")
        // getBytes fails if the file is larger than 1,048,576 bytes. The failure is broadcast as a
        // failed connection for the sensor.
        val ONE_MEGABYTE: Long = 1024 * 1024
        storageRef.getBytes(ONE_MEGABYTE).addOnSuccessListener {
            otaFirmwareFile = it
            // beginUpload finds the connection by this address, so it must equal the rxBleDevice
            // MAC used as the map key.
            beginUpload(sensorModel.macAddress)
        }.addOnFailureListener {
            // Handle any errors
            Log.e("OTASensorService", "Error: ${it.localizedMessage}")
            sendBroadcast(Action.GATT_CONNECTION_STATE_FAILED, null, sensorModel.macAddress)
        }
    }

    /**
     * Sends the firmware in 20-byte chunks, recursing once per chunk. A 1000-byte file gives 50
     * writes, the last covering bytes 980 to 1000. An empty file gives one empty write and then
     * completes.
     */
    private fun writeOTAData(connection: RxBleConnection, chunkStart:Int){
        var chunkEnd = chunkStart + 20
        var isComplete = false
        if (chunkEnd >= otaFirmwareFile.size){
            chunkEnd = otaFirmwareFile.size
            isComplete = true
        }
        val chunkData = otaFirmwareFile.copyOfRange(chunkStart, chunkEnd)
        // The next chunk is posted from the write callback, 30 ms after this chunk's write
        // succeeded; a failed write ends the upload.
        handler.postDelayed({
            writeDisposable = connection.writeCharacteristic(BLEConsts.OTAChar.RAWDATA.uuid, chunkData)
                .subscribe({
                    // Chunk starts are multiples of 20, so this fires every 25 chunks. For
                    // example, start 500 of a 1000-byte file reports 50.
                    if (chunkStart % 500 == 0 && isBroadcastsEnabled){ //only send the broadcast every 500 written bytes
                        val progress =
                            ((chunkStart.toFloat()/otaFirmwareFile.size.toFloat()) * 100).toInt()
                        sendBroadcast(Action.OTA_PROGRESS_UPDATED, progress)
                    }

                    // OTA_COMPLETE is broadcast as soon as the restart write is subscribed, before
                    // that write finishes.
                    if (isComplete){
                        sendRestartCommand(connection)
                        //send a new broadcast signaling that the process is done
                        if (isBroadcastsEnabled) sendBroadcast(Action.OTA_COMPLETE)
                    }else{
                        writeOTAData(connection, chunkEnd)
                    }
                }, {handleError(it)})
        }, 30L)
    }

    /**
     * Handles intent transport. Sends an intent with a given action to relay information from
     * this object to any subscriber(s).
     * The intent supports intent of value of types "Int", "String", or "Serializable"
     * @param action The OTASensorInteractionService.Action to assign to the intent
     * @param value the value of the intent expressed as either Int, String, or Serializable (optional)
     * @param macAddress the mac address to attach to the intent (optional)
     */
    private fun sendBroadcast(action: Action, value: Any? = null, macAddress: String? = null){
        val intent = Intent(action.action)
        macAddress?.let { intent.putExtra(keyForMacAddress, it) }

        // A null value, or a value of any other type, adds no value extra.
        when (value) {
            is Int -> {
                intent.putExtra(keyForValue, value)
            }
            is String -> {
                intent.putExtra(keyForValue, value)
            }
            is Serializable -> {
                intent.putExtra(keyForValue, value)
            }
        }

        sendBroadcast(intent)
    }

    /**
     * Connects directly rather than by auto-connect, and completes when the device's disconnect
     * trigger emits.
     */
    private fun prepareConnectionObservable(bleDevice: RxBleDevice)
        = bleDevice.establishConnection(false)
            .takeUntil(disconnectTriggerMap[bleDevice.macAddress])

    private fun handleError(throwable: Throwable){
        when {
            throwable is BleDisconnectedException -> {
                Log.i("OTATest", "handling disconnect error")
                val bluetoothDeviceAddress = throwable.bluetoothDeviceAddress
                val state = throwable.state
                currentConnectionState = State.DISCONNECTED
                // A status of 0 is reported as a plain disconnect; any other status is reported as
                // a connection failure.
                val action = when (state) {
                    0 ->  Action.GATT_DISCONNECTED
                    else -> Action.GATT_CONNECTION_STATE_FAILED
                }

                // Clears every entry for the device so a later connect starts from empty maps.
                // One link loss errors every stream of the connection; only the first one reports it.
                val isReported = disconnectTriggerMap.remove(bluetoothDeviceAddress) == null
                // A chunk already posted would write on the lost link.
                handler.removeCallbacksAndMessages(null)
                deviceConnectionObserveMap.remove(bluetoothDeviceAddress)
                deviceConnections.remove(bluetoothDeviceAddress)

                if (!isReported) sendBroadcast(action, null, bluetoothDeviceAddress)
            }
            else -> {
                Log.i("ota sensor test", "unhandled exception")
                sendBroadcast(Action.GATT_CONNECTION_STATE_FAILED)
            }
        }
        throwable.printStackTrace()
    }

    // Receives OTA cancellation from the UI
    private val sensorReceiver = object : BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent) {
            intent.action?.let {
                when(OTAFragment.Action.get(it)){
                    OTAFragment.Action.OTA_CANCELLED -> {
                        isBroadcastsEnabled = false
                        // The upload stops now; the links are closed once the restart is written.
                        handler.removeCallbacksAndMessages(null)
                        writeDisposable?.dispose()
                        if (deviceConnections.isEmpty()) disconnectOnAppClose()
                        deviceConnections.forEach{ sendRestartCommand(it.value) }
                    }
                    else -> {
                        Log.e("OTASensorService", "Received unrecognized broadcast action")
                    }
                }
            }
        }
    }

    private fun initReceiver(){
        registerReceiver(sensorReceiver, OTAFragment.intentFilter)
    }
}
