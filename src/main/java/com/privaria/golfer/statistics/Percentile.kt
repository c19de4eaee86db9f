/*
 * Four named percentile points, each with its percent value.
 */
package com.privaria.golfer.statistics

enum class Percentile(var percent: Int) {
        bottom(0),
        lower(25),
        upper(75),
        top(100)
    }
