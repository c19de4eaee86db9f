/*
 * Holds one swing record as read by Gson. Each @SerializedName maps a snake_case JSON key onto a
 * camelCase property, and unannotated properties such as classifier and club match by their own
 * name. All fields are mutable, required and have no defaults. Measurements are Double or Int,
 * while several scores and angles are kept as Strings.
 */
package com.privaria.golfer.data.models.firebase

import com.google.gson.annotations.SerializedName

/**
 * With no no-argument constructor, Gson creates instances without running this one, so a key
 * absent from the JSON leaves its non-null property null at runtime; nothing here ties the three
 * club path list lengths together.
 */
class SwingModel(
    @SerializedName("back_swing")
    var backSwing: Double,
    @SerializedName("centered_modifier")
    var centeredModifier: String,
    var classifier: String,
    var club: String,
    @SerializedName("club_face")
    var clubFace: Int,
    @SerializedName("club_path_px")
    var clubPathPx: List<Double>,
    @SerializedName("club_path_py")
    var clubPathPy: List<Double>,
    @SerializedName("club_path_pz")
    var clubPathPz: List<Double>,
    @SerializedName("club_path_score")
    var clubPathScore: String,
    @SerializedName("club_path_validation")
    var clubPathValidation: String,
    @SerializedName("clubface_angle")
    var clubfaceAngle: String,
    @SerializedName("confidence_score")
    var confidenceScore: Double,
    @SerializedName("date")
    var date: String,
    @SerializedName("down_swing")
    var downSwing: Double,
    @SerializedName("flight")
    var flight: String,
    @SerializedName("flight_modifier")
    var flightModifier: String,
    @SerializedName("goal_flight")
    var goalFlight: String,
    @SerializedName("goal_modifier")
    var goalModifier: String,
    @SerializedName("handedness")
    var handedness: String,
    @SerializedName("impact_index")
    var impactIndex: Int,
    @SerializedName("launch_angle")
    var launchAngle: String,
    @SerializedName("model_id")
    var modelId: String,
    @SerializedName("session")
    var session: String,
    @SerializedName("swing_ref")
    var swingRef: String,
    @SerializedName("synth_wrist")
    var synthWrist: Int,
    @SerializedName("tempo")
    var tempo: Double,
    @SerializedName("timestamp")
    var timestamp: String
)
