/*
 * Turns one swing's timestamps and phase indices into a tempo: backswing and downswing durations
 * in seconds and their ratio. It also derives tempo bounds from a list of values by dropping those
 * more than 1.5 times the quartile spread from the mean.
 */
package com.privaria.golfer.sensors

import android.util.Log
import java.io.IOException

class SwingTempo(var ratio: Double? = null, var backSwing: Double? = null, var downSwing: Double? = null, var impactIndex: Int? = null) {
    @Throws(IOException::class)
    fun findTempo(swing: Map<String, Any?>): SwingTempo?  {

        // A missing or non-list imuTimes throws outside the try, so this IOException reaches the
        // caller; every later error is caught and logged, and the method returns null.
        val imuTime: ArrayList<Double> = swing["imuTimes"] as? ArrayList<Double> ?: throw IOException("Bad Swing Data")

        try {

            val impactIndex: Int = swing.get("impactIndex") as? Int ?: throw IOException("Bad Swing Data, Impact Index")
            val backswingStartIndex: Int = swing.get("startBackswingIndex") as? Int ?: throw IOException("Bad Swing Data, Backswing Start Index")
            val backswingEndIndex: Int = swing.get("endBackswingIndex") as? Int ?: throw IOException("Bad Swing Data, Backswing End Index")

            var timeCount = 0.0
            var swingTime = ArrayList<Double>()
            swingTime.add(0.0)
            // convert to seconds

            for (idx in 0 until imuTime.size - 1) {
                // Builds a cumulative time from the first sample, so timestamps 0, 2500 and 5000
                // give 0.0, 0.25 and 0.5.
                timeCount += (((imuTime[idx+1]) - imuTime[idx]) * 0.0001)
                swingTime.add(timeCount)
            }

            if (swingTime.isNotEmpty()) {

                val backswing = if (backswingEndIndex in swingTime.indices && backswingStartIndex in swingTime.indices) {
                    swingTime[backswingEndIndex] - swingTime[backswingStartIndex]
                } else {
                    throw IOException("Bad Swing Data")
                }

                // impactIndex is not range-checked here; an out-of-range value throws, and the
                // catch below turns that into null.
                val downswing = swingTime[impactIndex] - swingTime[backswingEndIndex]

                // For example, a backswing of 0.8 s and a downswing of 0.25 s give a ratio of 3.2;
                // a zero downswing gives an infinite or NaN ratio rather than an error.
                return SwingTempo(backSwing = backswing, downSwing = downswing, ratio = (backswing / downswing), impactIndex = impactIndex)
            }
            else {
                throw IOException("Bad Swing Data")
            }
        }
        catch(e: Exception)  {
            Log.e("Swing Tempo Error", e.localizedMessage ?: e.toString())
            return null
        }
    }

    fun calculateTempoBounds(swingTimes : List<Double>) : Pair<Double,Double> {

        //print the list and calculate its mean
        System.out.print(swingTimes)
        // An empty list makes reduce throw.
        val mean = swingTimes.reduce{ average, element -> average + element } / swingTimes.size

        var sortedList: List<Double> = swingTimes

        sortedList = sortedList.sorted()

        //calculate the 25th and 75th percentile values
        var sortedListMedianIndex = calculateMedianIndex(sortedList,0,sortedList.size)
        val lowerHalfMedianIndex = calculateMedianIndex(sortedList, 0 , sortedListMedianIndex)
        val firstQuartile = sortedList[lowerHalfMedianIndex]
        // For 8 sorted values, the median index is 4, the lower-half index is 2 and the upper-half
        // index is 4 + 1 = 5, so the quartiles are the values at positions 2 and 5.
        val upperHalfMedianIndex = sortedListMedianIndex + calculateMedianIndex(sortedList, sortedListMedianIndex + 1 , sortedList.size)
        val thirdQuartile = sortedList[upperHalfMedianIndex]

        //determine outliers
        var delta = 1.5*(thirdQuartile - firstQuartile)
        // The band is centred on the mean, not on the quartiles.
        var allowedMaximum = mean + delta
        var allowedMinimum = mean - delta

        //not including outliers
        val filteredList = ArrayList(sortedList)
        filteredList.removeAll { it -> it > allowedMaximum || it < allowedMinimum }

        //bounds from the remaining values

        if (filteredList.size == 0) {
            // Falls back to the quartiles when every value lies outside the band.
            return Pair(firstQuartile, thirdQuartile)
        }

        return Pair(filteredList.minOrNull()!!, filteredList.maxOrNull()!!)
    }

    /*
     * median index of the sublist between start and end, counted from start
     */
    private fun calculateMedianIndex(sortedList : List<Double>, start : Int, end : Int) : Int {
        var size = end - start + 1
        return (size + 1) / 2 - 1
    }
}
