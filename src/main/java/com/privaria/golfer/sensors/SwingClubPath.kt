/*
 * Computes a golf swing's club path angle from recorded accelerometer and gyroscope series, and
 * turns a set of such angles into acceptance bounds. getTrajectory runs the whole pipeline.
 * Samples before the backswing start are marked stationary, and an AHRS instance is settled on the
 * mean resting acceleration and then stepped through every sample to give one orientation
 * quaternion per sample. Each acceleration is rotated by that orientation, scaled to m/s² with
 * gravity taken off z, and integrated twice into positions, from which the angle is taken in the
 * x-y plane between the highest pre-impact y position and the impact position.
 * calculateClubPathBounds separately trims a list of angles to five, drops outliers and returns
 * mean ± 1.5 standard deviations. Quaternions are four-element lists with the scalar first, and
 * several helpers edit the lists they receive in place.
 */
package com.privaria.golfer.sensors

import android.util.Log
import com.privaria.golfer.utils.Constants
import java.util.Collections
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * The class holds no fields, so one instance can serve many swings; each getTrajectory call builds
 * its own AHRS instance.
 */
class SwingClubPath {

    /**
     * Returns exactly what getTrajectory returns and only adds a log line on null; null means
     * getTrajectory stopped at one of its checks.
     */
    fun findClubPathAngle(swing: HashMap<String,Any>): Double? {
        val clubPathAngle = getTrajectory(swing)
        if (clubPathAngle == null) {
            Log.e("Swing Club Path Error","Unable to calculate club path angle")
            return null
        }
        return clubPathAngle
    }

    /**
     * The bounds come from the trimmed list of at most five values: its population SD and mean are
     * taken, and values strictly within numberOfAcceptableStdDevs SDs of the mean are kept.
     * Example: [1,2,3,4,5] has mean 3 and SD √2 ≈ 1.414; with 1 allowed SD only 2, 3 and 4 pass,
     * and if that meets the minimum the recomputed SD √(2/3) ≈ 0.816 gives bounds 3 ± 1.22. Both
     * branches return the trimmed list, not the filtered one.
     */
    fun calculateClubPathBounds(clubPathAnglesArray: ArrayList<Double>, numberOfAcceptableStdDevs: Int,minimumNumberOfAcceptableSwings: Int): SwingProcessor.ClubPathBounds {
        // Reduce club path array to 5 swings
        val reducedClubPathAnglesArray = reduceClubPathArray(clubPathAnglesArray)

        // Get standard deviation and mean of club path angles array
        val stdDev = calculateSD(reducedClubPathAnglesArray)
        // A var because the else branch reuses it for the mean of the kept values. An empty input
        // makes average() NaN, and the bounds with it.
        var mean = reducedClubPathAnglesArray.average()

        // IF further outliers, trim ends again
        val acceptableArray = ArrayList(reducedClubPathAnglesArray.filter {
            // The comparison is strict, so when every angle is equal the SD is 0, nothing passes,
            // and the first branch returns bounds collapsed onto the mean.
            abs(it - mean) < numberOfAcceptableStdDevs * stdDev
        })

        // If after removing outliers, there are not enough acceptable swings, return larger club path bounds, if not return the correct bounds
        return if(acceptableArray.size < minimumNumberOfAcceptableSwings) { //counting bounds to be the mean +/- 1.5*standard deviation
            // Used when too few values survive the outlier filter: the bounds rest on the trimmed
            // list's own mean and SD.
            SwingProcessor.ClubPathBounds(
                clubPathUpper = mean + 1.5 * stdDev,
                clubPathLower = mean - 1.5 * stdDev,
                reducedClubPathAnglesArray
            )
        } else {
            // Mean and SD are recomputed from the survivors only, so dropped outliers no longer
            // widen the bounds.
            val stdDevNew = calculateSD(acceptableArray)
            mean = acceptableArray.average()
            SwingProcessor.ClubPathBounds(
                clubPathUpper = mean + 1.5 * stdDevNew,
                clubPathLower = mean - 1.5 * stdDevNew,
                reducedClubPathAnglesArray
            )
        }
    }

    /**
     * Sorting descending puts the largest angle first and the smallest last, so each pass only
     * compares the two ends against the current mean and removes the one farther away; a tie
     * removes the smallest. Example: [10,4,3,2,1,0] has mean 3.33; 10 is 6.67 away versus 3.33 for
     * 0, so 10 goes, leaving [4,3,2,1,0]. Lists of five or fewer come back sorted but otherwise
     * unchanged.
     */
    private fun reduceClubPathArray(clubPathAnglesArray: ArrayList<Double>): ArrayList<Double> {
        var mutableClubPathAnglesArray = clubPathAnglesArray.sortedDescending().toCollection(ArrayList())
        // While array is greater than 5, take out the farthest element from the mean
        while(mutableClubPathAnglesArray.size > 5) {
            // The mean is recomputed after every removal, so later choices follow the shifted
            // centre.
            val mean = mutableClubPathAnglesArray.average()
            if (mutableClubPathAnglesArray.first() - mean > mean - mutableClubPathAnglesArray.last()) {
                mutableClubPathAnglesArray.removeFirst()
            } else {
                mutableClubPathAnglesArray.removeLast()
            }
        }

        return mutableClubPathAnglesArray
    }

