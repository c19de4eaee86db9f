/*
 * Runs sensor calibration in phases and then forwards live packets. Device-info packets are
 * tracked until every sensor reports a drained byte buffer, which turns on real-time reading.
 * Type-1 data packets are then averaged per sensor to place each one at the wrist or shoulder and
 * to infer handedness. When the placements needed for the sensor count are present, a countdown
 * starts; when it fires, calibration either completes or fails a handedness check against the
 * model's handedness. Once calibrated, packets get their stored position and go to the swing
 * parser, while two published events either restart or halt the whole process.
 */
package com.privaria.golfer.sensors

import android.util.Log
import com.privaria.golfer.PublisherOwn
import com.privaria.golfer.Shared
import com.privaria.golfer.utils.Constants
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class CalibrateData {
    private val compositeDisposable = CompositeDisposable()

    /**
     * Expected number of sensors; only 1 and 2 have completion rules, and the buffer-drain check
     * cannot finish while it is null.
     */
    private var sensorCount: Int? = null

    private var isCalibrated = false
        get() {
            return field
        }
        set(value) {
            field = value
        }

    /**
     * False until every sensor's byte buffer has drained; data packets are ignored for calibration
     * until then.
     */
    private var isReadingRealTime = false

    /**
     * Detected handedness, set only by a wrist placement and reset to UNKNOWN when a new sensor
     * appears or the status is cleared.
     */
    var handedness: Constants.Handedness = Constants.Handedness.UNKNOWN
        get
        private set

    private var modelHandedness: Constants.Handedness = Constants.Handedness.UNKNOWN

    private var timerDisposable: Disposable? = null

    /**
     * Cleared by a failed handedness check or a status clear; both distributeData paths then idle
     * until the calibration screen is shown again.
     */
    private var shouldCalibrate = true

    /**
     * Per sensor identifier, whether its device buffer has fallen below the empty threshold;
     * cleared once all sensors are empty.
     */
    private val isByteBuffersEmpty: HashMap<String, Boolean> = HashMap()
    private val byteBufferSizes: HashMap<String, Int> = HashMap()
    /**
     * Readings collected per sensor between position checks; a key being present means that
     * sensor's first reading has been seen.
     */
    private val calibrationBuffers: HashMap<String, ArrayList<SwingData>> = HashMap()
    /**
     * Last assigned position per sensor, read by the completion rules, the handedness report and
     * attachPosition.
     */
    private val sensorPositionList: HashMap<String, DataPacket.Position> = HashMap()

    private var swingParser: SwingParser? = null

    var calibrationDelegate: CalibrationDelegate? = null
        get
        set(value) {
            field = value
        }

    init {
        compositeDisposable.add(
            PublisherOwn.didShowCalibrationScreen.subscribe(
                { onDidShowCalibrationScreen(it) },
                { it.printStackTrace() }
            )
        )

        compositeDisposable.add(
            PublisherOwn.didClearCalibrationStatus.subscribe(
                { onDidClearCalibrationStatus() },
                { it.printStackTrace() }
            )
        )
        // The parser is read from Shared once, at construction.
        this.swingParser = Shared.swingParser
    }

    suspend fun distributeData(dataPacket: DataPacket) {
        // Before real-time reading starts, and after a failed handedness check, data packets are
        // dropped; only packet type 1 feeds calibration.
        if (!isCalibrated && isReadingRealTime && shouldCalibrate) {
            if (dataPacket.packetType == 1)
                calibrateSensors(dataPacket)
        } else if (isCalibrated) {
            attachPosition(dataPacket)
            swingParser?.distributeData(dataPacket)
        }
    }

    fun setSensorCount(count: Int) {
        this.sensorCount = count
    }

    fun distributeData(deviceInfoPacket: DeviceInfo) {
        if (!isReadingRealTime && shouldCalibrate)
            checkByteBufferSize(deviceInfoPacket)
    }

    // A buffer below the threshold is marked empty; real-time reading starts once every sensor reports an empty buffer.
    private fun checkByteBufferSize(deviceInfoPacket: DeviceInfo) {
        // Packets without a buffer count are ignored. A sensor's first report registers it as not
        // empty, and once it is marked empty it stays so until the maps are cleared.
        deviceInfoPacket.bytesInBuffer?.let { buffer ->
            if (isByteBuffersEmpty.keys.contains(deviceInfoPacket.identifier).not()) {
                isByteBuffersEmpty[deviceInfoPacket.identifier] = false
                byteBufferSizes[deviceInfoPacket.identifier] = buffer
            }

            if (buffer < Constants.emptyBufferSize) {
                isByteBuffersEmpty[deviceInfoPacket.identifier] = true
            } else {
                byteBufferSizes[deviceInfoPacket.identifier] = buffer
            }

            if ((sensorCount != null) && (isByteBuffersEmpty.size == sensorCount)) {
                // find returns the first false entry, so null means no sensor is still non-empty.
                // Example with two sensors: A below the threshold and B above gives false; once B
                // also drops below, the result is null and reading starts.
                val readyForData: Boolean? = isByteBuffersEmpty.values
                    .find { empty ->
                        return@find !empty
                    }

                if (readyForData == null) {
                    isReadingRealTime = true
                    isByteBuffersEmpty.clear()
                    byteBufferSizes.clear()
                }
            }
        }
    }


    /**
     * Synchronized on this instance. The buffer check runs per reading, so a sensor's first
     * reading creates its buffer and the rest of that packet's readings go to position finding.
     */
    @Synchronized
    private fun calibrateSensors(dataPacket: DataPacket) {
        dataPacket.swingReadings.forEach { swingData ->
            if (checkForCalibrationBuffer(dataPacket)) {
                createNewCalibrationBuffer(dataPacket, swingData)
            } else {
                findSensorPosition(dataPacket, swingData)
            }
        }
    }

    private fun findSensorPosition(dataPacket: DataPacket, swingData: SwingData) {
        val calibrationBuffer: ArrayList<SwingData>? = calibrationBuffers[dataPacket.identifier]

        calibrationBuffer?.let { buffer ->
            // log the reading in the buffer
            buffer.add(swingData)

            // The check runs once the buffer holds more than the limit: with a limit of 10 the
            // 11th reading triggers it, and after the clear another 11 readings are needed.
            if (buffer.size > Constants.numberReadingsToAverage) {
                checkForSensorPosition(buffer, dataPacket)
                checkCalibrationStatus()

                // after reading from buffer, clear the buffer for the next calibration
                buffer.clear()
            }

            // keep in memory
            calibrationBuffers[dataPacket.identifier] = buffer
        }
    }

    private fun checkForCalibrationBuffer(dataPacket: DataPacket): Boolean {
        return (calibrationBuffers.keys.contains(dataPacket.identifier).not())
    }

    /**
     * A new sensor starts with an unknown position and resets the shared handedness, so an earlier
     * wrist result no longer counts toward the report.
     */
    private fun createNewCalibrationBuffer(dataPacket: DataPacket, swingData: SwingData) {
        calibrationBuffers[dataPacket.identifier] = arrayListOf(swingData)
        dataPacket.position = DataPacket.Position.UNKNOWN
        sensorPositionList[dataPacket.identifier] = DataPacket.Position.UNKNOWN
        handedness = Constants.Handedness.UNKNOWN

        sendSensorCalibrationStatus(
            dataPacket.identifier,
            dataPacket.userCreatedName,
            dataPacket.position,
            handedness
        )
    }

    private fun checkForSensorPosition(buffer: ArrayList<SwingData>, dataPacket: DataPacket) {
        val averageX = average(buffer.map { swingData -> swingData.ax })
        val averageY = average(buffer.map { swingData -> swingData.ay })

        Log.d("Calibrate", "${dataPacket.userCreatedName} average Ax: $averageX, average Ay: $averageY")

        // Y is tested first, so a reading past both thresholds counts as wrist, and the sign of Y
        // picks right or left. Shoulder and unknown results leave handedness unchanged.
        when {
            averageY > Constants.wristThreshold -> {
                handedness = Constants.Handedness.RIGHT
                assignSensorPosition(dataPacket, DataPacket.Position.WRIST)
            }
            averageY < -Constants.wristThreshold -> {
                handedness = Constants.Handedness.LEFT
                assignSensorPosition(dataPacket, DataPacket.Position.WRIST)
            }
            averageX > Constants.shoulderThreshold -> {
                assignSensorPosition(dataPacket, DataPacket.Position.SHOULDER)
            }
            else -> assignSensorPosition(dataPacket, DataPacket.Position.UNKNOWN)
        }
    }

    private fun assignSensorPosition(dataPacket: DataPacket, position: DataPacket.Position) {
        Log.d("Calibrate", "${dataPacket.userCreatedName} assigned position: $position, handedness: $handedness")
        dataPacket.position = position
        sensorPositionList[dataPacket.identifier] = position
        sendSensorCalibrationStatus(
            dataPacket.identifier,
            dataPacket.userCreatedName,
            dataPacket.position,
            handedness
        )
    }

    /**
     * Called after each position check. A running timer is not restarted, so the countdown
     * continues while the required positions hold and stops when one is lost. Other counts,
     * including null, only log.
     */
    private fun checkCalibrationStatus() {
        when (sensorCount) {
            1 -> { // wrist sensor
                if (sensorPositionList.values.contains(DataPacket.Position.WRIST)) {
                    setCalibrationTimer()
                } else {
                    stopCalibrationTimer()
                }
            }
            2 -> {
                if (sensorPositionList.values.contains(DataPacket.Position.WRIST) &&
                    sensorPositionList.values.contains(DataPacket.Position.SHOULDER)
                ) {
                    setCalibrationTimer()
                } else {
                    stopCalibrationTimer()
                }
            }
            else -> Log.e("Calibration Error", "No case for sensor count = $sensorCount")
        }
    }

    // null readings are skipped in the sum but still counted in the divisor
    private fun average(swingDataArray: List<Int?>): Int {
        // Integer division truncates: [3, null, 4] gives 7 / 3 = 2.
        return swingDataArray.filterNotNull().sum() / swingDataArray.size
    }

    /**
     * Starts a countdown only when none is running; when it expires, fireCalibrationTimer runs on
     * the main thread.
     */
    private fun setCalibrationTimer(reset: Boolean = false) {
        if (reset) stopCalibrationTimer()

        if (timerDisposable == null) {
            calibrationDelegate?.sendCalibrationTimerStarted()

            timerDisposable = Observable.timer(Constants.calibrationTimerDelay, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { fireCalibrationTimer() },
                    { it.printStackTrace() }
                )
        }
    }

    private fun fireCalibrationTimer() {
        // A mismatch counts only when the model's handedness is known, so an UNKNOWN detected
        // handedness against a known model also fails.
        if ((handedness != modelHandedness) && (modelHandedness != Constants.Handedness.UNKNOWN)) {
            shouldCalibrate = false
            calibrationDelegate?.sendHandedCheckFailed(handedness)
        } else {
            isCalibrated = true
            calibrationDelegate?.sendCalibrationComplete()
        }
    }

    private fun stopCalibrationTimer() {
        // The delegate is notified only when a timer was actually running.
        timerDisposable?.let {
            it.dispose()
            timerDisposable = null
            calibrationDelegate?.sendCalibrationTimerStopped()
        }
    }

    /**
     * Packets from sensors without a stored position keep their own.
     */
    private fun attachPosition(dataPacket: DataPacket) {
        sensorPositionList[dataPacket.identifier]?.let { position ->
            dataPacket.position = position
        }
    }

    /**
     * Restarts calibration from the buffer-drain phase while keeping handedness and model
     * handedness. A missing or non-Int sensorCount leaves the previous count in place.
     */
    private fun onDidShowCalibrationScreen(userInfo: Map<String, Any>?) {
        isReadingRealTime = false
        shouldCalibrate = true
        stopCalibrationTimer()
        isByteBuffersEmpty.clear()
        calibrationBuffers.clear()
        sensorPositionList.clear()
        isCalibrated = false
        (userInfo?.get("sensorCount") as? Int)?.let { it ->
            sensorCount = it
        } ?: run {
            Log.e("Calibration Error", "Did not receive sensor count when calibration screen was shown")
        }
    }

    /**
     * Unlike the calibration-screen reset, this halts calibration and forgets the sensor count and
     * both handedness values.
     */
    private fun onDidClearCalibrationStatus() {
        isReadingRealTime = false
        shouldCalibrate = false
        stopCalibrationTimer()
        isByteBuffersEmpty.clear()
        calibrationBuffers.clear()
        sensorPositionList.clear()
        isCalibrated = false
        sensorCount = null
        handedness = Constants.Handedness.UNKNOWN
        modelHandedness = Constants.Handedness.UNKNOWN
    }

    private fun sendSensorCalibrationStatus(
        sensorId: String,
        sensorName: String,
        sensorPosition: DataPacket.Position,
        handedness: Constants.Handedness
    ) {
        // exactly one wrist sensor must be detected to show handedness
        var h: Constants.Handedness
        if (this.sensorPositionList.values.count { it == DataPacket.Position.WRIST } == 1)
            h = handedness
        else
            h = Constants.Handedness.UNKNOWN


        // The same status goes both to the published stream and to the delegate.
        mapOf(
            "sensorId" to sensorId,
            "sensorName" to sensorName,
            "sensorPosition" to sensorPosition,
            "handedness" to h
        ).also { userInfo ->
            PublisherOwn.didFindSensorPosition.onNext(userInfo)

        }

        calibrationDelegate?.sendSensorCalibrationStatus(
            sensorId,
            sensorName,
            sensorPosition,
            h
        )
    }

    /**
     * Compared with the detected handedness when the countdown fires; UNKNOWN turns the check off.
     */
    fun setModelHandedness(handedness: Constants.Handedness) {
        modelHandedness = handedness
    }

    /**
     * Receives timer start and stop, completion, handedness failure, and each sensor's status with
     * the filtered handedness.
     */
    interface CalibrationDelegate {
        fun sendCalibrationTimerStarted()
        fun sendCalibrationTimerStopped()
        fun sendCalibrationComplete()
        fun sendHandedCheckFailed(handedness: Constants.Handedness)
        fun sendSensorCalibrationStatus(
            sensorId: String,
            sensorName: String,
            sensorPosition: DataPacket.Position,
            currentHandedness: Constants.Handedness
        )

    }
}
