/*
 * Fuses one accelerometer and gyroscope sample per call into an orientation held as a unit
 * quaternion [w, x, y, z]. The gyroscope rate is integrated, and a gradient-descent step pulls the
 * result toward the gravity direction measured by the accelerometer. The only state is the
 * quaternion array, which each updateIMU call changes in place and returns. Calls must come in
 * sample order, one per samplePeriod, because each update builds on the previous quaternion and
 * beta sets the weight of the accelerometer correction.
 */
package com.example.facepath

import kotlin.math.pow

class MadgwickAHRS(
    val samplePeriod: Double,
    val beta: Double
) {

    /**
     * Starts as the identity rotation. The same array object is returned by updateIMU, so a caller
     * holding it sees it change on the next update.
     */
    var quaternion = doubleArrayOf(1.0, 0.0, 0.0, 0.0)

    /**
     * IMUを使用したMadgwickアルゴリズムによる姿勢更新
     *
     * @param accX 加速度ベクトルのX成分
     * @param accY 加速度ベクトルのY成分
     * @param accZ 加速度ベクトルのZ成分
     * @param gyrX 角速度ベクトルのX成分 [rad/s]
     * @param gyrY 角速度ベクトルのY成分 [rad/s]
     * @param gyrZ 角速度ベクトルのZ成分 [rad/s]
     * @return 更新されたクォータニオン [w, x, y, z]
     */
    fun updateIMU(
        accX: Double,
        accY: Double,
        accZ: Double,
        gyrX: Double,
        gyrY: Double,
        gyrZ: Double,
    ): DoubleArray {
        // Normalize accelerometer measurement
        val norm = (accX.pow(2.0) + accY.pow(2.0) + accZ.pow(2.0)).pow(0.5)
        // A zero vector gives no gravity direction, so the whole update, including gyro
        // integration, is skipped for this sample.
        if (norm == 0.0) {
            return quaternion // ゼロ除算回避
        }

        val accNorm = doubleArrayOf(accX / norm, accY / norm, accZ / norm)

        // Gradient descent algorithm corrective step
        val f = DoubleArray(3)
        // f is the gravity direction predicted by the current quaternion minus the normalized
        // measurement; with the identity quaternion the prediction is (0, 0, 1), so a level
        // reading of (0, 0, 1) gives f = 0.
        f[0] = 2.0 * (quaternion[1] * quaternion[3] - quaternion[0] * quaternion[2]) - accNorm[0]
        f[1] = 2.0 * (quaternion[0] * quaternion[1] + quaternion[2] * quaternion[3]) - accNorm[1]
        f[2] =
            2.0 * (0.5 - quaternion[1].pow(2.0) - quaternion[2].pow(2.0)) - accNorm[2]

        // Row-major 3x4 Jacobian of f with respect to the quaternion: j[0..3] belongs to f[0],
        // j[4..7] to f[1] and j[8..11] to f[2].
        val j = DoubleArray(12)
        j[0] = -2.0 * quaternion[2]
        j[1] = 2.0 * quaternion[3]
        j[2] = -2.0 * quaternion[0]
        j[3] = 2.0 * quaternion[1]
        j[4] = 2.0 * quaternion[1]
        j[5] = 2.0 * quaternion[0]
        j[6] = 2.0 * quaternion[3]
        j[7] = 2.0 * quaternion[2]
        j[8] = 0.0
        j[9] = -4.0 * quaternion[1]
        j[10] = -4.0 * quaternion[2]
        j[11] = 0.0

        val hatDot = DoubleArray(4)
        // hatDot is the Jacobian transposed times f, the gradient of the squared error.
        hatDot[0] = j[0] * f[0] + j[4] * f[1] + j[8] * f[2]
        hatDot[1] = j[1] * f[0] + j[5] * f[1] + j[9] * f[2]
        hatDot[2] = j[2] * f[0] + j[6] * f[1] + j[10] * f[2]
        hatDot[3] = j[3] * f[0] + j[7] * f[1] + j[11] * f[2]

        // Normalize step magnitude
        if (hatDot[0] + hatDot[1] + hatDot[2] + hatDot[3] != 0.0) {
            // Scaling the gradient to unit length makes the correction rate depend on beta alone
            // rather than on the size of the error.
            val hatNorm = (hatDot[0].pow(2.0) + hatDot[1].pow(2.0) + hatDot[2].pow(2.0) + hatDot[3].pow(2.0)).pow(0.5)
            hatDot[0] /= hatNorm
            hatDot[1] /= hatNorm
            hatDot[2] /= hatNorm
            hatDot[3] /= hatNorm
        } else {
            // When the components sum to zero the step is cleared, so only the gyro term drives
            // this update.
            for (i in 0..3) hatDot[i] = 0.0
        }

        // Compute rate of change of quaternion
        val qDot = DoubleArray(4)
        // Quaternion derivative is half of q multiplied by the pure quaternion (0, gyrX, gyrY,
        // gyrZ), minus beta times the normalized gradient.
        qDot[0] =
            0.5 * (quaternion[0] * 0.0 - quaternion[1] * gyrX - quaternion[2] * gyrY - quaternion[3] * gyrZ) -
                    beta * hatDot[0]
        qDot[1] =
            0.5 * (quaternion[0] * gyrX + quaternion[1] * 0.0 + quaternion[2] * gyrZ - quaternion[3] * gyrY) -
                    beta * hatDot[1]
        qDot[2] =
            0.5 * (quaternion[0] * gyrY - quaternion[1] * gyrZ + quaternion[2] * 0.0 + quaternion[3] * gyrX) -
                    beta * hatDot[2]
        qDot[3] =
            0.5 * (quaternion[0] * gyrZ + quaternion[1] * gyrY - quaternion[2] * gyrX + quaternion[3] * 0.0) -
                    beta * hatDot[3]

        // Integrate to yield quaternion
        quaternion[0] += qDot[0] * samplePeriod
        quaternion[1] += qDot[1] * samplePeriod
        quaternion[2] += qDot[2] * samplePeriod
        quaternion[3] += qDot[3] * samplePeriod

        // The Euler step drifts off unit length. For example, from the identity with gyrZ = 1
        // rad/s, samplePeriod 0.01 and no correction, q becomes (1, 0, 0, 0.005) and dividing by
        // its norm of about 1.0000125 restores a valid rotation.
        val normalQuaternion = (
            quaternion[0].pow(2.0) + quaternion[1].pow(2.0) + quaternion[2].pow(2.0) + quaternion[3].pow(
                2.0
            )
        ).pow(0.5)
        quaternion[0] /= normalQuaternion
        quaternion[1] /= normalQuaternion
        quaternion[2] /= normalQuaternion
        quaternion[3] /= normalQuaternion

        return quaternion
    }

    /**
     * Negates x, y and z in the passed array itself and returns that same array.
     */
    private fun quaternionConjugate(quat: DoubleArray): DoubleArray {
        quat[0] = quat[0]
        quat[1] *= -1.0
        quat[2] *= -1.0
        quat[3] *= -1.0
        return quat
    }
}