    /**
     * Each key must hold the expected type or the function logs and returns null; the casts to
     * ArrayList<Double> check only the list type, not its elements. All series are indexed by ax's
     * sample index, so ay, az, gx, gy and gz must be at least as long as ax before the lengths are
     * compared further down.
     */
    fun getTrajectory(swing: HashMap<String,Any>): Double? {

        // A boxed Int passes this cast; a Long or Double stored under the key yields null.
        val swingImpactIndex = swing["impactIndex"] as? Int
        if(swingImpactIndex == null) {
            Log.e("Swing Club Path Error", "did not find impact index")
            return null
        }

        val swingStartBackswingIndex = swing["startBackswingIndex"] as? Int
        if(swingStartBackswingIndex == null) {
            Log.e("Swing Club Path Error", "did not find start backswing index")
            return null
        }
        val swingAx = swing["ax"] as? ArrayList<Double>
        if(swingAx == null) {
            Log.e("Swing Club Path Error", "did not find ax")
            return null
        }
        val swingAy = swing["ay"] as? ArrayList<Double>
        if(swingAy == null) {
            Log.e("Swing Club Path Error", "did not find ay")
            return null
        }
        val swingAz = swing["az"] as? ArrayList<Double>
        if(swingAz == null) {
            Log.e("Swing Club Path Error", "did not find az")
            return null
        }
        val swingGx = swing["gx"] as? ArrayList<Double>
        if(swingGx == null) {
            Log.e("Swing Club Path Error", "did not find gx")
            return null
        }
        val swingGy = swing["gy"] as? ArrayList<Double>
        if(swingGy == null) {
            Log.e("Swing Club Path Error", "did not find gy")
            return null
        }
        val swingGz = swing["gz"] as? ArrayList<Double>
        if(swingGz == null) {
            Log.e("Swing Club Path Error", "did not find gz")
            return null
        }

        // create stationary array
        val stationary = createStationaryArray(swingAx, swingStartBackswingIndex)
        if (stationary == null) {
            Log.e("Swing Club Path Error", "did not get stationary")
            return null
        }

        // create timestep vector
        val timesteps = createTimestepVector(swingAx)

        // get start and end of motion
        var startOfNonStationary: List<Int>
        var endOfNonStationary: List<Int>
        var stationaryDiff = ArrayList<Double>()

        // Pairs each sample with the next, so stationaryDiff[i] = stationary[i+1] - stationary[i]
        // and holds one entry fewer than stationary. With ones before startBackswingIndex B and
        // zeros after, the only nonzero entry is -1.0 at B-1, for 1 ≤ B < size.
        val stationaryIterator = stationary.drop(1).iterator()
        val stationaryTrueIterator = stationary.iterator()
        while (stationaryIterator.hasNext() && stationaryTrueIterator.hasNext()) {
            stationaryDiff.add(stationaryIterator.next() - stationaryTrueIterator.next())
        }

        // Start indices mark the last resting sample before motion; setInitialPositionToZero reads
        // the first of them, so at least one rest-to-motion transition is needed or that read
        // throws.
        startOfNonStationary = getStartOfMotionIndices(stationaryDiff)
        endOfNonStationary = getEndOfMotionIndices(stationaryDiff)

        // INITIALIZE AHRS ALGORITHM
        val ahrsAlgorithm = initAHRS()

        // converge to initial quaternion
        val converged = convergeToInitialQuaternion(ahrsAlgorithm, timesteps, swingAx, swingAy, swingAz, swingStartBackswingIndex)
        if (converged !== true) {
            Log.e("Swing Club Path Error", "Couldn't call convergeToInitialQuaternion")
            return null
        }

        // Calculate quaternions for the rest of the swing data
        var quatArray: java.util.ArrayList<java.util.ArrayList<Double>> = java.util.ArrayList<java.util.ArrayList<Double>>()

        // The same AHRS instance carries the state built by convergeToInitialQuaternion, so that
        // call has to come first; quatArray receives one quaternion per sample.
        quatArray = calculateAllSwingQuaternions(swingGx, swingGy, swingGz, timesteps, stationary, ahrsAlgorithm, swingAx, swingAy, swingAz, quatArray)

        // create acceleration array (an array of tuples)
        val accArray = createAccelerationArray(swingAx, swingAy, swingAz)
        if (accArray == null) {
            Log.e("Swing Club Path Error", "Did not get accArray")
            return null
        }

        // conjugate quaternion array
        val conjugate = quaternConjugateRows(quatArray)
        if (conjugate == null) {
            Log.e("Swing Club Path Error", "Did not get conjugte")
            return null
        }

        // convert acceleration array to global frame
        val transferredAcc = quaternRotateRows(accArray, conjugate)
        // quaternRotate computes q·v·q̄, so passing the conjugates gives q̄·v·q for each row; rows
        // pair one-to-one with quatArray, which has ax's length.
        if (transferredAcc == null) {
            Log.e("Swing Club Path Error", "Did not get transferredAcc")
            return null
        }

        // convert to m/s^2
        val mpsAcc = convertAccelerationToMS2(transferredAcc)

        // Integrate acceleration array to get velocity array
        var velArray = integrateAccelerationArray(mpsAcc, stationary)
        // Velocity is forced to zero on every stationary sample, so in practice it accumulates
        // only from the backswing start.
        if (velArray == null) {
            Log.e("Swing Club Path Error", "Did not get velArray")
            return null
        }

        // The drift is a straight-line ramp per motion period that reaches that period's end
        // velocity, and it is then subtracted row by row in place.
        val velocityDrift = calculateVelocityDrift(velArray, startOfNonStationary, endOfNonStationary)
        // Obtain drift free velocity array
        velArray = removeDriftFromVelocity(velocityDrift,velArray)
        // Integrate again to obtain position array
        val posArray = integrateVelocityArray(velArray)
        // Positions are a running sum of velocities, so row 0 is zero and each later row adds one
        // scaled velocity.
        if (posArray == null) {
            Log.e("Swing Club Path Error", "Did not get posArray")
            return null
        }

        // Positions are first shifted so the last resting sample sits at the origin; the angle
        // then uses only x and y.
        val clubPathAngle = calculateClubPathAngle(swingImpactIndex, setInitialPositionToZero(posArray, startOfNonStationary))
        if (clubPathAngle == null) {
            Log.e("Swing Club Path Error", "Did not get clubPathAngle")
            return null
        }

        return clubPathAngle
    }

