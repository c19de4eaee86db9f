/*
 * Holds lifetime consistency percentages for one named swing, one Int per feedback kind plus
 * perfect tempo.
 */
package com.privaria.golfer.statistics

class LifetimeConsistencyPerSwing(val swingName: String, val overallPercentage: Int, val tempoPercentage: Int,
                                  val backswingPercentage: Int, val downswingPercentage: Int, val clubFacePercentage: Int, val clubPathPercentage: Int, val perfectTempoConsistency: Int) {

    /**
     * Five kinds map to their own fields, so the else branch only catches overall.
     * perfectTempoConsistency cannot be reached through this lookup, and no percentage is
     * range-checked.
     */
    fun getConsistencyFromFeedbackKey(key: FeedbackType): Int {
        return when (key) {
            FeedbackType.backswing -> backswingPercentage
            FeedbackType.downswing -> downswingPercentage
            FeedbackType.tempo -> tempoPercentage
            FeedbackType.face -> clubFacePercentage
            FeedbackType.path -> clubPathPercentage
            else -> overallPercentage
        }
    }
}
