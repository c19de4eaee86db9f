/*
 * Estimates club-face rotation during a golf swing from IMU samples, and derives a target angle
 * from many swings. findClubFacePolitechnico seeds a Madgwick filter with a gravity-based
 * orientation at backswing start and runs every sample through it. It then returns the signed
 * xy-plane angle between the rotated z axis at backswing start and at impact. findClubFace instead
 * integrates gx over timestamp gaps between the same two indices. calculateClubfaceGoal averages
 * angles after Chauvenet outlier removal. Quaternions are [w, x, y, z] arrays, and
 * quaternionConjugate writes into its argument.
 */
package com.privaria.golfer.sensors

import android.util.Log
import com.privaria.golfer.utils.Constants
import com.example.facepath.MadgwickAHRS
import java.io.IOException
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.pow
import kotlin.math.sqrt

class SwingClubFace {
    @Throws(IOException::class)
    fun findClubFacePolitechnico(swing: HashMap<String, Any>): Double {
        val dt = Constants.sampleRate
        val beta = 0.1
        val ahrsalgorithm = MadgwickAHRS(dt, beta)
        val clubwrtcamera = ArrayList<DoubleArray>()

        var gx: MutableList<Double> = (swing["gx"] as List<*>).map{it.toString().toDouble()} as MutableList<Double>
        var gy: MutableList<Double> = (swing["gy"] as List<*>).map{it.toString().toDouble()} as MutableList<Double>
        var gz: MutableList<Double> = (swing["gz"] as List<*>).map{it.toString().toDouble()} as MutableList<Double>

        var ax: MutableList<Double> = (swing["ax"] as List<*>).map{it.toString().toDouble()} as MutableList<Double>
        var ay: MutableList<Double> = (swing["ay"] as List<*>).map{it.toString().toDouble()} as MutableList<Double>
        var az: MutableList<Double> = (swing["az"] as List<*>).map{it.toString().toDouble()} as MutableList<Double>

        val impactIndex : Int? = swing["impactIndex"] as? Int ?: throw IOException("Bad Swing Data, Impact Index")
        val startBackswingIndex : Int? = swing["startBackswingIndex"] as? Int ?: throw IOException("Bad Swing Data, Backswing Start Index")

        // The filter starts from the orientation initQuaternion derives from the accelerometer at
        // backswing start, not from the first sample.
        var init_quaternion = initQuaternion(doubleArrayOf(ax[startBackswingIndex!!], ay[startBackswingIndex], az[startBackswingIndex]))
        ahrsalgorithm.quaternion = init_quaternion

        // Every sample is fed to the filter, so clubwrtcamera[k] holds the orientation after
        // sample k.
        for (i in 0..ax.size-1) {
            // This converts degrees to radians; for x the division by 180 happens in the updateIMU
            // call, so all three axes get PI/180.
            var gxmadgwick = gx[i] * PI
            var gymadgwick = gy[i] * PI / 180.0
            var gzmadgwick = gz[i] * PI / 180.0

            ahrsalgorithm.updateIMU(ax[i], ay[i], az[i], gxmadgwick / 180.0, gymadgwick, gzmadgwick)

            val quat = ahrsalgorithm.quaternion

            clubwrtcamera.add(quaternionRotation(doubleArrayOf(0.0, 0.0, 1.0),quaternionConjugate(quat)))
        }

        val orienationStart = clubwrtcamera[startBackswingIndex]
        val orienationImpact = clubwrtcamera[impactIndex!!]

        // Only x and y are passed, so the angle lies in the xy plane, and its sign comes from the
        // impact vector crossed with the start vector.
        return getAngle(
            doubleArrayOf(orienationImpact[0], orienationImpact[1]),
            doubleArrayOf(orienationStart[0], orienationStart[1])
        )

    }

