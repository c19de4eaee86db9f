/*
 * Turns one recorded swing's raw sample series into tempo, club face and club path measures,
 * grades them against a stored swing model, and publishes the grades; it also builds that model
 * from many stored swings. processSwing runs preprocessData (scaling, rounding, magnitudes,
 * smoothing, key points), then SwingTempo, SwingClubPath and SwingClubFace, then
 * calcAndSendFeedback, which fills a map sent through PublisherOwn.didSendFeedback and records
 * database keys in feedbackKeys. The nullable model fields are shared state written by
 * calculateSwingGoals, setSwingGoals or the model-download subscription. Until they are set, tempo
 * grading reports FAIL and club path and face grading add nothing.
 */
package com.privaria.golfer.sensors

import android.util.Log

import com.privaria.golfer.PublisherOwn
import com.privaria.golfer.repository.DataRepository
import com.privaria.golfer.utils.Constants
import com.privaria.golfer.utils.FeedbackConstants

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.lang.Math.rint
import kotlin.math.sqrt

/**
 * Holds one swing model at a time: every grading call reads whatever bounds and goals were written
 * last, from whichever of the three writers ran most recently.
 */
class SwingProcessor(private val dataRepository: DataRepository){
    // internal data
    private var backSwingGoal: Double? = null
    private var downSwingGoal: Double? = null
    private var backSwingLower: Double? = null
    private var backSwingUpper: Double? = null
    private var downSwingLower: Double? = null
    private var downSwingUpper: Double? = null
    private var ratioLower: Double? = null
    private var ratioUpper: Double? = null
    private var clubPathLower: Double? = null
    private var clubPathUpper: Double? = null
    private var clubfaceMean: Double? = null
    /**
     * Written only by calculateSwingGoals and needed by writeModelDataInFirebase, which returns
     * without writing while it is null.
     */
    private var reducedClubPathAnglesArray: ArrayList<Double>? = null

    /**
     * Last verdict per metric; calculateRatioFeedback reads the back swing and down swing values,
     * so they must be set for the current swing before the ratio is graded.
     */
    private var backSwingFeedback: String? = null
    private var downSwingFeedback: String? = null
    private var clubFaceFeedback: String? = null
    private var clubPathFeedback: String? = null

    /**
     * processSwing only builds this with a non-null clubPathAngle.
     */
    class ProcessSwingResult(var tempo: SwingTempo,
                             var clubFace: Double,
                             var clubPathAngle: Double? = null)

    /**
     * Every key starts as "na" and is replaced only when a grading branch for that metric runs.
     */
    class SwingFeedbackDataBaseKeys(var backSwingFeedback: String,
                                    var downSwingFeedback: String,
                                    var clubPathFeedback: String,
                                    var clubFaceFeedback: String,
                                    var swingTempo: String)
    /**
     * Database keys of the most recent feedback for each metric
     */
    private var feedbackKeys: SwingFeedbackDataBaseKeys = SwingFeedbackDataBaseKeys("na",
                                                                                    "na",
                                                                                    "na",
                                                                                    "na",
                                                                                    "na")

    /**
     * Assigned in init after the subscription is added; the download handler touches none of these
     * three.
     */
    private var swingTempo : SwingTempo
    private var swingClubPath : SwingClubPath
    private var swingClubFace : SwingClubFace

    private val compositeDisposables = CompositeDisposable()

    /**
     * Model downloads are handled on an io-scheduler thread, so onModelDownloadDidSucceed runs off
     * the caller's thread.
     */
    init {
        // listens for downloaded swing models
        compositeDisposables.add(PublisherOwn.modelDownloadDidSucceed
            .observeOn(Schedulers.io())
            .subscribe({ userInfo -> onModelDownloadDidSucceed(userInfo) },
                {
                    // In RxJava an error ends the subscription, so later model downloads are not
                    // applied after this handler runs.
                    it.printStackTrace()
                    Log.e("Swing Processor Test", "SwingProcessor observe error ${it.localizedMessage}") } ))

        swingTempo = SwingTempo()
        swingClubPath = SwingClubPath()
        swingClubFace = SwingClubFace()
    }