    /**
     * Hamilton product with the scalar in slot 0, so argument order matters. Example: i·j,
     * [0,1,0,0] times [0,0,1,0], gives [0,0,0,1] (k), while j·i gives [0,0,0,-1]. Returns null
     * instead of throwing when either list is not exactly four long.
     */
    fun quaternProduct(firstQuatVector: ArrayList<Double>, secondQuatVector: ArrayList<Double>): ArrayList<Double>? {
        if (firstQuatVector.size != 4) {
            Log.e("Swing Club Path Error", "Wrong number of elements in first quat vector array")
            return null
        }
        if (secondQuatVector.size != 4) {
            Log.e("Swing Club Path Error", "Wrong number of elements in second quat vector array")
            return null
        }
        val a1 = firstQuatVector[0]
        val b1 = firstQuatVector[1]
        val c1 = firstQuatVector[2]
        val d1 = firstQuatVector[3]

        val a2 = secondQuatVector[0]
        val b2 = secondQuatVector[1]
        val c2 = secondQuatVector[2]
        val d2 = secondQuatVector[3]

        val a = a1*a2 - b1*b2 - c1*c2 - d1*d2
        val b = a1*b2 + b1*a2 + c1*d2 - d1*c2
        val c = a1*c2 - b1*d2 + c1*a2 + d1*b2
        val d = a1*d2 + b1*c2 - c1*b2 + d1*a2

        return arrayListOf(a,b,c,d)
    }

