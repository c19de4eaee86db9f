/*
 * Holds the sensor list shown to the user, the saved and auto-connect lists kept in SharedStorage,
 * and the set of MAC addresses that count against the connection limit, and turns scan and
 * connection callbacks into one-shot events for the view. On creation it loads saved sensors as
 * disconnected and, if there are any, switches on auto-connect mode. Each discovered device goes
 * through onSensorDiscovered, which works in one of three modes: auto-connecting saved addresses,
 * pairing new sensors, or looking for saved sensors the user tapped while they were not found. A
 * sensor is added to the saved and auto-connect lists only after onSensorStatusChanged reports
 * that it is connected. Most LiveData writes set value directly, so callers are expected to be on
 * the main thread.
 */
package com.privaria.golfer.ui.sensorList

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.privaria.golfer.base.BaseViewModel
import com.privaria.golfer.data.models.SensorModel
import com.privaria.golfer.sensors.AlbaPeripheral
import com.privaria.golfer.sensors.DeviceInfo
import com.privaria.golfer.utils.Constants
import com.privaria.golfer.utils.SharedStorage
import com.privaria.golfer.utils.SingleLiveEvent
import com.privaria.golfer.utils.view.SensorView
import com.polidea.rxandroidble2.RxBleDevice

class SensorListViewModel(private val sharedStorage: SharedStorage) : BaseViewModel() {

    /**
     * Most updates build a new ArrayList of copied models rather than changing the current list in
     * place.
     */
    private val _sensorListLiveData: MutableLiveData<List<SensorModel>> =
        MutableLiveData(emptyList())
    val sensorListLiveData: LiveData<List<SensorModel>> = _sensorListLiveData

    private val _stopServiceEvent = SingleLiveEvent<Unit>()
    val stopServiceEvent: LiveData<Unit> = _stopServiceEvent

    private val _autoConnectEvent = SingleLiveEvent<Boolean>()
    val autoConnectEvent: LiveData<Boolean> = _autoConnectEvent

    private val _toastLiveEvent = SingleLiveEvent<Int>()
    val toastLiveEvent: LiveData<Int> = _toastLiveEvent

    private val _connectSensorEvent = SingleLiveEvent<SensorModel>()
    val connectSensorEvent: LiveData<SensorModel> = _connectSensorEvent

    val startDiscoverEvent = SingleLiveEvent<Unit>()
    val connectionFailedEvent = SingleLiveEvent<Unit>()
    val sensorsFullDialogEvent = SingleLiveEvent<Unit>()
    val noSensorsDialogEvent = SingleLiveEvent<Unit>()

    /**
     * Persisted list that is kept apart from the displayed list; onSensorStatusChanged and
     * forgetDevice write it back to storage after each change.
     */
    private var savedSensorList: List<SensorModel> = ArrayList()
    /**
     * Persisted and capped at Constants.maxConnectedSensors entries; when it grows past the cap,
     * the oldest address is dropped.
     */
    private var autoConnectMacAddresses = ArrayList<String>()
    /**
     * Addresses the user tapped while they showed NOT_FOUND; the service is stopped once the last
     * of them is found, and the list is cleared when a scan completes.
     */
    private var currentlySearchingForMacAddressList = ArrayList<String>()
    private var customNamesMap: HashMap<String, String> = HashMap()
    /**
     * An address is added as soon as a connection is requested, not only once it is confirmed, so
     * pending connections also count against the limit.
     */
    private var currentlyConnectedMacAddresses = HashSet<String>()
    /**
     * Sensors requested by pairing or discovery that are waiting for a status callback; on
     * connection they are moved into the displayed list.
     */
    private var requestedSensorsForConnection = ArrayList<SensorModel>()
    /**
     * Null means no scan is running; onDiscoverStart sets it to 0, and each alba device found
     * raises it by one.
     */
    private var discoveredSensorCount: Int? = null
    private var isSearchingForNewSensors = false

    init {
        checkForSensors()
    }

    fun getUserDebugStatus(): Boolean {
        return sharedStorage.userProfile.debugEnabled
    }

