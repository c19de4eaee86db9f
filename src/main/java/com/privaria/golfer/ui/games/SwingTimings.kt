/*
 * Groups the backswing and downswing durations of one swing with their ratio.
 */
package com.privaria.golfer.ui.games

data class SwingTimings(var backSwing: Double, var downSwing: Double, var ratio: Double)
