/*
 * Holds the app's shared key strings, feedback texts, formatters and tuning numbers in one place,
 * with nested enums that map each symbolic key to the raw string that is written or read. The
 * mutable values are companion-object vars, so any assignment at runtime changes the value for
 * every reader in the process. The companion initializes once, when the class is first touched,
 * and that includes the Bluetooth permission choice, which reads the device's SDK level at that
 * moment. SwingStatus holds the only logic: it compares a swing count against requiredSwingCount.
 */
package com.privaria.golfer.utils

import android.Manifest
import android.os.Build
import com.privaria.golfer.R
import com.privaria.golfer.sensors.DataPacket
import com.github.mikephil.charting.formatter.PercentFormatter
import com.github.mikephil.charting.formatter.ValueFormatter
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Instances carry no state; callers use the nested enums and the companion members directly.
 */
class Constants {
    /**
     * Each constant's rawValue is the string used as a key. rawValue is a var, so reassigning it
     * changes the key for every later user of that constant.
     */
    enum class SwingFeedbackKeys(var rawValue: String) {
        backSwingFeedBack("back_swing_feedback"),
        downSwingFeedBack("down_swing_feedback"),
        clubFaceFeedback("club_face_feedback"),
        clubPathFeedback("club_path_feedback"),
        tempoFeedback("tempo_feedback")
    }

    /**
     * Several constant names differ from their stored strings, e.g. sessionEndTime maps to
     * "session_end_timestamp" and model maps to "name", so match persisted data against rawValue,
     * not the enum name. The singular "session_" and plural "sessions_" keys are separate entries
     * and cannot stand in for each other.
     */
    enum class StatsKeys(var rawValue: String) {
        id("id"),
        timestamp("timestamp"),
        date("date"),
        highestSessionConsistency("highest_session_consistency"),
        highestTrainingConsistency("highest_training_consistency"),
        sessionEndTime("session_end_timestamp"),
        consistency("consistency"),
        totalBallsHit("total_balls_hit"),
        averageHandSpeed("average_hand_speed"),
        topHandSpeed("top_hand_speed"),
        topOverallFeedback("top_overall_feedback"),
        topClubfaceFeedback("top_clubface_feedback"),
        topClubPathFeedback("top_club_path_feedback"),
        topTempoFeedback("top_tempo_feedback"),
        averageSessionDownSwingTime("average_session_downswing_time"),
        sessionUpperBoundDownswingTime("session_upper_bound_downswing_time"),
        sessionLowerBoundDownswingTime("session_lower_bound_downswing_time"),
        averageSessionBackswingTime("average_session_backswing_time"),
        sessionUpperBoundBackswingTime("session_upper_bound_backswing_time"),
        sessionLowerBoundBackswingTime("session_lower_bound_backswing_time"),
        sessionFeedbackMap("session_feedback_stats"),
        modelName("model_name"),
        backswingTimes("back_swing_list"),
        downswingTimes("down_swing_list"),
        averageSessionsDownswingTime("average_sessions_downswing_time"),
        sessionsUpperBoundDownswingTime("sessions_upper_bound_downswing_time"),
        sessionsLowerBoundDownswingTime("sessions_lower_bound_downswing_time"),
        averageSessionsBackswingTime("average_sessions_backswing_time"),
        sessionsUpperBoundBackswingTime("sessions_upper_bound_backswing_time"),
        sessionsLowerBoundBackswingTime("sessions_lower_bound_backswing_time"),
        modelFeedbackMap("model_feedback_stats"),
        model("name"), account("account"), tempoBackSlow("back_swing_slow"), tempoBackGood("back_swing_good"),
        tempoBackFast("back_swing_fast"), tempoDownFast("down_swing_fast"), tempoDownGood("down_swing_good"),
        tempoDownSlow("down_swing_slow"), faceClosed("club_face_close"), faceGood("club_face_good"),
        faceOpen("club_face_open"), pathOutToIn("club_path_swing_out_to_in"), pathGood("club_path_good"),
        pathInToOut("club_path_swing_in_to_out"), swingCount("swing_count"), userFeedbackMap("user_feedback_stats"),
        tempoGood("tempo_good"), tempoBad("tempo_bad"), goodSwingCount("good_swing_count"),
        greatSwingCount("great_swing_count"), perfectSwingCount("perfect_swing_count"), perfectTempoCount("perfect_tempo_count")
    }

    /**
     * Raw values here are camelCase strings, unlike the snake_case keys in the other enums.
     */
    enum class ActionKey(var rawValue: String) {
        ACTION("action"),
        TRAININGWRITE("trainingWrite"),
        FEEDBACKWRITE("feedbackWrite"),
        ATTACHLABELS("attachLabels"),
        ADDSWINGTOMODEL("addSwingToModel"),
        VALIDATEFEEDBACK("validateFeedback")
    }