    /**
     * Returns null when the tempo or the club path angle cannot be found, or when any step throws,
     * including missing keys, bad casts, non-numeric samples or series shorter than 1512 values;
     * feedback is published only when both tempo and path are found.
     */
    fun processSwing(swingData: HashMap<String, Any>) : ProcessSwingResult?{
        try {
            // The cast to Map selects the private overload; passing the HashMap unchanged would
            // pick the public one, which expects a stored record with nested wrist and 16g maps.
            val processedData = preprocessData(swingData as Map<String, Any>)
            val tempo = swingTempo.findTempo(processedData);
            if (tempo == null) {
                Log.e("Swing Processor Error:", "Unable to calculate tempo");
                return null
            }
            // A null angle skips the block below and falls through to the club path error log
            // after the try.
            val cpa = swingClubPath.findClubPathAngle(processedData)

            if (cpa != null) {
                val clubFaceAngle = swingClubFace.findClubFacePolitechnico(processedData)

                val result = ProcessSwingResult(tempo, clubFaceAngle, cpa)
                // Feedback gets its own SwingTempo built from the same three values, while the
                // caller receives the original tempo in result.
                val newTempo = SwingTempo(tempo.ratio, tempo.backSwing, tempo.downSwing)
                calcAndSendFeedback(ProcessSwingResult(newTempo, clubFaceAngle, cpa))
                return result
            }
        }
        catch (e: Exception) {
            // calcAndSendFeedback runs inside this try, so an exception while grading or
            // publishing also makes processSwing return null.
            e.printStackTrace()
            val error = e.localizedMessage ?: e.toString()
            Log.e("Swing Processor Error",error)
            return null
        }
        // Reached only when findClubPathAngle returned null.
        Log.e("Swing Processor Error:", "Unable to calculate clubpath angle");
        return null
    }


    /**
     * Builds the map the analysis classes read: scaled series, two-decimal gyro values, per-sample
     * magnitudes, a 20-sample rolling mean of the gyro magnitude, timestamps, and the three
     * key-point indexes.
     */
    private fun preprocessData(swingData: Map<String, Any>): HashMap<String, Any> {
        val data = HashMap<String, Any>()
        val imuTimes = (swingData["imu_timestamps"] as List<*>).map { (it.toString()).toDouble() }.toCollection(ArrayList<Double>())
        // Accelerometer samples are divided by Constants.convAcc, whereas gyro samples below are
        // multiplied by Constants.convGyr.
        val ax = (swingData["ax"] as List<*>).map { (it.toString()).toDouble() / Constants.convAcc }.toCollection(ArrayList<Double>())
        val ay = (swingData["ay"] as List<*>).map { (it.toString()).toDouble() / Constants.convAcc }.toCollection(ArrayList<Double>())
        val az = (swingData["az"] as List<*>).map { (it.toString()).toDouble() / Constants.convAcc }.toCollection(ArrayList<Double>())

        val gx = (swingData["gx"] as List<*>).map { (it.toString()).toDouble() * Constants.convGyr }.toCollection(ArrayList<Double>())
        val gy = (swingData["gy"] as List<*>).map { (it.toString()).toDouble() * Constants.convGyr }.toCollection(ArrayList<Double>())
        val gz = (swingData["gz"] as List<*>).map { (it.toString()).toDouble() * Constants.convGyr }.toCollection(ArrayList<Double>())

        // rint rounds half to even, so 1.234 becomes 1.23 and 0.125 becomes 0.12; later steps see
        // only these rounded gyro values.
        val gxRounded = (gx.map { rint(it * 100) / 100 }).toCollection(ArrayList<Double>())
        val gyRounded = (gy.map { rint(it * 100) / 100 }).toCollection(ArrayList<Double>())
        val gzRounded = (gz.map { rint(it * 100) / 100 }).toCollection(ArrayList<Double>())

        val accelerometerMagnitude = arrayListOf<Double>()
        val gyrMag = arrayListOf<Double>()

        // Exactly 1512 samples are used, so every series must hold at least that many; samples
        // past index 1511 remain in the stored series but get no magnitude.
        for (i in 0..1511) {
            accelerometerMagnitude.add(sqrt((ax[i]*ax[i] + ay[i]*ay[i] + az[i]*az[i])))
            gyrMag.add(sqrt(gxRounded[i]*gxRounded[i] + gyRounded[i]*gyRounded[i] + gzRounded[i]*gzRounded[i]))
        }

        // Example with window 20: index 5 averages samples 0 to 5, and index 19 onwards averages
        // the 20 samples ending at that index.
        val gyrMagSmooth = calculateRollingAverageArray(gyrMag, 20)

        data["ax"] = ax
        data["ay"] = ay
        data["az"] = az
        data["gx"] = gxRounded
        data["gy"] = gyRounded
        data["gz"] = gzRounded
        data["gyrMag"] = gyrMag
        data["accMag"] = accelerometerMagnitude
        data["imuTimes"] = imuTimes
        data["gyrMagSmooth"] = gyrMagSmooth

        // KeyPoints receives the map with all series already filled in; its three indexes are then
        // added to the same map.
        val keyPoints = KeyPoints().getKeyPoints(data)

        data["impactIndex"] = keyPoints.impactIndex
        data["startBackswingIndex"] = keyPoints.startBackswingIndex
        data["endBackswingIndex"] = keyPoints.endBackswingIndex

        return data
    }

