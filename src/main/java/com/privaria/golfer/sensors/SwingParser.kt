/*
 * Turns streamed IMU packets from wrist and shoulder sensors into stored swing records and
 * feedback. Packets enter through distributeData, which accepts them only while parsing is
 * enabled. Left-handed readings are mirrored, duplicates are dropped, and the rest go into
 * per-position packet buffers. While no swing is found, each wrist packet triggers a peak scan.
 * Once a peak is found, per-position swing windows are filled and validated, either directly or
 * through the loaded validator, and saveSwingWindow builds and persists a record. Screen and
 * session events from PublisherOwn arrive on the io scheduler and set the session mode, goals and
 * model id that every saved record carries.
 */
package com.privaria.golfer.sensors

import android.content.Context
import android.util.Log
import com.privaria.golfer.PublisherOwn
import com.privaria.golfer.Shared
import com.privaria.golfer.logEvent
import com.privaria.golfer.repository.DataRepository
import com.privaria.golfer.ui.games.ModelModel
import com.privaria.golfer.utils.Constants
import com.privaria.golfer.utils.SharedStorage
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.Date
import java.util.EnumMap
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * One instance holds all per-session parsing state. Its constructor subscribes to the app's event
 * streams, so events can change that state at any time between packets.
 */
class SwingParser(private var dataRepository: DataRepository, private val sharedStorage: SharedStorage) {
    /**
     * Rolling per-position store of recent packets; the peak scan and swing-window construction
     * read from it.
     */
    private val packetBufferDictionary: PacketBufferDictionary
    private val swingValidatorBinary: SwingValidatorBinary
    private val swingProcessor: SwingProcessor

    /**
     * Deferred clear request, consumed by attemptClearSwingBuffers at the start of the next
     * processNewDataPacket call; while set, it also blocks validation.
     */
    private var shouldClearSwingDict = false

    /**
     * Per-position windows around a detected swing; these are what get validated and saved.
     */
    private var swingBufferDictionary: SwingBufferDictionary
    var context: Context
    
    /**
     * Nothing in this class reads it; onDidDisconnect resets it to null.
     */
    private var shoulderToWristTimeDelta: Int?
    private var swingFound = false
    private var swingStartTime: Int
    private var swingEndTime: Int

    /**
     * Set from the peak packet on each detection.
     */
    private var wristPeakPacketSequence: Int
    /**
     * imuTime of the first reading in the wrist peak packet. constructSwingWindow unwraps it with
     * !!. That is sound only because swingFound becomes true just after this is set, and
     * flagClearSwingDict resets both together.
     */
    private var wristPeakTime: Int?

    private var shouldParseSwing: Boolean = false

    /**
     * Finds a peak packet in the wrist packet buffer; see scanForSwingPattern.
     */
    private val swingScanner: SwingScanner

    /**
     * Session mode; when saving, training takes precedence over clutch, and neither gives
     * "feedback".
     */
    private var isInTrainingSession: Boolean = false
    private var isInClutchModeSession: Boolean = false
    /**
     * Goal values copied into every saved record, written as "na" when null.
     */
    private var goalFlight: String? = null
    private var goalModifier: String? = null
    private var goalLandingZone: String? = null

    private var selectedClub: String? = null

    /**
     * Read from Shared on every access, so a handedness change applies from the next packet.
     */
    private val calibrateData: CalibrateData? get() = Shared.calibrateData

    /**
     * Only the size of the WRIST entry is used. It is written as the synth_ count for every
     * position, and the map is cleared after each save or miss.
     */
    private var synthData: MutableMap<DataPacket.Position, ArrayList<Int>>
    private val compositeDisposable: CompositeDisposable
    /**
     * Non-null while a synth timer is pending or has fired but not been stopped; setSynthTimer
     * uses this to avoid starting a second timer.
     */
    private var timerDisposable: Disposable? = null
    /**
     * Record being assembled for the current swing; saveSwingWindow replaces it with a new map on
     * each call.
     */
    private var dbDict: HashMap<String, Any?> = hashMapOf()
    private var modelId: String? = null
    /**
     * True from the hand-off to the validator until a save or miss completes; this keeps
     * attemptSwingValidation from re-entering.
     */
    private var isValidating = false
    private var swingId: String? = null
    /**
     * Swings used for goal calculation. readModelSwings replaces the whole list, and attach-label
     * and add-to-model events append copies.
     */
    private var sessionSwings: ArrayList<MutableMap<String, Any?>> = arrayListOf()
    /**
     * After a save this is the same map instance as dbDict, not a copy; callers that keep it call
     * toMutableMap first.
     */
    private var mostRecentSwing: MutableMap<String, Any?> = mutableMapOf()

    private val scope = CoroutineScope(Job())

    /**
     * These three lists are index-aligned. Entry i of each holds the record, feedback and id of
     * the same pre-threshold swing, kept until the count reaches Constants.requiredSwingsForStats.
     */
    private var initialSwingArray: ArrayList<MutableMap<String, Any?>> = arrayListOf()
    private var initialSwingIdArray: ArrayList<String> = arrayListOf()
    private var initialFeedbackArray: ArrayList<SwingProcessor.SwingFeedbackDataBaseKeys> = arrayListOf()
    /**
     * Swing ids added to a model before the threshold; they are written only when the buffered
     * swings are flushed.
     */
    private var initialSwingsAddedToModel: ArrayList<String> = arrayListOf()

