/*
 * Enumerates swing-feedback categories and outcomes: tempo kinds and results, processing success
 * or failure, and club path and clubface results. Club path and clubface results each link a
 * string resource to drawable resources. Nothing here holds state; callers pick a constant and
 * read its fields.
 */
package com.privaria.golfer.utils

import com.privaria.golfer.R

class FeedbackConstants {

    /**
     * tempName is only a constructor parameter, not a property, so a constant's string cannot be
     * read back.
     */
    enum class TempoType constructor(tempName: String) {
        BACKSWING("backswing"),
        DOWNSWING("downswing"),
        RATIO("ratio")
    }

    enum class TempoResult(val rawValue: String) {
        FAST("fast"), SLOW("slow"), GOOD("good")
    }

    enum class FeedbackProcessingResult {
        SUCCESS,
        FAIL
    }

    /**
     * rawValue is a string resource id, not a numeric code; thumbImageRes is a drawable id.
     */
    enum class ClubPathResult constructor(val rawValue: Int, var thumbImageRes: Int)  {
        CLOSED(R.string.club_path_out_to_in, R.drawable.ic_club_path_closed_r),
        STRAIGHT(R.string.club_path_straight, R.drawable.ic_club_path_straight_r),
        OPEN(R.string.club_path_in_to_out, R.drawable.ic_club_path_open_r)
    }

    /**
     * fullImageRes adds a larger drawable alongside the thumbnail one.
     */
    enum class ClubfaceResult constructor(var rawValue: Int, var thumbImageRes: Int, var fullImageRes: Int) {
        CLOSED(R.string.clubface_title_close,
            R.drawable.ic_club_face_closed_r,
            R.drawable.ic_club_face_great_closed),
        OPEN(R.string.clubface_title_open,
            R.drawable.ic_club_face_open_r,
            R.drawable.ic_club_face_great_open),
        SQUARE(R.string.clubface_title_square,
            R.drawable.ic_club_face_straight_r, R.drawable.ic_club_face_great_straight)
    }

    enum class FeedbackType constructor(val rawValue: String) {
        CLUBFACE("clubface"),
        CLUBPATH("clubpath"),
        TEMPO("tempo")
    }
}
