/*
 * A compound view with two club-face images: the ideal face, chosen from a modifier string, and
 * the last swing's face, chosen from a feedback string together with the stored ideal.
 * setIdealClubFace stores idealClubFace and draws the ideal image. updateLastClubFace reads that
 * field, so the ideal must be set first, or the last-swing image is left unchanged.
 * getImageResource maps each result and ideal pair to a drawable. The title text also serves as
 * storage that getClubfaceResult reads back.
 */
package com.privaria.golfer.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.privaria.golfer.R
import com.privaria.golfer.utils.Constants
import com.privaria.golfer.utils.FeedbackConstants
import com.privaria.golfer.utils.FeedbackConstants.ClubfaceResult

class ClubFaceCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Stays null until setIdealClubFace runs. It is public, so it can also be assigned directly.
     */
    var idealClubFace: FeedbackConstants.ClubfaceResult? = null

    init {
        inflate(context, R.layout.view_card_club_face, this)
    }

    fun setIdealClubFace(idealModifier: String) {

        // Any modifier other than "Push" or "Pull", including an empty one, is treated as square.
        // For example, "Push" gives Ideals.OPEN here and ClubfaceResult.OPEN below.
        val ideals = when (idealModifier) {
            "Push" -> Ideals.OPEN
            "Pull" -> Ideals.CLOSED
            else -> Ideals.SQUARE
        }

        idealClubFace = when (idealModifier) {
            "Push" -> ClubfaceResult.OPEN
            "Pull" -> ClubfaceResult.CLOSED
            else -> ClubfaceResult.SQUARE
        }

        // The ideal image is always drawn as an in-range result. For example, "Push" shows
        // ic_club_face_great_open.
        val imageResource = getImageResource(Result.IN_RANGE, ideals)
        imageResource?.let {
            findViewById<AppCompatImageView>(R.id.ivClubFaceIdeal).setImageResource(it)
        }
    }

    fun updateLastClubFace(lastSwingClubfaceResult: String) {
        // The title is set before the feedback is matched, so an unrecognized string is still
        // shown as text.
        findViewById<AppCompatTextView>(R.id.tvClubFaceResultTitle).text = lastSwingClubfaceResult

        var clubFaceResult: Result? = null
        // A string that matches none of the three constants leaves clubFaceResult null.
        when (lastSwingClubfaceResult) {
            Constants.goodClubfaceFeedback -> {
                clubFaceResult = Result.IN_RANGE
            }
            Constants.closedClubfaceFeedback -> {
                clubFaceResult = Result.AFTER_RANGE
            }
            Constants.openClubfaceFeedback -> {
                clubFaceResult = Result.BEFORE_RANGE
            }
        }

        var ideals: Ideals? = null
        // The else branch covers a null ideal, which leaves ideals null.
        when (idealClubFace) {
            ClubfaceResult.CLOSED -> ideals = Ideals.CLOSED
            ClubfaceResult.SQUARE -> ideals = Ideals.SQUARE
            ClubfaceResult.OPEN -> ideals = Ideals.OPEN
            else -> null
        }

        // The image changes only when both values are known; otherwise the previous image stays.
        clubFaceResult?.let { result ->
            ideals?.let { ideal ->
                val imageResource = getImageResource(result, ideal)
                imageResource?.let {
                    findViewById<AppCompatImageView>(R.id.ivClubFaceLast).setImageResource(imageResource)
                }
            }
        }

    }

    fun flipSummaryImagesForLeftHandedUser() {
        // Assigning -1 rather than negating the current value means repeated calls keep the images
        // mirrored instead of toggling them.
        findViewById<AppCompatImageView>(R.id.ivClubFaceLast).scaleX = -1f
        findViewById<AppCompatImageView>(R.id.ivClubFaceIdeal).scaleX = -1f
    }

    /**
     * For example, closed feedback with a "Pull" ideal becomes AFTER_RANGE and CLOSED, which gives
     * ic_club_face_close_straight.
     */
    private fun getImageResource(result: Result, ideals: Ideals): Int? {
        return when (result) {
            Result.BEFORE_RANGE -> {
                when (ideals) {
                    Ideals.CLOSED -> R.drawable.ic_club_face_open_closed
                    Ideals.SQUARE -> R.drawable.ic_club_face_open_straight
                    Ideals.OPEN -> R.drawable.ic_club_face_open_straight
                }
            }
            Result.IN_RANGE -> {
                when (ideals) {
                    Ideals.CLOSED -> R.drawable.ic_club_face_great_closed
                    Ideals.SQUARE -> R.drawable.ic_club_face_great_straight
                    Ideals.OPEN -> R.drawable.ic_club_face_great_open
                }
            }
            Result.AFTER_RANGE -> {
                when (ideals) {
                    Ideals.CLOSED -> R.drawable.ic_club_face_close_straight
                    Ideals.SQUARE -> R.drawable.ic_club_face_close_straight
                    Ideals.OPEN -> R.drawable.ic_club_face_close_open
                }
            }
        }
    }

    /**
     * Returns the text last written by updateLastClubFace, or the layout's initial text.
     */
    fun getClubfaceResult(): String {
        return findViewById<AppCompatTextView>(R.id.tvClubFaceResultTitle).text.toString()
    }

    enum class Result(var textRes: Int) {
        BEFORE_RANGE(R.string.club_face_open),
        IN_RANGE(R.string.club_face_great),
        AFTER_RANGE(R.string.club_face_close)
    }

    enum class Ideals {
        CLOSED,
        SQUARE,
        OPEN
    }
}