    /**
     * Buffers and scanners are created before any subscription, because the handlers can run on io
     * threads as soon as they subscribe.
     */
    init {
        packetBufferDictionary = PacketBufferDictionary()
        swingBufferDictionary = SwingBufferDictionary()
        wristPeakTime = null
        shoulderToWristTimeDelta = null
        swingStartTime = 0
        swingEndTime = 0
        wristPeakPacketSequence = 0
        swingValidatorBinary = SwingValidatorBinary()
        swingScanner = SwingScanner()

        synthData = EnumMap(DataPacket.Position::class.java)
        compositeDisposable = CompositeDisposable()

        context = dataRepository.contextForLogEvents
        // In RxJava 2, an exception thrown inside a subscribe lambda is routed to the error lambda
        // and ends that subscription, so one bad emission stops further events of that kind.
        compositeDisposable.add(
            PublisherOwn.didShowSwingAnalyzer
            .observeOn(Schedulers.io())
            .subscribe(
                { userInfo ->
                    Log.e("test", "SwingParser subscribe onDidShowSwingAnalyzer")
                    onDidShowSwingAnalyzer(userInfo)
                },
                { error ->
                    Log.e("test", "onError didShowSwingAnalyzer")
                    error.printStackTrace()
                }
            )
        )

        compositeDisposable.add(
            PublisherOwn.didShowTrainingScreen
            .observeOn(Schedulers.io())
            .subscribe(
                { userInfo ->
                    Log.e("test", "SwingParser subscribe didShowTrainingScreen")
                    onDidShowTrainingScreen(userInfo)
                },
                { error ->
                    Log.e("test", "onError didShowTrainingScreen")
                    error.printStackTrace()
                }
            )
        )

        compositeDisposable.add(
            PublisherOwn.didShowFeedbackScreen
            .observeOn(Schedulers.io())
            .subscribe(
                { modelID ->
                    Log.e("test", "SwingParser subscribe didShowFeedbackScreen")
                    // The emitted value must be a String; any other type fails the cast and ends
                    // this subscription.
                    onDidShowFeedbackScreen(modelID as String)
                },
                { error ->
                    Log.e("test", "onError didShowFeedbackScreen")
                    error.printStackTrace()
                }
            )
        )
        
        compositeDisposable.add(
            PublisherOwn.didClearSwingParser
            .observeOn(Schedulers.io())
            .subscribe(
                {
                    Log.e("test", "SwingParser subscribe didClearSwingParser")
                    onDidClearSwingParser()
                },
                { error ->
                    Log.e("test", "onError didClearSwingParser")
                    error.printStackTrace()
                }
            )
        )

        compositeDisposable.add(
            PublisherOwn.didDisconnect
            .observeOn(Schedulers.io())
            .subscribe(
                {
                    Log.e("test", "SwingParser subscribe didDisconnect")
                    onDidDisconnect()
                },
                { error ->
                    Log.e("test", "onError didDisconnect")
                    error.printStackTrace()
                }
            )
        )


        compositeDisposable.add(
            PublisherOwn.didCompleteTrainingSession
            .observeOn(Schedulers.io())
            .subscribe(
                { userInfo ->
                    Log.e("test", "SwingParser subscribe didCompleteTrainingSession")
                    onDidCompleteTrainingSession(userInfo)
                },
                { error ->
                    Log.e("test", "onError didCompleteTrainingSession")
                    error.printStackTrace()
                }
            )
        )

        compositeDisposable.add(
            PublisherOwn.didAttachLabel
            .observeOn(Schedulers.io())
            .subscribe(
                { userInfo ->
                    Log.e("test", "SwingParser subscribe didAttachLabel")
                    onDidAttachLabel(userInfo)
                },
                { error ->
                    Log.e("test", "onError didAttachLabel")
                    error.printStackTrace()
                }
            )
        )


        compositeDisposable.add(
            PublisherOwn.didAddSwingToModel
            .observeOn(Schedulers.io())
            .subscribe(
                {
                    Log.e("test", "SwingParser subscribe didAddSwingToModel")
                    onDidAddSwingToModel()
                },
                { error ->
                    Log.e("test", "onError didAddSwingToModel")
                    error.printStackTrace()
                }
            )
        )

        compositeDisposable.add(
            PublisherOwn.didShowClutchModeScreen
                .observeOn(Schedulers.io())
                .subscribe(
                    {
                        Log.e("test", "SwingParser subscribe didAddSwingToModel")
                        onDidShowClutchModeScreen()
                    },
                    { error ->
                        Log.e("test", "onError didAddSwingToModel")
                        error.printStackTrace()
                    }
                )
        )

        // The validator receives this parser before swingProcessor is created.
        swingValidatorBinary.loadSwingValidator(this)

        dataRepository.contextForLogEvents = context
        swingProcessor = SwingProcessor(dataRepository)

    }
    
    /**
     * Synchronized on the instance, the same monitor as fireSynthTimer and onDidClearSwingParser,
     * so a packet is not processed while buffers are synthesized or fully cleared. Only packetType
     * 1 packets are parsed.
     */
    @Synchronized
    suspend fun distributeData(dataPacket: DataPacket) {

        if (this.shouldParseSwing && dataPacket.packetType == 1) {

            // Mirroring is done before buffering, so every later step, including validation and
            // saving, sees left-handed data in right-handed axes.
            dataPacket.swingReadings = flipAxisIfLeftHanded(dataPacket)

            processNewDataPacket(dataPacket)
        }
    }