    /**
     * The GOOD and PERFECT entries have their own keys, separate from the plain TEMPO, BACKSWING
     * and similar entries, so each flag is stored under its own name.
     */
    enum class ClutchModeFirebaseKeys(var rawValue: String) {
        MODEL("model"), CLUB("club"), TEMPO("tempo"), BACKSWING("backswing"),
        DOWNSWING("downswing"), CLUBFACE("face"), CLUBPATH("path"), GOODTEMPO("good_tempo"),
        GOODBAKCSWING("good_backswing"), GOODDOWNSWING("good_downswing"), GOODFACE("good_face"),
        GOODPATH("good_path"), PERFECTTEMPO("perfect_tempo"), PERFECTSWING("perfect_swing"),
        GREATSWING("great_swing"), GOODSWING("good_swing"), SWINGINDEX("swing_index"),
        SCORE("score")
    }

    enum class Handedness(var rawValue: String)  {
        UNKNOWN("unknown"), LEFT("left"), RIGHT("right")
    }

    companion object {
        /**
         * displayNameRes holds a string resource id. COMPLETED points at an empty string resource,
         * so a finished status renders as blank text while IN_PROGRESS shows a label.
         */
        enum class SwingStatus(var displayNameRes: Int) {
            IN_PROGRESS(R.string.in_progress),
            COMPLETED(R.string.empty_string);
            companion object {
                /**
                 * A null count is treated as 0. With requiredSwingCount at 10, a count of 9 or
                 * null gives IN_PROGRESS and 10 or more gives COMPLETED. The threshold is a var
                 * read on each call, so changing it reclassifies existing counts.
                 */
                fun getStatus(swingsCount: Int?): SwingStatus {
                    return if ((swingsCount ?: 0) >= requiredSwingCount) COMPLETED else IN_PROGRESS
                }
            }
        }

        /**
         * On Android 12 (API 31, VERSION_CODES.S) and later, scanning needs BLUETOOTH_SCAN.
         * Earlier versions require fine location for Bluetooth scans, so that permission string is
         * used instead. The choice is fixed when the companion initializes.
         */
        var BLUETOOTH_SCANNING_PERM_STR = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_SCAN
        } else {
            Manifest.permission.ACCESS_FINE_LOCATION
        }