    /**
     * Trailing mean, same length as the input: for [2, 4, 6] with window 2 the result is [2, 3,
     * 5]; the first windowSize minus 1 entries average only the samples seen so far, and an empty
     * input gives an empty result.
     */
    private fun calculateRollingAverageArray(array: java.util.ArrayList<Double>, windowSize: Int) : ArrayList<Double> {
        val rollingAverageArray = arrayListOf<Double>()

        for (i in array.indices) {
            if (i < windowSize - 1) {
                rollingAverageArray.add(array.slice(IntRange(0, i)).average())
            } else {
                rollingAverageArray.add(array.slice(IntRange(i - windowSize + 1, i)).average())
            }
        }
        return rollingAverageArray
    }

    /**
     * Tempo grading needs all eight tempo fields; club path and club face are graded either way
     * and each adds its key only when its own inputs are present.
     */
    private fun calcAndSendFeedback(swingResult: ProcessSwingResult) {
        val feedback = HashMap<String, Any>()

        // Any one missing field marks the whole tempo part FAIL, and no backSwing, downSwing,
        // ratio or detailed entries are added.
        if (backSwingGoal == null || downSwingGoal == null || backSwingLower == null || downSwingLower == null ||
            ratioLower == null || backSwingUpper == null || downSwingUpper == null || ratioUpper == null) {
            feedback["processingResult"] = FeedbackConstants.FeedbackProcessingResult.FAIL
        }
        else {
            // Back swing and down swing must be graded before the ratio, because
            // calculateRatioFeedback reads the verdicts they store in the fields.
            calculateBackSwingFeedback(swingResult, feedback, backSwingLower!!, backSwingUpper!!)
            calculateDownSwingFeedback(swingResult, feedback, downSwingLower!!, downSwingUpper!!)
            calculateRatioFeedback(backSwingGoal!!, downSwingGoal!!, feedback, swingResult)

            // "ideal" is the goal, either the mean of the model swings or the midpoint of the
            // bounds depending on which writer set it, and "result" is this swing's measured
            // value.
            val detailedBackSwingInfo = hashMapOf("type" to FeedbackConstants.TempoType.BACKSWING, "ideal" to backSwingGoal, "result" to swingResult.tempo.backSwing)
            feedback["detailedBackSwingFeedback"] = detailedBackSwingInfo

            val detailedDownSwingInfo = hashMapOf("type" to FeedbackConstants.TempoType.DOWNSWING, "ideal" to downSwingGoal, "result" to swingResult.tempo.downSwing)
            feedback["detailedDownSwingFeedback"] = detailedDownSwingInfo

            feedback["processingResult"] = FeedbackConstants.FeedbackProcessingResult.SUCCESS
        }

        // A NaN or null angle, or missing path bounds, leaves "clubPath" out of the map and the
        // stored path verdict unchanged.
        calculateClubPathFeedback(swingResult, feedback)

        calculateClubFaceFeedback(swingResult, feedback)

        Log.d("Swing Processor Test", "swing processor send feedback")
        // Subscribers receive the same map instance that was filled here.
        PublisherOwn.didSendFeedback.onNext(feedback)
    }

