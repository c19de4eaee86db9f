// Stand-in for RxAndroidBle's RxBleClient over the host's Bluetooth radio, which this machine
// lacks: it "scans" the StandInSensor devices a run puts in range. A run installs it where the
// app keeps its client: MainActivity.rxBleClient = StandInRxBleClient(listOf(sensorA, sensorB)).
package com.privaria.golfer.standin.sensor

import android.os.ParcelUuid
import android.util.SparseArray
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.RxBleScanResult
import com.polidea.rxandroidble2.scan.BackgroundScanner
import com.polidea.rxandroidble2.scan.ScanCallbackType
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanRecord
import com.polidea.rxandroidble2.scan.ScanResult
import com.polidea.rxandroidble2.scan.ScanSettings
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import java.util.UUID

class StandInRxBleClient(sensors: List<StandInSensor>) : RxBleClient() {
    val sensors: List<StandInSensor> = sensors.toList()
    private val advertisements = PublishSubject.create<StandInSensor>()
    /** How many scans the app started. */
    var scanCount = 0
        private set

    init {
        this.sensors.forEach { it.onAdvertise = { sensor -> advertisements.onNext(sensor) } }
    }

    /** The advertising sensors whose name one of the filters asks for (all of them with no filter). */
    override fun scanBleDevices(scanSettings: ScanSettings, vararg scanFilters: ScanFilter): Observable<ScanResult> = Observable.defer {
        scanCount++
        Observable.fromIterable(sensors.filter { it.isAdvertising })
            .concatWith(advertisements)
            .filter { sensor -> scanFilters.isEmpty() || scanFilters.any { it.deviceName == null || it.deviceName == sensor.name } }
            .map { ScanResult(it.rxBleDevice, -60, System.nanoTime(), ScanCallbackType.CALLBACK_TYPE_ALL_MATCHES, Record(it)) }
            // Results arrive later, from the radio, on the main thread as the platform's do.
            .observeOn(AndroidSchedulers.mainThread())
    }

    override fun getBleDevice(macAddress: String): RxBleDevice =
        sensors.firstOrNull { it.macAddress == macAddress }?.rxBleDevice ?: throw IllegalArgumentException("no sensor $macAddress in range")

    override fun getBondedDevices(): Set<RxBleDevice> = emptySet()
    override fun observeStateChanges(): Observable<State> = Observable.just(State.READY)
    override fun getState(): State = State.READY
    override fun isScanRuntimePermissionGranted(): Boolean = true
    override fun getRecommendedScanRuntimePermissions(): Array<String> = emptyArray()
    override fun scanBleDevices(vararg filterServiceUUIDs: UUID): Observable<RxBleScanResult> = throw UnsupportedOperationException("not used by the app")
    override fun getBackgroundScanner(): BackgroundScanner = throw UnsupportedOperationException("not used by the app")

    /** The advertisement: the name and the manufacturer data (company id 0x0030). */
    private class Record(private val sensor: StandInSensor) : ScanRecord {
        override fun getAdvertiseFlags(): Int = 0x06
        override fun getServiceUuids(): List<ParcelUuid> = emptyList()
        override fun getServiceSolicitationUuids(): List<ParcelUuid> = emptyList()
        override fun getManufacturerSpecificData(): SparseArray<ByteArray> = SparseArray<ByteArray>().apply { put(0x0030, sensor.manufacturerData) }
        override fun getManufacturerSpecificData(manufacturerId: Int): ByteArray? = getManufacturerSpecificData().get(manufacturerId)
        override fun getServiceData(): Map<ParcelUuid, ByteArray> = emptyMap()
        override fun getServiceData(serviceDataUuid: ParcelUuid): ByteArray? = null
        override fun getTxPowerLevel(): Int = 0
        override fun getDeviceName(): String = sensor.name
        override fun getBytes(): ByteArray = ByteArray(0)
    }
}