        const val NA: String = "na"
        const val maxConnectedSensors: Int = 2
        /**
         * Uses the same SDK split as the scan permission, giving BLUETOOTH_CONNECT on API 31 and
         * up and fine location below it.
         */
        var BLUETOOTH_CONNECTION_PERM_STR = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_CONNECT
        } else {
            Manifest.permission.ACCESS_FINE_LOCATION
        }

        const val LOCATION_PERM_STR:String = Manifest.permission.ACCESS_FINE_LOCATION
        /**
         * SwingStatus.getStatus reads this as the count at which a status becomes COMPLETED.
         */
        var requiredSwingCount: Int = 10

        /**
         * Display strings for swing feedback. They are vars, so assigning new text here changes
         * what every later reader shows.
         */
        var goodClubpathFeedback: String = "Good Swing Path"
        var swingInToOutFeedback: String = "Swing In to Out"
        var swingOutToInFeedback: String = "Swing Out to In"
        var goodClubfaceFeedback: String = "Good Clubface"
        var closedClubfaceFeedback: String = "Close your Clubface"
        var openClubfaceFeedback: String = "Open your Clubface"
        var goodTempoFeedback: String = "Great Tempo!"
        var badTempoFeedback: String = "Bad Tempo"
        var goodDownswingFeedback: String = "Great downswing"
        var goodBackswingFeedback: String = "Great backswing"
        var slowBackswingTempoFeedback: String = "Slow down your backswing"
        var fastBackswingTempoFeedback: String = "Speed up your backswing"
        var slowDownswingTempoFeedback: String = "Slow down your downswing"
        var fastDownswingTempoFeedback: String = "Speed up your downswing"
        var fastTempo: String = "Fast"
        var goodTempo: String = "Good"
        var slowTempo: String = "Slow"
        var swingValidatorName:String = "Beta-Binary-Swing-Validator"
        const val disableValidator: String = "disable_validator"

        var numberOfSessionsToDisplay: Long = 30
        var requiredSwingsForStats: Long = 3
        const val  chartValueTextSize:Float  = 12.0f
        var firmwareVersion:String = "1.3.0"
        const val MILLISECONDS_SCALE_VALUE = 1000

        const val lifetimeBarChartPreviewCount = 6

        /**
         * Encouragement lines grouped by percentage bracket; each list is a mutable ArrayList
         * shared by all callers.
         */
        var twentyPercentMessages = arrayListOf("You'll get it, just hang in there.",
            "Keep practicing, you'll get there.", "Don't let today discourage you.")
        var fortyPercentMessages = arrayListOf("Golf is hard, keep practicing.", "Keep putting in the work.",
            "You're on the right track, let's see some more.")
        var sixtyPercentMessages = arrayListOf("Let's keep working toward your goal.",
            "The more you practice, the better you'll be.", "You've got the feel, just keep going.")
        var eightyPercentMessages = arrayListOf("Nice job!:Your hard work is paying off!",
            "Keep it up, you're doing great!")
        var hundredPercentMessages = arrayListOf("Great job!", "Well done!", "Keep doing what you're doing!")


        /**
         * Replaces the formatter's number pattern with one that groups thousands and drops
         * decimals, so 1234.6 formats as 1,235 before the formatter adds its percent suffix.
         */
        val percentFormatter: ValueFormatter = PercentFormatter().apply {
            mFormat = DecimalFormat("###,###,##0")
        }

        var calibrationGuideLink = "https://www.swing-guide.example"

        val isBeta = true

        /**
         * Locale.US keeps month names and digits fixed whatever the device locale is. Because
         * these digit patterns are fixed width, string order matches time order, and the Millis
         * variant adds three millisecond digits.
         */
        val FbTimeStampDateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
        val FbTimeStampDateFormatWithMillis = SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US)
        val displayDateFormat = SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US)
        val createDateFormat = SimpleDateFormat("'Created' MMM d, yyyy 'at' h:mm a", Locale.US)
        /**
         * The embedded newline splits each chart label into a date line and a time line.
         */
        val chartXAxisFormat = SimpleDateFormat("MMM d\nhh:mm", Locale.US)
        val sessionDateFormat = SimpleDateFormat("MMM d, yyyy", Locale.US)
        val sessionTimeFormat = SimpleDateFormat("h:mm a", Locale.US)

        /************   signal processing constants   ************/

        var emptyBufferSize: Int = 100
        var fullBufferSize: Int = 4500        // Upper limit on buffer size
        var numberReadingsToAverage: Int = 200
        val thresholdKey = "savedThresholds"

        // Peak detection threshold for each sensor position
        val treshHoldDict = hashMapOf(
            DataPacket.Position.WRIST to 18000,
            DataPacket.Position.SHOULDER to 5000
        )

        val convAcc = 2048.0
        val convGyr = 0.07
        val samplePeriod = 1.0 / 256.0

        val sensorDataLen = 224
        val sensorCrc = -17737
        val sensorPacketSize = 14
        /**
         * 65535 is the largest unsigned 16-bit value. It is held in Kotlin's signed 32-bit Int,
         * which has room for it.
         */
        var UintMax: Int = 65535
        var bufferSizeLimit: Int = 300

        var bufferScanWindowSize: Int = 50

        var synthTimerDelay: Long = 2
        var peakTimerDelay: Long = 3
        var windowSize: Int = 108

        /**
         * Evaluates to 524,288,000, which fits in Int. A multiplier above 2047 in place of 500
         * would overflow Int silently, because the product is computed in Int arithmetic.
         */
        var cacheSizeLimit: Int = 500*1024*1024

        /************   classification model constants   ************/

        var errorRange: Double = 0.045776
        var confidenceThreshold: Double = 0.5
        var flushBufferThreshold: Int = 2000
        var backSwingGoal: Double = 0.97
        var downSwingGoal: Double = 0.38
        var tempoGoal: Double = 2.5
        var clubPathBounds: Double = 0.25
        var clubfaceBounds: Double = 0.1
        const val ki: Double = 0.0
        const val sampleRate: Double = 1.0/416.0

        /**
         * Has the same value as maxConnectedSensors, but the two are separate constants, so
         * changing one leaves the other as it is.
         */
        const val MAX_SENSORS_CONNECTED_AT_THE_SAME_TIME: Int = 2
        const val shoulderThreshold = 1200
        const val wristThreshold = 1200

        var showClubPathScore: Boolean = false

        const val calibrationTimerDelay: Long = 5

        var landingZones = arrayListOf("Left", "Center", "Right")

        /**
         * Maps a sample count to a critical ratio. Keys run from 3 through 40 and then only 50,
         * 100, 500 and 1000, so HashMap.get on a count such as 2 or 45 returns null, and callers
         * must handle that case.
         */
        val chauvenetsTable: HashMap<Int, Double> = hashMapOf(
            3 to 1.383, 4 to 1.534, 5 to 1.645,
            6 to 1.732, 7 to 1.803, 8 to 1.863, 9 to 1.915,
            10 to 1.960, 11 to 2.000, 12 to 2.037, 13 to 2.070, 14 to 2.100,
            15 to 2.128, 16 to 2.154, 17 to 2.178, 18 to 2.200, 19 to 2.222,
            20 to 2.241, 21 to 2.260, 22 to 2.278, 23 to 2.295, 24 to 2.311,
            25 to 2.326, 26 to 2.341, 27 to 2.355, 28 to 2.369, 29 to 2.382,
            30 to 2.394, 31 to 2.406, 32 to 2.418, 33 to 2.429, 34 to 2.440,
            35 to 2.450, 36 to 2.460, 37 to 2.470, 38 to 2.479, 39 to 2.489,
            40 to 2.498, 50 to 2.576, 100 to 2.807, 500 to 3.291, 1000 to 3.481
        )
    }
}