    /**
     * Grades the path angle against the inclusive band from clubPathLower to clubPathUpper, for
     * example with bounds -2 and 3 an angle of -4 is in-to-out, 3 is good and 3.5 is out-to-in.
     */
    private fun calculateClubPathFeedback(swingResult: ProcessSwingResult, feedback: HashMap<String, Any>) : HashMap<String, Any> {
        if (swingResult.clubPathAngle != null && clubPathUpper != null && clubPathLower != null) {
            val clubPathAngle = swingResult.clubPathAngle!!
            val upper = clubPathUpper!!
            val lower = clubPathLower!!
            if (lower <= clubPathAngle && clubPathAngle <= upper) {
                feedback["clubPath"] = Constants.goodClubpathFeedback
                clubPathFeedback = Constants.goodClubpathFeedback
                feedbackKeys.clubPathFeedback = Constants.StatsKeys.pathGood.rawValue
            }
            else if (clubPathAngle < lower) {
                feedback["clubPath"] = Constants.swingInToOutFeedback
                clubPathFeedback = Constants.swingInToOutFeedback
                feedbackKeys.clubPathFeedback = Constants.StatsKeys.pathInToOut.rawValue
            }
            else if (clubPathAngle > upper) {
                feedback["clubPath"] = Constants.swingOutToInFeedback
                clubPathFeedback = Constants.swingOutToInFeedback
                feedbackKeys.clubPathFeedback = Constants.StatsKeys.pathOutToIn.rawValue
            }
        }

        return feedback
    }

    /**
     * The band is relative to the model mean: with a factor b from Constants.clubfaceBounds, a
     * mean of 10 gives bounds 10(1 - b) and 10(1 + b), so the band widens as the mean grows.
     */
    private fun calculateClubFaceFeedback(swingResult: ProcessSwingResult, feedback: HashMap<String, Any>) : HashMap<String, Any> {
        if (clubfaceMean != null) {
            val mean = clubfaceMean!!
            val upper = mean * (1 + Constants.clubfaceBounds)
            val lower = mean * (1 - Constants.clubfaceBounds)
            val clubFaceAngle = swingResult.clubFace

            // Below the band is graded closed and above it open; both ends of the band count as
            // good.
            if (lower <= clubFaceAngle && clubFaceAngle <= upper) {
                feedback["clubface"] = Constants.goodClubfaceFeedback
                clubFaceFeedback = Constants.goodClubfaceFeedback
                feedbackKeys.clubFaceFeedback = Constants.StatsKeys.faceGood.rawValue
            }
            else if (clubFaceAngle < lower) {
                feedback["clubface"] = Constants.closedClubfaceFeedback
                clubFaceFeedback = Constants.closedClubfaceFeedback
                feedbackKeys.clubFaceFeedback = Constants.StatsKeys.faceClosed.rawValue
            }
            else if (clubFaceAngle > upper) {
                feedback["clubface"] = Constants.openClubfaceFeedback
                clubFaceFeedback = Constants.openClubfaceFeedback
                feedbackKeys.clubFaceFeedback = Constants.StatsKeys.faceOpen.rawValue
            }
        }

        return feedback
    }

    /**
     * Strictly below the lower bound is FAST and strictly above the upper is SLOW, so with bounds
     * 0.3 and 0.4 a value of 0.25 is FAST and 0.4 is GOOD; a null value leaves downSwingFeedback
     * at its earlier value.
     */
    private fun calculateDownSwingFeedback(
        swingResult: ProcessSwingResult,
        feedback: HashMap<String, Any>,
        downSwingLower: Double,
        downSwingUpper: Double
    ): HashMap<String, Any> {
        val downSwingResult = swingResult.tempo.downSwing
        if (downSwingResult != null) {
            if (downSwingResult < downSwingLower) {
                feedback["downSwing"] = FeedbackConstants.TempoResult.FAST
                downSwingFeedback = FeedbackConstants.TempoResult.FAST.rawValue
                feedbackKeys.downSwingFeedback = Constants.StatsKeys.tempoDownFast.rawValue
            } else if (downSwingResult > downSwingUpper) {
                feedback["downSwing"] = FeedbackConstants.TempoResult.SLOW
                downSwingFeedback = FeedbackConstants.TempoResult.SLOW.rawValue
                feedbackKeys.downSwingFeedback = Constants.StatsKeys.tempoDownSlow.rawValue
            } else {
                feedback["downSwing"] = FeedbackConstants.TempoResult.GOOD
                downSwingFeedback = FeedbackConstants.TempoResult.GOOD.rawValue
                feedbackKeys.downSwingFeedback = Constants.StatsKeys.tempoDownGood.rawValue
            }
        }

        return feedback
    }

