/*
 * Holds one swing entry as shown in the catalog list, built from a ModelsModel by the companion
 * factory. Properties are mutable, with defaults for anything the factory leaves out; status,
 * canStartTraining, isOpen and isFirst are never set by it.
 */
package com.privaria.golfer.ui.catalog.adapter

import com.privaria.golfer.data.models.firebase.ModelsModel
import com.privaria.golfer.utils.Constants
import com.google.firebase.Timestamp
import java.util.Date

data class SwingUiModel(
    var id: String,
    var status: String? = null,
    var displayedName: String = "",
    var statusEnum: Constants.Companion.SwingStatus? = null,
    var createdAt: Timestamp = Timestamp.now(),
    var createdDate: Date = Date(),
    var club: String = "",
    var swingsCount: Int = 0,
    var flight: String = "",
    var landingZone: String = "",
    var isEasyMode:Boolean = false,
    var isAdvancedMode:Boolean = false,
    var canStartTraining:Boolean = true,
    var isOpen:Boolean = false,
    var isFirst: Boolean = false
) {


        companion object {
            /**
             * Derives statusEnum from the swing count and takes createdDate from the same
             * timestamp as createdAt, so both describe one moment.
             */
            fun fromFbModel(model: ModelsModel): SwingUiModel {
                // For example, modifier "slight" with flight "draw" gives "slight draw", while
                // modifier "na" leaves just "draw".
                return SwingUiModel(
                    id = model.documentId,
                    createdAt = model.timestamp,
                    displayedName = model.name,
                    createdDate = model.timestamp.toDate(),
                    statusEnum = Constants.Companion.SwingStatus.getStatus(model.swingCount),
                    club = model.club,
                    swingsCount = model.swingCount,
                    // Prefix the flight with its modifier unless the modifier is empty or "na"
                    flight = if (model.flightModifier.isNotEmpty() && model.flightModifier!="na"){
                        "${model.flightModifier} ${model.flight}"
                    } else model.flight,
                    landingZone = model.landingZone,
                    isEasyMode = model.isEasyMode,
                    isAdvancedMode = model.isAdvancedMode
                )
            }
    }

    /**
     * Prints only id, name and club; the generated equals still compares every property.
     */
    override fun toString(): String {
        return "SwingUiModel(id='$id', displayedName='$displayedName', club='$club')"
    }
}