    /**
     * Entry i is Constants.sampleRate times i, one per accelerometer sample; within this class
     * only the list's length is used, as the loop range in calculateAllSwingQuaternions.
     */
    private fun createTimestepVector(swingAx: ArrayList<Double>): java.util.ArrayList<Double> {
        val fs = Constants.sampleRate
        val timesteps: java.util.ArrayList<Double> = java.util.ArrayList<Double>()
        for (i in 0 until swingAx.size) {
            timesteps.add(fs * i)
        }
        return timesteps
    }
    /**
     * Marks samples before endIndex with 1.0 (at rest) and the rest with 0.0, one entry per ax
     * sample. Example: six samples with endIndex 2 give [1,1,0,0,0,0]. Null comes back only for an
     * empty ax; an endIndex of 0 or past the end still yields all zeros or all ones.
     */
    private fun createStationaryArray(swingAx: java.util.ArrayList<Double>, endIndex: Int): ArrayList<Double>? {
        val stationary: java.util.ArrayList<Double> = java.util.ArrayList<Double>()

        for (i in 0 until swingAx.size) {
            if (i < endIndex) {
                stationary.add(1.0)
            } else {
                stationary.add(0.0)
            }
        }
        if (stationary.isEmpty()) {
            Log.e("Swing Club Path Error", "stationary is empty?")
            return null
        }
        return stationary
    }
    /**
     * Exact == on doubles holds here because stationary contains only 1.0 and 0.0, so every
     * difference is exactly -1.0, 0.0 or 1.0.
     */
    private fun getStartOfMotionIndices(stationaryDiff: ArrayList<Double>): ArrayList<Int> {
        // indexes where the device went from rest to motion (all -1 in the stationary diff)
        var startMotionIndeces: List<Int> = stationaryDiff.indices.filter { index -> stationaryDiff[index] == -1.0 }
        return ArrayList(startMotionIndeces)
    }
    /**
     * The same exact-equality reasoning applies; each returned index is the last moving sample
     * before a rest.
     */
    private fun getEndOfMotionIndices(stationaryDiff: ArrayList<Double>): ArrayList<Int> {
        // indexes where the device went from motion to rest (all 1 in the stationary diff)
        val endMotionIndeces: List<Int> = stationaryDiff.indices.filter { index -> stationaryDiff[index] == 1.0 }
        return ArrayList(endMotionIndeces)
    }
    /**
     * Starts with gain 1.0; calculateAllSwingQuaternions later switches it per sample.
     */
    private fun initAHRS(): AHRS {
        var proportionalConstant = 1.0
        var ahrsAlgorithm = AHRS()
        ahrsAlgorithm.setKP(proportionalConstant)
        return ahrsAlgorithm
    }
    /**
     * Feeds the filter the same averaged acceleration 2000 times with zero rotation rate, so its
     * state is built from resting data alone before the real samples run. The window is the first
     * min(startBackswingIndex, 416) samples. Example: a backswing starting at sample 300 averages
     * samples 0–299; one at 900 averages 0–415. A start index of 0 gives an empty window and NaN
     * means. The result is true on every return path.
     */
    private fun convergeToInitialQuaternion(
        ahrsAlgorithm: AHRS,
        timesteps: java.util.ArrayList<Double>,
        swingAx: java.util.ArrayList<Double>,
        swingAy: java.util.ArrayList<Double>,
        swingAz: java.util.ArrayList<Double>,
        swingStartBackswingIndex: Int
    ): Boolean {
        // converge initial quaternion
        val initPeriodSamples = 416 // 1 second at 416 Hz
        val convergenceIterations = 2000.0
        var indexAfterInitPeriod = swingStartBackswingIndex
        if (indexAfterInitPeriod >= initPeriodSamples) {
            indexAfterInitPeriod = initPeriodSamples
        }

        val ax_mean = swingAx.subList(0, indexAfterInitPeriod).average()
        val ay_mean = swingAy.subList(0, indexAfterInitPeriod).average()
        val az_mean = swingAz.subList(0, indexAfterInitPeriod).average()

        // The iteration count is held as a Double and converted here, giving 2000 identical
        // updates.
        for (i in 0 until convergenceIterations.toInt()) {
            ahrsAlgorithm.updateIMU(arrayListOf(0.0, 0.0, 0.0), arrayListOf(ax_mean, ay_mean, az_mean))
        }
        return true
    }
    /**
     * Gyroscope readings are converted from degrees to radians first. Before each update the gain
     * is set to 1.0 on stationary samples and 0.0 during motion, then the filter gets that
     * sample's gyro and raw accelerometer values.
     */
    private fun calculateAllSwingQuaternions(swingGx: java.util.ArrayList<Double>,
                                             swingGy: java.util.ArrayList<Double>,
                                             swingGz: java.util.ArrayList<Double>,
                                             timesteps: java.util.ArrayList<Double>,
                                             stationary: java.util.ArrayList<Double>,
                                             ahrsAlgorithm: AHRS,
                                             swingAx: ArrayList<Double>,
                                             swingAy: ArrayList<Double>,
                                             swingAz: ArrayList<Double>,
                                             quatArray: java.util.ArrayList<java.util.ArrayList<Double>>): java.util.ArrayList<java.util.ArrayList<Double>> {
        // calculate all quaternions for rest of swing (proportional constant of 1.0 only while stationary)
        val gxRad = convertArrayToRadians(swingGx)
        val gyRad = convertArrayToRadians(swingGy)
        val gzRad = convertArrayToRadians(swingGz)
        for (t in timesteps.indices) {
            if (stationary[t] == 1.0) {
                ahrsAlgorithm.setKP(1.0)
            } else {
                ahrsAlgorithm.setKP(0.0)
            }
            ahrsAlgorithm.updateIMU(arrayListOf(gxRad[t], gyRad[t], gzRad[t]), arrayListOf(swingAx[t], swingAy[t], swingAz[t]))
            // One quaternion is read right after each update and appended; quatArray is the
            // caller's list, filled in place and returned.
            quatArray.add(ahrsAlgorithm.quaternion)
        }
        return quatArray
    }
    /**
     * Builds one [x, y, z] row per sample; unequal lengths return null rather than truncating.
     */
    private fun createAccelerationArray(swingAx: java.util.ArrayList<Double>, swingAy: java.util.ArrayList<Double>, swingAz: java.util.ArrayList<Double>): java.util.ArrayList<java.util.ArrayList<Double>>? {
        if (!(swingAx.size == swingAy.size && swingAy.size == swingAz.size && swingAx.size == swingAz.size)) {
            Log.e("Swing Club Path Error", "Swing arrays are not same length")
            return null
        }
        val accArray: java.util.ArrayList<java.util.ArrayList<Double>> = java.util.ArrayList<java.util.ArrayList<Double>>()
        for (index in swingAx.indices) {
            accArray.add(arrayListOf(swingAx[index], swingAy[index], swingAz[index]))
        }
        return accArray
    }
    /**
     * Works in place and returns the same list. Each component is multiplied by 9.81 (−g), then
     * 9.81 is subtracted from z, so the offset is applied in m/s². Example: a level reading [0, 0,
     * 1] becomes [0, 0, 9.81] and then [0, 0, 0].
     */
    private fun convertAccelerationToMS2(transferredAcc: java.util.ArrayList<java.util.ArrayList<Double>>): java.util.ArrayList<java.util.ArrayList<Double>> {
        val g = -9.81
        transferredAcc.forEachIndexed { index, i ->
            transferredAcc[index] = arrayListOf(
                transferredAcc[index][0] * -g,
                transferredAcc[index][1] * -g,
                transferredAcc[index][2] * -g
            )
            transferredAcc[index][2] = transferredAcc[index][2] + g
        }
        return transferredAcc
    }
    /**
     * Negates the vector part; for a unit quaternion this equals the inverse, and quaternRotate
     * uses it as the right-hand factor of q·v·q̄. Example: [0.7, 0.1, -0.2, 0.3] gives [0.7, -0.1,
     * 0.2, -0.3].
     */
    fun quaternConjugate(quatVector: java.util.ArrayList<Double>): java.util.ArrayList<Double>? {
        if (quatVector.size != 4) {
            Log.e("Swing Club Path Error", "Wrong number of elements in quat vector array")
            return null
        }
        val a = quatVector[0]
        val bi = quatVector[1]
        val cj = quatVector[2]
        val dk = quatVector[3]

        return arrayListOf(a, -bi, -cj, -dk)
    }
    /**
     * Pairs the n-th start index with the n-th end index, so the start list must be at least as
     * long as the end list. Within a period the drift rises linearly from zero at the start to the
     * velocity at the end; outside every period it stays zero. Rows begin as one shared zero list
     * from nCopies but are only replaced, never edited, so a change never shows in another row.
     * Example: start 10, end 14, velocity at 14 [2, 0, 0] gives 0.5 per sample and drift [1, 0, 0]
     * at sample 12.
     */
    private fun calculateVelocityDrift(velArray: java.util.ArrayList<java.util.ArrayList<Double>>, nonStationaryStartIndices: List<Int>, nonStationaryEndIndices: List<Int>): java.util.ArrayList<java.util.ArrayList<Double>> {
        // Calculate linear velocity drift over each period of motion
        val velocityDrift = java.util.ArrayList<java.util.ArrayList<Double>>(Collections.nCopies(velArray.size, arrayListOf(0.0, 0.0, 0.0)))
        for (index in nonStationaryEndIndices.indices) {
            val startNonStationaryIndex = nonStationaryStartIndices[index]
            val endNonStationaryIndex = nonStationaryEndIndices[index]
            // Measured in samples, not seconds.
            val deltaVelocityTime = endNonStationaryIndex - startNonStationaryIndex
            val nonStationaryVelocityValue = velArray[endNonStationaryIndex]
            val deltaVelDivDeltaTime = nonStationaryVelocityValue.map { value -> value / deltaVelocityTime }
            // A period whose end comes before its start is skipped and keeps zero drift.
            if (startNonStationaryIndex <= endNonStationaryIndex) {
                for (currTimeIndex in startNonStationaryIndex..endNonStationaryIndex) {
                    val newCorrection = deltaVelDivDeltaTime.map { value -> value * (currTimeIndex - startNonStationaryIndex) }
                    velocityDrift[currTimeIndex] = ArrayList(newCorrection)
                }
            }
        }
        return velocityDrift
    }
    /**
     * Subtracts in place and returns the same velArray; lengths match because velocityDrift is
     * sized from velArray.
     */
    private fun removeDriftFromVelocity(velocityDrift: java.util.ArrayList<java.util.ArrayList<Double>>, velArray: java.util.ArrayList<java.util.ArrayList<Double>>): java.util.ArrayList<java.util.ArrayList<Double>> {
        for (i in velocityDrift.indices) {
            velArray[i][0] = velArray[i][0] - velocityDrift[i][0]
            velArray[i][1] = velArray[i][1] - velocityDrift[i][1]
            velArray[i][2] = velArray[i][2] - velocityDrift[i][2]
        }
        return velArray
    }
    /**
     * Every row is shifted by the position at the first start index. The reference row keeps its
     * old values through the loop because rows are replaced with new lists rather than edited.
     * Example: a reference of [1, 2, 0] turns [3, 5, 1] into [2, 3, 1].
     */
    private fun setInitialPositionToZero(posArray: java.util.ArrayList<java.util.ArrayList<Double>>, nonStationaryStartIndices: List<Int>): java.util.ArrayList<java.util.ArrayList<Double>> {
        val initialStnryPosArr = posArray[nonStationaryStartIndices[0]]
        posArray.indices.forEach { index ->
            posArray[index] = arrayListOf(
                posArray[index][0] - initialStnryPosArr[0],
                posArray[index][1] - initialStnryPosArr[1],
                posArray[index][2] - initialStnryPosArr[2]
            )
        }
        return posArray
    }
    /**
     * Requires at least 35 rows from the impact index onward. The top of the swing is the first
     * pre-impact sample with the largest y, and the angle is atan(yDiff / xDiff), so it lies in
     * (−90°, 90°) and depends only on the ratio's sign. Example: top at [0, 1], impact at [0.5,
     * 1.5] gives atan(1) = 45°.
     */
    private fun calculateClubPathAngle(swingImpactIndex: Int, positionArray: java.util.ArrayList<java.util.ArrayList<Double>>): Double? {
        if (positionArray.size < swingImpactIndex + 35) {
            Log.e("Swing Club Path Error", "Position does not have enough values to create an angle")
            return null
        }
        val beforeImpactPositionArray: List<ArrayList<Double>> = positionArray.subList(0, swingImpactIndex)
        val beforeImpactPositionArrayYaxis = java.util.ArrayList<Double>()
        beforeImpactPositionArray.forEach { value ->
            val yValue = value[1]
            beforeImpactPositionArrayYaxis.add(yValue)
        }
        // With impactIndex 0 the pre-impact list is empty, indexOfFirst returns -1 and the read of
        // positionArray below throws.
        val maxTopOfSwing = beforeImpactPositionArrayYaxis.maxOrNull() ?: Log.e("Swing Club Path Error", "Error: no max value found")
        val maxTopOfSwingIndex = beforeImpactPositionArrayYaxis.indexOfFirst { it == maxTopOfSwing }
        val maxTopOfSwingPosition = positionArray[maxTopOfSwingIndex]
        val endOfSwingPosition = positionArray[swingImpactIndex]
        val xDiff = endOfSwingPosition[0] - maxTopOfSwingPosition[0]
        val yDiff = endOfSwingPosition[1] - maxTopOfSwingPosition[1]
        val clubPathRadians = atan(yDiff / xDiff)
        // 57.29577951308232 is 180/π, converting radians to degrees.
        return clubPathRadians * 57.29577951308232
    }
    /**
     * Running sum in which each velocity row is multiplied by Constants.sampleRate; input row 0 is
     * not used and the output starts at zero. Example: with factor f and velocities [_, [1,0,0],
     * [2,0,0]], x positions are 0, f and 3f. An empty input throws on array[0], and only the first
     * row's width is checked.
     */
    private fun integrateVelocityArray(array: java.util.ArrayList<java.util.ArrayList<Double>>): java.util.ArrayList<java.util.ArrayList<Double>>? {
        val numOfDimensions = 3
        val fs = Constants.sampleRate
        val integratedArray: java.util.ArrayList<java.util.ArrayList<Double>> = java.util.ArrayList<java.util.ArrayList<Double>>()
        if (array[0].size != numOfDimensions) {
            Log.e("Swing Club Path Error", "Incorrect dimensions for velocity integration")
            return null
        }

        // add initial zeros
        integratedArray.add(arrayListOf(0.0, 0.0, 0.0))
        for (i in 1 until array.size) {
            val product = array[i].map { value -> value * fs }
            integratedArray.add(
                arrayListOf(
                    integratedArray[i - 1][0] + product[0],
                    integratedArray[i - 1][1] + product[1],
                    integratedArray[i - 1][2] + product[2]
                )
            )
        }
        return integratedArray
    }
    /**
     * Same running sum as integrateVelocityArray, except that a stationary sample forces its
     * velocity back to zero, discarding what was summed so far. stationaryArray must be at least
     * as long as array.
     */
    private fun integrateAccelerationArray(array: java.util.ArrayList<java.util.ArrayList<Double>>, stationaryArray: java.util.ArrayList<Double>): java.util.ArrayList<java.util.ArrayList<Double>>? {
        val numOfDimensions = 3
        val fs = Constants.sampleRate
        val integratedArray: java.util.ArrayList<java.util.ArrayList<Double>> = java.util.ArrayList<java.util.ArrayList<Double>>()
        if (array[0].size != numOfDimensions) {
            Log.e("Swing Club Path Error", "Incorrect dimensions for acceleration integration")
            return null
        }

        // add initial zeros
        integratedArray.add(arrayListOf(0.0, 0.0, 0.0))
        for (i in 1 until array.size) {
            val product = array[i].map { value -> value * fs }
            integratedArray.add(
                arrayListOf(
                    integratedArray[i - 1][0] + product[0],
                    integratedArray[i - 1][1] + product[1],
                    integratedArray[i - 1][2] + product[2]
                )
            )
            // The reset comes after the sum is stored, so the next moving sample builds on zero.
            if (stationaryArray[i] == 1.0) {
                integratedArray[i] = arrayListOf(0.0, 0.0, 0.0)
            }
        }
        return integratedArray
    }
    /**
     * Degrees to radians, e.g. 180 becomes π; returns a new list and leaves the input as it was.
     */
    private fun convertArrayToRadians(array: java.util.ArrayList<Double>): java.util.ArrayList<Double> {
        val arrayRad = array.map { value -> value * Math.PI / 180 }
        return ArrayList(arrayRad)
    }