    /**
     * Same grading as the down swing: below the lower bound is FAST, above the upper is SLOW, both
     * ends inclusive are GOOD; a null value adds nothing and keeps the earlier verdict in
     * backSwingFeedback.
     */
    private fun calculateBackSwingFeedback(
        swingResult: ProcessSwingResult,
        feedback: HashMap<String, Any>,
        backSwingLower: Double,
        backSwingUpper: Double
    ): HashMap<String, Any> {
        val backSwingResult = swingResult.tempo.backSwing
        if (backSwingResult != null) {
            if (backSwingResult < backSwingLower) {
                feedback["backSwing"] = FeedbackConstants.TempoResult.FAST
                backSwingFeedback = FeedbackConstants.TempoResult.FAST.rawValue
                feedbackKeys.backSwingFeedback = Constants.StatsKeys.tempoBackFast.rawValue
            } else if (backSwingResult > backSwingUpper) {
                feedback["backSwing"] = FeedbackConstants.TempoResult.SLOW
                backSwingFeedback = FeedbackConstants.TempoResult.SLOW.rawValue
                feedbackKeys.backSwingFeedback = Constants.StatsKeys.tempoBackSlow.rawValue
            } else {
                feedback["backSwing"] = FeedbackConstants.TempoResult.GOOD
                backSwingFeedback = FeedbackConstants.TempoResult.GOOD.rawValue
                feedbackKeys.backSwingFeedback = Constants.StatsKeys.tempoBackGood.rawValue
            }
        }

        return feedback
    }

    private fun calculateRatioFeedback(
        backSwingGoal: Double,
        downSwingGoal: Double,
        feedback: HashMap<String, Any>,
        swingResult: ProcessSwingResult
    ): HashMap<String, Any> {
        // For example goals 0.9 and 0.3 give an ideal ratio of 3.0; a zero down swing goal gives
        // an infinite or NaN Double, not an exception.
        val idealRatio = backSwingGoal / downSwingGoal
        val swingRatio = swingResult.tempo.ratio
        if (swingRatio != null) {
            // The ratio counts as good only when both tempo verdicts are GOOD; the measured ratio
            // is reported but not compared against the ratio bounds or the ideal.
            if (downSwingFeedback == FeedbackConstants.TempoResult.GOOD.rawValue &&
                backSwingFeedback == FeedbackConstants.TempoResult.GOOD.rawValue) {
                feedback["ratio"] = RatioResult(swingRatio, true, idealRatio)
                feedbackKeys.swingTempo = Constants.StatsKeys.tempoGood.rawValue
            }
            else {
                feedback["ratio"] = RatioResult(swingRatio, false, idealRatio)
                feedbackKeys.swingTempo = Constants.StatsKeys.tempoBad.rawValue
            }
        }

        return feedback
    }

    /**
     * Published under "ratio" with the measured ratio, the verdict and the ideal ratio from the
     * goals.
     */
    class RatioResult(var ratio: Double, var good: Boolean, var idealRatio: Double)

    /**
     * Extracts the wrist 16g sensor data from a stored swing and preprocesses it
     *
     * @param: swingDBData - the stored swing record
     *
     */
    @Throws(IOException:: class)
    fun preprocessData(swingDBData: HashMap<String, Any>): HashMap<String, Any> {
        /**
         * A missing or non-map "wrist" or "16g" entry throws IOException before any preprocessing.
         */
        val swingDataExists = swingDBData["wrist"] as? HashMap<*, *> ?: throw IOException("invalid data")
        val swingData = swingDataExists["16g"] as? HashMap<*, *> ?: throw IOException("Invalid 16G data")

        try {
            // Only an IOException is rewrapped; cast, index or number format failures from the
            // private overload propagate unchanged.
            return preprocessData(swingData as Map<String, Any>)
        }
        catch (e: IOException) {
            throw IOException("invalid data, cannot preprocess")
        }
    }

