/*
 * Loads a user's profile, models and sessions from a DataRepository and turns each raw key-value
 * map into typed UserStats, ModelStats and SessionStats, alongside formatting and arithmetic
 * helpers for showing them. Calling getFirestoreData starts three independent coroutines on
 * Dispatchers.Default, and each one fetches, converts and stores its result in one of three
 * nullable fields. Models and sessions are then filtered down to those with enough swings.
 * Whichever fetch finishes and finds the other two fields already set posts true to
 * calcDataFetched, which is the signal that callers should wait for before reading the fields.
 */
package com.privaria.golfer.statistics

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.privaria.golfer.repository.DataRepository
import com.privaria.golfer.utils.Constants
import com.google.firebase.Timestamp
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.async

/**
 * Holds the last fetched results in three fields that are null until their fetch completes and
 * again after clearFetchedData, so readers must null-check them.
 */
class StatCalculator (var firestoreService: DataRepository) {
    /**
     * Models left after removeModelsUnderSwingThreshold; written only from the model coroutine.
     */
    var modelStats:ArrayList<ModelStats>? = null
        private set
    /**
     * Sessions left after removeSessionsWithMissingData; written only from the session coroutine.
     */
    var sessionStats:ArrayList<SessionStats>? = null
        private set
    /**
     * Profile-level totals; stays null if getUserData returns null.
     */
    var userStats: UserStats? = null
        private set
    /**
     * Posted with postValue because the writers run on Dispatchers.Default, not the main thread;
     * it is only ever set to true here.
     */
    private val _calcDataFetched = MutableLiveData<Boolean>()
    val calcDataFetched: LiveData<Boolean> = _calcDataFetched

    /**
     * Read once at construction from the repository, so it does not follow later changes to
     * contextForLogEvents.
     */
    var context = firestoreService.contextForLogEvents
    /**
     * The scope has no dispatcher of its own; each launch below picks Dispatchers.Default
     * explicitly.
     */
    private val scope = CoroutineScope(Job())

    /**
     * The three setup calls only launch coroutines and return at once, so this returns before any
     * data arrives and the fetches may complete in any order.
     */
    fun getFirestoreData() {
        /**
         * Fetches the user, model and session data for the logged in user
         * and builds the stats objects from it.
         */

        setupUserDataFirestoreListener()
        setupModelDataFirestoreListener()
        setupSessionDataFirestoreListener()
    }

    /**
     * Resets only the three result fields; calcDataFetched keeps whatever value it last held.
     */
    fun clearFetchedData(){
        userStats = null
        modelStats = null
        sessionStats = null
    }

