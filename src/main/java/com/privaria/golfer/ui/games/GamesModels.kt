/*
 * Helpers for scoring a swing game: they test feedback values against their good constants, count
 * the good results, and turn that count into points.
 */
package com.privaria.golfer.ui.games

import com.privaria.golfer.utils.Constants
import com.privaria.golfer.utils.FeedbackConstants

/**
 * Points grow by a rising step: 3 good swings give 18.0. Zero, negative or more than 5 give 0.0.
 */
internal fun getScore(goodSwingCount: Int) = when (goodSwingCount) {
    1 -> 5.0
    2 -> 11.0
    3 -> 18.0
    4 -> 26.0
    5 -> 35.0
    else -> 0.0
}

internal fun checkFace(faceFeedback: String?): Boolean {
    return faceFeedback == Constants.goodClubfaceFeedback
}

internal fun checkPath(pathFeedback: String?): Boolean {
    return pathFeedback == Constants.goodClubpathFeedback
}

internal fun checkTempo(tempoFeedback: FeedbackConstants.TempoResult?): Boolean {
    return tempoFeedback == FeedbackConstants.TempoResult.GOOD
}

/**
 * For example, [true, false, true] gives 2.
 */
fun getGoodCount(goods: ArrayList<Boolean>): Int {
    return goods.count { it }
}
