/*
 * Turns stored swing feedback counts into lifetime summaries: one text per swing category and an
 * overall text from the user's totals, plus percentage tables per club and per swing model. The
 * StatCalculator extensions read userStats or modelStats, log an "alba_error" event when that data
 * is null, and otherwise hand the counts to the top-level helpers. Both consistency tables skip
 * any model below Constants.requiredSwingsForStats. The per-club table first merges models into
 * club totals through generateFeedbackCountsPerClub. Then each function divides the counts by the
 * swing count.
 */
package com.privaria.golfer.statistics

import com.privaria.golfer.logEvent
import com.privaria.golfer.utils.Constants
import com.privaria.golfer.utils.Constants.StatsKeys
import kotlin.math.max

/**
 * Picks the most frequent outcome in each category, turns it into text, and copies into overall
 * the text of the category whose winning count is largest across all five.
 */
fun generateTopFeedbacks(feedbackStats: FeedbackStats): TopFeedbacks {
    // Each biggest value is a count, not an outcome, so the convert functions must compare it
    // against the fields again to learn which outcome won.
    val biggestTempo = max(feedbackStats.tempoGood, feedbackStats.tempoBad)
    val biggestBackSwing = max(feedbackStats.backSwingGood, max(feedbackStats.backSwingFast, feedbackStats.backSwingSlow))
    val biggestDownSwing = max(feedbackStats.downSwingGood, max(feedbackStats.downSwingFast, feedbackStats.downSwingSlow))
    val biggestClubFace = max(feedbackStats.clubFaceGood, max(feedbackStats.clubFaceOpen, feedbackStats.clubFaceClose))
    val biggestClubPath = max(feedbackStats.clubPathGood, max(feedbackStats.clubPathSwingInToOut, feedbackStats.clubPathSwingOutToIn))

    val feedbacks = TopFeedbacks(
        tempo = convertBiggestTempoToFeedbackText(feedbackStats, biggestTempo),
        backswing = convertBiggestBackswingToFeedbackText(feedbackStats, biggestBackSwing),
        downswing = convertBiggestDownswingToFeedbackText(feedbackStats, biggestDownSwing),
        clubFace = convertBiggestClubFaceToFeedbackText(feedbackStats, biggestClubFace),
        clubPath = convertBiggestClubPathToFeedbackText(feedbackStats, biggestClubPath)
    )

    // Example: tempo 5, backswing 8, downswing 8, club face 3, club path 2 gives a max of 8.
    val max = max(biggestTempo, max(biggestBackSwing, max(biggestDownSwing, max(biggestClubFace, biggestClubPath))))

    // The branches are tested in order, so ties go to the first category listed. In the example,
    // backswing and downswing both equal 8, and overall takes the backswing text.
    when(max) {
        biggestTempo -> feedbacks.overall = feedbacks.tempo
        biggestBackSwing -> feedbacks.overall = feedbacks.backswing
        biggestDownSwing -> feedbacks.overall = feedbacks.downswing
        biggestClubFace -> feedbacks.overall = feedbacks.clubFace
        biggestClubPath -> feedbacks.overall = feedbacks.clubPath
        else -> feedbacks.overall = "na"
    }

    return feedbacks
}

/**
 * The good count is checked first, so a tie between good and bad tempo returns the good text.
 */
fun convertBiggestTempoToFeedbackText(feedbackStats: FeedbackStats, biggestTempo: Int): String {
    return when {
        biggestTempo == feedbackStats.tempoGood -> Constants.goodTempoFeedback
        biggestTempo == feedbackStats.tempoBad -> Constants.badTempoFeedback
        else -> Constants.badTempoFeedback
    }
}

/**
 * The first match wins, so when the slow count ties with the good count the slow branch's text is
 * returned. Any other winner, including a tie between fast and good with slow lower, falls to the
 * else branch.
 */
