/*
 * Describes the session fields that SessionDetailsFragment.buildArgs copies into the fragment's
 * arguments.
 */
package com.privaria.golfer.ui.statistics.session_details

import com.google.firebase.Timestamp

interface SessionDetailsModel {
    val itemId: String
    val startTimeStr: String
    val endTimeStr: String
    val clubAndFlight: String
    val sessionTitle: String
    val modelName: String
    val sessionStartTimestamp : Timestamp
}
