/*
 * Names the consistency categories: the feedback kinds plus perfect tempo.
 */
package com.privaria.golfer.statistics

enum class FeedbackConsistencyType {
    overall,
    tempo,
    backswing,
    downswing,
    face,
    path,
    perfectTempo
}