fun convertBiggestBackswingToFeedbackText(feedbackStats: FeedbackStats, biggestBackswing: Int): String {
    return when {
        biggestBackswing == feedbackStats.backSwingSlow -> Constants.fastBackswingTempoFeedback
        biggestBackswing == feedbackStats.backSwingGood -> Constants.goodBackswingFeedback
        else -> Constants.slowBackswingTempoFeedback
    }
}

/**
 * The same tie rule as the backswing mapping applies: slow is checked before good, and everything
 * else falls to the else branch.
 */
fun convertBiggestDownswingToFeedbackText(feedbackStats: FeedbackStats, biggestDownswing: Int): String {
    return when {
        biggestDownswing == feedbackStats.downSwingSlow -> Constants.fastDownswingTempoFeedback
        biggestDownswing == feedbackStats.downSwingGood -> Constants.goodDownswingFeedback
        else -> Constants.slowDownswingTempoFeedback
    }
}

/**
 * The close count is checked before the good count, so a tie between them returns the first
 * branch's text, and all other cases use the else text.
 */
fun convertBiggestClubFaceToFeedbackText(feedbackStats: FeedbackStats, biggestFace: Int): String {
    return when {
        biggestFace == feedbackStats.clubFaceClose -> Constants.openClubfaceFeedback
        biggestFace == feedbackStats.clubFaceGood -> Constants.goodClubfaceFeedback
        else -> Constants.closedClubfaceFeedback
    }
}

/**
 * The out-to-in count is checked before the good count, so a tie between them returns the first
 * branch's text, and all other cases use the else text.
 */
fun convertBiggestClubPathToFeedbackText(feedbackStats: FeedbackStats, biggestPath: Int): String {
    return when {
        biggestPath == feedbackStats.clubPathSwingOutToIn -> Constants.swingInToOutFeedback
        biggestPath == feedbackStats.clubPathGood -> Constants.goodClubpathFeedback
        else -> Constants.swingOutToInFeedback
    }
}

/**
 * Returns a default TopFeedbacks rather than throwing when there is no user document, so callers
 * always get an object.
 */
fun StatCalculator.getLifetimeTopFeedbacks(): TopFeedbacks {
    return if (this.userStats != null) {
        // The enclosing null check is what keeps this !! from failing.
        generateTopFeedbacks(this.userStats!!.feedbackStats)
    } else {
        // The event records which function missed the user document, so the default result can be
        // traced in analytics.
        this.context.logEvent(
            "alba_error",
            "type" to "StatCalculator",
            "name" to StatCalculatorError.NOUSERDOCUMENT.errorMsg,
            "function" to "getLifetimeTopFeedbacks"
        )
        TopFeedbacks()
    }
}


/**
 * Returns an empty list both when there is no model data and when no model reaches the swing
 * threshold. Only the first case logs an event.
 */
