/*
 * Shows two club path images on a card: the ideal path for the current training goal, and the path
 * of the last swing judged against that ideal. setIdealClubPath reads the training mode, goal
 * flight and goal modifier, stores the chosen ClubPathResult in idealClubPath and draws the ideal
 * image. updateLastClubPath then shows the feedback text and picks the last-swing image from that
 * feedback and the stored ideal, so it must be called after setIdealClubPath for an image to
 * appear. Both image choices go through getImageResource, which maps a Result and an Ideals pair
 * to a drawable.
 */
package com.privaria.golfer.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.privaria.golfer.R
import com.privaria.golfer.data.models.TrainingUiModel
import com.privaria.golfer.utils.Constants
import com.privaria.golfer.utils.FeedbackConstants.ClubPathResult
import com.privaria.golfer.utils.FeedbackConstants.ClubPathResult.CLOSED
import com.privaria.golfer.utils.FeedbackConstants.ClubPathResult.OPEN
import com.privaria.golfer.utils.FeedbackConstants.ClubPathResult.STRAIGHT

class ClubPathCardView : FrameLayout {
    /**
     * This is the state shared by the two update methods. It stays null until setIdealClubPath
     * assigns it, and while it is null updateLastClubPath changes only the title text and leaves
     * the last-swing image alone.
     */
    var idealClubPath: ClubPathResult? = null

