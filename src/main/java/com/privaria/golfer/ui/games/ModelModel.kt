/*
 * Holds one model record as an immutable value: paired lower and upper bounds for backswing,
 * downswing, club path and ratio, plus mode flags, club, flight and landing goals, and a Firebase
 * Timestamp.
 */
package com.privaria.golfer.ui.games

import com.google.firebase.Timestamp

/**
 * As a data class, equals, hashCode and copy cover all twenty constructor fields, so two records
 * are equal only when every bound, flag and the timestamp match.
 */
data class ModelModel(
        val advancedMode: Boolean,
        val backSwingLower: Double,
        val backSwingUpper: Double,
        val club: String,
        val clubPathLower: Double,
        val clubPathUpper: Double,
        val clubFaceMean: Double,
        val downSwingLower: Double,
        val downSwingUpper: Double,
        val easyMode: Boolean,
        val flight: String,
        val flightModifier: String,
        val goalLandingZone: String,
        val handedness: String,
        val inProgress: Boolean,
        val modelSwingCount: Int,
        val name: String,
        val ratioLower: Double,
        val ratioUpper: Double,
        val timestamp: Timestamp)
