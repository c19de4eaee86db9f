package com.privaria.golfer.statistics

import com.google.firebase.Timestamp

/**
 * Requires every value, with no defaults. startDate and endDate are plain strings, while timestamp
 * and date are Timestamps.
 */
class SessionInfo(val modelName:String, val sessionName:String, val timestamp:Timestamp, val date:Timestamp, val startDate:String, val endDate:String)
