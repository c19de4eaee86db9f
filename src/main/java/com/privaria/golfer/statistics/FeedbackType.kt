/*
 * Names the six feedback kinds used to pick a consistency percentage.
 */
package com.privaria.golfer.statistics

enum class FeedbackType {
    overall,
    tempo,
    backswing,
    downswing,
    face,
    path
}
