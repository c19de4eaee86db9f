/*
 * Records one session's feedback, owning model id, timestamps and the backswing and downswing
 * times of its swings. Null timestamps default to the moment of construction and null lists to new
 * empty lists.
 */
package com.privaria.golfer.statistics

import com.google.firebase.Timestamp

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

class SessionStats(
        feedbackStats: FeedbackStats,
        sessionEndTimestamp: Timestamp?,
        modelID: String?,
        date: Timestamp?,
        swingBackswingArray: ArrayList<Double>?,
        swingDownswingArray: ArrayList<Double>?
) {

    var feedbackStats : FeedbackStats = feedbackStats
    var sessionEndTimestamp : Timestamp = sessionEndTimestamp ?: Timestamp.now()
    /**
     * A null modelID becomes an empty string here, where ModelStats uses "na".
     */
    var modelID : String = modelID ?: ""
    var date : Timestamp = date ?: Timestamp.now()
    /**
     * A list that is passed in is kept as the same object, so later changes by the caller show up
     * here.
     */
    var backswingList : ArrayList<Double> = swingBackswingArray ?: arrayListOf()
    var downswingList : ArrayList<Double> = swingDownswingArray ?: arrayListOf()

    /**
     * Ignores the session's own fields, since the local date shadows the property, and formats the
     * current time in the default time zone. The result is 14 digits in year, month, day, 24-hour
     * hour, minute and second order, ending "140509" at 14:05:09.
     */
    fun getTimeStampFromNow(): String {
        val dateFormat = SimpleDateFormat("yyyyMMddHHmmss")
        val date = Date()
        return dateFormat.format(date)
    }
}