    /**
     * Back swing bounds come in as arguments and the rest from the fields; if any of the seven
     * fields is null nothing is written and no error is raised, and the tempo goals are not sent.
     */
    private fun updateModelDataInFirebase(backSwingLower: Double, backSwingUpper: Double, modelId: String)  {
        val downSwingLow = downSwingLower
        val ratioLow = ratioLower
        val downSwingHigh = downSwingUpper
        val ratioHigh = ratioUpper
        val clubPathHigh = clubPathUpper
        val clubPathLow = clubPathLower
        val cf = clubfaceMean

        if (downSwingLow == null || ratioLow == null || downSwingHigh == null || ratioHigh == null ||
            clubPathHigh == null || clubPathLow == null || cf == null) {
            return
        }
        try {
            dataRepository.updateModelData(backSwingLower, backSwingUpper, downSwingLow, downSwingHigh,
                ratioLow, ratioHigh, clubPathHigh, clubPathLow, cf, modelId)
        }
        catch (e: IOException) {
            Log.e("SwingProcessorError", e.localizedMessage!!)
        }
    }

    /**
     * The five lists can differ in length, since each key is filtered on its own.
     */
    class DataPointResults(var ratios: ArrayList<Double>,
                           var backSwings: ArrayList<Double>,
                           var downSwings: ArrayList<Double>,
                           var clubPathAngles: ArrayList<Double>,
                           var clubFaceAngles: ArrayList<Double>)

    /**
     * Only values that are already Double are kept, so a record whose "tempo" is the Int 3
     * contributes no ratio, and a record lacking a key simply adds nothing to that list.
     */
    private fun extractIndividualDataPoints(swingData: ArrayList<Map<String, Any>>) : DataPointResults {
        var ratios: ArrayList<Double> = arrayListOf()
        var backSwings: ArrayList<Double> = arrayListOf()
        var downSwings: ArrayList<Double> = arrayListOf()
        var clubPathAngles: ArrayList<Double> = arrayListOf()
        var clubFaceAngles: ArrayList<Double> = arrayListOf()

        for (i in swingData.indices) {
            val data = swingData[i]
            val backSwing = data["back_swing"]
            if (backSwing is Double) {
                backSwings.add(backSwing)
            }
            val downSwing = data["down_swing"]
            if (downSwing is Double) {
                downSwings.add(downSwing)
            }
            val ratio = data["tempo"]
            if (ratio is Double) {
                ratios.add(ratio)
            }
            val clubPathAngle = data["club_path_angle"]
            if (clubPathAngle is Double) {
                clubPathAngles.add(clubPathAngle)
            }
            val clubFaceAngle = data["clubface_gx_angle"]
            if (clubFaceAngle is Double) {
                clubFaceAngles.add(clubFaceAngle)
            }
        }

        return DataPointResults(ratios, backSwings, downSwings, clubPathAngles, clubFaceAngles)
    }

    class ClubPathBounds(var clubPathUpper: Double,
                         var clubPathLower: Double,
                         var reducedClubPathArray: ArrayList<Double>)


