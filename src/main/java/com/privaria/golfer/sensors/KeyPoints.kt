/*
 * Locates three indices in a recorded swing: impact, start of backswing and end of backswing.
 * getKeyPoints reads the gyro axes and the smoothed gyro magnitude from a map and finds impact
 * first. It then estimates the backswing end from the lowest magnitude before impact, uses that
 * estimate to find the start, and finally refines the end between start and impact. Each step
 * needs the index found before it, so the order is fixed. Every search is a max or min over a
 * slice of gyrMagSmooth, with the slice offset added back to give an index into the full array.
 */
package com.privaria.golfer.sensors

import kotlin.math.pow

class KeyPoints {
    enum class KeyPointMethod {
        TEMPO,
        CLUBPATH,
        SPRING2020
    }
    enum class KeyPointIndexType {
        MAX,
        MIN
    }
    /**
     * All three fields are indices into gyrMagSmooth; all are 0 when the input map lacks usable
     * arrays.
     */
    data class KeySwingPoints(var startBackswingIndex: Int, var endBackswingIndex: Int, var impactIndex: Int)
    enum class KeyPointsError {
        NOBACKSWINGSTART,
        INDEXOUTOFBOUNDS,
        MAXDISTANCECALCULATIONERROR
    }
    /**
     * Windows measured in samples: 208 back for the backswing searches, 52 left out before the end
     * estimate, and 20 on each side of impact.
     */
    private val halfSecond = 208
    private val eighthSecond = 52
    private val windowOffset = 20
    private val startThreshold = 60.0
    private val impactThreshold = 5.0
    /**
     * gyroMag needs at least 401 samples or subList throws; the final sample is excluded from the
     * peak search.
     */
    private fun calculateImpactIndex(gx : ArrayList<Double>,
                                     gy: ArrayList<Double>,
                                     gz: ArrayList<Double>,
                                     gyroMag: ArrayList<Double>,
                                     threshold: Double): Int {
        // Impact is searched for after the first 400 samples
        var impactIndex = getKeyPointIndexForArray(ArrayList(gyroMag.subList(400, gyroMag.size - 1)), KeyPointIndexType.MAX) + 400
        // The refinement needs 20 samples on each side; near either edge the raw magnitude peak is
        // kept.
        if (checkWindowExists(gyroMag, impactIndex, windowOffset)) {
            val xWindowArray = gx.subList(impactIndex - windowOffset, impactIndex + windowOffset)
            val yWindowArray = gy.subList(impactIndex - windowOffset, impactIndex + windowOffset)
            val zWindowArray = gz.subList(impactIndex - windowOffset, impactIndex + windowOffset)
            // The 40-sample window yields 39 differences per axis, and the trims below keep all
            // 39.
            var xDifferenceArray = ArrayList(xWindowArray.zipWithNext { a, b -> b - a })
            var yDifferenceArray = ArrayList(yWindowArray.zipWithNext { a, b -> b - a })
            var zDifferenceArray = ArrayList(zWindowArray.zipWithNext { a, b -> b - a })
            xDifferenceArray = ArrayList(xDifferenceArray.subList(0, xWindowArray.size - 1))
            yDifferenceArray = ArrayList(yDifferenceArray.subList(0, yWindowArray.size - 1))
            zDifferenceArray = ArrayList(zDifferenceArray.subList(0, zWindowArray.size - 1))
            // Squaring, summing and taking the root gives the size of each sample-to-sample change
            // in the gyro vector.
            val raisedXDifferenceArray = raiseArrayToPower(xDifferenceArray, 2.0)
            val raisedYDifferenceArray = raiseArrayToPower(yDifferenceArray, 2.0)
            val raisedZDifferenceArray = raiseArrayToPower(zDifferenceArray, 2.0)
            val raisedXAddedYDiffArray = raisedXDifferenceArray.zip(raisedYDifferenceArray) { a, b -> a + b }
            val raisedTotalAdded = raisedXAddedYDiffArray.zip(raisedZDifferenceArray) { a, b -> a + b }
            val raisedPowerHalf = raiseArrayToPower(ArrayList(raisedTotalAdded), 1.0 / 2.0)
            val possibleBest = raisedPowerHalf.minOrNull() ?: threshold
            // indexOfFirst returns -1 when even the smallest change reaches the threshold, which
            // leaves the peak index as impact.
            val minIndex = raisedPowerHalf.indexOfFirst { it == possibleBest && it < threshold }
            // For example, a peak at 500 with its smallest change at position 25 starts the window
            // at 480, giving 25 + 480 - 1 = 504.
            if (minIndex != -1) {
                // Maps back to gyroMag, landing one sample before the window's smallest change,
                // when that change is below the threshold.
                impactIndex = (minIndex) + (impactIndex - windowOffset) - 1
            }
        }
        return impactIndex
    }
    /**
     * Returns the lowest magnitude in the 208 samples before impact, so impact must be at least
     * 208.
     */
    private fun findEndIndexEstimate(gyroMag: ArrayList<Double>, impactIndex: Int): Int {
        return getKeyPointIndexForArray(ArrayList(gyroMag.subList(impactIndex - halfSecond, impactIndex)), KeyPointIndexType.MIN) + impactIndex - halfSecond
    }
    private fun findStartIndex(gyroMag: ArrayList<Double>, endIndexEstimate: Int, threshold: Double): Int {
        // The first estimate is the peak between 208 and 52 samples before the end estimate.
        val firstEstimate = getKeyPointIndexForArray(ArrayList(gyroMag.subList(endIndexEstimate - halfSecond, endIndexEstimate - eighthSecond)), KeyPointIndexType.MAX) + endIndexEstimate - halfSecond
        var startIndex = 0
        val firstSectionGyrMagArray = ArrayList(gyroMag.subList(0, firstEstimate))
        val minValue = gyroMag.minOrNull() ?: 0.0
        // The resting level averages the samples before the first estimate that lie within 100 of
        // the global minimum. If none qualify, the average is NaN, no comparison succeeds and
        // start stays 0.
        val frontGyrMagSection = firstSectionGyrMagArray.filter { it < minValue + 100.0 }
        val average = frontGyrMagSection.average()
        val pastAverageAndThreshold = average + threshold
        val gyrMagBeforeFirstEstimate = gyroMag.slice(0..firstEstimate)
        // Last sample up to the first estimate that lies below the resting level plus threshold
        val tempStartIndex = gyrMagBeforeFirstEstimate.indexOfLast { it < pastAverageAndThreshold }
        if (tempStartIndex != -1) {
            startIndex = tempStartIndex
        }
        return startIndex
    }
    private fun findEndIndex(gyroMag: ArrayList<Double>, startIndex: Int, endIndexEstimate: Int, impactIndex: Int): Int {
        // The search starts halfway between start and estimate and stops before impact; a start of
        // 100 and an estimate of 300 begin it at 200.
        val count = (endIndexEstimate - startIndex) / 2
        return getKeyPointIndexForArray(ArrayList(gyroMag.subList(startIndex + count, impactIndex)), KeyPointIndexType.MIN) + startIndex + count
    }
    fun getKeyPoints(swing : HashMap<String, Any>): KeySwingPoints {
        var startAndEndAndImpactIndexes = KeySwingPoints(0, 0, 0)
        // A missing key or a value that isn't an ArrayList gives null, and the result stays all
        // zero.
        val gx = swing["gx"] as? ArrayList<Double>
        val gy = swing["gy"] as? ArrayList<Double>
        val gz = swing["gz"] as? ArrayList<Double>
        val gyrMagSmooth = swing["gyrMagSmooth"] as? ArrayList<Double>
        if (gx != null && gy != null && gz != null && gyrMagSmooth != null) {
            val impact = calculateImpactIndex(gx, gy, gz, gyrMagSmooth, impactThreshold)
            val endIndexEstimate = findEndIndexEstimate(gyrMagSmooth, impact)
            val startIndex = findStartIndex(gyrMagSmooth, endIndexEstimate, startThreshold)
            val endIndex = findEndIndex(gyrMagSmooth, startIndex, endIndexEstimate, impact)
            startAndEndAndImpactIndexes = KeySwingPoints(startIndex, endIndex, impact)
        }
        return startAndEndAndImpactIndexes
    }
    /**
     * Returns the position of the first occurrence of the extreme, or 0 for an empty array.
     */
    private fun getKeyPointIndexForArray(array: ArrayList<Double>, indexType: KeyPointIndexType): Int {
        var index = 0
        val pointToFind: Double?
        if (indexType == KeyPointIndexType.MAX) {
            pointToFind = array.maxOrNull()
            index =
                if (pointToFind == null) 0 else array.indexOfFirst { it == pointToFind }
        } else if (indexType == KeyPointIndexType.MIN) {
            pointToFind = array.minOrNull()
            index =
                if (pointToFind == null) 0 else array.indexOfFirst { it == pointToFind }
        }
        // A -1 arises when no element equals the extreme, as with NaN, and is treated like an
        // empty array.
        if (index == -1) {
            index = 0
        }
        return index
    }
    /**
     * True only when both window ends are valid indices of the array.
     */
    private fun checkWindowExists(array: ArrayList<Double>, index: Int, window: Int): Boolean {
        return array.indices.contains(index - window) && array.indices.contains(index + window)
    }
    private fun raiseArrayToPower(myArray: ArrayList<Double>, power: Double): ArrayList<Double> {
        return ArrayList(myArray.map { value ->  value.pow(power)})
    }
}
