package com.privaria.golfer.ui.games

data class ClutchModeResultViewModel(
    var title: String,
    var perfectTempoCount: Int,
    var totalSwings: Int,
    var perfectSwings: Int,
    var greatSwings: Int,
    var goodSwings: Int,
) {
    /**
     * Both percentages divide by totalSwings, so they share one swing count.
     */
    fun getTempoConsistencyPercentage(): Int {
        return calculatePercentage(perfectTempoCount, totalSwings)
    }
    fun getConsistencyPercentage(): Int {
        return calculatePercentage(perfectSwings, totalSwings)
    }
}