    /**
     * Builds q1 relating the normalised reading to the z axis, choosing the branch by the sign of
     * z so each denominator stays at least sqrt(2). It then builds a z-only rotation q1_ from
     * qTilda's x and y, and returns q1·q1_. A zero reading yields NaN.
     */
    fun initQuaternion(acc: DoubleArray): DoubleArray {
        var q1 = doubleArrayOf(0.0, 0.0, 0.0, 0.0)
        var q1_ = doubleArrayOf(0.0, 0.0, 0.0, 0.0)
        var acc_norm: Double = sqrt(acc[0].pow(2) + acc[1].pow(2) + acc[2].pow(2))
        var accxnorm: Double = acc[0] / acc_norm
        var accynorm: Double = acc[1] / acc_norm
        var acczpnorm: Double = acc[2] / acc_norm
        if(acczpnorm >= 0.0){
            q1[0] = sqrt((acczpnorm + 1.0) / 2.0)
            q1[1] = -accynorm / sqrt(2 * (acczpnorm + 1.0))
            q1[2] = accxnorm / sqrt(2 * (acczpnorm + 1.0))
            q1[3] = 0.0
        } else {
            q1[0] = -accynorm / sqrt(2 * (-acczpnorm + 1.0))
            q1[1] = sqrt((-acczpnorm + 1.0) / 2.0)
            q1[2] = 0.0
            q1[3] = accxnorm / sqrt(2 * (-acczpnorm + 1.0))
        }

        var qTilda = doubleArrayOf(0.0,0.0,0.0)
        qTilda[0] = 2 * (q1[1]*q1[3] - q1[0]*q1[2])
        qTilda[1] = 2 * (q1[2]*q1[3] + q1[0]*q1[1])
        qTilda[2] = q1[0].pow(2) - q1[1].pow(2) - q1[2].pow(2) + q1[3].pow(2)
        var sqsum = qTilda[0].pow(2) + qTilda[1].pow(2)

        if (qTilda[0] >= 0.0) {
            q1_[0] = sqrt(sqsum + qTilda[0] * sqrt(sqsum)) / sqrt(2 * sqsum)
            q1_[1] = 0.0
            q1_[2] = 0.0
            q1_[3] = qTilda[1] / (sqrt(2.0) * sqrt(sqsum + qTilda[0] * sqrt(sqsum)))
        } else {
            q1_[0] = qTilda[1] / (sqrt(2.0) * sqrt(sqsum - qTilda[0] * sqrt(sqsum)))
            q1_[1] = 0.0
            q1_[2] = 0.0
            q1_[3] = sqrt(sqsum - qTilda[0] * sqrt(sqsum)) / sqrt(2 * sqsum)
        }
        var init_quaternion = doubleArrayOf(0.0, 0.0, 0.0, 0.0)
        init_quaternion[0] = q1[0] * q1_[0] - q1[1] * q1_[1] - q1[2] * q1_[2] - q1[3] * q1_[3]
        init_quaternion[1] = q1[0] * q1_[1] + q1_[0] * q1[1] + q1[2] * q1_[3] - q1[3] * q1_[2]
        init_quaternion[2] = q1[0] * q1_[2] + q1_[0] * q1[2] + q1[3] * q1_[1] - q1[1] * q1_[3]
        init_quaternion[3] = q1[0] * q1_[3] + q1_[0] * q1[3] + q1[1] * q1_[2] - q1[2] * q1_[1]
        return init_quaternion
    }


    /**
     * The caller's array itself ends up conjugated, with w unchanged.
     */
    fun quaternionConjugate( quat: DoubleArray ): DoubleArray {
        val conj = quat // Careful! Object pointer, not a copy.
        conj[0] = quat[0]
        conj[1] = -quat[1]
        conj[2] = -quat[2]
        conj[3] = -quat[3]
        return conj

    }
    /**
     * This is the Hamilton product with the scalar first; for example, a=(0,1,0,0) and b=(0,0,1,0)
     * give c=(0,0,0,1), that is, i·j=k.
     */
    fun quaternionProduct(a: DoubleArray, b: DoubleArray): DoubleArray {
        var c = doubleArrayOf(1.0, 0.0, 0.0, 0.0)
        c[0] = a[0] * b[0] - a[1] * b[1] - a[2] * b[2] - a[3] * b[3]
        c[1] = a[0] * b[1] + a[1] * b[0] + a[2] * b[3] - a[3] * b[2]
        c[2] = a[0] * b[2] - a[1] * b[3] + a[2] * b[0] + a[3] * b[1]
        c[3] = a[0] * b[3] + a[1] * b[2] - a[2] * b[1] + a[3] * b[0]
        return c
    }
    /**
     * Returns the vector part of q·v·conj(q), with v embedded as a pure quaternion; q leaves the
     * call with its vector part negated.
     */
    fun quaternionRotation(v: DoubleArray, q: DoubleArray): DoubleArray {
        val vQuaternion = doubleArrayOf(0.0, v[0], v[1], v[2])
        // The inner product is taken before q is conjugated in place
        val result = quaternionProduct(quaternionProduct(q, vQuaternion), quaternionConjugate(q))
        return doubleArrayOf(result[1], result[2], result[3])
    }
    /**
     * Normalises both vectors and clamps their dot product to [-1, 1] before acos. The cross
     * product's sign, with zero counted as positive, gives the result's sign. For example,
     * v1=(0,1) and v2=(1,0) give 90 degrees times -1, so -90. A zero-length vector gives NaN.
     */
    fun getAngle(v1: DoubleArray, v2: DoubleArray ): Double {
        var v1_n = doubleArrayOf(0.0, 0.0)
        var pow1 = (v1[0].pow(2) + v1[1].pow(2)).pow(0.5)
        v1_n[0] = v1[0] / pow1
        v1_n[1] = v1[1] / pow1

        var v2_n = doubleArrayOf(0.0, 0.0)
        var pow2 = (v2[0].pow(2) + v2[1].pow(2)).pow(0.5)
        v2_n[0] = v2[0] / pow2
        v2_n[1] = v2[1] / pow2

        var cos_theta = v1_n[0] * v2_n[0] + v1_n[1] * v2_n[1]
        var sign =  v1[0] * v2[1] - v1[1] * v2[0]

        sign = if(sign < 0)
            -1.0
        else if(sign >= 0)
            1.0
        else
            sign

        cos_theta = if(cos_theta < -1)
            -1.0
        else if(cos_theta > 1)
            1.0
        else
            cos_theta

        val mytheta = acos(cos_theta) * 180 / PI
        return mytheta*sign
    }

