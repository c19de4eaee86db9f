/*
 * Holds the top feedback text for each swing aspect, turning any null argument into "na". The
 * no-argument constructor builds an all-"na" instance, which is used when there is no data.
 */
package com.privaria.golfer.statistics

class TopFeedbacks(tempo: String?, backswing: String?, downswing: String?, clubFace: String?, clubPath: String?) {

    /**
     * This is the only mutable field, and it starts as "na" in every constructor path.
     */
    var overall = "na"
    val tempo: String = tempo ?: "na"
    val backswing: String = backswing ?: "na"
    val downswing: String = downswing ?: "na"
    val clubFace: String = clubFace ?: "na"
    val clubPath: String = clubPath ?: "na"

    constructor() : this("na", "na", "na", "na", "na")

}
