/*
 * Extension functions on StatCalculator that turn its modelStats and sessionStats into swing
 * summaries. The per-model functions find a model by name and read counters from its
 * feedbackStats. The per-session functions first turn the name into a model ID with
 * getModelIDFromName, then build one entry for each matching session in sessionStats order. When
 * the data a function needs is null or not found, it logs an "alba_error" event through context
 * and returns an empty or default-built object instead of throwing.
 */
package com.privaria.golfer.statistics

import com.privaria.golfer.logEvent
import com.privaria.golfer.utils.Constants

// Functions related specifically to swing stats.

fun StatCalculator.getSwingNamesClubsAndTimestamps(): ArrayList<SwingInfo> {
    val swingInfo = arrayListOf<SwingInfo>()
    val models = modelStats

    if (models != null) {
        for (model in models) {
            if (model.feedbackStats.swingCount >= Constants.requiredSwingsForStats) {
                val name = model.name
                val timestamp = model.timestamp
                // The raw timestamp is kept alongside the converted date because the sort below
                // orders by the raw value.
                val date = convertTimestampToCalendarTime(timestamp)
                val club = model.club
                val flight = model.flight
                val modifier = model.modifier
                val easyMode = model.isEasyMode
                val advancedMode = model.isAdvancedMode
                val landingZone = model.landingZone

                val swing = SwingInfo(name, date, club, flight, modifier, landingZone, easyMode, advancedMode, timestamp)
                swingInfo.add(swing) // Add swing to the list
            }
        }
        // If the user has more than one recorded swing, sort it from most recent to oldest.
        if (swingInfo.size > 1){
            // Larger timestamp values come first. A list of zero or one entries needs no sort.
            swingInfo.sortWith(compareByDescending { it.timestamp })
        }
    } else {
        context.logEvent("alba_error",
                "type" to "StatCalculator",
                "name" to StatCalculatorError.NOMODELDOCUMENT.errorMsg,
                "function" to "getSwingNamesClubsAndTimestamps")
    }

    return swingInfo
}

/**
 * Returns the top feedbacks built by generateTopFeedbacks for the named model. If modelStats is
 * null or no model has that name, it returns a TopFeedbacks with every field "na".
 */
fun StatCalculator.getSwingTopFeedbacks(modelName: String): TopFeedbacks {

    // lastOrNull means that when several models share the same name, the one latest in the list is
    // used.
    val currSwing = modelStats?.lastOrNull { it.name == modelName }

    if (currSwing != null) {
        return generateTopFeedbacks(currSwing.feedbackStats)
    } else {
        context.logEvent("alba_error",
                "type" to "StatCalculator",
                "name" to StatCalculatorError.NOMODELDOCUMENT.errorMsg,
                "function" to "getSwingTopFeedbacks")
    }

    return TopFeedbacks()
}

/**
 * Copies the model's swing counters into a new SwingConsistencies. If the model is not found, the
 * object is returned as constructed, with none of these fields set here.
 */
fun StatCalculator.getSwingBallDistribution(modelName: String): SwingConsistencies {

    val distribution = SwingConsistencies()
    val currSwing = modelStats?.lastOrNull { it.name == modelName }

    if (currSwing != null) {
        distribution.totalHit = currSwing.feedbackStats.swingCount
        distribution.perfectBallsHit = currSwing.feedbackStats.perfectSwingCount
        distribution.greatBallsHit = currSwing.feedbackStats.greatSwingCount
        distribution.goodBallsHit = currSwing.feedbackStats.goodSwingCount
        distribution.perfectTempoBallsHit = currSwing.feedbackStats.perfectTempoCount
        // Consistency is the model's perfect swings measured against all of its swings, for
        // example calculatePercentage(3, 12).
        distribution.consistencyPercentage = calculatePercentage(currSwing.feedbackStats.perfectSwingCount, currSwing.feedbackStats.swingCount)
    } else {
        context.logEvent("alba_error",
                "type" to "StatCalculator",
                "name" to StatCalculatorError.NOMODELDOCUMENT.errorMsg,
                "function" to "getSwingBallDistribution")
    }

    return distribution
}

/**
 * For each of five swing aspects, compares the model's "good" count with its total swing count.
 * All five share the same denominator, swingCount.
 */
fun StatCalculator.getSwingFeedbackConsistency(modelName: String): SwingFeedbackCategoryConsistencies {

    val consistencies = SwingFeedbackCategoryConsistencies()
    val currSwing = modelStats?.lastOrNull { it.name == modelName }

    if (currSwing != null) {

        consistencies.tempoPercentage = calculatePercentage(currSwing.feedbackStats.tempoGood, currSwing.feedbackStats.swingCount)
        consistencies.backswingPercentage = calculatePercentage(currSwing.feedbackStats.backSwingGood, currSwing.feedbackStats.swingCount)
        consistencies.downswingPercentage = calculatePercentage(currSwing.feedbackStats.downSwingGood, currSwing.feedbackStats.swingCount)
        consistencies.clubFacePercentage = calculatePercentage(currSwing.feedbackStats.clubFaceGood, currSwing.feedbackStats.swingCount)
        consistencies.clubPathPercentage = calculatePercentage(currSwing.feedbackStats.clubPathGood, currSwing.feedbackStats.swingCount)

    } else {
        context.logEvent("alba_error",
                "type" to "StatCalculator",
                "name" to StatCalculatorError.NOMODELDOCUMENT.errorMsg,
                "function" to "getSwingFeedbackConsistency")
    }

    return consistencies
}

