/*
 * Builds per-session statistics for display from the StatCalculator's sessionStats and modelStats
 * lists, as extension functions that only read that shared state. The session list comes first: it
 * is sorted newest first and trimmed, and each entry carries the session's date Timestamp. The
 * other functions take that Timestamp back and find the same session by matching whole seconds. A
 * null session list is reported through an "alba_error" event naming the function. A lookup that
 * finds nothing returns a freshly built default object, and every function except
 * getSessionTempoStats also logs that case.
 */
package com.privaria.golfer.statistics

import com.privaria.golfer.logEvent
import com.privaria.golfer.utils.Constants
import com.google.firebase.Timestamp

fun StatCalculator.getSessionNamesAndModels(): ArrayList<SessionInfo> {
    val sessionInfoRef = ArrayList<SessionInfo>()

    // The elvis branch runs only when sessionStats is null, because forEach itself returns Unit;
    // an empty list logs nothing and yields an empty result.
    sessionStats?.forEach { sessionStatsObject ->
        val hasEndTime = sessionStatsObject.sessionEndTimestamp != getTimeStampFromNow()
        val hasModelID = sessionStatsObject.modelID != ""

        // A session is kept only if its end timestamp differs from the getTimeStampFromNow() value
        // and it carries a non-empty modelID.
        if (hasEndTime && hasModelID) {
            var modelName = ""
            // Scans every model without stopping early: if several share the id, the last one's
            // name wins, and if none match the name stays empty.
            modelStats?.forEach { modelStatsObject ->
                if (modelStatsObject.id == sessionStatsObject.modelID) {
                    modelName =  modelStatsObject.name
                }
            }
            val month = convertTimestampToMonthAndClockTime(sessionStatsObject.date)
            val time = convertTimestampToClockTime(sessionStatsObject.sessionEndTimestamp)


            // The display name joins the date part and the end clock time with " - ". date drives
            // the sort below, while startDate and endDate keep the two text parts.
            val timestamp = "$month - $time"

            sessionInfoRef.add(
                SessionInfo(
                    modelName = modelName,
                    sessionName = timestamp,
                    timestamp = sessionStatsObject.date,
                    date = sessionStatsObject.date,
                    startDate = month,
                    endDate = time
                )
            )
        }
    } ?: context.logEvent(
        "alba_error",
        Pair("type", "StatCalculator"),
        Pair("name", StatCalculatorError.NOSESSIONDOCUMENT.errorMsg),
        Pair("function", "getSessionNames")
    )

    if (sessionInfoRef.size > 1) {
        // Sorted by date, newest first, so the trim below drops the oldest entries.
        sessionInfoRef.sortByDescending {  it.date }
    }

    // Keep only the newest sessions
    if (sessionInfoRef.size >= Constants.numberOfSessionsToDisplay.toInt()) {
        // Slices the indices from the limit to the end and removes those entries. For example,
        // with a limit of 5 and 8 sessions, indices 5 to 7 go and the 5 newest remain. When the
        // size equals the limit, the slice is empty and nothing is removed.
        sessionInfoRef.removeAll(sessionInfoRef.slice(Constants.numberOfSessionsToDisplay.toInt() until sessionInfoRef.size))
    }

    return sessionInfoRef


}



fun StatCalculator.getSessionFeedbackConsistencies(sessionTimestamp: Timestamp): SessionFeedbackCategoryConsistencies {

    val sessionObject = SessionFeedbackCategoryConsistencies()
    // Matches on whole seconds only, so nanoseconds are ignored. If several sessions share that
    // second, the last one in the list is used; a null sessionStats also yields null here.
    val stat = sessionStats?.findLast{it.date.seconds == sessionTimestamp.seconds}
    if (stat != null) {
                // Each category's good count is taken relative to the session's swingCount through
                // calculatePercentage, in the constructor's argument order.
                val tempoValue = calculatePercentage(
                    stat.feedbackStats.tempoGood,
                    stat.feedbackStats.swingCount)

                val backswingValue = calculatePercentage(
                    stat.feedbackStats.backSwingGood,
                    stat.feedbackStats.swingCount)

                val downswingValue = calculatePercentage(
                    stat.feedbackStats.downSwingGood,
                    stat.feedbackStats.swingCount)

                val clubFaceValue = calculatePercentage(
                    stat.feedbackStats.clubFaceGood,
                    stat.feedbackStats.swingCount)

                val clubPathValue = calculatePercentage(
                    stat.feedbackStats.clubPathGood,
                    stat.feedbackStats.swingCount)

                return SessionFeedbackCategoryConsistencies(
                    tempoValue,
                    backswingValue,
                    downswingValue,
                    clubFaceValue,
                    clubPathValue
                )

        } else {
        context.logEvent(
            "alba_error",
            Pair("type", "StatCalculator"),
            Pair("name", StatCalculatorError.NOSESSIONDOCUMENT.errorMsg),
            Pair("function", "getSessionFeedbackConsistencies")
        )
    }

            // Reached only when no session matched, and returns the all-default object built at
            // the start.
            return sessionObject

}

