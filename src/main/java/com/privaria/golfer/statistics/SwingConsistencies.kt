/*
 * Holds swing hit counts and a consistency percentage, all as non-null Int values. The nullable
 * constructor turns each missing argument into 0, so callers can pass optional data directly, and
 * the empty constructor starts every field at 0.
 */
package com.privaria.golfer.statistics

class SwingConsistencies {
    var totalHit: Int
    var perfectBallsHit: Int
    var greatBallsHit: Int
    var goodBallsHit: Int
    var consistencyPercentage: Int
    var perfectTempoBallsHit: Int

    constructor(
        totalHit: Int?,
        perfectBallsHit: Int?,
        greatBallsHit: Int?,
        goodBallsHit: Int?,
        consistencyPercentage: Int?,
        perfectTempoBallsHit: Int?
    ) {
        // A null in any argument becomes 0 independently, so partial data still yields a complete
        // object.
        this.totalHit = totalHit ?: 0
        this.perfectBallsHit = perfectBallsHit ?: 0
        this.greatBallsHit = greatBallsHit ?: 0
        this.goodBallsHit = goodBallsHit ?: 0
        this.consistencyPercentage = consistencyPercentage ?: 0
        this.perfectTempoBallsHit = perfectTempoBallsHit ?: 0
    }

    constructor() {
        totalHit = 0
        perfectBallsHit = 0
        greatBallsHit = 0
        goodBallsHit = 0
        consistencyPercentage = 0
        perfectTempoBallsHit = 0
    }
}
