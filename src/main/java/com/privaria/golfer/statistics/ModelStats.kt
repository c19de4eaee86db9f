/*
 * Holds the settings of one swing model, with its swing-time bounds, tempo ratio bounds, club,
 * flight and mode flags. Every constructor argument may be null and is replaced by a default, so
 * each property is non-null after construction. Missing strings become "na", numbers 0.0, flags
 * false and a missing time the moment of construction.
 */
package com.privaria.golfer.statistics

import com.google.firebase.Timestamp

class ModelStats(
        feedbackStats: FeedbackStats,
        backSwingL: Double?,
        backSwingU: Double?,
        downSwingL: Double?,
        downSwingU: Double?,
        clubType: String?,
        rL: Double?,
        rU: Double?,
        modelName: String?,
        id: String?,
        time: Timestamp?,
        fl: String?,
        flM: String?,
        landingZone: String?,
        easyModeBool: Boolean?,
        advancedModeBool: Boolean?
) {

    var feedbackStats : FeedbackStats = feedbackStats
    var backSwingLower : Double = backSwingL ?: 0.0
    var backSwingUpper : Double = backSwingU ?: 0.0
    var downSwingLower : Double = downSwingL ?: 0.0
    var downSwingUpper : Double = downSwingU ?: 0.0
    var club : String = clubType ?: "na"
    var ratioLower : Double = rL ?: 0.0
    var ratioUpper : Double = rU ?: 0.0
    var name : String = modelName ?: "na"
    var id : String = id ?: "na"
    var timestamp : Timestamp = time ?: Timestamp.now()
    var flight : String = fl ?: "na"
    var modifier : String = flM ?: "na"
    var isAdvancedMode : Boolean = advancedModeBool ?: false
    var isEasyMode : Boolean = easyModeBool ?: false
    var landingZone : String = landingZone ?: "na"

    /**
     * Passes nulls for flight, modifier, landing zone and both modes, so they end up "na" and
     * false. Each instance gets its own current timestamp, so two default instances can differ.
     */
    constructor() : this(
            FeedbackStats(),
            0.0,0.0,0.0,0.0,"na",0.0,0.0,"na","na", Timestamp.now(),null,null,null,null,null)

}
