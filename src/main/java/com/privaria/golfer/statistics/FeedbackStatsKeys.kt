/*
 * Gives each FeedbackStats count a snake_case storage string, returned by both getRawValue and
 * value. The constants match the FeedbackStats properties one to one, and swingCount is the only
 * one whose string carries a prefix.
 */
package com.privaria.golfer.statistics

enum class FeedbackStatsKeys(private var rawValue: String) {
    backSwingFast("back_swing_fast"),
    backSwingSlow("back_swing_slow"),
    backSwingGood("back_swing_good"),

    downSwingFast("down_swing_fast"),
    downSwingSlow("down_swing_slow"),
    downSwingGood("down_swing_good"),

    clubFaceClose("club_face_close"),
    clubFaceOpen("club_face_open"),
    clubFaceGood("club_face_good"),

    clubPathSwingInToOut("club_path_swing_in_to_out"),
    clubPathSwingOutToIn("club_path_swing_out_to_in"),
    clubPathGood("club_path_good"),

    tempoBad("tempo_bad"),
    tempoGood("tempo_good"),

    goodSwingCount("good_swing_count"),
    greatSwingCount("great_swing_count"),
    perfectSwingCount("perfect_swing_count"),

    swingCount("feedback_swing_count"),

    perfectTempoCount("perfect_tempo_count");

    fun getRawValue(): String = rawValue
    val value: String get() = rawValue

    /**
     * Each enum constant is one shared instance, so a string set here is what every later caller
     * of that constant reads.
     */
    fun setRawValue(newRaw: String) {
        rawValue = newRaw
    }
}