fun StatCalculator.getLifetimeConsistencyPerClub(): ArrayList<LifetimeConsistencyPerClub> {
    val returnItems: ArrayList<LifetimeConsistencyPerClub> = arrayListOf()
    if (this.modelStats != null) {
        // Keyed by club string, so models whose club strings match exactly are merged into one
        // row.
        val clubFeedbackCount = HashMap<String, HashMap<StatsKeys, Int>>()

        // Fills clubFeedbackCount in place, so it must run before the loop below reads it.
        generateFeedbackCountsPerClub(this.modelStats!!, clubFeedbackCount)

        //now for each club in hashmap create an object to add to the return items
        for ((club, data) in clubFeedbackCount) {
            // Every key is seeded by generateFeedbackCountsPerClub, so the ?: 0 defaults only
            // guard the map's nullable lookup.
            val perfectSwings = data[StatsKeys.perfectSwingCount] ?: 0
            val totalSwings = data[StatsKeys.swingCount] ?: 0
            // Example: two qualifying models on the same club with 20 and 30 swings and 10 and 15
            // perfect swings give calculatePercentage(25, 50).
            val perfectSwingPercentage = calculatePercentage(perfectSwings, totalSwings)
            val tempoGoodCount = data[StatsKeys.tempoGood] ?: 0
            val tempoGoodPercentage = calculatePercentage(tempoGoodCount, totalSwings)
            val tempoBackCount = data[StatsKeys.tempoBackGood] ?: 0
            val tempoBackPercentage = calculatePercentage(tempoBackCount, totalSwings)
            val tempoDownCount = data[StatsKeys.tempoDownGood] ?: 0
            val tempoDownPercentage = calculatePercentage(tempoDownCount, totalSwings)
            val faceGoodCount = data[StatsKeys.faceGood] ?: 0
            val faceGoodPercentage = calculatePercentage(faceGoodCount, totalSwings)
            val pathGoodCount = data[StatsKeys.pathGood] ?: 0
            val pathGoodPercentage = calculatePercentage(pathGoodCount, totalSwings)
            val perfectTempoAllCount = data[StatsKeys.perfectTempoCount] ?: 0
            val perfectTempoAllPercentage = calculatePercentage(perfectTempoAllCount, totalSwings)

            returnItems.add(
                LifetimeConsistencyPerClub(
                    club = club,
                    overallPercentage = perfectSwingPercentage,
                    tempoPercentage = tempoGoodPercentage,
                    backswingPercentage = tempoBackPercentage,
                    downswingPercentage = tempoDownPercentage,
                    clubFacePercentage = faceGoodPercentage,
                    clubPathPercentage = pathGoodPercentage,
                    perfectTempoPercentage = perfectTempoAllPercentage
                )
            )
        }

        // The sort orders rows by club string in natural String order, which is case-sensitive.
        // Lists of zero or one items are left as they are.
        if (returnItems.size > 1) {
            returnItems.sortBy { it.club } //sort by the club name
        }
    } else {
        this.context.logEvent(
            "alba_error",
            "type" to "StatCalculator",
            "name" to StatCalculatorError.NOMODELDOCUMENT.errorMsg,
            "function" to "getLifetimeConsistencyPerClub"
        )
    }
    return returnItems
}

// Sums the feedback counts of every model with enough swings into per-club totals
fun generateFeedbackCountsPerClub(
    modelStatsCollection: ArrayList<ModelStats>,
    clubFeedbackCount: HashMap<String, HashMap<StatsKeys, Int>>
) {
    // Mutates the caller's map instead of returning one, adding to any counts already in it.
    for (model in modelStatsCollection) {
        // A model below the threshold is dropped from every total, including its swing count, so
        // it does not dilute the club's percentages.
        if (model.feedbackStats.swingCount >= Constants.requiredSwingsForStats) {
            // Seeding every key with 0 guarantees that each counts[key]?.let below finds a value.
            // Without it, a new club's first model would add nothing.
            if (!clubFeedbackCount.containsKey(model.club)) {
                clubFeedbackCount[model.club] = hashMapOf(
                    StatsKeys.tempoGood to 0,
                    StatsKeys.tempoBackGood to 0,
                    StatsKeys.tempoDownGood to 0,
                    StatsKeys.faceGood to 0,
                    StatsKeys.pathGood to 0,
                    StatsKeys.perfectSwingCount to 0,
                    StatsKeys.swingCount to 0,
                    StatsKeys.perfectTempoCount to 0
                )
            }

            clubFeedbackCount[model.club]?.let { counts ->
                counts[StatsKeys.tempoGood]?.let { counts[StatsKeys.tempoGood] = it + model.feedbackStats.tempoGood }
            }
            clubFeedbackCount[model.club]?.let { counts ->
                counts[StatsKeys.tempoBackGood]?.let {
                    // The backswing good count is stored under the tempoBackGood key, which the
                    // per-club table reports as backswingPercentage.
                    counts[StatsKeys.tempoBackGood] = it + model.feedbackStats.backSwingGood
                }
            }
            clubFeedbackCount[model.club]?.let { counts ->
                counts[StatsKeys.tempoDownGood]?.let { counts[StatsKeys.tempoDownGood] = it + model.feedbackStats.downSwingGood }
            }
            clubFeedbackCount[model.club]?.let { counts ->
                counts[StatsKeys.faceGood]?.let { counts[StatsKeys.faceGood] = it + model.feedbackStats.clubFaceGood }
            }
            clubFeedbackCount[model.club]?.let { counts ->
                counts[StatsKeys.pathGood]?.let { counts[StatsKeys.pathGood] = it + model.feedbackStats.clubPathGood }
            }
            clubFeedbackCount[model.club]?.let { counts ->
                counts[StatsKeys.perfectSwingCount]?.let {
                    counts[StatsKeys.perfectSwingCount] = it + model.feedbackStats.perfectSwingCount
                }
            }
            clubFeedbackCount[model.club]?.let { counts ->
                counts[StatsKeys.perfectTempoCount]?.let {
                    counts[StatsKeys.perfectTempoCount] = it + model.feedbackStats.perfectTempoCount
                }
            }
            clubFeedbackCount[model.club]?.let { counts ->
                counts[StatsKeys.swingCount]?.let {
                    // Swing counts are summed like the other counts, so club percentages weight
                    // each model by its swings rather than averaging the model percentages.
                    counts[StatsKeys.swingCount] = it + model.feedbackStats.swingCount
                }
            }
        }
    }

}

