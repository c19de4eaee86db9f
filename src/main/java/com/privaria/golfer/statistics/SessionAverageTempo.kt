/*
 * Average tempo and swing times for a session, with null defaulting to 0.0.
 */
package com.privaria.golfer.statistics

class SessionAverageTempo(
    ratio : Double?,
    backswing : Double?,
    downswing : Double?
) {
    /**
     * The constructor's ratio argument is stored under the name tempo.
     */
    var tempo : Double = ratio ?: 0.0
    var backswing : Double = backswing ?: 0.0
    var downswing : Double = downswing ?: 0.0

    constructor() : this(
        0.0,
        0.0,
        0.0
    )
}