    /**
     * If the repository returns null, nothing is assigned and this coroutine never posts
     * readiness.
     */
    private fun setupUserDataFirestoreListener(){
        /**
         * Fetches the user data from the repository and builds the user stats from it
         */

        scope.launch(Dispatchers.Default){
            // The repository call runs in a child coroutine and is awaited at once, so the steps
            // after it run strictly after the result is in.
            val deferred = async {
                firestoreService.getUserData()
            }
            val response = deferred.await()
            //Take the returned data and transform it to match the user stats object
            response?.let {
                // Feedback counters sit in a nested map; if that entry is missing or is not a
                // HashMap, every FeedbackStats field below becomes null.
                val feedbackStatsPath = response[FeedbackStatsPathKeys.userFeedbackStats.value] as? HashMap<String, Any>
                // Each counter is read as Long, because Firestore returns whole numbers as Long,
                // then narrowed to Int; a missing key or a value of another type gives null rather
                // than throwing.
                val feedbackStats = FeedbackStats(
                    backSwingFast = (feedbackStatsPath?.get(FeedbackStatsKeys.backSwingFast.value) as? Long)?.toInt(),
                    backSwingSlow = (feedbackStatsPath?.get(FeedbackStatsKeys.backSwingSlow.value) as? Long)?.toInt(),
                    backSwingGood = (feedbackStatsPath?.get(FeedbackStatsKeys.backSwingGood.value) as? Long)?.toInt(),
                    downSwingFast = (feedbackStatsPath?.get(FeedbackStatsKeys.downSwingFast.value) as? Long)?.toInt(),
                    downSwingSlow = (feedbackStatsPath?.get(FeedbackStatsKeys.downSwingSlow.value) as? Long)?.toInt(),
                    downSwingGood = (feedbackStatsPath?.get(FeedbackStatsKeys.downSwingGood.value) as? Long)?.toInt(),
                    clubFaceClose = (feedbackStatsPath?.get(FeedbackStatsKeys.clubFaceClose.value) as? Long)?.toInt(),
                    clubFaceOpen = (feedbackStatsPath?.get(FeedbackStatsKeys.clubFaceOpen.value) as? Long)?.toInt(),
                    clubFaceGood = (feedbackStatsPath?.get(FeedbackStatsKeys.clubFaceGood.value) as? Long)?.toInt(),
                    clubPathSwingInToOut = (feedbackStatsPath?.get(FeedbackStatsKeys.clubPathSwingInToOut.value) as? Long)?.toInt(),
                    clubPathSwingOutToIn = (feedbackStatsPath?.get(FeedbackStatsKeys.clubPathSwingOutToIn.value) as? Long)?.toInt(),
                    clubPathGood = (feedbackStatsPath?.get(FeedbackStatsKeys.clubPathGood.value) as? Long)?.toInt(),
                    tempoBad = (feedbackStatsPath?.get(FeedbackStatsKeys.tempoBad.value) as? Long)?.toInt(),
                    tempoGood = (feedbackStatsPath?.get(FeedbackStatsKeys.tempoGood.value) as? Long)?.toInt(),
                    goodSwingCount = (feedbackStatsPath?.get(FeedbackStatsKeys.goodSwingCount.value) as? Long)?.toInt(),
                    greatSwingCount = (feedbackStatsPath?.get(FeedbackStatsKeys.greatSwingCount.value) as? Long)?.toInt(),
                    perfectSwingCount = (feedbackStatsPath?.get(FeedbackStatsKeys.perfectSwingCount.value) as? Long)?.toInt(),
                    swingCount = (feedbackStatsPath?.get(FeedbackStatsKeys.swingCount.value) as? Long)?.toInt(),
                    perfectTempoCount = (feedbackStatsPath?.get(FeedbackStatsKeys.perfectTempoCount.value) as? Long)?.toInt()
                )

                // Per-club entries follow the same Long-to-Int rule, so a club with no stored
                // value reads as null, not zero.
                userStats = UserStats(
                    feedbackStats = feedbackStats,
                    iron1 = (response[UserStatsKeys.iron1.value] as? Long)?.toInt(),
                    iron2 = (response[UserStatsKeys.iron2.value] as? Long)?.toInt(),
                    iron3 = (response[UserStatsKeys.iron3.value] as? Long)?.toInt(),
                    iron4 = (response[UserStatsKeys.iron4.value] as? Long)?.toInt(),
                    iron5 = (response[UserStatsKeys.iron5.value] as? Long)?.toInt(),
                    iron6 = (response[UserStatsKeys.iron6.value] as? Long)?.toInt(),
                    iron7 = (response[UserStatsKeys.iron7.value] as? Long)?.toInt(),
                    iron8 = (response[UserStatsKeys.iron8.value] as? Long)?.toInt(),
                    iron9 = (response[UserStatsKeys.iron9.value] as? Long)?.toInt(),
                    driver = (response[UserStatsKeys.driver.value] as? Long)?.toInt(),
                    wood2 = (response[UserStatsKeys.wood2.value] as? Long)?.toInt(),
                    wood3 = (response[UserStatsKeys.wood3.value] as? Long)?.toInt(),
                    wood4 = (response[UserStatsKeys.wood4.value] as? Long)?.toInt(),
                    wood5 = (response[UserStatsKeys.wood5.value] as? Long)?.toInt(),
                    wood7 = (response[UserStatsKeys.wood7.value] as? Long)?.toInt(),
                    wood9 = (response[UserStatsKeys.wood9.value] as? Long)?.toInt(),
                    wood11 = (response[UserStatsKeys.wood11.value] as? Long)?.toInt(),
                    hybrid2 = (response[UserStatsKeys.hybrid2.value] as? Long)?.toInt(),
                    hybrid3 = (response[UserStatsKeys.hybrid3.value] as? Long)?.toInt(),
                    hybrid4 = (response[UserStatsKeys.hybrid4.value] as? Long)?.toInt(),
                    hybrid5 = (response[UserStatsKeys.hybrid5.value] as? Long)?.toInt(),
                    hybrid6 = (response[UserStatsKeys.hybrid6.value] as? Long)?.toInt(),
                    hybrid7 = (response[UserStatsKeys.hybrid7.value] as? Long)?.toInt(),
                    pw = (response[UserStatsKeys.pw.value] as? Long)?.toInt(),
                    fifty = (response[UserStatsKeys.fifty.value] as? Long)?.toInt(),
                    fiftyTwo = (response[UserStatsKeys.fiftyTwo.value] as? Long)?.toInt(),
                    fiftyFour = (response[UserStatsKeys.fiftyFour.value] as? Long)?.toInt(),
                    fiftySix = (response[UserStatsKeys.fiftySix.value] as? Long)?.toInt(),
                    fiftyEight = (response[UserStatsKeys.fiftyEight.value] as? Long)?.toInt(),
                    sixty = (response[UserStatsKeys.sixty.value] as? Long)?.toInt(),
                    sixtyTwo = (response[UserStatsKeys.sixtyTwo.value] as? Long)?.toInt(),
                    sixtyFour = (response[UserStatsKeys.sixtyFour.value] as? Long)?.toInt(),
                    swingCount= (response[UserStatsKeys.swingCount.value] as? Long)?.toInt(),
                )

                // Only the last of the three fetches to finish sees both other fields set and
                // posts; checking afterwards means all three fields are in place when true is
                // posted.
                if (modelStats != null && sessionStats != null){
                    _calcDataFetched.postValue(true)//posts that all data has been received
                }
            }
        }
    }

