/*
 * Maps each session-stats property to the snake_case field name it is stored under, read through
 * value.
 */
package com.privaria.golfer.statistics

enum class SessionStatsKeys(var rawValue: String) {
    endSessionTimestamp("session_end_timestamp"),
    modelID("model_id"),
    date("date"),
    backswingList("back_swing_list"),
    downswingList("down_swing_list");
    val value: String get() = rawValue
}