    /**
     * For a left-handed calibration, gx, gy, gz and ay are inverted in place on the existing
     * SwingData objects; ax and az are kept. For right-handed or missing calibration, the original
     * list is returned untouched. Example: gx 5 becomes -6.
     */
    private fun flipAxisIfLeftHanded(dataPacket: DataPacket) : ArrayList<SwingData> {
        val swingReadings: ArrayList<SwingData>

        if (this.calibrateData?.handedness == Constants.Handedness.LEFT) {

            swingReadings = arrayListOf()

            for (data in dataPacket.swingReadings) {

                // A null gyro or ay value throws NullPointerException here, but only for
                // left-handed users.
                data.gx = invertAxis(data.gx!!)
                data.gy =  invertAxis(data.gy!!)
                data.gz =  invertAxis(data.gz!!)

                data.ax = data.ax
                data.ay = invertAxis(data.ay!!)
                data.az = data.az

                swingReadings.add(data)
            }

        } else {
            swingReadings = dataPacket.swingReadings
        }

        return swingReadings
    }

    fun setIsValidating(validating: Boolean) {
        isValidating = validating
    }

    /**
     * Detection state is reset at once, but the buffers are emptied only when the next packet
     * arrives. This keeps the clearing inside the packet path rather than on the caller's thread.
     */
    fun flagClearSwingDict() {
        shouldClearSwingDict = true

        wristPeakTime = null
        swingFound = false
        swingStartTime = 0
        swingEndTime = 0
    }

    /**
     * Not synchronized itself; distributeData is the locked entry point.
     */
    fun processNewDataPacket(dataPacket: DataPacket) {
        attemptClearSwingBuffers()

        // A packet already held in either dictionary is dropped completely; it is neither
        // re-buffered nor re-scanned.
        if (packetIsUnique(dataPacket)) {

            packetBufferDictionary.integrateNewPacket(dataPacket)

            // Before a swing is found, shoulder packets only accumulate, and each wrist packet
            // triggers a fresh peak scan.
            if (!swingFound) {

                if (dataPacket.position == DataPacket.Position.WRIST) {
                    scanForSwingPattern()
                }
            }
            else {
                constructAndAddToSwingBuffer(dataPacket)
                attemptSwingValidation()
            }
        }
    }

    private fun attemptClearSwingBuffers() {
        if (shouldClearSwingDict) {

            swingBufferDictionary.clearAllBuffers()
            packetBufferDictionary.clearAllBuffers()

            shouldClearSwingDict = false
        }
    }

    /**
     * When this position's swing buffer exists but is empty, the window is built from the packet
     * buffers, and the current packet is not added separately. A null buffer makes the comparison
     * false, so the packet is passed to emplacePotentialSwingDataPacket instead.
     */
    private fun constructAndAddToSwingBuffer(dataPacket: DataPacket) {

        val swingBuffer = swingBufferDictionary.getBuffer(dataPacket.position)
        val swingBufferIsEmpty = swingBuffer?.buffer?.size == 0

        if (swingBufferIsEmpty) {
            constructSwingWindow()
        }
        else {
            swingBufferDictionary.emplacePotentialSwingDataPacket(dataPacket)
        }

    }

    private fun packetIsUnique(dataPacket: DataPacket) : Boolean {

        val packetNotInPacketBufferDict = packetBufferDictionary.doesNotContainPacket(dataPacket)
        val packetNotInSwingBufferDict = swingBufferDictionary.doesNotContainPacket(dataPacket)

        return packetNotInPacketBufferDict && packetNotInSwingBufferDict

    }

    /**
     * Validation needs either every buffer ready or a completed synthesis, with no validation
     * running, parsing enabled and no clear pending. Because it is only called from
     * processNewDataPacket, a synthesis from the timer is acted on only when the next packet
     * arrives.
     */
    private fun attemptSwingValidation() {
        if (
            (swingBufferDictionary.checkAllBuffersAreValidationReady() || swingBufferDictionary.checkHasSynthesized()) &&
            !isValidating &&
            shouldParseSwing &&
            !shouldClearSwingDict
        ) {
            val wristBuffer = swingBufferDictionary.getBuffer(DataPacket.Position.WRIST)

            if (wristBuffer == null) {
                context.logEvent(
                    "alba_error",
                    "type" to "SwingParserErrorAndroid",
                    "name" to "MissingWristSwingData",
                    "function" to "attemptSwingValidation"
                )
                handleMissSwing()
                return
            }

            // With the validator disabled, the swing is saved directly with confidence 0.0. An
            // exception from saveSwingWindow, such as the IOException for a missing reading field,
            // is turned into a missed swing.
            if (!this.sharedStorage.isValidatorEnabled) {
                try {
                    saveSwingWindow(0.0f)
                }
                catch (e: Exception) {
                    context.logEvent(
                        "alba_error",
                        "type" to "SwingParserErrorAndroid",
                        "name" to "MissingWristSwingData",
                        "function" to "attemptSwingValidation"
                    )
                    handleMissSwing()
                    return
                }
            }
            else {
                sendSwingToValidator(wristBuffer)
            }
        }
    }

