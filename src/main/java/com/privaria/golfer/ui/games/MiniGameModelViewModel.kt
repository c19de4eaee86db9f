/*
 * Converts a stored ModelsModel into a flat, mutable record of display values, deriving targets
 * instead of copying raw fields. fromFbModel is the only public entry. It computes the tempo
 * timings once, then calls the goal, path and face helpers, which read only flight,
 * flightModifier, landingZone and isEasyMode. The backswing and downswing targets are the
 * midpoints of the stored ranges, rounded to two decimals, and the ideal tempo is their ratio.
 * Every new instance starts unselected.
 */
package com.privaria.golfer.ui.games

import com.privaria.golfer.data.models.firebase.ModelsModel

data class MiniGameModelViewModel(
    var modelName: String,
    var dateCreated: String,
    var club: String,
    var goal: String,
    var isEasyMode: Boolean,
    var isModelSelected: Boolean,
    var handedness: String,
    var idealTempo: Double,
    var idealBackswing: Double,
    var idealDownswing: Double,
    var idealPath: String,
    var idealFace: String
) {
    companion object {
        fun fromFbModel(model: ModelsModel): MiniGameModelViewModel {

            val tempoTimings = calcIdealTempoValues(model)

            return MiniGameModelViewModel( model.name,
                model.timestamp.seconds.toString(),
                model.club,
                calcGoal(model),
                model.isEasyMode,
                false,
                model.handedness,
                tempoTimings.ratio,
                tempoTimings.backSwing,
                tempoTimings.downSwing,
                calcIdealPath(model),
                calcIdealFace(model))
        }

        private fun calcIdealTempoValues(model: ModelsModel): SwingTimings {
            // For example, an upper bound of 0.9 and a lower bound of 0.7 give a midpoint of 0.8.
            val backSwingMidpoint = (model.backSwingUpper + model.backSwingLower)/2

            val downSwingMidpoint = (model.downSwingUpper + model.downSwingLower)/2

            val backSwingRounded = roundDouble(backSwingMidpoint)
            val downSwingRounded = roundDouble(downSwingMidpoint)
            // The ratio divides the unrounded midpoints, so 0.8 / 0.25 = 3.2; a zero downswing
            // midpoint yields Infinity or NaN rather than an exception.
            val ratio = roundDouble(backSwingMidpoint/downSwingMidpoint)

            return SwingTimings(backSwingRounded, downSwingRounded, ratio)
        }

        private fun roundDouble(raw: Double): Double {
            val tmp = 100 * raw
            // Math.rint sends exact halves to the even neighbour, so 0.125 becomes 12.5, then 12,
            // then 0.12.
            return Math.rint(tmp) / 100
        }

        private fun calcGoal(model: ModelsModel): String {
            if (model.isEasyMode) {
                return model.landingZone
            } else {
                // A "Push" modifier with a "Fade" flight gives "Push Fade", while a modifier of
                // "na" leaves only the flight.
                return if (model.flightModifier != "na") {
                    "${model.flightModifier} ${model.flight}"
                } else {
                    model.flight
                }
            }
        }

        private fun calcIdealFace(model: ModelsModel): String {
            // The face depends on the modifier alone, whatever the flight, so "na" and any unknown
            // value give Square.
            return if (model.flightModifier == "Pull") {
                "Closed"
            } else if (model.flightModifier == "Push") {
                "Open"
            } else {
                "Square"
            }
        }

        private fun calcIdealPath(model: ModelsModel): String {
            // Any flight or modifier not matched below falls through to "Straight" at the end.
            if (model.flight == "Fade") {
                if (model.flightModifier == "na") {
                    return "Out to In"
                }
                if (model.flightModifier == "Pull") {
                    return "Out to In"
                }
                if (model.flightModifier == "Push") {
                    return "Straight"
                }
            } else if (model.flight == "Draw") {
                if (model.flightModifier == "na") {
                    return "In to Out"
                }
                if (model.flightModifier == "Pull") {
                    return "Straight"
                }
                if (model.flightModifier == "Push") {
                    return "In to Out"
                }
            } else if (model.flight == "Straight") {
                if (model.flightModifier == "na") {
                    return "Straight"
                }
                if (model.flightModifier == "Pull") {
                    return "Out to In"
                }
                if (model.flightModifier == "Push") {
                    return "In to Out"
                }
            }
            return "Straight"
        }
    }
}
