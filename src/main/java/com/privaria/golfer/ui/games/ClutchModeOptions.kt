/*
 * Holds a clutch mode session's setup choices with their defaults; it is Serializable so it can be
 * put in a Bundle.
 */
package com.privaria.golfer.ui.games

import java.io.Serializable

class ClutchModeOptions : Serializable {
    var groupSwingsEnabled: Boolean = false
    var numSwings: Int = 10
    var swingDistributionIsRandom: Boolean = true
    var consecutiveSwingsEnabled: Boolean = true
    var showLastResultEnabled: Boolean = true
}