    /**
     * Builds one ModelStats per raw map returned by getUserModels; a null response leaves
     * modelStats null and skips the readiness check.
     */
    private fun setupModelDataFirestoreListener(){
        /**
         * Fetches the user's models from the repository and builds the model stats from them
         */

        scope.launch(Dispatchers.Default){
            val deferred = async {
                firestoreService.getUserModels()
            }
            val response = deferred.await()
            //Take the returned data and transform it to match the model stats object
            response?.let {
                val modelStatsRawArray = response
                val modelStatsToSaveToArray = arrayListOf<ModelStats>()

                // An empty response still yields an empty list, which counts as fetched for the
                // readiness check.
                for (modelStatsRaw in modelStatsRawArray) {
                    val feedbackStatsPath = modelStatsRaw[FeedbackStatsPathKeys.modelFeedbackStats.value] as? HashMap<String, Any>

                    val feedbackStats = FeedbackStats(
                        backSwingFast = (feedbackStatsPath?.get(FeedbackStatsKeys.backSwingFast.value) as? Long)?.toInt(),
                        backSwingSlow = (feedbackStatsPath?.get(FeedbackStatsKeys.backSwingSlow.value) as? Long)?.toInt(),
                        backSwingGood = (feedbackStatsPath?.get(FeedbackStatsKeys.backSwingGood.value) as? Long)?.toInt(),
                        downSwingFast = (feedbackStatsPath?.get(FeedbackStatsKeys.downSwingFast.value) as? Long)?.toInt(),
                        downSwingSlow = (feedbackStatsPath?.get(FeedbackStatsKeys.downSwingSlow.value) as? Long)?.toInt(),
                        downSwingGood = (feedbackStatsPath?.get(FeedbackStatsKeys.downSwingGood.value) as? Long)?.toInt(),
                        clubFaceClose = (feedbackStatsPath?.get(FeedbackStatsKeys.clubFaceClose.value) as? Long)?.toInt(),
                        clubFaceOpen = (feedbackStatsPath?.get(FeedbackStatsKeys.clubFaceOpen.value) as? Long)?.toInt(),
                        clubFaceGood = (feedbackStatsPath?.get(FeedbackStatsKeys.clubFaceGood.value) as? Long)?.toInt(),
                        clubPathSwingInToOut = (feedbackStatsPath?.get(FeedbackStatsKeys.clubPathSwingInToOut.value) as? Long)?.toInt(),
                        clubPathSwingOutToIn = (feedbackStatsPath?.get(FeedbackStatsKeys.clubPathSwingOutToIn.value) as? Long)?.toInt(),
                        clubPathGood = (feedbackStatsPath?.get(FeedbackStatsKeys.clubPathGood.value) as? Long)?.toInt(),
                        tempoBad = (feedbackStatsPath?.get(FeedbackStatsKeys.tempoBad.value) as? Long)?.toInt(),
                        tempoGood = (feedbackStatsPath?.get(FeedbackStatsKeys.tempoGood.value) as? Long)?.toInt(),
                        goodSwingCount = (feedbackStatsPath?.get(FeedbackStatsKeys.goodSwingCount.value) as? Long)?.toInt(),
                        greatSwingCount = (feedbackStatsPath?.get(FeedbackStatsKeys.greatSwingCount.value) as? Long)?.toInt(),
                        perfectSwingCount = (feedbackStatsPath?.get(FeedbackStatsKeys.perfectSwingCount.value) as? Long)?.toInt(),
                        swingCount = (feedbackStatsPath?.get(FeedbackStatsKeys.swingCount.value) as? Long)?.toInt(),
                        perfectTempoCount = (feedbackStatsPath?.get(FeedbackStatsKeys.perfectTempoCount.value) as? Long)?.toInt()
                    )
                    // Bounds and ratios are cast to Double, so a value that Firestore returns as
                    // Long (a stored whole number) reads as null here; strings, Timestamp and
                    // Booleans likewise become null on a type mismatch.
                    modelStatsToSaveToArray.add(
                        ModelStats(
                            feedbackStats = feedbackStats,
                            backSwingL = modelStatsRaw[ModelStatsKeys.backSwingLower.value] as? Double,
                            backSwingU = modelStatsRaw[ModelStatsKeys.backSwingUpper.value] as? Double,
                            downSwingL = modelStatsRaw[ModelStatsKeys.downSwingLower.value] as? Double,
                            downSwingU = modelStatsRaw[ModelStatsKeys.downSwingUpper.value] as? Double,
                            clubType = modelStatsRaw[ModelStatsKeys.club.value] as? String,
                            rL = modelStatsRaw[ModelStatsKeys.ratioLower.value] as? Double,
                            rU = modelStatsRaw[ModelStatsKeys.ratioUpper.value] as? Double,
                            modelName = modelStatsRaw[ModelStatsKeys.modelName.value] as? String,
                            id = modelStatsRaw[ModelStatsKeys.id.value] as? String,
                            time = modelStatsRaw[ModelStatsKeys.timestamp.value] as? Timestamp,
                            fl = modelStatsRaw[ModelStatsKeys.flight.value] as? String,
                            flM = modelStatsRaw[ModelStatsKeys.flightModifier.value] as? String,
                            landingZone = modelStatsRaw[ModelStatsKeys.landingZone.value] as? String,
                            easyModeBool = modelStatsRaw[ModelStatsKeys.easyMode.value] as? Boolean,
                            advancedModeBool = modelStatsRaw[ModelStatsKeys.advancedMode.value] as? Boolean
                        )
                    )
                }
                // The filter runs after assignment and before the readiness check, so a posted
                // true always follows an already filtered list.
                modelStats = modelStatsToSaveToArray
                removeModelsUnderSwingThreshold()
                if (userStats != null && sessionStats != null){
                    _calcDataFetched.postValue(true)//posts that all data has been received
                }
            }
        }
    }