    fun checkIfPatchNotesShouldBeShown(): Boolean {
        // Compares the stored value with a fixed literal; setLastSeenPatchNotesVersion takes no
        // argument, so the value it stores is chosen inside SharedStorage.
        return sharedStorage.getLastSeenPatchNotesVersion() != "1.06.07"
    }

    fun saveAcknowledgementOfPatchNotes() {
        sharedStorage.setLastSeenPatchNotesVersion()
    }

    private fun checkForSensors() {
        customNamesMap = sharedStorage.sensorMapNames
        savedSensorList = sharedStorage.savedSensorList
        autoConnectMacAddresses = sharedStorage.autoConnectMacAddressList

        // At startup nothing is connected yet, so saved entries are reset to disconnected with
        // battery -1 until device info arrives.
        for (sensor in savedSensorList) {
            sensor.isConnected = false
            sensor.batteryLevel = -1
        }

        if (savedSensorList.isNotEmpty()) {
            // Set synchronously so that onSensorDiscovered sees auto-connect mode right away,
            // while the list itself is delivered later through postValue.
            _autoConnectEvent.value = true
        }

        updateDeviceNames(savedSensorList)
        _sensorListLiveData.postValue(savedSensorList)
    }

    fun pairNewSensors() {
        _autoConnectEvent.value = false
        // When the limit is reached, the full dialog is shown instead of a scan, but the view
        // model still enters pairing mode.
        if (currentlyConnectedMacAddresses.size == Constants.maxConnectedSensors) {
            sensorsFullDialogEvent.call()
        } else {
            startDiscoverEvent.call()
        }
        isSearchingForNewSensors = true
    }

    fun onDiscoverStart() {
        // Initialises the count only when it is null, so a second start call during the same scan
        // keeps the running count.
        if (discoveredSensorCount == null)
            discoveredSensorCount = 0
    }

    fun onDiscoverComplete() {
        // The dialog appears only when a scan was started and found no alba device; a null count
        // (no start) shows nothing.
        if (discoveredSensorCount != null && discoveredSensorCount == 0)
            noSensorsDialogEvent.call()

        discoveredSensorCount = null
        currentlySearchingForMacAddressList.clear()
    }

    private fun updateDeviceNames(sensors: List<SensorModel>) {
        if (customNamesMap.isNullOrEmpty().not()) {
            for (sensor in sensors) {
                updateDeviceUserNameIfNeed(sensor)
            }
        }
    }

    /**
     * Prefers a custom name stored for this MAC; any sensor without one, including every sensor
     * when the map is empty, falls back to buildName().
     */
    private fun updateDeviceUserNameIfNeed(sensor: SensorModel) {
        val customName = if (customNamesMap.isNullOrEmpty().not()) {
            customNamesMap[sensor.macAddress] ?: sensor.buildName()
        } else {
            sensor.buildName()
        }

        sensor.deviceUserName = customName
    }

    /**
     * Synchronized on the instance so that overlapping discovery callbacks update the counters and
     * lists one at a time.
     */
    @Synchronized
    fun onSensorDiscovered(rxBleDevice: RxBleDevice, defaultName: String) {
        val sensorModel = SensorModel(rxBleDevice.bluetoothDevice).apply {
            this.rxBleDevice = rxBleDevice
            this.pinValue = defaultName
        }
        updateDeviceUserNameIfNeed(sensorModel)

        // Alba names are checked first, so a name containing both alba and an OTA marker is
        // treated as an alba sensor.
        when {
            isAlbaSensor(sensorModel) -> {
                // Every alba device is counted, even one that is then ignored, so the no-sensors
                // dialog only reflects what the scan saw.
                discoveredSensorCount = discoveredSensorCount?.plus(1) ?: 1

                val savedSensor = findSavedSensor(sensorModel.macAddress)

                // In auto-connect mode, only a displayed sensor whose MAC is also in the
                // auto-connect list is connected; an unknown or unlisted sensor is skipped.
                if (autoConnectEvent.value == true) {
                    if (savedSensor == null) return
                    if (autoConnectMacAddresses.contains(savedSensor.macAddress).not()) return

                    connectToSavedSensor(savedSensor, sensorModel)
                    return
                }

                // In pairing mode, only sensors not yet in the displayed list are connected; known
                // ones are ignored.
                if (isSearchingForNewSensors) {
                    if (savedSensor == null) {
                        connectToSensor(sensorModel)
                    }
                    return
                }

                // In search mode, a sensor is connected only if the user tapped it; for example,
                // with two tapped addresses the service stops once the second one is found.
                if (savedSensor != null && currentlySearchingForMacAddressList.contains(sensorModel.macAddress)) {
                    currentlySearchingForMacAddressList.remove(sensorModel.macAddress)
                    if (currentlySearchingForMacAddressList.isEmpty()) _stopServiceEvent.call()
                    connectToSavedSensor(savedSensor, sensorModel)
                }
            }

            // OTA devices are connected in every mode and are marked so that they are later kept
            // off the auto-connect list.
            isOTASensor(sensorModel) -> {
                sensorModel.isOTASensor = true
                connectToSensor(sensorModel)
            }
        }
    }