    /**
     * Rotates a 3-vector by q as q·[0, v]·q̄ and returns the vector part. It inserts 0.0 at the
     * front of vectorToRotate itself, so the caller's list grows to four entries;
     * quaternRotateRows passes a fresh copy of each row, which keeps its input rows unchanged.
     * Example: q = [cos 45°, 0, 0, sin 45°] turns [1, 0, 0] into [0, 1, 0].
     */
    fun quaternRotate(vectorToRotate: ArrayList<Double>, quatVector: ArrayList<Double>): ArrayList<Double>? {
        if (vectorToRotate.size != 3) {
                Log.e("Swing Club Path Error", "Vector to rotate with quat does not have 3 elements")
                return null
        }
        if (quatVector.size != 4) {
                Log.e("Swing Club Path Error", "Quat vector does not have 4 elements")
                return null
        }
        // create pure quat of array
        vectorToRotate.add(0, 0.0)

        // multiply quaternion by the pure quaternion
        val quatPosQuatMult = quaternProduct(quatVector, vectorToRotate)
        if (quatPosQuatMult == null) {
                Log.e("Swing Club Path Error", "Unable to multiply q by v")
                return null
        }

        val quatConj = quaternConjugate(quatVector)
        if (quatConj == null) {
                Log.e("Swing Club Path Error", "Unable to create conjugate of quat")
                return null
        }

        val quatQuatConjMult = quaternProduct(quatPosQuatMult, quatConj)
        if (quatQuatConjMult == null) {
                Log.e("Swing Club Path Error", "Unable to multiply qv by qconj")
                return null
        }
        // return the vector part of the quaternion
        quatQuatConjMult.removeFirst()

        // After the scalar slot is removed, the returned list has three entries.
        return quatQuatConjMult
    }
    /**
     * Rotates row i of vectorsToRotate by row i of quatVectors. Widths are checked on row 0 only;
     * later rows are read at fixed indices, so a shorter row throws and extra entries are ignored.
     */
    fun quaternRotateRows(
        vectorsToRotate: java.util.ArrayList<java.util.ArrayList<Double>>,
        quatVectors: java.util.ArrayList<java.util.ArrayList<Double>>): java.util.ArrayList<java.util.ArrayList<Double>>? {


        if (vectorsToRotate.size == 0 || quatVectors.size == 0) {
            Log.e("Swing Club Path Error", "Empty array passed")
            return null
        }
        if (vectorsToRotate.size != quatVectors.size) {
            Log.e("Swing Club Path Error", "Vector to rotate and quat vector do not have same number of rows")
            return null
        }
        if (vectorsToRotate[0].size != 3) {
            Log.e("Swing Club Path Error", "Wrong number of columns in vectors to rotate array")
            return null
        }
        if (quatVectors[0].size != 4) {
            Log.e("Swing Club Path Error", "Wrong number of columns in quat vectors array")
            return null
        }

        val numOfRows = vectorsToRotate.size

        // for each row create rotation
        val rotatedVectors: java.util.ArrayList<java.util.ArrayList<Double>> = java.util.ArrayList<java.util.ArrayList<Double>>()
        for (i in 0 until numOfRows) {
            val rotatedVector = quaternRotate(
                arrayListOf(
                    vectorsToRotate[i][0],
                    vectorsToRotate[i][1],
                    vectorsToRotate[i][2]
                ), arrayListOf(
                    quatVectors[i][0],
                    quatVectors[i][1],
                    quatVectors[i][2],
                    quatVectors[i][3]
                )
            )
            if (rotatedVector == null) {
                Log.e("Swing Club Path Error", "Failed to rotate vector")
                return null
            }
            rotatedVectors.add(rotatedVector)
        }

        return rotatedVectors
    }
    /**
     * Conjugates each row into a new list, leaving the input rows untouched; as in
     * quaternRotateRows, only row 0's width is checked and later rows are read at indices 0–3.
     */
    fun quaternConjugateRows (
        quatVectors: java.util.ArrayList<java.util.ArrayList<Double>>): java.util.ArrayList<java.util.ArrayList<Double>>? {

        val numOfRows = quatVectors.size

        if (numOfRows == 0) {
            Log.e("Swing Club Path Error", "Quat vectors array is empty")
            return null
        }
        if (quatVectors[0].size != 4) {
            Log.e("Swing Club Path Error", "Wrong number of columns in quat vectors array")
            return null
        }

        // for each row create conjugate
        val conjQuatVectors: java.util.ArrayList<java.util.ArrayList<Double>> = java.util.ArrayList<java.util.ArrayList<Double>>()
        for (i in 0 until numOfRows) {
            val conjQuatVector = quaternConjugate(
                arrayListOf(
                    quatVectors[i][0],
                    quatVectors[i][1],
                    quatVectors[i][2],
                    quatVectors[i][3]
                )
            )
            if (conjQuatVector == null) {
                Log.e("Swing Club Path Error", "Could not create new quat vectors array")
                return null
            }
            conjQuatVectors.add(conjQuatVector)
        }

        return conjQuatVectors
    }