    /**
     * Removes in place from the stored list; with modelStats null this does nothing.
     */
    private fun removeModelsUnderSwingThreshold(){
        // A model is kept only with at least Constants.requiredSwingsForStats swings.
        modelStats?.removeAll { it.feedbackStats.swingCount < Constants.requiredSwingsForStats}
    }

    /**
     * Mirrors the model fetch for sessions: convert every raw map, store the list, filter it, then
     * check whether the other two fields are ready.
     */
    private fun setupSessionDataFirestoreListener(){
        /**
         * Fetches the user's sessions from the repository and builds the session stats from them
         */

        scope.launch(Dispatchers.Default){
            val deferred = async {
                firestoreService.getUserSessions()
            }
            val response = deferred.await()
            //Take the returned data and transform it to match the session stats object
            response?.let {
                val sessionStatsRawArray = response
                val sessionStatsToSaveToArray = arrayListOf<SessionStats>()

                for (sessionStatsRaw in sessionStatsRawArray) {
                    val feedbackStatsPath = sessionStatsRaw[FeedbackStatsPathKeys.sessionFeedbackStats.value] as? HashMap<String, Any>

                    val feedbackStats = FeedbackStats(
                        backSwingFast = (feedbackStatsPath?.get(FeedbackStatsKeys.backSwingFast.value) as? Long)?.toInt(),
                        backSwingSlow = (feedbackStatsPath?.get(FeedbackStatsKeys.backSwingSlow.value) as? Long)?.toInt(),
                        backSwingGood = (feedbackStatsPath?.get(FeedbackStatsKeys.backSwingGood.value) as? Long)?.toInt(),
                        downSwingFast = (feedbackStatsPath?.get(FeedbackStatsKeys.downSwingFast.value) as? Long)?.toInt(),
                        downSwingSlow = (feedbackStatsPath?.get(FeedbackStatsKeys.downSwingSlow.value) as? Long)?.toInt(),
                        downSwingGood = (feedbackStatsPath?.get(FeedbackStatsKeys.downSwingGood.value) as? Long)?.toInt(),
                        clubFaceClose = (feedbackStatsPath?.get(FeedbackStatsKeys.clubFaceClose.value) as? Long)?.toInt(),
                        clubFaceOpen = (feedbackStatsPath?.get(FeedbackStatsKeys.clubFaceOpen.value) as? Long)?.toInt(),
                        clubFaceGood = (feedbackStatsPath?.get(FeedbackStatsKeys.clubFaceGood.value) as? Long)?.toInt(),
                        clubPathSwingInToOut = (feedbackStatsPath?.get(FeedbackStatsKeys.clubPathSwingInToOut.value) as? Long)?.toInt(),
                        clubPathSwingOutToIn = (feedbackStatsPath?.get(FeedbackStatsKeys.clubPathSwingOutToIn.value) as? Long)?.toInt(),
                        clubPathGood = (feedbackStatsPath?.get(FeedbackStatsKeys.clubPathGood.value) as? Long)?.toInt(),
                        tempoBad = (feedbackStatsPath?.get(FeedbackStatsKeys.tempoBad.value) as? Long)?.toInt(),
                        tempoGood = (feedbackStatsPath?.get(FeedbackStatsKeys.tempoGood.value) as? Long)?.toInt(),
                        goodSwingCount = (feedbackStatsPath?.get(FeedbackStatsKeys.goodSwingCount.value) as? Long)?.toInt(),
                        greatSwingCount = (feedbackStatsPath?.get(FeedbackStatsKeys.greatSwingCount.value) as? Long)?.toInt(),
                        perfectSwingCount = (feedbackStatsPath?.get(FeedbackStatsKeys.perfectSwingCount.value) as? Long)?.toInt(),
                        swingCount = (feedbackStatsPath?.get(FeedbackStatsKeys.swingCount.value) as? Long)?.toInt(),
                        perfectTempoCount = (feedbackStatsPath?.get(FeedbackStatsKeys.perfectTempoCount.value) as? Long)?.toInt()
                    )
                    // The backswing and downswing lists are cast to ArrayList<Double> without
                    // checking their elements, so a list holding other number types passes the
                    // cast and fails only when an element is read as Double.
                    sessionStatsToSaveToArray.add(
                        SessionStats(
                            feedbackStats = feedbackStats,
                            sessionEndTimestamp = sessionStatsRaw[SessionStatsKeys.endSessionTimestamp.value] as? Timestamp,
                            modelID = sessionStatsRaw[SessionStatsKeys.modelID.value] as? String,
                            date = sessionStatsRaw[SessionStatsKeys.date.value] as? Timestamp,
                            swingBackswingArray = sessionStatsRaw[SessionStatsKeys.backswingList.value] as? ArrayList<Double>,
                            swingDownswingArray = sessionStatsRaw[SessionStatsKeys.downswingList.value] as? ArrayList<Double>
                        )
                    )
                }
                // Stored before filtering, and the filter runs before the readiness check, for the
                // same reason as in the model fetch.
                sessionStats = sessionStatsToSaveToArray
                removeSessionsWithMissingData()
                // Needs both userStats and modelStats set, so a session fetch that finishes last
                // is the one that posts.
                if (userStats != null && modelStats != null){
                    _calcDataFetched.postValue(true)//posts that all data has been received
                }
            }
        }
    }

