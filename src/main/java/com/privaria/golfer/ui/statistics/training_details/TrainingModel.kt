/*
 * Requires implementers to expose three read-only strings: createdTime, itemId and modelName.
 */
package com.privaria.golfer.ui.statistics.training_details

interface TrainingModel {
    val createdTime: String
    val itemId: String
    val modelName: String
}