    /**
     * Multiplies row i of the first list by row i of the second, in that order, since the product
     * is not commutative. Empty, unequal or mis-sized inputs return null, with widths checked on
     * row 0 only.
     */
    fun quaternProductRows (firstQuatVectors: java.util.ArrayList<java.util.ArrayList<Double>>,
                         secondQuatVectors: java.util.ArrayList<java.util.ArrayList<Double>>): java.util.ArrayList<java.util.ArrayList<Double>>? {
        if (firstQuatVectors.size == 0 || secondQuatVectors.size == 0) {
            Log.e("Swing Club Path Error", "Empty array passed")
            return null
        }
        if (firstQuatVectors.size != secondQuatVectors.size) {
            Log.e("Swing Club Path Error", "First and second quat vectors do not have same number of rows")
            return null
        }
        if (firstQuatVectors[0].size != 4) {
                Log.e("Swing Club Path Error", "Wrong number of columns in first quat vectors array")
                return null
            }
        if (secondQuatVectors[0].size != 4) {
            Log.e("Swing Club Path Error", "Wrong number of columns in second quat vectors array")
            return null
        }

        val numOfRows = firstQuatVectors.size

        // for each row create multiplication
        val multipliedQuatVectors: java.util.ArrayList<java.util.ArrayList<Double>> = java.util.ArrayList<java.util.ArrayList<Double>>()
        for (i in 0 until numOfRows) {
            val multipliedQuatVector =
                quaternProduct(
                    arrayListOf(
                        firstQuatVectors[i][0],
                        firstQuatVectors[i][1],
                        firstQuatVectors[i][2],
                        firstQuatVectors[i][3]
                    ), arrayListOf(
                        secondQuatVectors[i][0],
                        secondQuatVectors[i][1],
                        secondQuatVectors[i][2],
                        secondQuatVectors[i][3]
                    )
                )
            if (multipliedQuatVector == null) {
                Log.e("Swing Club Path Error", "Unable to multiply row vectors")
                return null
            }
            multipliedQuatVectors.add(multipliedQuatVector)
        }

        return multipliedQuatVectors
    }

