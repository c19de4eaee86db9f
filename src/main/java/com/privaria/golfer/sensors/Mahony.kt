/*
 * Tracks orientation as a unit quaternion by blending gyroscope rates with the gravity direction
 * from the accelerometer. Each update call measures the tilt error, adds proportional and integral
 * corrections to the gyro rates, and takes one samplePeriod integration step. The quaternion, the
 * integral term and the error history carry over between calls.
 */
package com.privaria.golfer.sensors

import com.privaria.golfer.utils.Constants
import java.util.Collections
import kotlin.math.pow
import kotlin.math.sqrt

class Mahony(
    var samplePeriod: Double = Constants.samplePeriod,
    var kp: Double = 1.0,
    var ki: Double = Constants.ki,
    var quaternion : ArrayList<Double> = arrayListOf(1.0, 0.0, 0.0, 0.0),
    var _eInt : ArrayList<Double> = arrayListOf(0.0, 0.0, 0.0),
    var e : ArrayList<ArrayList<Double>> = arrayListOf<ArrayList<Double>>()
) {

    var i = 0

    fun update(
        gyroscope: ArrayList<Double>,
        accelerometer: ArrayList<Double>
    ) {

        // Scale the reading to unit length so only its direction feeds the error.
        var accelerometer = accelerometer.map { it / sqrt(accelerometer.map { it_ -> it_.pow(2) }.sum()) }

        var v: Array<Double> = arrayOf(0.0, 0.0, 0.0)
        // Gravity direction predicted by the current quaternion; for the identity (1,0,0,0) this
        // gives (0,0,1).
        v[0] = 2.0 * (quaternion[1] * quaternion[3] - quaternion[0] * quaternion[2])
        v[1] = 2.0 * (quaternion[0] * quaternion[1] + quaternion[2] * quaternion[3])
        v[2] = quaternion[0].pow(2) - quaternion[1].pow(2) - quaternion[2].pow(2) + quaternion[3].pow(2)

        var v_ = arrayListOf(*v)

        var e_:Array<Double> = arrayOf(0.0, 0.0, 0.0)

        // Cross product of measured and predicted gravity: with an accelerometer reading of
        // (0,0,9.8) and the identity quaternion, both directions are (0,0,1), so the error is
        // zero.
        e_[0] = accelerometer[1] * v_[2] - accelerometer[2] * v_[1]
        e_[1] = accelerometer[2] * v_[0] - accelerometer[0] * v_[2]
        e_[2] = accelerometer[0] * v_[1] - accelerometer[1] * v_[0]

        var e_a_ = arrayListOf(*e_)
        e.add(e_a_)

        // The integral term adds error times samplePeriod only while ki is positive; otherwise it
        // is reset to zero.
        if (ki > 0) {
            _eInt = ArrayList(_eInt.zip(e_a_) { sum, it -> sum + it * samplePeriod })
        }
        else {
            _eInt = arrayListOf(0.0, 0.0, 0.0)
        }

        // The leading 0.0 makes the corrected rates a pure quaternion (0, wx, wy, wz) for the
        // product below.
        var gyroscope_ = arrayListOf(0.0)

        gyroscope.forEachIndexed { idx, it ->
            gyroscope_.add(it + kp * e_a_[idx] + ki * _eInt[idx])
        }

        // The quaternion derivative is half of q multiplied by the rate quaternion.
        var dq = quaternProd(arrayListOf(quaternion), arrayListOf(gyroscope_)).flatten().map { it * 0.5 }

        quaternion = ArrayList(quaternion.zip(dq){ quat, dqt -> quat + samplePeriod * dqt })
        // The Euler step drifts off unit length, so renormalise after each step.
        quaternion = ArrayList(quaternion.map { it / sqrt(quaternion.map{ it_ -> it_.pow(2) }.sum()) })

        i += 1
    }

    /**
     * Hamilton product of paired rows; update passes a single row for each argument.
     */
    private fun quaternProd (a: ArrayList<ArrayList<Double>>, b: ArrayList<ArrayList<Double>>) : ArrayList<ArrayList<Double>> {
        var ab = ArrayList<ArrayList<Double>>(Collections.nCopies(a.size, ArrayList(Collections.nCopies(4, 0.0))))
        for (i in a.indices) {
            ab[i][0] = a[i][0] * b[i][0] - a[i][1] * b[i][1] - a[i][2] * b[i][2] - a[i][3] * b[i][3]
            ab[i][1] = a[i][0] * b[i][1] + a[i][1] * b[i][0] + a[i][2] * b[i][3] - a[i][3] * b[i][2]
            ab[i][2] = a[i][0] * b[i][2] - a[i][1] * b[i][3] + a[i][2] * b[i][0] + a[i][3] * b[i][1]
            ab[i][3] = a[i][0] * b[i][3] + a[i][1] * b[i][2] - a[i][2] * b[i][1] + a[i][3] * b[i][0]
        }

        return ab
    }

}
