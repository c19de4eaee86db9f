/*
 * Holds the counts for one clutch mode result and derives two percentages from them through
 * calculatePercentage, both measured against totalSwings.
 */
package com.privaria.golfer.ui.games

data class ClutchModeResultViewModel(
    var title: String,
    var perfectTempoCount: Int,
    var totalSwings: Int,
    var perfectSwings: Int,
    var greatSwings: Int,
    var goodSwings: Int,
) {
    val tempoConsistencyPercentage: Int get() {
        return calculatePercentage(perfectTempoCount, totalSwings)
    }
    val consistencyPercentage: Int get() {
        return calculatePercentage(perfectSwings, totalSwings)
    }
}