    /**
     * findSavedSensor searches the displayed list, so a sensor that already appears there is not
     * added a second time.
     */
    private fun saveAsKnownSensor(sensorModel: SensorModel) {
        val currentList = ArrayList(sensorListLiveData.value ?: ArrayList())
        if (findSavedSensor(sensorModel.macAddress) == null) {
            currentList.add(sensorModel)
            _sensorListLiveData.value = currentList
        }
    }

    /**
     * Moves the fresh device handles onto the existing list entry, but the newly built model is
     * the one sent to the view.
     */
    private fun connectToSavedSensor(savedSensor: SensorModel, sensorModel: SensorModel) {
        savedSensor.apply {
            bluetoothDevice = sensorModel.bluetoothDevice
            rxBleDevice = sensorModel.rxBleDevice
        }

        connectToSensor(sensorModel)
    }

    /**
     * At or above the limit the service is stopped instead; otherwise the MAC is reserved before
     * the connection result is known.
     */
    private fun connectToSensor(sensorModel: SensorModel) {
        if (currentlyConnectedMacAddresses.size >= Constants.maxConnectedSensors) {
            _stopServiceEvent.call()
        } else {
            currentlyConnectedMacAddresses.add(sensorModel.macAddress)
            requestedSensorsForConnection.add(sensorModel)
            _connectSensorEvent.value = sensorModel
        }
    }

    /**
     * Searches a copy of the displayed list, not savedSensorList, and returns the first entry with
     * a matching MAC.
     */
    private fun findSavedSensor(sensorMacAddress: String): SensorModel? {
        val currentList = ArrayList(sensorListLiveData.value ?: ArrayList())
        for (sensor in currentList) {
            if (sensor.macAddress == sensorMacAddress)
                return sensor
        }
        return null
    }

    private fun isAlbaSensor(sensorModel: SensorModel): Boolean {
        // Case-insensitive match on the advertised device name.
        return sensorModel.deviceName.contains("alba", true)
    }

    private fun isOTASensor(sensorModel: SensorModel): Boolean {
        if (sensorModel.deviceName.contains("BLEcore", true)) return true
        if (sensorModel.deviceName.contains("STM_OTA", true)) return true

        return false
    }

    /**
     * Marks as connected each peripheral the service already holds whose MAC is in the list;
     * peripherals with other MACs are ignored, and an empty map changes nothing.
     */
    fun onServiceConnected(hashMap: Map<String, AlbaPeripheral>) {
        val list = _sensorListLiveData.value
        if (list != null && hashMap.isNotEmpty()) {
            val newList = ArrayList(list)
            for (device in hashMap.entries) {
                val bluetoothDevice = device.value.bluetoothDevice
                val rxBleDevice = device.value.rxBleDevice
                val index = list.indexOfFirst { it.macAddress == device.key }
                if (index >= 0) {
                    // rxBleDevice is assigned after copy, in the same way as every other copy made
                    // here.
                    newList[index] = list[index].copy(
                        isConnected = true,
                        bluetoothDevice = bluetoothDevice
                    ).apply {
                        this.rxBleDevice = rxBleDevice
                    }

                    currentlyConnectedMacAddresses.add(device.key)
                }
            }
            _sensorListLiveData.value = newList
        }
    }