    /**
     * Sessions are dropped when their swing count is under Constants.requiredSwingsForStats or
     * their modelID is the empty string.
     */
    private fun removeSessionsWithMissingData(){
        // Besides the cases in the doc comment, a session is also dropped when its end timestamp
        // or date equals Timestamp.now(), which is taken afresh for each of the two comparisons.
        sessionStats?.removeAll {
            it.sessionEndTimestamp == getTimeStampFromNow() ||
                    it.date == getTimeStampFromNow() ||
                    it.feedbackStats.swingCount < Constants.requiredSwingsForStats ||
                    it.modelID == ""
        }
    }

    /**
     * Uses the device's default locale and time zone; hh is a 12-hour clock with no AM/PM marker,
     * so a session at 14:05 prints its time as 02:05.
     */
    fun convertTimestampToMonthAndClockTime(sessionTimestamp: Timestamp):String{
        /**
         * Takes a Firestore TimeStamp and converts it to a string in the format
         * MMM dd hh:mm
         */
        val dateFormat = SimpleDateFormat("MMM dd hh:mm")
        return dateFormat.format(sessionTimestamp.toDate())
    }

    /**
     * Same 12-hour hh field with no AM/PM, so 02:05 and 14:05 both print as 02:05.
     */
    fun convertTimestampToClockTime(sessionTimestamp: Timestamp):String{
        /**
         * Takes a Firestore TimeStamp and converts it to a string in the format
         * hh:mm
         */
        val dateFormat = SimpleDateFormat("hh:mm")
        return dateFormat.format(sessionTimestamp.toDate())
    }

