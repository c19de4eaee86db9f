/*
 * Holds one display row of a leaderboard as ready-to-show strings.
 */
package com.privaria.golfer.ui.games

data class LeaderboardEntryViewModel(
    var position: String,
    var name: String,
    var score: String,
    var isUser: Boolean
)
