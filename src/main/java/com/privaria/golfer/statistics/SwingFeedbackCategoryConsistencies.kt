/*
 * Holds five success percentages, one per feedback category. Both constructors leave every field
 * non-null: the first replaces any null argument with 0, and the second starts all fields at 0.
 */
package com.privaria.golfer.statistics

class SwingFeedbackCategoryConsistencies {

    var tempoPercentage: Int
    var backswingPercentage: Int
    var downswingPercentage: Int
    var clubFacePercentage: Int
    var clubPathPercentage: Int

    constructor(
        tempoPercentage: Int?,
        backswingPercentage: Int?,
        downswingPercentage: Int?,
        clubFacePercentage: Int?,
        clubPathPercentage: Int?
    ) {
        // Each null argument falls back to 0 on its own, leaving the others unchanged.
        this.tempoPercentage = tempoPercentage ?: 0
        this.backswingPercentage = backswingPercentage ?: 0
        this.downswingPercentage = downswingPercentage ?: 0
        this.clubFacePercentage = clubFacePercentage ?: 0
        this.clubPathPercentage = clubPathPercentage ?: 0
    }

    constructor() {
        this.tempoPercentage = 0
        this.backswingPercentage = 0
        this.downswingPercentage = 0
        this.clubFacePercentage = 0
        this.clubPathPercentage = 0
    }
}