    /**
     * Runs only when the wrist buffer reports ready. It marks validation as running and cancels
     * the synth timer before handing the packets on. Buffer entries that are not DataPacket are
     * filtered out of the hand-off.
     */
    private fun sendSwingToValidator(wristSwingBuffer: SwingBuffer) {

        if (swingBufferDictionary.checkWristBufferIsReady()) {
            setIsValidating(true)
            stopSynthTimer()

            wristSwingBuffer.printBuffer()

            val ax = arrayListOf<Int>()
            val ay = arrayListOf<Int>()
            val az = arrayListOf<Int>()

            val gx = arrayListOf<Int>()
            val gy = arrayListOf<Int>()
            val gz = arrayListOf<Int>()
            for (packet in wristSwingBuffer.buffer) {
                for (data in (packet as DataPacket).swingReadings) {
                    // A null field in any reading throws NullPointerException here, before
                    // validateSwing is called.
                    ax.add(data.ax!!)
                    ay.add(data.ay!!)
                    az.add(data.az!!)
                    gx.add(data.gx!!)
                    gy.add(data.gy!!)
                    gz.add(data.gz!!)
                }
            }
            swingValidatorBinary.validateSwing(wristSwingBuffer.buffer.filterIsInstance<DataPacket>())
        }
        else {
            context.logEvent(
                "alba_error",
                "type" to "SwingParserErrorAndroid",
                "name" to "allBuffersAreNotReady",
                "function" to "attemptSwingValidation"
            )
            handleMissSwing()
        }
    }

    /**
     * Builds the shoulder side of the window from the first shoulder packet near the wrist peak,
     * in buffer order. With no shoulder buffer, or no packet close enough, the swing buffer stays
     * empty, so the next packet retries.
     */
    private fun constructSwingWindow() {

        val shoulderBufferNullable = packetBufferDictionary.getBufferByPosition(DataPacket.Position.SHOULDER)
        val shoulderBufferPacketsNullable = shoulderBufferNullable?.buffer
        shoulderBufferPacketsNullable ?: run {
            return
        }
        val shoulderBufferPackets = shoulderBufferPacketsNullable

        // Shoulder packets having a reading within 12 time units of the wrist peak
        val nearbyShoulderPackets = shoulderBufferPackets.filter { packet ->
            packet.swingReadings.any { reading ->
                val timeDifference = abs(reading.imuTime!! - wristPeakTime!!)
                // Example: with wristPeakTime 1000, a shoulder reading at 1010 gives 10 and is
                // accepted, while 1013 gives 13 and is not.
                timeDifference <= 12
            }
        }

        if (nearbyShoulderPackets.isNotEmpty()) {
            val firstShoulderPeak = nearbyShoulderPackets.first()
            swingBufferDictionary.constructSwingBufferFromPeakPacket(firstShoulderPeak, packetBufferDictionary)
        }

    }

    /**
     * Public, though processNewDataPacket calls it only while no swing is found. On a peak, it
     * records the peak's sequence and time and builds swing buffers around that packet.
     */
    fun scanForSwingPattern() {

        val wristBuffer = packetBufferDictionary.getBufferByPosition(DataPacket.Position.WRIST)
        wristBuffer?.let { buffer ->

            val peakPacket = swingScanner.scanForSwingPattern(buffer)
            peakPacket?.let { peakPack ->

                wristPeakPacketSequence = peakPack.packetSequence
                wristPeakTime = peakPack.swingReadings[0].imuTime

                swingBufferDictionary.constructSwingBufferFromPeakPacket(peakPack, packetBufferDictionary)

                // Starts the synth timer once per detection; later peaks before a clear do not
                // restart it.
                if (!swingFound) {
                    setSynthTimer()
                    swingFound = true
                }

                wristPeakTime = peakPack.swingReadings.first().imuTime
            }
        }
    }

    /**
     * Does the same reset as the end of a successful save, then emits didMissSwing with an empty
     * map.
     */
    private fun handleMissSwing() {
        flagClearSwingDict()
        setIsValidating(false)
        synthData.clear()
        PublisherOwn.didMissSwing.onNext(emptyMap<String, Any>())
    }

    private fun logSwingDataIntegrity() {

        // Counts the positions present in the swing buffers; fewer than two is logged but does not
        // stop the save.
        if(swingBufferDictionary.getAllBuffers().keys.size < 2) {

            context.logEvent(
                "alba_error",
                "type" to "SwingParserErrorAndroid",
                "name" to "Less than two sensor data writing to DB as swing",
                "function" to "logSwingDataIntegrity"
            )
            Log.e("Data Repository Error", "Missing key in document")
        }
    }

