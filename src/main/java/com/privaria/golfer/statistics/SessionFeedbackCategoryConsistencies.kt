/*
 * Per-category consistency percentages for a session, with null defaulting to 0. Unlike the other
 * statistics classes, the fields are read-only once built.
 */
package com.privaria.golfer.statistics

class SessionFeedbackCategoryConsistencies(
        tempo : Int?,
        backswing : Int?,
        downswing : Int?,
        clubFace : Int?,
        clubPath : Int?
)
{
    val tempoPercentage : Int = tempo ?: 0
    val backswingPercentage : Int = backswing ?: 0
    val downswingPercentage : Int = downswing ?: 0
    val clubFacePercentage : Int = clubFace ?: 0
    val clubPathPercentage : Int = clubPath ?: 0

    constructor() : this(0,0,0,0,0)
}
