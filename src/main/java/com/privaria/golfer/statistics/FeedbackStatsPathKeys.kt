/*
 * Names the session, user and model groupings of feedback statistics, each with a snake_case
 * string that setRawValue replaces for all readers.
 */
package com.privaria.golfer.statistics

enum class FeedbackStatsPathKeys(private var rawValue: String) {
    sessionFeedbackStats("session_feedback_stats"),
    userFeedbackStats("user_feedback_stats"),
    modelFeedbackStats("model_feedback_stats");

    fun getRawValue(): String = rawValue
    val value: String get() = rawValue

    fun setRawValue(newRaw: String) {
        rawValue = newRaw
    }
}
