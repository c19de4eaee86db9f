/*
 * Counts balls hit in a session by quality grade, plus a consistency percentage. Null arguments
 * become 0.
 */
package com.privaria.golfer.statistics

/**
 * This class contains the data about each session
 */
class SessionConsistencies (
        total: Int?,
        perfect: Int?,
        great: Int?,
        good: Int?,
        consistencyPercentage : Int?,
        perfectTempo: Int?
){
    var totalHit : Int = total ?: 0
    var perfectBallsHit : Int = perfect ?: 0
    var greatBallsHit : Int = great ?: 0
    var goodBallsHit : Int = good ?: 0
    /**
     * Stored as given and not computed from the counts above, so nothing keeps it within 0 to 100.
     */
    var consistencyPercentage : Int = consistencyPercentage ?: 0
    var perfectTempoBallsHit : Int = perfectTempo ?: 0

    constructor() : this(0,0,0,0,0,0)

}
