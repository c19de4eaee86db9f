/*
 * Describes one swing, keeping both a display date string and the original Firebase Timestamp.
 */
package com.privaria.golfer.statistics

import com.google.firebase.Timestamp

class SwingInfo(
    val name: String,
    val date: String,
    val club: String,
    val flight: String,
    val modifier: String,
    val landingZone: String,
    val isEasyMode: Boolean,
    val isAdvancedMode: Boolean,
    val timestamp: Timestamp
)