    /**
     * Builds the swing model from the recorded swings and updates the stored model
     */
    fun calculateSwingGoals(swingData: ArrayList<Map<String, Any>>, modelId: String) {
        /**
         * The club face goal is computed first, so a null goal returns before any model field
         * changes.
         */
        val dataPointResults = extractIndividualDataPoints(swingData)

        val clubfGoal = swingClubFace.calculateClubfaceGoal(dataPointResults.clubFaceAngles)
        if (clubfGoal == null) {
            Log.e("SwingProcessorError", "Failed to create club face model")
            return
        }
        clubfaceMean = clubfGoal

        /**
         * Each following step overwrites its fields at once; an exception partway leaves the model
         * half updated, with new path bounds but old tempo bounds, for example.
         */
        val clubPathBounds = swingClubPath.calculateClubPathBounds(dataPointResults.clubPathAngles,2,5)
        clubPathUpper = clubPathBounds.clubPathUpper
        clubPathLower = clubPathBounds.clubPathLower
        reducedClubPathAnglesArray = clubPathBounds.reducedClubPathArray

        val backSwingTempo = swingTempo.calculateTempoBounds(dataPointResults.backSwings)
        val backSwingBounds = BackSwingBounds(backSwingTempo.first, backSwingTempo.second)
        backSwingLower = backSwingBounds.backSwingLower
        backSwingUpper = backSwingBounds.backSwingUpper

        val downSwingTempo = swingTempo.calculateTempoBounds(dataPointResults.downSwings)
        val downSwingBounds = DownSwingBounds(downSwingTempo.first, downSwingTempo.second)
        downSwingLower = downSwingBounds.downSwingLower
        downSwingUpper = downSwingBounds.downSwingUpper

        // ratio bounds
        val swingRatioTempo = swingTempo.calculateTempoBounds(dataPointResults.ratios)
        val ratioBounds = RatioBounds(swingRatioTempo.first, swingRatioTempo.second)
        ratioLower = ratioBounds.ratioLower
        ratioUpper = ratioBounds.ratioUpper

        /**
         * Here the goals are the plain means of the model swings, e.g. back swings 0.8, 0.9 and
         * 1.0 give 0.9, while setSwingGoals and downloads use bound midpoints; reduce throws on an
         * empty list, after the bounds are already replaced.
         */
        backSwingGoal = dataPointResults.backSwings.reduce{ sum, num -> sum + num } / dataPointResults.backSwings.size
        downSwingGoal = dataPointResults.downSwings.reduce{ sum, num -> sum + num } / dataPointResults.downSwings.size

        /**
         * The stored model is updated under modelId with the bounds only; both goals stay in
         * memory.
         */
        updateModelDataInFirebase(backSwingBounds.backSwingLower, backSwingBounds.backSwingUpper, modelId)
    }

    /**
     * Same model-building steps as the modelId overload, but the result is written as new model
     * data tagged with the flight, modifier and landing zone, and didCreateModel is published
     * afterward.
     */
    fun calculateSwingGoals(swingData: ArrayList<Map<String, Any>>, club: String, flight: String, flightModifier: String, landingZone: String) {

        val dataPointResults = extractIndividualDataPoints(swingData)

        val clubfGoal = swingClubFace.calculateClubfaceGoal(dataPointResults.clubFaceAngles)
        if (clubfGoal == null) {
            Log.e("SwingProcessorError", "Failed to create club face model")
            return
        }
        clubfaceMean = clubfGoal

        val clubPathBounds = swingClubPath.calculateClubPathBounds(dataPointResults.clubPathAngles,2,5)
        clubPathUpper = clubPathBounds.clubPathUpper
        clubPathLower = clubPathBounds.clubPathLower
        reducedClubPathAnglesArray = clubPathBounds.reducedClubPathArray

        val backSwingTempo = swingTempo.calculateTempoBounds(dataPointResults.backSwings)
        val backSwingBounds = BackSwingBounds(backSwingTempo.first, backSwingTempo.second)
        backSwingLower = backSwingBounds.backSwingLower
        backSwingUpper = backSwingBounds.backSwingUpper

        val downSwingTempo = swingTempo.calculateTempoBounds(dataPointResults.downSwings)
        val downSwingBounds = DownSwingBounds(downSwingTempo.first, downSwingTempo.second)
        downSwingLower = downSwingBounds.downSwingLower
        downSwingUpper = downSwingBounds.downSwingUpper


        val swingRatioTempo = swingTempo.calculateTempoBounds(dataPointResults.ratios)
        val ratioBounds = RatioBounds(swingRatioTempo.first, swingRatioTempo.second)
        ratioLower = ratioBounds.ratioLower
        ratioUpper = ratioBounds.ratioUpper

        backSwingGoal = dataPointResults.backSwings.reduce{ sum, num -> sum + num } / dataPointResults.backSwings.size
        downSwingGoal = dataPointResults.downSwings.reduce{ sum, num -> sum + num } / dataPointResults.downSwings.size

        // Skips both writing and the didCreateModel event if any model field, including the
        // reduced path array, is still null.
        writeModelDataInFirebase(flight, flightModifier, club, landingZone)
    }


    /**
     * Plain holders that take the pair from calculateTempoBounds, first as lower and second as
     * upper.
     */
    class BackSwingBounds(var backSwingLower: Double, var backSwingUpper: Double)
    class DownSwingBounds(var downSwingLower: Double, var downSwingUpper: Double)
    class RatioBounds(var ratioLower: Double, var ratioUpper: Double)



