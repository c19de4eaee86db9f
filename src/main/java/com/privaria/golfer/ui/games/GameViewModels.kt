/*
 * Gives value as a truncated whole percentage of total, or 0 when total is zero.
 */
package com.privaria.golfer.ui.games

fun calculatePercentage(value: Int, total: Int): Int {
    if(total == 0)
        return 0

    return ((value.toDouble() / total.toDouble()) * 100.0).toInt()
}
