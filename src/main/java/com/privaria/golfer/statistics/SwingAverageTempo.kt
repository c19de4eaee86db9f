/*
 * Holds one labelled tempo summary with its average, slowest and fastest values.
 */
package com.privaria.golfer.statistics

class SwingAverageTempo(
    val timestamp: String,
    val name: String,
    val average: Double,
    val slowest: Double,
    val fastest: Double
)