/**
 * Returns one point per session of the named model, each holding that session's end time, its
 * model ID and the percentage chosen by feedbackType.
 */
fun StatCalculator.getSwingFeedbackConsistencyPerSession(modelName: String, feedbackType: FeedbackConsistencyType): ArrayList<SwingFeedbackConsistencyPerSession> {
    val arrayList = arrayListOf<SwingFeedbackConsistencyPerSession>()
    val modelID = getModelIDFromName(modelName)
    val sessions = sessionStats

    if (sessions != null) {
        for (session in sessions) {
            if (session.modelID == modelID) {
                val timestamp = convertTimestampToMonthAndClockTime(session.sessionEndTimestamp)
                val id = session.modelID
                // The else branch covers clubPath and any other type, so each session always gets
                // a percentage. For example, tempo with tempoGood 6 and swingCount 10 passes (6,
                // 10).
                val percentage = when (feedbackType) {
                    FeedbackConsistencyType.overall -> calculatePercentage(session.feedbackStats.perfectSwingCount, session.feedbackStats.swingCount)
                    FeedbackConsistencyType.tempo -> calculatePercentage(session.feedbackStats.tempoGood, session.feedbackStats.swingCount)
                    FeedbackConsistencyType.perfectTempo -> calculatePercentage(session.feedbackStats.perfectTempoCount, session.feedbackStats.swingCount)
                    FeedbackConsistencyType.backswing -> calculatePercentage(session.feedbackStats.backSwingGood, session.feedbackStats.swingCount)
                    FeedbackConsistencyType.downswing -> calculatePercentage(session.feedbackStats.downSwingGood, session.feedbackStats.swingCount)
                    FeedbackConsistencyType.face -> calculatePercentage(session.feedbackStats.clubFaceGood, session.feedbackStats.swingCount)
                    else -> calculatePercentage(session.feedbackStats.clubPathGood, session.feedbackStats.swingCount)
                }
                arrayList.add(SwingFeedbackConsistencyPerSession(timestamp, id, percentage))
            }
        }

        // If there was no session data, add a placeholder entry
        if (arrayList.isEmpty()) {
            // The placeholder is added only when sessionStats exists but no session matched, so
            // callers still receive one entry. If sessionStats is null, the list stays empty.
            arrayList.add(SwingFeedbackConsistencyPerSession("0", "na", 0))
        }
    } else {
        context.logEvent("alba_error",
                "type" to "StatCalculator",
                "name" to StatCalculatorError.NOSESSIONDOCUMENT.errorMsg,
                "function" to "getSwingFeedbackConsistencyPerSession")
    }

    return arrayList
}

/**
 * Builds a tempo band per session of the named model, using either the backswing or the downswing
 * list. Sessions are skipped unless both lists are non-empty.
 */
fun StatCalculator.getSwingTempoStats(modelName: String, feedbackType: FeedbackType): ArrayList<SwingAverageTempo> {

    // These values are declared outside the loop and set only in the backswing and downswing
    // branches. With any other feedbackType, every entry carries 0.0 for all three.
    var currTempo = 0.0
    var topTempo = 0.0
    var bottomTempo = 0.0

    val arrayList = arrayListOf<SwingAverageTempo>()
    val modelID = getModelIDFromName(modelName)
    val sessions = sessionStats

    if (sessions != null) {
        for (session in sessions) {
            if (session.modelID == modelID) {
                if (session.backswingList.isNotEmpty() && session.downswingList.isNotEmpty()) {
                    val timestamp = convertTimestampToMonthAndClockTime(session.sessionEndTimestamp)
                    val id = session.modelID

                    when (feedbackType) {
                        FeedbackType.backswing -> {
                            val bottomRange = calcPercentileValue(Percentile.lower, session.backswingList)
                            val topRange = calcPercentileValue(Percentile.upper, session.backswingList)
                            bottomTempo = calcPercentileValue(Percentile.bottom, session.backswingList)
                            // Midpoint of the lower and upper percentile values: with a lower
                            // value of 0.8 and an upper value of 1.0, the result is (1.0 − 0.8) /
                            // 2 + 0.8 = 0.9.
                            currTempo = (topRange - bottomRange) / 2.0 + bottomRange
                            topTempo = calcPercentileValue(Percentile.top, session.backswingList)
                        }
                        FeedbackType.downswing -> {
                            val bottomRange = calcPercentileValue(Percentile.lower, session.downswingList)
                            val topRange = calcPercentileValue(Percentile.upper, session.downswingList)
                            bottomTempo = calcPercentileValue(Percentile.bottom, session.downswingList)
                            currTempo = (topRange - bottomRange) / 2.0 + bottomRange
                            topTempo = calcPercentileValue(Percentile.top, session.downswingList)
                        }
                        else -> {}
                    }

                    arrayList.add(SwingAverageTempo(timestamp, id, currTempo, topTempo, bottomTempo))
                }
            }
        }
        // One entry per matching session with both lists filled, in sessionStats order.
        if (arrayList.isNotEmpty()) return arrayList
    }

    // Reached when there is no session document or no matching session with tempo data
    context.logEvent("alba_error",
            "type" to "StatCalculator",
            "name" to StatCalculatorError.NOSESSIONDOCUMENT.errorMsg,
            "function" to "getSwingTempoStats")

    // The list is always empty at this point, because a non-empty list returned earlier.
    return arrayList
}