    /**
     * Unlike the two methods above, this uses HH, a 24-hour clock, so 14:05 prints as 14:05; both
     * parts are formatted from the same Date, so they always describe one instant.
     */
    fun convertTimestampToCalendarTime(timestamp: Timestamp): String{
        /**
         * Takes a Firestore TimeStamp and converts it to a string in the format
         * MM/dd/yyyy at HH:mm
         */
        val date = timestamp.toDate()
        val dateFormat = SimpleDateFormat("MM/dd/yyyy")
        val timeFormat = SimpleDateFormat("HH:mm")
        return "${dateFormat.format(date)} at ${timeFormat.format(date)}"
    }

    /**
     * Fixed Locale.US and a fixed-width, most-significant-first pattern give a 14-digit string
     * whose text order matches time order; the time zone is still the device default.
     */
    fun convertTimestampToDate(timestamp: Timestamp):String{
        var df: DateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
        return df.format(timestamp.toDate())
    }

    /**
     * Guards division by zero by returning 0 when total is 0.
     */
    fun calculatePercentage(value: Int, total: Int):Int {
        if (total == 0){
            return 0
        }
        else{
            // Divides as Double, then rounds to the nearest whole percent: 1 of 3 gives 33.33,
            // which becomes 33, and 2 of 3 gives 66.67, which becomes 67. A value larger than
            // total gives more than 100.
            return ((value.toDouble() / total) * 100).roundToInt()
        }
    }

    /**
     * Returns the id of the first model whose name matches, so with duplicate names the earlier
     * one in the list wins; it returns the empty string when nothing matches or modelStats is
     * null.
     */
    fun getModelIDFromName(modelName: String):String{
        modelStats?.forEach{
            if (it.name == modelName)
                // forEach is inline, so this return leaves getModelIDFromName itself, not just the
                // lambda.
                return it.id
        }
        return ""
    }

    /**
     * Sorts a copy, so the caller's list keeps its order. The data must not be empty: first, last
     * and the index lookup all throw on an empty list.
     */
    fun calcPercentileValue(percentile: Percentile, data: ArrayList<Double>):Double{
        val sortedData = data.toMutableList()
        sortedData.sort()
        // Percentile.bottom and Percentile.top skip the index math and return the minimum and
        // maximum directly.
        if (percentile == Percentile.bottom) return sortedData.first()
        if (percentile == Percentile.top) return sortedData.last()
        // The index is size times percent over 100, truncated toward zero: 10 values at 25 percent
        // give 2.5, then index 2, the third smallest. The percent must stay below 100 for the
        // index to fall inside the list.
        val percentileIndex = (data.size * (percentile.percent/100.0)).toInt()
        return sortedData[percentileIndex]
    }

    /**
     * Current time as a Firestore Timestamp; removeSessionsWithMissingData compares session
     * timestamps against it.
     */
    fun getTimeStampFromNow(): Timestamp {
        return Timestamp.now()
    }
}
