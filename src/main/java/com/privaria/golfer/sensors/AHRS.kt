/*
 * Fuses three-axis gyroscope and accelerometer readings into an orientation quaternion, one sample
 * per updateIMU call. The gravity direction predicted from the stored estimate is compared with
 * the measured acceleration, and the mismatch corrects the gyro rate before integration. The
 * estimate and the running error sum persist between calls, and quaternion exposes the conjugate
 * of the estimate after each completed update.
 */
package com.privaria.golfer.sensors

import android.util.Log
import com.privaria.golfer.utils.Constants
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Starts from the identity quaternion unless another estimate is passed in.
 */
class AHRS(private var quaternionConjugate: ArrayList<Double> = arrayOf(1.0, 0.0, 0.0, 0.0).toCollection(ArrayList())) {
    private val swingClubPath = SwingClubPath()
    private var kp = 1.0
    /**
     * Sum of every error vector since construction, added to on each valid sample.
     */
    private var integralError: ArrayList<Double> = arrayOf(0.0, 0.0, 0.0).toCollection(ArrayList())
    var quaternion = arrayOf(1.0, 0.0, 0.0, 0.0).toCollection(ArrayList()); private set

    fun updateIMU(gyroReading: ArrayList<Double>, accReading: ArrayList<Double>) {
        if (gyroReading.size != 3) {
            Log.e("AHRS Error", "Gyro reading array is not 3 values")
            return
        }

        if (accReading.size != 3) {
            Log.e("AHRS Error", "Accel reading array is not 3 values")
            return
        }

        val normalizedAcceleration = normalizeVector(accReading)
        // Reads the estimate from the previous call, so it must run before updateQuarternions
        // replaces it.
        val estimatedGrav = estimateGravityDirectionVector()
        val errorVector = calculateErrorVector(estimatedGrav, normalizedAcceleration)
        val referenceVector = calculateReferenceVector(gyroReading, errorVector)
        updateQuarternions(referenceVector)
    }

    private fun updateQuarternions(ref: ArrayList<Double>) {
        val quatern = swingClubPath.quaternProduct(quaternionConjugate, ref)

        // On null the estimate and quaternion stay as they were, but integralError has already
        // grown for this sample.
        if (quatern == null) {
            Log.e("AHRS Error", "Could not create quatern product")
            return
        }

        // Integration step of 1/416
        val quaternRate = multiplyByScalar(multiplyByScalar(quatern, 0.5), Constants.sampleRate)
        val updatedQuatern = quaternionConjugate.zip(quaternRate) { a, b -> a + b}.toCollection(ArrayList())

        quaternionConjugate = normalizeVector(updatedQuatern)

        val quaternCon = swingClubPath.quaternConjugate(quaternionConjugate)

        if (quaternCon == null) {
            Log.e("AHRS Error", "Could not create quatern conj")
            return
        }

        quaternion = quaternCon
    }

    private fun estimateGravityDirectionVector(): ArrayList<Double> {
        // For the identity estimate [1,0,0,0] this yields (0,0,1), so a still sensor reading +z
        // gravity gives zero error.
        val x = 2 * (quaternionConjugate[1] * quaternionConjugate[3] - quaternionConjugate[0] * quaternionConjugate[2])
        val y = 2 * (quaternionConjugate[0] * quaternionConjugate[1] + quaternionConjugate[2] * quaternionConjugate[3])
        val z = quaternionConjugate[0].pow(2) - quaternionConjugate[1].pow(2) - quaternionConjugate[2].pow(2) + quaternionConjugate[3].pow(2)
        return arrayOf(x, y, z).toCollection(ArrayList())
    }

    private fun calculateErrorVector(gravityVector: ArrayList<Double>, normalizedAcceleration: ArrayList<Double>): ArrayList<Double> {
        // Example: estimate (0,0,1) and acceleration (1,0,0) give error (0,1,0), which is then
        // weighted by kp and the integral by Constants.ki.
        val error = crossProduct(gravityVector, normalizedAcceleration)
        integralError = integralError.zip(error) { a, b -> a + b}.toCollection(ArrayList())
        val proportionalGain = multiplyByScalar(error, kp)
        val integralGain = multiplyByScalar(integralError, Constants.ki)
        return proportionalGain.zip(integralGain) { a, b -> a + b}.toCollection(ArrayList())
    }

    private fun calculateReferenceVector(gyroReading: ArrayList<Double>, errorVector: ArrayList<Double> ): ArrayList<Double> {
        val reference = subtract(gyroReading, errorVector)
        // Inserting 0 at index 0 turns the corrected rate into a pure quaternion [0,x,y,z] for the
        // product.
        reference.add(0, 0.0)
        return reference
    }

    private fun normalizeVector(vector: ArrayList<Double>): ArrayList<Double> {
        // Example: (3,0,4) has magnitude 5 and becomes (0.6,0,0.8); an all-zero vector divides by
        // 0 and every component becomes NaN.
        val magnitude = sqrt(vector.map { i -> i.pow(2) }.sum())
        return vector.map { i -> i / magnitude }.toCollection(ArrayList())
    }

    private fun crossProduct(a: ArrayList<Double>, b: ArrayList<Double>): ArrayList<Double> {
        val x = a[1] * b[2] - a[2] * b[1]
        val y = a[2] * b[0] - a[0] * b[2]
        val z = a[0] * b[1] - a[1] * b[0]
        return arrayOf(x, y, z).toCollection(ArrayList())
    }

    private fun subtract(a: ArrayList<Double>, b: ArrayList<Double>): ArrayList<Double> {
        // zip stops at the shorter list, so the result has as many values as the shorter input.
        return a.zip(b) { x, y -> x - y }.toCollection(ArrayList())
    }

    private fun multiplyByScalar(vector: ArrayList<Double>, scalar: Double): ArrayList<Double> {
        return vector.map { i -> i * scalar}.toCollection(ArrayList())
    }

    /**
     * Takes effect from the next updateIMU call; the default gain is 1.0.
     */
    fun setKP(kp: Double) {
        this.kp = kp
    }
}