    /**
     * Any null field returns at once, with no write and no event; an IOException from the write is
     * only logged and the didCreateModel event is still published.
     */
    private fun writeModelDataInFirebase(flight: String, flightModifier: String, club: String, landingZone: String) {

        val backSwingLow = backSwingLower ?: return
        val downSwingLow = downSwingLower ?: return
        val ratioLow = ratioLower ?: return
        val clubPathHigh = clubPathUpper ?: return
        val clubPathLow = clubPathLower ?: return
        val backSwingHigh = backSwingUpper ?: return
        val downSwingHigh = downSwingUpper ?: return
        val ratioHigh = ratioUpper ?: return
        val cf = clubfaceMean ?: return
        val clubPathArray = reducedClubPathAnglesArray ?: return

        try {
            dataRepository.writeModelData(backSwingLow, backSwingHigh, downSwingLow, downSwingHigh,
                ratioLow, ratioHigh, flight, flightModifier, landingZone, clubPathHigh, clubPathLow, cf,
                clubPathArray)
        }
        catch (e: IOException) {
            Log.e("SwingProcessorError", e.localizedMessage!!)
        }

        PublisherOwn.didCreateModel.onNext(Any())

    }

    // sets the model bounds and derives the tempo goals from them
    fun setSwingGoals(backSwingLower: Double, backSwingUpper: Double, downSwingLower: Double, downSwingUpper: Double,
                           ratioLower: Double, ratioUpper: Double, clubPathUpper: Double, clubPathLower: Double, clubfaceMean: Double) {

        // Unlike the download handler, this also replaces the club path bounds and club face mean,
        // but leaves reducedClubPathAnglesArray as it was.
        this.backSwingLower = backSwingLower
        this.backSwingUpper = backSwingUpper
        this.downSwingLower = downSwingLower
        this.downSwingUpper = downSwingUpper
        this.ratioLower = ratioLower
        this.ratioUpper = ratioUpper
        // Midpoint of the bounds, e.g. 0.8 and 1.0 give a goal of 0.9.
        backSwingGoal = (backSwingLower + backSwingUpper) / 2.0
        downSwingGoal = (downSwingLower + downSwingUpper) / 2.0
        this.clubPathUpper = clubPathUpper
        this.clubPathLower = clubPathLower
        this.clubfaceMean = clubfaceMean
    }

    /**
     * Returns the live instance, so a caller holding it sees the keys change as later swings are
     * graded.
     */
    fun getSwingFeedback(): SwingFeedbackDataBaseKeys {
        return feedbackKeys
    }

    // Model Disposable Functions
    private fun onModelDownloadDidSucceed(userInfo: Map<String, Any>?) {
        // All six tempo bounds must be present as Double, or none are applied. The goals become
        // the midpoints of the new bounds, as in setSwingGoals; club path and face values are
        // untouched.
        if (userInfo != null) {
            // A value stored as any other type, such as the Int 1 instead of 1.0, becomes null
            // here and cancels the whole update.
            val backSwingLowerTest = userInfo["backSwingLower"] as? Double
            val backSwingUpperTest = userInfo["backSwingUpper"] as? Double
            val downSwingLowerTest = userInfo["downSwingLower"] as? Double
            val downSwingUpperTest = userInfo["downSwingUpper"] as? Double
            val ratioLowerTest = userInfo["ratioLower"] as? Double
            val ratioUpperTest = userInfo["ratioUpper"] as? Double

            // A partial payload changes nothing, so the previous model stays fully in effect.
            if (backSwingLowerTest == null || backSwingUpperTest == null || downSwingLowerTest == null ||
                downSwingUpperTest == null || ratioUpperTest == null || ratioLowerTest == null) {
                return
            }


            backSwingLower = backSwingLowerTest
            backSwingUpper = backSwingUpperTest
            downSwingLower = downSwingLowerTest
            downSwingUpper = downSwingUpperTest
            this.ratioLower = ratioLowerTest
            this.ratioUpper = ratioUpperTest
            backSwingGoal = (backSwingLowerTest + backSwingUpperTest) / 2.0
            downSwingGoal = (downSwingLowerTest + downSwingUpperTest) / 2.0
        }
    }
}
