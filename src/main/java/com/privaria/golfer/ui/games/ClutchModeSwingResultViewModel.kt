/*
 * Carries a swing's model, club and index plus five Boolean swing-check flags.
 */
package com.privaria.golfer.ui.games

data class ClutchModeSwingResultViewModel(
    var model : String,
    var club : String,
    var index: Int,
    var tempo: Boolean,
    var backswing: Boolean,
    var downswing: Boolean,
    var face: Boolean,
    var path: Boolean
)
