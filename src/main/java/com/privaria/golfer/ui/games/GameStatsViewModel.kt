/*
 * Builds a per-game summary from swing results by counting swings, perfect swings and perfect
 * tempo, summing scores, and turning the counts into whole percentages through
 * calculatePercentage.
 */
package com.privaria.golfer.ui.games

import java.util.ArrayList

data class GameStatsViewModel(
    var timestamp: String,
    var score: Int,
    var swingCount : Int,
    var consistency : Int,
    var tempoConsistency : Int
) {
    companion object {
        fun fromSwingResults(timestamp : String, swingResults: ArrayList<SwingResultModel>) : GameStatsViewModel {
            val model = GameStatsViewModel("", 0, 0, 0, 0)
            model.timestamp = timestamp

            var perfectTempoCount = 0
            var totalScore = 0.0

            var perfectSwingCount = 0

            swingResults.forEach {
                model.swingCount++

                if (it.perfectTempo)
                    perfectTempoCount++

                if (it.perfectSwing)
                    perfectSwingCount++

                // score
                totalScore += it.score

            }

            // The sum is truncated toward zero with no multiplier, so 98.9 gives 98, and this can
            // differ from the results screen's score, which applies the model multiplier first.
            model.score = totalScore.toInt()

            model.tempoConsistency =
                calculatePercentage(perfectTempoCount, model.swingCount)

            model.consistency = calculatePercentage(perfectSwingCount, model.swingCount)

            return model
        }
    }
}