    /**
     * Builds one record from every position's swing buffer. The wrist buffer also yields tempo and
     * angle values, and the record is then persisted, buffered or sent to the training store. A
     * non-DataPacket entry, a bad timestep or an unprocessable wrist swing ends in handleMissSwing
     * and an early return. Missing reading fields throw IOException instead, leaving cleanup to
     * the caller.
     */
    @Throws(IOException::class)
    fun saveSwingWindow(confidenceScore: Float) {

        stopSynthTimer()

        // A new id is created on every call, even when the swing is later rejected.
        swingId = dataRepository.createSwingId()

        // Check to make sure we have data from at least two sensors
        logSwingDataIntegrity()

        // Each swing starts from an empty dbDict, so no key of an earlier swing is carried over.
        dbDict = hashMapOf()
        swingId?.let{
            this.dbDict["id"] = it}

        // Positions are processed one at a time, so didFindSwing for the wrist may already have
        // been emitted when a later position returns early.
        for ((position, buffer) in swingBufferDictionary.getAllBuffers()) {

            val ax: ArrayList<Int> = arrayListOf()
            val ay: ArrayList<Int> = arrayListOf()
            val az: ArrayList<Int> = arrayListOf()
            val gx: ArrayList<Int> = arrayListOf()
            val gy: ArrayList<Int> = arrayListOf()
            val gz: ArrayList<Int> = arrayListOf()
            val imuTimestamps: ArrayList<Int> = arrayListOf()

            for (packet in buffer.buffer) {

                if (packet !is DataPacket) {
                    handleMissSwing()
                    context.logEvent(
                        "alba_error",
                        "type" to "SwingParserErrorAndroid",
                        "name" to "badDataPacket",
                        "function" to "saveSwingWindow"
                    )
                    return
                }

                for (data in packet.swingReadings) {

                    // Any null field aborts the whole save with IOException; no partial record is
                    // persisted.
                    val currentAx = data.ax ?: throw IOException("Missing ax swing data")
                    val currentAy = data.ay ?: throw IOException("Missing ay swing data")
                    val currentAz = data.az ?: throw IOException("Missing az swing data")

                    val currentGx = data.gx ?: throw IOException("Missing gx swing data")
                    val currentGy = data.gy ?: throw IOException("Missing gy swing data")
                    val currentGz = data.gz ?: throw IOException("Missing gz swing data")

                    val currentImuTime = data.imuTime ?: throw IOException("Missing imuTime swing data")

                    ax.add(currentAx)
                    ay.add(currentAy)
                    az.add(currentAz)
                    gx.add(currentGx)
                    gy.add(currentGy)
                    gz.add(currentGz)
                    imuTimestamps.add(currentImuTime)
                }
            }

            // Pairs each timestamp with the one after it. Example: [0, 25, 50, 80] gives deltas
            // [25, 25, 30]. A single reading gives no deltas and passes the check below.
            val imuDeltas = imuTimestamps.drop(1).zip(imuTimestamps) {
                    next, current -> next - current
            }

            // The range 20..30 is inclusive and also covers the gaps between packets. With [0, 25,
            // 56], the delta 31 rejects the whole swing.
            if (imuDeltas.any { it !in 20..30 }) {

                val indexArray = arrayListOf<Int>()
                val deltaArray = arrayListOf<Int>()

                for ((index, delta) in imuDeltas.withIndex()) {
                    deltaArray.add(delta)
                    indexArray.add(index)
                }
                handleMissSwing()
                context.logEvent(
                    "alba_error", "type" to "SwingParserErrorAndroid",
                    "name" to "imuTimestepError",
                    "function" to "saveSwingWindow"
                )
                return
            }

            val swingData: HashMap<String, Any> = hashMapOf()
            swingData["ax"] = ax
            swingData["ay"] = ay
            swingData["az"] = az
            swingData["gx"] = gx
            swingData["gy"] = gy
            swingData["gz"] = gz
            swingData["imu_timestamps"] = imuTimestamps

            // Only the wrist buffer is run through processSwing. If it returns null, "na" values
            // are put into dbDict, but the record is then dropped by the miss.
            if (position == DataPacket.Position.WRIST) {
                val swingProperties = swingProcessor.processSwing(swingData)
                if (swingProperties == null) {
                    Log.e("SwingParser Error", "Unable to process swing")
                    dbDict["tempo"] = "na"
                    dbDict["back_swing"] = "na"
                    dbDict["down_swing"] = "na"
                    dbDict["impact_index"] = "na"
                    dbDict["club_path_angle"] = "na"
                    dbDict["clubface_gx_angle"] = "na"
                    handleMissSwing()
                    return
                }
                else {
                    // Each tempo field and the club path angle are unwrapped with !!, so a
                    // non-null result missing any of them throws NullPointerException.
                    dbDict["tempo"] = swingProperties.tempo.ratio!!
                    dbDict["back_swing"] = swingProperties.tempo.backSwing!!
                    dbDict["down_swing"] = swingProperties.tempo.downSwing!!
                    dbDict["impact_index"] = swingProperties.tempo.impactIndex!!
                    dbDict["club_path_angle"] = swingProperties.clubPathAngle!!
                    dbDict["clubface_gx_angle"] = swingProperties.clubFace
                }
            }

            // Each position's raw axes are stored under its displayText key, nested under "16g".
            val positionDbKey = position.displayText
            dbDict[positionDbKey] = mapOf("16g" to swingData)

             // The count comes from the WRIST entry for every position and falls back to 0.
             val synthKey = "synth_" + positionDbKey
             dbDict[synthKey] = synthData[DataPacket.Position.WRIST]?.size ?: 0

            if (position == DataPacket.Position.WRIST) {
                // The emitted map is dbDict itself, so subscribers also see the keys added after
                // this loop.
                PublisherOwn.didFindSwing.onNext(dbDict as Map<Any, Any>)
            }
        }

        dbDict["confidence_score"] = confidenceScore
        // Reads the non-null Shared value directly, unlike the calibrateData property used for
        // axis mirroring.
        dbDict["handedness"] = Shared.calibrateData.handedness.rawValue

        dbDict["goal_flight"] = goalFlight ?: "na"

        dbDict["goal_modifier"] = goalModifier ?: "na"

        dbDict["goal_landing_zone"] = goalLandingZone ?: "na"

        dbDict["club"] = selectedClub ?: "na"

        dbDict["model_id"] = modelId ?: "na"

        if (isInTrainingSession) {
            dbDict["session"] = "training"
        } else if (isInClutchModeSession) {
            dbDict["session"] = "clutch"
        } else {
            dbDict["session"] = "feedback"
        }

        // Placeholders: these label and classifier fields are always saved as "na" by this method.
        dbDict["club_path_validation"] = "na"
        dbDict["contact_modifier"] = "na"
        dbDict["classifier"] = "na"

        dbDict["launch_angle"] = "na"
        dbDict["centered_modifier"] = "na"
        dbDict["flight"] = "na"
        dbDict["flight_modifier"] = "na"


        // Without an id, nothing is persisted or buffered, but the cleanup below still runs.
        swingId?.let {
            mostRecentSwing = dbDict
            // Let N be Constants.requiredSwingsForStats. Saves 1 to N+1 are buffered, leaving the
            // list size equal to the save count. Save N flushes the N buffered swings, and save
            // N+1 onward is written directly, so the list stops growing at N+1.
            if (initialSwingArray.size <= Constants.requiredSwingsForStats) {
                bufferPreThresholdSwingInfo()
            }

            if (isInTrainingSession) {

                // Training swings go only to the repository's most-recent-training slot, though
                // they still count toward the buffer above.
                dataRepository.updateMostRecentTrainingSwing(dbDict as HashMap<String, Any>, it)

            }
            else {

                if(initialSwingArray.size == Constants.requiredSwingsForStats.toInt()){
                    writePreThresholdSwingsToDB()
                }
                else if(initialSwingArray.size > Constants.requiredSwingsForStats || isInClutchModeSession) {
                    dbDict[Constants.ActionKey.ACTION.rawValue] = Constants.ActionKey.FEEDBACKWRITE.rawValue
                    try {
                        dataRepository.writeSwingData(dbDict as HashMap<String, Any>, it)
                        // Feedback is read from swingProcessor after this swing's wrist data has
                        // gone through processSwing.
                        val swingFeedback = swingProcessor.getSwingFeedback()
                        dataRepository.updateSwingFeedback(
                            swingFeedback.swingTempo,
                            swingFeedback.backSwingFeedback,
                            swingFeedback.downSwingFeedback,
                            swingFeedback.clubPathFeedback,
                            swingFeedback.clubFaceFeedback,
                            it
                        )
                    }
                    catch (e: IOException) {
                        val errorMessage = e.message!!
                        Log.e("SwingParser Error", errorMessage)
                    }
                }

            }

        }

        // Reached only on a complete save; every early return goes through handleMissSwing, which
        // does the same reset.
        flagClearSwingDict()
        setIsValidating(false)
        synthData.clear()

    }

