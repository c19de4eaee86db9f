/*
 * Pairs a session's display timestamp and name with one integer consistency value.
 */
package com.privaria.golfer.statistics

class SwingFeedbackConsistencyPerSession(
    val timestamp: String,
    val name: String,
    val consistency: Int
)