fun StatCalculator.getSessionTopFeedbacks(sessionTimestamp: Timestamp): TopFeedbacks {
    // Uses the same last-match lookup on whole seconds as the other session functions.
    val stat = sessionStats?.findLast { it.date.seconds == sessionTimestamp.seconds }

    if (stat != null) {
        // Ranking the feedback is left entirely to generateTopFeedbacks.
        return generateTopFeedbacks(stat.feedbackStats)
    } else {
        context.logEvent(
            "alba_error",
            Pair("type", "StatCalculator"),
            Pair("name", StatCalculatorError.NOSESSIONDOCUMENT.errorMsg),
            Pair("function", "getSessionTopFeedbacks")
        )
    }

    return TopFeedbacks()
}

fun StatCalculator.getSessionTempoStats(sessionTimestamp: Timestamp): SessionAverageTempo {

    val sessionTempoObject = SessionAverageTempo()

    // Every matching session overwrites the result, so the last match in the list wins. If none
    // match, the defaults are returned and nothing is logged.
    sessionStats?.forEach {stat ->
        if (stat.date.seconds == sessionTimestamp.seconds) {
            val backswingLower = calcPercentileValue(
                percentile = Percentile.lower,
                data = stat.backswingList)

            val backswingUpper = calcPercentileValue(
                percentile = Percentile.upper,
                data = stat.backswingList)

            // Midpoint of the lower and upper percentile values, e.g. lower 0.8 and upper 1.2 give
            // 0.8 + 0.4 / 2 = 1.0.
            sessionTempoObject.backswing = backswingLower + ((backswingUpper - backswingLower)/ (2.0))

            val downswingLower = calcPercentileValue(
                percentile = Percentile.lower,
                data = stat.downswingList)

            val downswingUpper = calcPercentileValue(
                percentile = Percentile.upper,
                data = stat.downswingList)


            sessionTempoObject.downswing = downswingLower + ((downswingUpper - downswingLower)/ (2.0))

            val listOfTempoRatios= ArrayList<Double>()
            // Pairs backswing and downswing times by index. Backswing entries beyond the length of
            // the downswing list are skipped.
            for ( x in stat.backswingList.indices) {
                if (stat.downswingList.size > x) {
                    val ratio: Double = stat.backswingList[x] / stat.downswingList[x]
                    listOfTempoRatios.add(ratio)
                }
            }

            // Plain mean of the ratios, e.g. backswings 0.9 and 1.2 over downswings 0.3 and 0.4
            // give 3.0 and 3.0, averaging 3.0. With no pairs this is 0.0 / 0, which is NaN.
            val averageTempoRatio = listOfTempoRatios.sum() / listOfTempoRatios.size
            sessionTempoObject.tempo = averageTempoRatio

        }
    } ?: context.logEvent(
        "alba_error",
        Pair("type", "StatCalculator"),
        Pair("name", StatCalculatorError.NOSESSIONDOCUMENT.errorMsg),
        Pair("function", "getSessionTempoStats")
    )

    return sessionTempoObject
}

fun StatCalculator.getSessionBallDistribution(sessionTimeStamp: Timestamp): SessionConsistencies {
    val consistencies = SessionConsistencies()
    val stat = sessionStats?.findLast { it.date.seconds == sessionTimeStamp.seconds }
    if (stat != null) {

        consistencies.totalHit = stat.feedbackStats.swingCount
        consistencies.perfectBallsHit = stat.feedbackStats.perfectSwingCount
        consistencies.greatBallsHit =  stat.feedbackStats.greatSwingCount
        consistencies.goodBallsHit = stat.feedbackStats.goodSwingCount
        consistencies.perfectTempoBallsHit = stat.feedbackStats.perfectTempoCount

        // Consistency is the count of perfect swings taken relative to the total swing count.
        consistencies.consistencyPercentage =
            calculatePercentage(
                value = consistencies.perfectBallsHit,
                total = consistencies.totalHit)

    } else {
        context.logEvent(
            "alba_error",
            Pair("type", "StatCalculator"),
            Pair("name", StatCalculatorError.NOSESSIONDOCUMENT.errorMsg),
            Pair("function","getSessionBallDistribution")
        )
    }

    return consistencies
}