    /**
     * Writes each buffered record with its feedback under its buffered id, using the shared index
     * i. The lists are not cleared here, so their size stays at N or above and the flush is not
     * repeated. Deferred model additions are written afterwards.
     */
    fun writePreThresholdSwingsToDB(){
        var i = 0
        for(swing in initialSwingArray) {
            val dbSwing: HashMap<String, Any?> = hashMapOf()
            dbSwing.putAll(swing)
            dbSwing[Constants.ActionKey.ACTION.rawValue] = Constants.ActionKey.FEEDBACKWRITE.rawValue
            val feedback = initialFeedbackArray[i]
            dataRepository.writeSwingData(dbSwing as HashMap<String, Any>, initialSwingIdArray[i])
            dataRepository.updateSwingFeedback(
                feedback.swingTempo,
                feedback.backSwingFeedback,
                feedback.downSwingFeedback,
                feedback.clubPathFeedback,
                feedback.clubFaceFeedback,
                initialSwingIdArray[i]
            )
            i++
        }
        writeInitialSwingsAddedToModel()
    }

    /**
     * Writes every deferred add-to-model id, then starts a new empty list.
     */
    fun writeInitialSwingsAddedToModel(){
        print("WriteInitialSwingsAddedToModel")
        print("initalSwingsAddedToModel: ${initialSwingsAddedToModel}")
        for(swing in initialSwingsAddedToModel) {
            dataRepository.writeAddedSwing(swing)
        }
        initialSwingsAddedToModel = arrayListOf()
    }

    /**
     * Stores a shallow copy of the latest record, plus its feedback converted to the database-key
     * form. The id is appended only when set, which saveSwingWindow ensures by calling this inside
     * swingId?.let.
     */
    fun bufferPreThresholdSwingInfo(){

        initialSwingArray.add(mostRecentSwing.toMutableMap())
        initialFeedbackArray.add(swingProcessor.getSwingFeedback().run { SwingProcessor.SwingFeedbackDataBaseKeys(backSwingFeedback, downSwingFeedback, clubPathFeedback, clubFaceFeedback, swingTempo) })
        swingId?.let { initialSwingIdArray.add(it)}

    }

    /**
     * Needs a model id. It appends a copy of the latest record to sessionSwings and recomputes
     * goals for that model. Below the threshold, the model write is deferred until
     * writePreThresholdSwingsToDB; otherwise it is written at once. By the time the buffered count
     * reaches N, the flush has already run.
     */
    private fun onDidAddSwingToModel() {

        val localModelId = modelId
        if (localModelId == null) { return }

        sessionSwings.add(mostRecentSwing.toMutableMap())

        for (item in sessionSwings) {
            Log.e("RAG", "ID: ${ item.get("back_swing")}")
        }

        swingProcessor.calculateSwingGoals(sessionSwings as ArrayList<Map<String, Any>>, localModelId)


        swingId?.let {
            if(initialSwingArray.size < Constants.requiredSwingsForStats){
                Log.e("RAG","We are buffering your boy")
                Log.e("RAG","list b4 buff $initialSwingsAddedToModel")
                initialSwingsAddedToModel.add(it)
                Log.e("RAG","list after buff $initialSwingsAddedToModel")
            }
           else {
                dataRepository.writeAddedSwing(it)
            }
        }
    }

