/*
 * Gives each swing model setting a snake_case string, mostly derived from the entry name.
 */
package com.privaria.golfer.statistics

enum class ModelStatsKeys(var rawValue: String) {
    backSwingLower("back_swing_lower"),
    backSwingUpper("back_swing_upper"),
    downSwingLower("down_swing_lower"),
    downSwingUpper("down_swing_upper"),
    ratioLower("ratio_lower"),
    ratioUpper("ratio_upper"),
    club("club"),
    /**
     * These two entries break the naming pattern: modelName maps to "name" and landingZone to
     * "goal_landing_zone".
     */
    modelName("name"),
    id("id"),
    timestamp("timestamp"),
    flight("flight"),
    flightModifier("flight_modifier"),
    easyMode("easy_mode"),
    advancedMode("advanced_mode"),
    landingZone("goal_landing_zone");
    /**
     * Returns rawValue, which is a var, so a reassignment changes every later read.
     */
    val value: String get() = rawValue
}