    /**
     * Updates the displayed list without inserting anything; the failure event fires only when
     * that list exists.
     */
    fun onSensorConnectionFailed(macAddress: String) {
        currentlyConnectedMacAddresses.remove(macAddress)
        _sensorListLiveData.value?.let {
            _sensorListLiveData.value = updateOrInsertNewStatus(it, macAddress, false, false)
            connectionFailedEvent.call()
        }
    }

    fun onSensorStatusChanged(
        macAddress: String,
        isConnected: Boolean
    ) {
        if (isConnected) {
            currentlyConnectedMacAddresses.add(macAddress)

            // A sensor requested through pairing or discovery is moved into the displayed list on
            // its first successful connection.
            val connectedSensor =
                requestedSensorsForConnection.firstOrNull { it.macAddress == macAddress }
            if (connectedSensor != null) {
                saveAsKnownSensor(connectedSensor)
                requestedSensorsForConnection.remove(connectedSensor)
            }

        } else {
            currentlyConnectedMacAddresses.remove(macAddress)
        }

        _sensorListLiveData.value?.let {
            // The displayed list is only updated in place, while the saved list below may also
            // gain an entry taken from the displayed list.
            _sensorListLiveData.value = updateOrInsertNewStatus(it, macAddress, isConnected, false)

            if (isConnected) {
                savedSensorList = updateOrInsertNewStatus(savedSensorList, macAddress, isConnected)
                sharedStorage.savedSensorList = savedSensorList

                val savedSensor = findSavedSensor(macAddress)
                // A null result makes this comparison false, so a sensor missing from the list is
                // left off the auto-connect list, just like an OTA sensor.
                if (savedSensor?.isOTASensor == false)
                    updateAutoConnectMacAddressList(macAddress)
            }
        }
    }

    private fun updateAutoConnectMacAddressList(macAddress: String) {
        if (autoConnectMacAddresses.contains(macAddress).not()) {
            autoConnectMacAddresses.add(macAddress)
        }
        // If the limit were 3, adding a fourth address would drop the one at index 0.
        if (autoConnectMacAddresses.size > Constants.maxConnectedSensors) {
            autoConnectMacAddresses.removeAt(0)
        }
        sharedStorage.autoConnectMacAddressList = autoConnectMacAddresses
    }

    private fun removeFromAutoConnectMacAddressList(macAddress: String) {
        autoConnectMacAddresses.remove(macAddress)
        sharedStorage.autoConnectMacAddressList = autoConnectMacAddresses
    }

    /**
     * Returns a list with the sensor set to connected and saved. If the MAC is missing and
     * needInsert is true, a copy of the displayed entry is appended; otherwise the input list is
     * returned unchanged.
     */
    private fun updateOrInsertNewStatus(
        sensors: List<SensorModel>,
        mac: String,
        isConnected: Boolean,
        needInsert: Boolean = true
    ): List<SensorModel> {
        val index = sensors.indexOfFirst { it.macAddress == mac }
        if (index >= 0) {
            val sensorModel = sensors[index]
            val newSensors = ArrayList(sensors)

            val updated = sensorModel.copy(isConnected = isConnected, isSaved = true).apply {
                this.rxBleDevice = sensorModel.rxBleDevice
            }

            newSensors[index] = updated
            return newSensors

        } else if (needInsert) {
            // Insertion takes the sensor from the displayed list; if it is not there either,
            // nothing is inserted.
            sensorListLiveData.value?.let {
                val displayedIndex = sensorListLiveData.value?.indexOfFirst { it.macAddress == mac }

                if (displayedIndex != null && displayedIndex >= 0) {
                    val sensorModel = it[displayedIndex]

                    // This changes the displayed entry itself, so the shown list also marks it as
                    // connected and saved.
                    sensorModel.apply {
                        this.isConnected = isConnected
                        this.isSaved = true
                    }

                    val newSensors = ArrayList(sensors)

                    val updated =
                        sensorModel.copy(isConnected = isConnected, isSaved = true).apply {
                            this.rxBleDevice = sensorModel.rxBleDevice
                        }

                    newSensors.add(updated)
                    return newSensors
                }
            }
        }
        return sensors
    }