    /**
     * Passes clubPathUpper before clubPathLower, in the same order as the onDidShowSwingAnalyzer
     * call.
     */
    fun setClutchModeModelIdealValues(modelsModel: ModelModel) {
        swingProcessor.setSwingGoals(
            modelsModel.backSwingLower,
            modelsModel.backSwingUpper,
            modelsModel.downSwingLower,
            modelsModel.downSwingUpper,
            modelsModel.ratioLower,
            modelsModel.ratioUpper,
            modelsModel.clubPathUpper,
            modelsModel.clubPathLower,
            modelsModel.clubFaceMean)
    }

    /**
     * One-shot timer that calls fireSynthTimer on the main thread after Constants.synthTimerDelay
     * seconds. While timerDisposable is non-null, further calls do nothing unless reset is true,
     * which stops the old timer first.
     */
    private fun setSynthTimer(reset: Boolean = false) {

        Log.d("Swing Parser Test", "Going to set synth timer")

        if (reset) {
            Log.d("Swing Parser Test", "Resetting synth timer")
            stopSynthTimer()
        }

        if (timerDisposable == null) {
            timerDisposable = Observable.timer(Constants.synthTimerDelay, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { _ -> // argument passed to this lambda is unused (1 argument)
                        fireSynthTimer()
                    },
                    { error ->
                        Log.d("Swing Parser Test", "Synth timer error")
                        error.printStackTrace()
                    }
                )
        }
    }

    /**
     * Called when the swing goes to the validator, on each save and on a full clear. Only this
     * method nulls timerDisposable, including after the timer has fired.
     */
    private fun stopSynthTimer() {
        Log.d("Swing Parser Test", "Stopping synth timer")
        timerDisposable?.let {
            it.dispose()
            timerDisposable = null
        }
    }

    /**
     * Only synthesizes the buffers; attemptSwingValidation picks up the result through
     * checkHasSynthesized when the next packet arrives.
     */
    @Synchronized
    private fun fireSynthTimer() {
        Log.d("Swing Parser Test", "Firing synth timer")
        this.swingBufferDictionary.synthesizeAllBuffers()
    }

    /**
     * Keeps the latest swing for goal calculation in two cases. The first is a success: flight and
     * modifier equal the goals, and the values under contact_modifier and centered_modifier are
     * both "Center". The second is a selected landing zone equal to the goal landing zone. Missing
     * keys become "na" on both sides, so two absent values compare equal and also keep the swing.
     */
    private fun onDidAttachLabel(userInfoMap: Map<String, Any>?) {

        val userInfo = userInfoMap ?: return

        val actualFlight = userInfo["flight"] as? String ?: "na"
        val actualLandingZone = userInfo["selected_landing_zone"] as? String ?: "na"
        val actualModifier = userInfo["flight_modifier"] as? String ?: "na"
        val actualCentered = userInfo["contact_modifier"] as? String ?: "na"
        val actualContactModifier = userInfo["centered_modifier"] as? String ?: "na"

        val goalFlight = userInfo["goal_flight"] as? String ?: "na"
        val goalFlightModifier = userInfo["goal_modifier"] as? String ?: "na"
        val goalLandingZone = userInfo["goal_landing_zone"] as? String ?: "na"

        val success = (actualFlight == goalFlight) && (actualModifier == goalFlightModifier) && (actualCentered == "Center") && (actualContactModifier == "Center")

        if (!(success || (actualLandingZone == goalLandingZone))) {
            return
        }

        sessionSwings.add(HashMap(mostRecentSwing.toMutableMap()))

        val mostCurrentlyAddedSwingInfo = dataRepository.getMostRecentTrainingSwing()

        // The comparison only logs, and only runs when both stored confidence scores are Double
        // values.
        val mostRecentSwingConfidenceScore = mostCurrentlyAddedSwingInfo["confidence_score"] as? Double

        mostRecentSwingConfidenceScore?.let { mostRecentCS ->

            val checkSwing = mostRecentSwing["confidence_score"] as? Double
            if (checkSwing != null && mostRecentCS != checkSwing) {
                Log.e("Swing Parser Error:", "Most recent swings don't match in parser and data repository")
            }
        }
    }

    /**
     * Starts a training session with the current time and enables parsing. Only String values
     * present in userInfo overwrite the stored goals; any other goal keeps its earlier value.
     */
    private fun onDidShowTrainingScreen(userInfo: Map<String, Any>?) {

        val dateStamp = getDateStampFromNow()

        dataRepository.createSession(dateStamp)
        Log.e("test", "&&&&& ON DID SHOW TRAIN SCREEN")

        shouldParseSwing = true
        isInTrainingSession = true

        if (userInfo != null) {
            val tempGoalFlight = userInfo["goal_flight"] as? String
            tempGoalFlight?.let { goalFlight = it }

            val tempGoalModifier = userInfo["goal_modifier"] as? String
            tempGoalModifier?.let { goalModifier = it }

            val tempSelectedClub = userInfo["club"] as? String
            tempSelectedClub?.let { selectedClub = it }

            val tempGoalLandingZone = userInfo["goal_landing_zone"] as? String
            tempGoalLandingZone?.let { goalLandingZone = it }
        }
    }

    /**
     * Starts a feedback session for the given model with goals taken from the repository. It
     * empties the pre-threshold lists, so the threshold count starts again for this session.
     */
    private fun onDidShowFeedbackScreen(modelID: String) {

        val dateStamp = getDateStampFromNow()
        dataRepository.createSession(dateStamp, modelID)
  
        shouldParseSwing = true
        isInTrainingSession = false

        goalFlight = dataRepository.goalFlight
        goalModifier = dataRepository.goalFlightModifier
        selectedClub = dataRepository.club

        initialSwingIdArray.clear()
        initialSwingArray.clear()
        initialFeedbackArray.clear()
    }

