/*
 * Holds one club's lifetime consistency percentages, one Int per feedback kind plus perfect tempo,
 * and looks them up by FeedbackType.
 */
package com.privaria.golfer.statistics

class LifetimeConsistencyPerClub(val club: String, val overallPercentage: Int, val tempoPercentage: Int,
                                 val backswingPercentage: Int, val downswingPercentage: Int, val clubFacePercentage: Int,
                                 val clubPathPercentage: Int, val perfectTempoPercentage: Int) {

    /**
     * Five kinds map to their own fields, so the else branch only receives overall.
     * perfectTempoPercentage is never returned here. For example, face returns clubFacePercentage.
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
