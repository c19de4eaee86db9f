package com.privaria.golfer.sensors

import com.privaria.golfer.standin.sensor.AlbaPackets
import com.privaria.golfer.standin.sensor.ImuSample
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * A made-up wrist swing of 108 packets x 14 samples at 416 Hz (24 ticks apart), in the sensor's
 * counts (accelerometer 2048 per g, gyro 0.07 dps per count). The sensor is tilted 40 degrees
 * about x (at rest ay is about +1316, a right wrist) and rolls about its own z axis:
 * rest until START, backswing to a 20-sample pause ending at TOP, a linear gz ramp (14 dps per
 * sample) to IMPACT, where a shock spike of the accelerometer marks the peak packet. The hand
 * moves in the horizontal plane from (0,0) to the top (-0.3, 0.6) m during the backswing and to
 * (0.2, 0.3) m at impact, so the club path from top to impact is atan(-0.3/0.5) = -30.96 degrees.
 * Impact sits in packet 72, so the app's window (peak-72 .. peak+35) is exactly these 108 packets.
 */
object SyntheticSwing {
    const val START = 576
    const val TOP = 905
    const val IMPACT = 1015
    const val SAMPLES = 1512
    const val TICKS = 24
    private const val RATE = 416.0
    private val tilt = Math.toRadians(40.0)
    private val topPos = doubleArrayOf(-0.3, 0.6)
    private val impactPos = doubleArrayOf(0.2, 0.3)

    val backSwingSeconds = (TOP - START) * TICKS * 1e-4
    val downSwingSeconds = (IMPACT - TOP) * TICKS * 1e-4
    val clubPathDegrees = Math.toDegrees(kotlin.math.atan((impactPos[1] - topPos[1]) / (impactPos[0] - topPos[0])))
    /** Forearm roll from backswing start to impact, in degrees. */
    val rollDegrees = (START..IMPACT).sumOf { gz(it) * 0.07 / RATE }

    private fun gz(w: Int): Int = when {
        w <= START -> 0
        w < TOP - 19 -> { val m = w - START; if (m <= 249) -4800 else -(4800 * (310 - m) / 60) }
        w <= TOP -> 0
        w <= IMPACT -> 200 * (w - TOP)
        w <= IMPACT + 20 -> 22000 - 4300 - 300 * (w - IMPACT - 1)
        else -> (12000 * exp(-(w - IMPACT - 20) / 30.0)).roundToInt()
    }

    /** World-frame horizontal acceleration of the hand, m/s². */
    private fun linAcc(w: Int): DoubleArray {
        val s = START + 4
        val tb = (TOP - 19 - s) / RATE
        val td = (IMPACT - TOP) / RATE
        return when {
            w < s -> doubleArrayOf(0.0, 0.0)
            w < TOP - 19 -> {
                val k = (PI / tb).pow(2) * cos(PI * (w - s) / (TOP - 19.0 - s)) / 2
                doubleArrayOf(topPos[0] * k, topPos[1] * k)
            }
            w < TOP -> doubleArrayOf(0.0, 0.0)
            w <= IMPACT -> doubleArrayOf(2 * (impactPos[0] - topPos[0]) / td / td, 2 * (impactPos[1] - topPos[1]) / td / td)
            else -> doubleArrayOf(0.0, 0.0)
        }
    }

    /** The samples; quiet = no impact shock (nothing for the swing scanner to find). */
    fun samples(t0: Int = 100_000, quiet: Boolean = false): List<ImuSample> {
        var phi = 0.0
        return (0 until SAMPLES).map { w ->
            val g = gz(w)
            phi += Math.toRadians(g * 0.07) / RATE
            val a = linAcc(w)
            // Up (1 g) plus the hand's acceleration, turned into the sensor frame.
            val wx = a[0] / 9.81
            val y1 = cos(tilt) * a[1] / 9.81 + sin(tilt)
            val z1 = -sin(tilt) * a[1] / 9.81 + cos(tilt)
            val sx = cos(phi) * wx + sin(phi) * y1
            val sy = -sin(phi) * wx + cos(phi) * y1
            val spike = if (w == IMPACT && !quiet) 15000 else 0
            ImuSample(0, 0, g, (sx * 2048).roundToInt() + spike, (sy * 2048).roundToInt(), (z1 * 2048).roundToInt() + spike, t0 + TICKS * w)
        }
    }

    /** The samples as 108 IMU packets with consecutive ids from firstId. */
    fun packets(samples: List<ImuSample> = samples(), firstId: Int = 1000): List<ByteArray> =
        samples.chunked(AlbaPackets.SAMPLES_PER_PACKET).mapIndexed { k, chunk -> AlbaPackets.imuPacket(firstId + k, chunk) }

    /** Still sensor at the same tilt (calibration input): n samples from t0. */
    fun rest(n: Int, t0: Int): List<ImuSample> = (0 until n).map {
        ImuSample(0, 0, 0, 0, (sin(tilt) * 2048).roundToInt(), (cos(tilt) * 2048).roundToInt(), t0 + TICKS * it)
    }
}