    /**
     * Starts a clutch session and resets the pre-threshold lists; goals are left as they are.
     */
    private fun onDidShowClutchModeScreen() {

        val dateStamp = getDateStampFromNow()

        isInClutchModeSession = true
        dataRepository.createSession(dateStamp, true)

        shouldParseSwing = true

        initialSwingIdArray.clear()
        initialSwingArray.clear()
        initialFeedbackArray.clear()
    }

    /**
     * Full reset under the instance lock: buffers, detection, timer, record and session goals.
     * modelId, sessionSwings and the pre-threshold lists are not touched here.
     */
    @Synchronized
    private fun onDidClearSwingParser() {

        Log.e("Swing Parser", "did clear swing parser")

        packetBufferDictionary.clearAllBuffers()
        swingBufferDictionary.clearAllBuffers()

        swingFound = false

        stopSynthTimer()

        dbDict = hashMapOf()
        synthData = EnumMap(DataPacket.Position::class.java)

        swingId = null
        shouldParseSwing = false
        isInTrainingSession = false
        isInClutchModeSession = false
        goalFlight = null
        goalModifier = null
        goalLandingZone = null
        selectedClub = null
    }

    /**
     * Goals are applied only if all thirteen values are present with the exact expected type; an
     * Int where a Double is expected fails the cast and skips them. The model id is handled
     * separately, and the swings that readModelSwings returns replace sessionSwings.
     */
    private fun onDidShowSwingAnalyzer(userInfo: Map<String, Any>?) {

        if (userInfo != null) {

            val backSwingLower = userInfo["back_swing_lower"] as? Double
            val backSwingUpper = userInfo["back_swing_upper"] as? Double
            val downSwingLower = userInfo["down_swing_lower"] as? Double
            val downSwingUpper = userInfo["down_swing_upper"] as? Double
            val ratioLower = userInfo["ratio_lower"] as? Double
            val ratioUpper = userInfo["ratio_upper"] as? Double
            val clubPathLower = userInfo["club_path_lower"] as? Double
            val clubPathUpper = userInfo["club_path_upper"] as? Double
            val clubFaceMean = userInfo["clubface_mean"] as? Double
            val goalFlight = userInfo["goal_flight"] as? String
            val goalFlightModifier = userInfo["goal_flight_modifier"] as? String
            val goalLandingZone = userInfo["goal_landing_zone"] as? String
            val club = userInfo["club"] as? String

            val valuesAreNonNull = (backSwingLower != null &&
                backSwingUpper != null &&
                downSwingLower != null &&
                downSwingUpper != null &&
                ratioLower != null &&
                ratioUpper != null &&
                clubPathLower != null &&
                clubPathUpper != null &&
                clubFaceMean != null &&
                goalFlight != null &&
                goalFlightModifier != null &&
                goalLandingZone != null &&
                club != null)

            if (valuesAreNonNull) {

                swingProcessor.setSwingGoals(
                    backSwingLower!!,
                    backSwingUpper!!,
                    downSwingLower!!,
                    downSwingUpper!!,
                    ratioLower!!,
                    ratioUpper!!,
                    clubPathUpper!!,
                    clubPathLower!!,
                    clubFaceMean!!,
                )

                print("fetched model successfully")

            } else {

                print("failed to fetch model values")

            }

            val modelIdCandidate = userInfo["id"] as? String

            if (modelIdCandidate != null) {

                modelId = modelIdCandidate

                dataRepository.updateModelId(modelIdCandidate, goalFlight, goalFlightModifier, club, goalLandingZone)

                dataRepository.readModelSwings (modelIdCandidate) { swings ->

                    setSessionSwings(swings as ArrayList<MutableMap<String, Any?>>)

                }

            }
        }
    }

    private fun setSessionSwings(swings: ArrayList<MutableMap<String, Any?>>) {
        this.sessionSwings = swings
    }

    private fun onDidDisconnect() {
        shoulderToWristTimeDelta = null
    }

    /**
     * Recomputes goals from sessionSwings for the reported club, flight, modifier and landing
     * zone. sessionName is checked for presence but not passed on.
     */
    private fun onDidCompleteTrainingSession(userInfoMap: Map<String, Any>?) {
        if (userInfoMap != null) {

            val sessionName = userInfoMap["sessionName"] as? String
            val flight = userInfoMap["flight"] as? String
            val modifier = userInfoMap["flightModifier"] as? String
            val landingZone = userInfoMap["landingZone"] as? String
            val club = userInfoMap["club"] as? String

            val allAttributesExist = (sessionName != null
                    && flight != null
                    && modifier != null
                    && landingZone != null
                    && club != null)

            if (allAttributesExist) {
                swingProcessor.calculateSwingGoals(sessionSwings as ArrayList<Map<String, Any>>, club!!, flight!!, modifier!!, landingZone!!)

            }
        }
    }

    private fun getDateStampFromNow(): Date {
        return Date()
    }

    /**
     * (x + 1) * -1 equals -x - 1, the bitwise complement. For example, 0 maps to -1, -1 to 0 and
     * 100 to -101, and Int.MAX_VALUE wraps to Int.MIN_VALUE. Applying it twice returns the
     * original value.
     */
    private fun invertAxis(data: Int)  : Int {
        return (data + 1) * -1
    }
}
