/*
 * Turns a Firestore training model record into a serializable object for the UI. fromFbModel
 * passes the name, mode flags, goal text, swing count and club through the constructor, then sets
 * the document id, handedness and numeric bounds inside apply. Tempo, downswing and backswing each
 * also get one target value, which is the midpoint of their lower and upper bounds, kept alongside
 * the raw bounds.
 */
package com.privaria.golfer.data.models

import com.privaria.golfer.data.models.firebase.ModelsModel
import com.privaria.golfer.utils.Constants
import java.io.Serializable

class TrainingUiModel(
    var trainingName: String,
    var isEasyMode: Boolean,
    var isAdvancedMode: Boolean,

    var goalFlight: String,
    var goalModifier: String,
    var goalLandingZone: String,

    var goalSwingCount: Int,
    var selectedClub: String,

    ): Serializable {
    /**
     * Stays null until fromFbModel copies the Firestore document id into it.
     */
    var id: String? = null
    var handedness: Constants.Handedness = Constants.Handedness.RIGHT
    /**
     * Filled from the ratio bounds, so the tempo target is the midpoint of the ratio range.
     */
    var tempoValue: Double = 0.0
    var downSwingValue: Double = 0.0
    var backSwingValue: Double = 0.0
    var clubFaceValueMean: Double = 0.0
    var clubPathValueLower: Double = 0.0
    var clubPathValueUpper: Double = 0.0

    var ratioValueLower: Double = 0.0
    var ratioValueUpper: Double = 0.0
    var downSwingValueLower: Double = 0.0
    var downSwingValueUpper: Double = 0.0
    var backSwingValueLower: Double = 0.0
    var backSwingValueUpper: Double = 0.0

    /**
     * Shows only the goal fields and the id; the numeric targets, bounds and handedness are left
     * out.
     */
    override fun toString(): String {
        return "TrainingUiModel(trainingName='$trainingName', goalFlight='$goalFlight', goalModifier='$goalModifier', goalSwingCount=$goalSwingCount, selectedClub='$selectedClub', id=$id)"
    }

    companion object {
        fun fromFbModel(model: ModelsModel): TrainingUiModel {
            return TrainingUiModel(
                model.name,
                model.isEasyMode,
                model.isAdvancedMode,
                model.flight,
                model.flightModifier,
                model.landingZone,
                model.swingCount,
                model.club
            ).apply {
                id = model.documentId
                // For example, ratioLower 2.8 and ratioUpper 3.2 give 2.8 + (0.4 / 2) = 3.0.
                tempoValue = getValueFromRange(model.ratioLower, model.ratioUpper)
                downSwingValue = getValueFromRange(model.downSwingLower, model.downSwingUpper)
                backSwingValue = getValueFromRange(model.backSwingLower, model.backSwingUpper)
                ratioValueLower = model.ratioLower
                ratioValueUpper = model.ratioUpper
                downSwingValueLower = model.downSwingLower
                downSwingValueUpper = model.downSwingUpper
                backSwingValueLower = model.backSwingLower
                backSwingValueUpper = model.backSwingUpper
                // The club face keeps only its stored mean, and the club path keeps its bounds
                // with no midpoint.
                clubFaceValueMean = model.clubfaceMean
                clubPathValueLower = model.clubPathLower
                clubPathValueUpper = model.clubPathUpper
                // Only the exact text "left" gives LEFT; "na", "Left" or any other value gives
                // RIGHT.
                handedness = if (model.handedness == "left") Constants.Handedness.LEFT else Constants.Handedness.RIGHT;
            }
        }

        // Midpoint of the range; a missing bound counts as 0.0
        private fun getValueFromRange(lower: Double?, upper: Double?): Double {
            val lowerVal = lower ?: 0.0
            val upperVal = upper ?: 0.0
            // Half the span is added to the lower bound, so reversed bounds still give the
            // midpoint: lower 3.0 and upper 1.0 give 3.0 + (-1.0) = 2.0.
            val range = (upperVal - lowerVal) / 2
            return lowerVal + range
        }
    }
}