    /**
     * Each shorter constructor passes null attributes or a zero default style down the chain, so
     * all three end in the inflate below.
     */
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // Inflating with this as root attaches the layout's children to this FrameLayout, which is
        // what lets every later findViewById here find the text and image views.
        inflate(context, R.layout.view_card_club_path, this)
    }

    /**
     * Easy mode wins over advanced mode: it returns right after setting STRAIGHT, so the advanced
     * checks run only when isEasyMode is false. If neither flag is set, or goalFlight is none of
     * the three strings below, nothing is assigned and both idealClubPath and the ideal image keep
     * their previous values.
     */
    fun setIdealClubPath(trainingModel: TrainingUiModel) {
        if (trainingModel.isEasyMode) {
            idealClubPath = STRAIGHT
            getImageResource(Result.IN_RANGE, Ideals.STRAIGHT)?.let {
                findViewById<AppCompatImageView>(R.id.ivClubPathIdeal).setImageResource(it)
            }
            return
        }

        if (trainingModel.isAdvancedMode) {
            // Flights are matched as exact strings, so any other case or spelling falls through
            // with no change.
            when (trainingModel.goalFlight) {
                "Straight" -> {
                    // For a straight flight, "Pull" gives CLOSED, "Push" gives OPEN and any other
                    // modifier gives STRAIGHT.
                    when (trainingModel.goalModifier) {
                        "Push" -> {
                            idealClubPath = OPEN
                            getImageResource(Result.IN_RANGE, Ideals.OPEN)?.let {
                                findViewById<AppCompatImageView>(R.id.ivClubPathIdeal).setImageResource(
                                    it
                                )
                            }
                        }

                        "Pull" -> {
                            idealClubPath = CLOSED
                            getImageResource(Result.IN_RANGE, Ideals.CLOSED)?.let {
                                findViewById<AppCompatImageView>(R.id.ivClubPathIdeal).setImageResource(
                                    it
                                )
                            }
                        }

                        else -> {
                            idealClubPath = STRAIGHT
                            getImageResource(Result.IN_RANGE, Ideals.STRAIGHT)?.let {
                                findViewById<AppCompatImageView>(R.id.ivClubPathIdeal).setImageResource(
                                    it
                                )
                            }
                        }
                    }
                }

                "Fade" -> {
                    // Only "Push" gives STRAIGHT here, while "Pull" and any other modifier give
                    // CLOSED.
                    if (trainingModel.goalModifier == "Push") {
                        idealClubPath = STRAIGHT
                        getImageResource(Result.IN_RANGE, Ideals.STRAIGHT)?.let {
                            findViewById<AppCompatImageView>(R.id.ivClubPathIdeal).setImageResource(
                                it
                            )
                        }
                    } else {
                        idealClubPath = CLOSED
                        getImageResource(Result.IN_RANGE, Ideals.CLOSED)?.let {
                            findViewById<AppCompatImageView>(R.id.ivClubPathIdeal).setImageResource(
                                it
                            )
                        }
                    }
                }

                "Draw" -> {
                    // "Pull" gives STRAIGHT, while "Push" and any other modifier both give OPEN,
                    // so only the "Pull" case differs from the default.
                    when (trainingModel.goalModifier) {
                        "Push" -> {
                            idealClubPath = OPEN
                            getImageResource(Result.IN_RANGE, Ideals.OPEN)?.let {
                                findViewById<AppCompatImageView>(R.id.ivClubPathIdeal).setImageResource(
                                    it
                                )
                            }
                        }

                        "Pull" -> {
                            idealClubPath = STRAIGHT
                            getImageResource(Result.IN_RANGE, Ideals.STRAIGHT)?.let {
                                findViewById<AppCompatImageView>(R.id.ivClubPathIdeal).setImageResource(
                                    it
                                )
                            }
                        }

                        else -> {
                            idealClubPath = OPEN
                            getImageResource(Result.IN_RANGE, Ideals.OPEN)?.let {
                                findViewById<AppCompatImageView>(R.id.ivClubPathIdeal).setImageResource(
                                    it
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The text is shown as given even if it matches none of the three feedback constants. In that
     * case the last-swing image is not touched and keeps whatever was drawn before.
     */
    fun updateLastClubPath(lastSwingClubPathResult: String) {
        findViewById<AppCompatTextView>(R.id.tvClubPathResultTitle).text = lastSwingClubPathResult
        when (lastSwingClubPathResult) {
            // A good result reuses the in-range image of the ideal, so the two images match. For
            // example, with idealClubPath CLOSED, ivClubPathLast gets ic_club_path_great_close,
            // the same drawable setIdealClubPath put in ivClubPathIdeal.
            Constants.goodClubpathFeedback -> when (idealClubPath) {
                CLOSED -> {
                    getImageResource(Result.IN_RANGE, Ideals.CLOSED)?.let {
                        findViewById<AppCompatImageView>(R.id.ivClubPathLast).setImageResource(it)
                    }
                }

                STRAIGHT -> {
                    getImageResource(Result.IN_RANGE, Ideals.STRAIGHT)?.let {
                        findViewById<AppCompatImageView>(R.id.ivClubPathLast).setImageResource(it)
                    }
                }

                OPEN -> {
                    getImageResource(Result.IN_RANGE, Ideals.OPEN)?.let {
                        findViewById<AppCompatImageView>(R.id.ivClubPathLast).setImageResource(it)
                    }
                }

                else -> {}
            }

            // In-to-out feedback maps to AFTER_RANGE, where CLOSED and STRAIGHT ideals get the
            // same drawable, so only an OPEN ideal shows a different image.
            Constants.swingInToOutFeedback -> {
                when (idealClubPath) {
                    CLOSED -> {
                        getImageResource(Result.AFTER_RANGE, Ideals.CLOSED)?.let {
                            findViewById<AppCompatImageView>(R.id.ivClubPathLast).setImageResource(
                                it
                            )
                        }
                    }

                    STRAIGHT -> {
                        getImageResource(Result.AFTER_RANGE, Ideals.STRAIGHT)?.let {
                            findViewById<AppCompatImageView>(R.id.ivClubPathLast).setImageResource(
                                it
                            )
                        }
                    }

                    OPEN -> {
                        getImageResource(Result.AFTER_RANGE, Ideals.OPEN)?.let {
                            findViewById<AppCompatImageView>(R.id.ivClubPathLast).setImageResource(
                                it
                            )
                        }
                    }

                    else -> {}
                }
            }

            // Out-to-in feedback maps to BEFORE_RANGE, where STRAIGHT and OPEN ideals share one
            // drawable and only a CLOSED ideal gets its own.
            Constants.swingOutToInFeedback -> {
                when (idealClubPath) {
                    CLOSED -> {
                        getImageResource(Result.BEFORE_RANGE, Ideals.CLOSED)?.let {
                            findViewById<AppCompatImageView>(R.id.ivClubPathLast).setImageResource(
                                it
                            )
                        }
                    }

                    STRAIGHT -> {
                        getImageResource(Result.BEFORE_RANGE, Ideals.STRAIGHT)?.let {
                            findViewById<AppCompatImageView>(R.id.ivClubPathLast).setImageResource(
                                it
                            )
                        }
                    }

                    OPEN -> {
                        getImageResource(Result.BEFORE_RANGE, Ideals.OPEN)?.let {
                            findViewById<AppCompatImageView>(R.id.ivClubPathLast).setImageResource(
                                it
                            )
                        }
                    }

                    else -> {}
                }
            }
        }
    }

    /**
     * Setting scaleX to -1 mirrors both images horizontally about their centres. Because the value
     * is absolute, calling this twice leaves the images mirrored, and nothing here sets scaleX
     * back to 1.
     */
    fun flipSummaryImagesForLeftHandedUser() {
        findViewById<AppCompatImageView>(R.id.ivClubPathLast).scaleX = -1f
        findViewById<AppCompatImageView>(R.id.ivClubPathIdeal).scaleX = -1f
    }

    /**
     * This is the first key of getImageResource. IN_RANGE is used for good feedback and for the
     * ideal image, AFTER_RANGE for in-to-out feedback and BEFORE_RANGE for out-to-in feedback.
     * textRes holds a string resource id for each constant.
     */
    enum class Result(var textRes: Int) {
        BEFORE_RANGE(R.string.club_path_open),
        IN_RANGE(R.string.club_path_great),
        AFTER_RANGE(R.string.club_path_close)
    }

    /**
     * It uses the same three constant names as ClubPathResult. Each branch above translates a
     * ClubPathResult into its same-named Ideals value by hand before calling getImageResource.
     */
    enum class Ideals {
        CLOSED,
        STRAIGHT,
        OPEN
    }

    // Picks the drawable for a swing result shown against the ideal club path
    private fun getImageResource(result: Result, ideals: Ideals): Int? {
        // Every Result and Ideals pair yields a drawable id, so this never returns null in
        // practice and each ?.let call site always sets an image. For example, (BEFORE_RANGE,
        // OPEN) gives ic_club_path_open_straight.
        return when (result) {
            Result.BEFORE_RANGE -> {
                when (ideals) {
                    Ideals.CLOSED -> R.drawable.ic_club_path_open_closed
                    Ideals.STRAIGHT, Ideals.OPEN -> R.drawable.ic_club_path_open_straight
                }
            }

            Result.IN_RANGE -> {
                when (ideals) {
                    Ideals.CLOSED -> R.drawable.ic_club_path_great_close
                    Ideals.STRAIGHT -> R.drawable.ic_club_path_great_straight
                    Ideals.OPEN -> R.drawable.ic_club_path_great_open
                }
            }

            Result.AFTER_RANGE -> {
                when (ideals) {
                    Ideals.CLOSED, Ideals.STRAIGHT -> R.drawable.ic_club_path_close_straight
                    Ideals.OPEN -> R.drawable.ic_club_path_close_open
                }
            }
        }
    }

    /**
     * Returns the text last written by updateLastClubPath, or the layout's initial title text if
     * that method has not been called yet.
     */
    fun getClubPathResult(): String {
        return findViewById<AppCompatTextView>(R.id.tvClubPathResultTitle).text.toString()
    }
}