    /**
     * A missing gx or imuTimes list throws to the caller, while IOExceptions inside the try are
     * logged and turned into null.
     */
    @Throws(IOException::class)
    fun findClubFace(swing: HashMap<String, Any>): Double? {
        var gx : ArrayList<Double> = swing["gx"] as? ArrayList<Double> ?: throw IOException("Bad Swing Data, No gx")
        var timeHighResolution : ArrayList<Double> = swing["imuTimes"] as? ArrayList<Double> ?:throw IOException("Bad Swing Data, No imuTimes")
        try {
            var impactIndex: Int = swing["impactIndex"] as? Int ?: throw IOException("Bad Swing Data, Impact Index")
            var startBackswingIndex: Int = swing["startBackswingIndex"] as? Int ?: throw IOException("Bad Swing Data, Backswing Start Index")

            var timeDeltaSec: ArrayList<Double> = ArrayList()
            timeDeltaSec.add(0.0);
            for (i in 0 until timeHighResolution.size - 1) {
                // Holds the gap before sample i, scaled by 0.0001, with 0 first so the list lines
                // up index-for-index with imuTimes.
                timeDeltaSec.add((timeHighResolution[i+1] - timeHighResolution[i]) * .0001)
            }

            if (timeDeltaSec.size == 0) {
                throw IOException("No IMU time conversion")
            }

            var thetaIncrements: ArrayList<Double> = ArrayList()
            var theta = 0.0
            // For example, gx=[10,20,30] with imuTimes=[0,100,200] gives theta [0,0.2,0.5], so
            // start 0 and impact 2 return 0.5.
            for (i in gx.indices) {
                theta += gx[i]*timeDeltaSec[i]
                thetaIncrements.add(theta)
            }

            if (impactIndex in timeDeltaSec.indices && startBackswingIndex in timeDeltaSec.indices) {
                return thetaIncrements[impactIndex] - thetaIncrements[startBackswingIndex]
            } else{
                throw IOException("Key points not in swing")
            }

        } catch (e: IOException) {
            Log.e("Swing Clubface Error", e.localizedMessage!!)
            return null
        }
    }

    /**
     * Compares each angle's distance from the mean, in population standard deviations, with a
     * critical value for this count, then averages what is kept, or returns null if nothing is
     * kept.
     */
    fun calculateClubfaceGoal(clubfaceAngles: ArrayList<Double>): Double? {
        val avg = clubfaceAngles.average()
        val sd = calculateSD(clubfaceAngles)

        var criticalRatios = ArrayList<Double>()
        for (num in clubfaceAngles) {
            criticalRatios.add((Math.abs(num - avg) / sd))
        }

        val chauvenetsTable = Constants.chauvenetsTable

        //Find the appropriate chauvenets critical number
        var closestKey = 3
        var closestValue: Double? = null
        // Outliers are dropped until they make up more than 5% of the samples
        var equal = true


        val n: Int = clubfaceAngles.size
        // An exact key for n wins; otherwise a key is taken only if it is above closestKey and
        // below n. If none qualifies, every angle is skipped and the result is null.
        for ((key, value) in chauvenetsTable) {
            if (key == n) {
                closestValue = value
                break
            }

            if (closestKey+1 <= key && key < n) {
                closestKey = key
                closestValue = value
            }
        }

        var chauvenetCriticalNum = closestValue

        //Calculate how many times the analytic outlier finder looks outside of normal
        var numOutliers = 0

        //Remove outliers and recalculate the clubface goal
        var cleanedClubfaceData = ArrayList<Double>()

        for ((i, value) in criticalRatios.withIndex()) {
            if (chauvenetCriticalNum == null) {
                continue
            }
            if (value <= chauvenetCriticalNum) {
                cleanedClubfaceData.add(clubfaceAngles[i])
            } else {
                // With n=20, the first outlier (1/20, not above 0.05) is dropped; the second
                // (0.10) is dropped and turns equal off, so any later outlier is kept.
                if (equal) {
                    numOutliers += 1
                    if (numOutliers.toDouble() / n > .05) {
                        equal = false
                    }
                } else {
                    cleanedClubfaceData.add(clubfaceAngles[i])
                }
            }
        }

        if (cleanedClubfaceData.size > 0 ) {
            return cleanedClubfaceData.average()
        } else {
            return null
        }

    }
    /**
     * Divides by the count, not the count minus one; an empty list gives NaN.
     */
    private fun calculateSD(numArray: ArrayList<Double>): Double {
        var sum = 0.0
        var standardDeviation = 0.0

        for (num in numArray) {
            sum += num
        }

        val mean = sum / numArray.size

        for (num in numArray) {
            standardDeviation += (num - mean).pow(2.0)
        }

        return sqrt(standardDeviation / numArray.size)
    }

}