    /**
     * Each output blends the current raw sample with the previous raw sample, not the previous
     * output. cutoffFrequency is used directly as the weight on the current sample, so values
     * outside 0–1 extrapolate. Example: weight 0.5 turns [0, 2, 4] into [0, 1, 3]. The first value
     * passes through unchanged.
     */
    private fun firstOrderLowPassFilter(cutoffFrequency: Double, axisValues: java.util.ArrayList<Double>): java.util.ArrayList<Double>? {
        // previous accel values and current acceleration values for that axis
        // returns accel values for that axis

        if (axisValues.isEmpty()) {
            Log.e("Swing Club Path Error", "Axis array is empty")
            return null
        }
        // output_new_array[:,i] = axisValues * cutoffFrequency + (1 - cutoffFrequency) * previous value

        val newAxisValues: java.util.ArrayList<Double> = java.util.ArrayList<Double>()
        for (i in 0 until axisValues.size) {
            if (i == 0) {
                newAxisValues.add(axisValues[i])
            } else {
                val newVal = (axisValues[i] * cutoffFrequency) + (axisValues[i-1] * (1.0 - cutoffFrequency))
                newAxisValues.add(newVal)
            }
        }

        return newAxisValues
    }

    /**
     * Population standard deviation: squared deviations are divided by the count, not count − 1.
     * Example: [1, 2, 3, 4, 5] gives √2 ≈ 1.414. An empty list returns 0.0 rather than NaN.
     */
    private fun calculateSD(numArray: ArrayList<Double>):Double {
        var sum = 0.0
        var standardDeviation = 0.0

        if (numArray.isEmpty()) {
            return 0.0
        }

        for (num in numArray) {
            sum += num
        }

        val count = numArray.size.toDouble()
        val mean = sum / count

        for (num in numArray) {
            standardDeviation += (num - mean).pow(2.0)
        }

        return sqrt(standardDeviation / count)
    }
}