/**
 * Produces one row per qualifying model with no merging, so models with the same name appear as
 * separate rows.
 */
fun StatCalculator.getLifetimeConsistencyPerSwing(): ArrayList<LifetimeConsistencyPerSwing> {
    val returnItems: ArrayList<LifetimeConsistencyPerSwing> = arrayListOf()
    if (this.modelStats != null) {
        // It uses the same threshold as the per-club totals, so both tables are built from the
        // same set of models.
        this.modelStats!!.forEach { model ->
            if (model.feedbackStats.swingCount >= Constants.requiredSwingsForStats) {
                // Each model's own swing count is the denominator, which the threshold guarantees
                // is at least Constants.requiredSwingsForStats.
                val perfectSwingPercentage =
                    calculatePercentage(model.feedbackStats.perfectSwingCount, model.feedbackStats.swingCount)
                val tempoPercentage =
                    calculatePercentage(model.feedbackStats.tempoGood, model.feedbackStats.swingCount)
                val backswingPercentage =
                    calculatePercentage(model.feedbackStats.backSwingGood, model.feedbackStats.swingCount)
                val downswingPercentage =
                    calculatePercentage(model.feedbackStats.downSwingGood, model.feedbackStats.swingCount)
                val clubfacePercentage =
                    calculatePercentage(model.feedbackStats.clubFaceGood, model.feedbackStats.swingCount)
                val clubPathPercentage =
                    calculatePercentage(model.feedbackStats.clubPathGood, model.feedbackStats.swingCount)
                val perfectOverallTempoPercentage =
                    calculatePercentage(model.feedbackStats.perfectTempoCount, model.feedbackStats.swingCount)

                returnItems.add(
                    LifetimeConsistencyPerSwing(
                        swingName = model.name,
                        overallPercentage = perfectSwingPercentage,
                        tempoPercentage = tempoPercentage,
                        backswingPercentage = backswingPercentage,
                        downswingPercentage = downswingPercentage,
                        clubFacePercentage = clubfacePercentage,
                        clubPathPercentage = clubPathPercentage,
                        perfectTempoConsistency = perfectOverallTempoPercentage
                    )
                )
            }
        }

        if (returnItems.size > 1) {
            // Rows are ordered by swing name in natural String order, and rows with equal names
            // keep their input order because sortBy is stable.
            returnItems.sortBy { it.swingName } //sort by the swing name
        }
    } else {
        // Logged only when there is no model document. An empty result caused by the threshold is
        // not logged.
        this.context.logEvent(
            "alba_error",
            "type" to "StatCalculator",
            "name" to StatCalculatorError.NOMODELDOCUMENT.errorMsg,
            "function" to "getLifetimeConsistencyPerSwing"
        )
    }

    return returnItems
}
