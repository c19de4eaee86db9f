/*
 * Holds one training model record as it is read from or written to Cloud Firestore. Each property
 * has both get and set PropertyName annotations, so its Kotlin name maps to the snake_case
 * document field in both directions. Every property has a default, which gives the class the
 * no-argument constructor that Firestore's object mapping needs. Fields missing from a document
 * keep "na", 0, false or the creation time. TrainingUiModel.fromFbModel copies these values into
 * the UI model.
 */
package com.privaria.golfer.data.models.firebase

import com.google.firebase.Timestamp
import com.google.firebase.firestore.PropertyName

class ModelsModel {
    @get:PropertyName("name")
    @set:PropertyName("name")
    var name: String = "na"

    /**
     * If the document has no timestamp, this holds the moment the object was built, not a stored
     * time.
     */
    @get:PropertyName("timestamp")
    @set:PropertyName("timestamp")
    var timestamp: Timestamp = Timestamp.now()

    @get:PropertyName("handedness")
    @set:PropertyName("handedness")
    var handedness: String = "na"

    @get:PropertyName("club")
    @set:PropertyName("club")
    var club: String = "na"

    @get:PropertyName("flight")
    @set:PropertyName("flight")
    var flight: String = "na"

    /**
     * The Kotlin name differs from the stored key, so the annotations are needed here for the
     * mapping to work.
     */
    @get:PropertyName("flight_modifier")
    @set:PropertyName("flight_modifier")
    var flightModifier: String = "na"

    @get:PropertyName("goal_landing_zone")
    @set:PropertyName("goal_landing_zone")
    var landingZone: String = "na"

    @get:PropertyName("model_swing_count")
    @set:PropertyName("model_swing_count")
    var swingCount: Int = 0

    /**
     * The annotation replaces the name Firestore would otherwise derive from the "is" getter.
     */
    @get:PropertyName("easy_mode")
    @set:PropertyName("easy_mode")
    var isEasyMode: Boolean = false

    @get:PropertyName("advanced_mode")
    @set:PropertyName("advanced_mode")
    var isAdvancedMode: Boolean = false

    @get:PropertyName("ratio_lower")
    @set:PropertyName("ratio_lower")
    var ratioLower: Double = 0.0

    @get:PropertyName("ratio_upper")
    @set:PropertyName("ratio_upper")
    var ratioUpper: Double = 0.0

    @get:PropertyName("down_swing_lower")
    @set:PropertyName("down_swing_lower")
    var downSwingLower: Double = 0.0

    @get:PropertyName("down_swing_upper")
    @set:PropertyName("down_swing_upper")
    var downSwingUpper: Double = 0.0

    @get:PropertyName("back_swing_lower")
    @set:PropertyName("back_swing_lower")
    var backSwingLower: Double = 0.0

    @get:PropertyName("back_swing_upper")
    @set:PropertyName("back_swing_upper")
    var backSwingUpper: Double = 0.0

    @get:PropertyName("club_path_upper")
    @set:PropertyName("club_path_upper")
    var clubPathUpper: Double = 0.0

    @get:PropertyName("club_path_lower")
    @set:PropertyName("club_path_lower")
    var clubPathLower: Double = 0.0

    @get:PropertyName("clubface_mean")
    @set:PropertyName("clubface_mean")
    var clubfaceMean: Double = 0.0

    /**
     * It has no PropertyName, so Firestore maps it under its own name; fromFbModel copies it into
     * the UI model's id.
     */
    var documentId: String = "na"

}
