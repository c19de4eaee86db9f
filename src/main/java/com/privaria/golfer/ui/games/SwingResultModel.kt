/*
 * Holds the outcome of one swing and builds it either from a stored key-value map or from a live
 * swing feedback map. fromFBDict reads stored values back and recomputes only goodSwing and
 * greatSwing from the five per-part flags. fromSwingFeedback grades each part itself and derives
 * every summary flag and the score. Both paths pass the same five flags, in the same order, to
 * getGoodCount.
 */
package com.privaria.golfer.ui.games

import com.privaria.golfer.data.models.firebase.ModelsModel
import com.privaria.golfer.sensors.SwingProcessor
import com.privaria.golfer.utils.FeedbackConstants

data class SwingResultModel(var model: String,
                            var club: String,
                            var tempo: Double,
                            var backswing: Double,
                            var downswing: Double,
                            var face: String,
                            var path: String,
                            var goodTempo: Boolean,
                            var goodBackswing: Boolean,
                            var goodDownswing: Boolean,
                            var goodFace: Boolean,
                            var goodPath: Boolean,
                            var perfectTempo: Boolean,
                            var perfectSwing: Boolean,
                            var greatSwing: Boolean,
                            var goodSwing: Boolean,
                            var swingIndex: Int,
                            var score: Double) : java.io.Serializable {

    companion object {

        /**
         * Keys other than good_path, swing_index and score are read with hard casts, so a missing
         * or differently typed value throws instead of getting a default.
         */
        fun fromFBDict(data: Map<String, Any?>): SwingResultModel {

            // Here a missing flag counts as false. greatSwing needs a count of at least four of
            // the five and goodSwing at least three, so three true flags give goodSwing only.
            val goodSwings = arrayListOf((data["good_tempo"] as? Boolean) ?: false,
                (data["good_backswing"] as? Boolean) ?: false,
                (data["good_downswing"] as? Boolean) ?: false,
                (data["good_face"] as? Boolean) ?: false,
                (data["good_path"] as? Boolean) ?: false)

            // perfectSwing comes from the stored perfect_swing value and is not derived from the
            // count. A swing_index that is not a Long becomes 0, and a score that is not a Double
            // becomes 0.0.
            return SwingResultModel(
                model = data["model"] as String,
                club = data["club"] as String,
                tempo = data["tempo"] as Double,
                backswing = data["backswing"] as Double,
                downswing = data["downswing"] as Double,
                face = data["face"] as String,
                path = data["path"] as String,
                goodTempo = data["good_tempo"] as Boolean,
                goodBackswing = data["good_backswing"] as Boolean,
                goodDownswing = data["good_downswing"] as Boolean,
                goodFace = data["good_face"] as Boolean,
                goodPath = (data["good_path"] as? Boolean) ?: false,
                perfectTempo = data["perfect_tempo"] as Boolean,
                perfectSwing = data["perfect_swing"] as Boolean,
                greatSwing = getGoodCount(goodSwings) >= 4,
                goodSwing = getGoodCount(goodSwings) >= 3,
                swingIndex = (data["swing_index"] as? Long)?.toInt() ?: 0,
                score = (data["score"] as? Double) ?: 0.0
            )

        }

        /**
         * Returns null as soon as any expected entry is missing or has another type, so the caller
         * gets either a complete result or none.
         */
        fun fromSwingFeedback(swingFeedback: Map<String, Any?>, gameModelModel: ModelsModel, scoreMultiplier: Double, swingIndex: Int): SwingResultModel? {
            val backDetailedResult = swingFeedback["detailedBackSwingFeedback"] as? Map<*,*> ?: return null
            val downDetailedResult = swingFeedback["detailedDownSwingFeedback"] as? Map<*,*> ?: return null
            val backSwing = backDetailedResult["result"] as? Double ?: return null
            val downSwing = downDetailedResult["result"] as? Double ?: return null
            // The backSwing and downSwing entries hold tempo results graded by checkTempo, while
            // the numeric times come from the detailed maps' result values.
            val tempoRes = swingFeedback["backSwing"] as? FeedbackConstants.TempoResult ?: return null
            val downSwingRes = swingFeedback["downSwing"] as? FeedbackConstants.TempoResult ?: return null
            val ratio = swingFeedback["ratio"] as? SwingProcessor.RatioResult ?: return null
            val clubPath = swingFeedback["clubPath"] as? String ?: return null
            val clubFace = swingFeedback["clubface"] as? String ?: return null

            val goodFace = checkFace(clubFace)
            val goodPath = checkPath(clubPath)
            // Tempo is judged only by the ratio's good flag, and the value stored as tempo is
            // ratio.ratio.
            val goodTempo = ratio.good
            val goodBackswing = checkTempo(tempoRes)
            val goodDownSwing = checkTempo(downSwingRes)
            val perfectTempo = goodTempo && goodBackswing && goodDownSwing
            val goodCount = getGoodCount(arrayListOf(goodTempo, goodBackswing, goodDownSwing, goodFace, goodPath))
            // With five flags, three good ones give goodSwing, four add greatSwing and all five
            // add perfectSwing, so a count of 4 yields good and great but not perfect.
            val goodSwing = goodCount > 2
            val greatSwing = goodCount > 3
            val perfectSwing = goodCount > 4
            // The count-based score is scaled by scoreMultiplier when stored, so a score of 10
            // with a multiplier of 1.5 is stored as 15.
            val score = getScore(goodCount)

            return SwingResultModel(model = gameModelModel.name,
                club = gameModelModel.club,
                tempo = ratio.ratio,
                backswing = backSwing,
                downswing = downSwing,
                face = clubFace,
                path = clubPath,
                goodTempo = goodTempo,
                goodBackswing = goodBackswing,
                goodDownswing = goodDownSwing,
                goodFace = goodFace,
                goodPath = goodPath,
                perfectTempo = perfectTempo,
                perfectSwing = perfectSwing,
                greatSwing = greatSwing,
                goodSwing = goodSwing,
                score = score * scoreMultiplier,
                swingIndex = swingIndex)

        }
    }

}
