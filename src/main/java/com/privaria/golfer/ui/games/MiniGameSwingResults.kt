/*
 * Holds one swing's pass or fail result for tempo, backswing, downswing, face and path, tagged
 * with model, club and index.
 */
package com.privaria.golfer.ui.games

data class MiniGameSwingResults(
    var model: String,
    var club: String,
    var index: Int,
    var tempo: Boolean,
    var backswing: Boolean,
    var downswing: Boolean,
    var face: Boolean,
    var path: Boolean
)