    /**
     * Releases the connection slot, then removes the MAC from the displayed, auto-connect and
     * saved lists and from the custom names, writing each of them to storage.
     */
    fun forgetDevice(sensorModel: SensorModel) {
        currentlyConnectedMacAddresses.remove(sensorModel.macAddress)
        // update active sensors
        _sensorListLiveData.value?.let { it ->
            val newSensorList = ArrayList(it)
            newSensorList.firstOrNull { it.macAddress == sensorModel.macAddress }
                ?.let { newSensorList.remove(it) }
            _sensorListLiveData.value = newSensorList
        }

        // update auto connect list
        removeFromAutoConnectMacAddressList(sensorModel.macAddress)

        // update saved sensor list
        val newSavedSensorList =
            ArrayList(savedSensorList).apply {
                firstOrNull { it.macAddress == sensorModel.macAddress }?.let {
                    remove(
                        it
                    )
                }
            }

        // notify
        _toastLiveEvent.call()
        savedSensorList = newSavedSensorList

        sharedStorage.savedSensorList = savedSensorList

        // save cache
        customNamesMap.remove(sensorModel.macAddress)
        sharedStorage.sensorMapNames = customNamesMap
    }

    fun updateSensorNames() {
        // Reloads custom names from storage, renames the current entries in place, and sets the
        // same list again so observers refresh.
        customNamesMap = sharedStorage.sensorMapNames

        val sensorList = sensorListLiveData.value
        sensorList?.let {
            updateDeviceNames(sensorList)
            _sensorListLiveData.value = sensorList
        }
    }

    fun setBluetoothStateChanged(isEnabled: Boolean) {
        // Only the disabled state is handled: all slots are freed and the current entries are
        // marked disconnected in place.
        if (isEnabled.not()) {
            currentlyConnectedMacAddresses.clear()

            val newList = sensorListLiveData.value
            newList?.let { sensors ->
                sensors.forEach { it.isConnected = false }
                _sensorListLiveData.value = sensors
            }
        }
    }

    /**
     * Replaces the matching entry with a copy that holds the new battery level and firmware
     * version; a null power state is passed on as 0, and an unknown MAC is ignored.
     */
    fun onSensorDeviceInfoReceived(macAddress: String, deviceInfo: DeviceInfo) {
        _sensorListLiveData.value?.let {
            val index = it.indexOfFirst { it.macAddress == macAddress }
            if (index >= 0) {
                val newList = ArrayList(it)
                val updated = it[index].copy(
                    batteryLevel = deviceInfo.batteryLevel,
                    firmwareVersion = deviceInfo.firmwareVersion
                ).apply {
                    this.rxBleDevice = it[index].rxBleDevice
                    this.checkIfUpdateNeeded()
                    this.setIsCharging(deviceInfo.powerState ?: 0)
                }

                newList[index] = updated

                _sensorListLiveData.value = newList
            }
        }
    }

    /**
     * Any tap leaves auto-connect mode. At the limit only the dialog is shown; a NOT_FOUND sensor
     * starts a targeted search, and any other sensor is connected directly without going through
     * requestedSensorsForConnection.
     */
    fun onSensorClick(sensorItem: SensorModel, status: SensorView.Status) {
        _autoConnectEvent.value = false
        when {
            currentlyConnectedMacAddresses.size >= Constants.maxConnectedSensors -> {
                sensorsFullDialogEvent.call()
            }
            status == SensorView.Status.NOT_FOUND -> {
                if (currentlySearchingForMacAddressList.contains(sensorItem.macAddress).not()) {
                    currentlySearchingForMacAddressList.add(sensorItem.macAddress)
                }
                startDiscoverEvent.call()
            }
            else -> {
                _connectSensorEvent.value = sensorItem
                currentlyConnectedMacAddresses.add(sensorItem.macAddress)
            }
        }
    }

    fun setAutoConnectEvent(shouldConnect: Boolean) {
        _autoConnectEvent.value = shouldConnect
    }
}
