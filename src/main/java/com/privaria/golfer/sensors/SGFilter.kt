/*
 * Applies a fixed 71-value weighted sum to a series of doubles. smooth pads the data with 35 zeros
 * on each side, then for every input sample multiplies its 71 neighbours by the matching entries
 * of the coefficient list it is given. sgCoefficients is a ready-made symmetric set of weights
 * that callers can pass in. The class keeps no other state, so calls do not affect one another.
 */
package com.privaria.golfer.sensors

import android.util.Log

class SGFilter {
    /**
     * Window half-widths: nl samples before the centre and nr after, so every output reads nl + nr
     * + 1 = 71 values. They also set how many zeros are added to each side.
     */
    private val nl = 35
    private val nr = 35
    /**
     * Symmetric about index 35 (entry k equals entry 70 - k). Because of that, the correlation in
     * smooth gives the same result as a convolution would.
     */
    val sgCoefficients: List<Double>
    init {
        // symmetric smoothing coefficients for a window of 71 samples
        sgCoefficients = listOf(
            -0.019679722168628205,
            -0.01678564537912406,
            -0.013975454873373656,
            -0.011249150651376993,
            -0.008606732713134078,
            -0.0060482010586449045,
            -0.0035735556879094715,
            -0.0011827966009277865,
            0.001124076202300161,
            0.0033470627217743604,
            0.005486162957494819,
            0.007541376909461533,
            0.009512704577674502,
            0.01140014596213373,
            0.013203701062839215,
            0.014923369879790954,
            0.01655915241298895,
            0.018111048662433203,
            0.019579058628123713,
            0.02096318231006048,
            0.0222634197082435,
            0.02347977082267278,
            0.024612235653348316,
            0.02566081420027011,
            0.02662550646343816,
            0.027506312442852468,
            0.02830323213851303,
            0.029016265550419848,
            0.029645412678572923,
            0.030190673522972257,
            0.030652048083617843,
            0.031029536360509688,
            0.03132313835364779,
            0.03153285406303215,
            0.03165868348866276,
            0.03170062663053964,
            0.03165868348866276,
            0.03153285406303215,
            0.03132313835364779,
            0.031029536360509688,
            0.030652048083617843,
            0.030190673522972257,
            0.029645412678572923,
            0.029016265550419848,
            0.02830323213851303,
            0.027506312442852468,
            0.02662550646343816,
            0.02566081420027011,
            0.024612235653348316,
            0.02347977082267278,
            0.0222634197082435,
            0.02096318231006048,
            0.019579058628123713,
            0.018111048662433203,
            0.01655915241298895,
            0.014923369879790954,
            0.013203701062839215,
            0.01140014596213373,
            0.009512704577674502,
            0.007541376909461533,
            0.005486162957494819,
            0.0033470627217743604,
            0.001124076202300161,
            -0.0011827966009277865,
            -0.0035735556879094715,
            -0.0060482010586449045,
            -0.008606732713134078,
            -0.011249150651376993,
            -0.013975454873373656,
            -0.01678564537912406,
            -0.019679722168628205
        )
    }

    /**
     * Returns one value per data sample. coeffs must hold at least nl + nr + 1 = 71 entries, where
     * coeffs[nl + k] weights the sample k positions away; a shorter list throws
     * IndexOutOfBoundsException. bias must lie in 0..min(leftPad.size, rightPad.size).
     */
    fun smooth(data: List<Double>, leftPad: List<Double>, rightPad: List<Double>, bias:Int, coeffs:List<Double>) : DoubleArray {
        // the bias has to fit inside both pads
        if ((bias < 0) || (bias > rightPad.size) || (bias > leftPad.size)) {
            // An out-of-range bias gives an empty array rather than an exception, so callers have
            // to check the result size.
            Log.e("test", "bias < 0 or bias > nr or bias > nl")
            return DoubleArray(0)
        }
        val leftPadding = DoubleArray(nl)
        leftPadding.fill(0.0)
        val rightPadding = DoubleArray(nr)
        rightPadding.fill(0.0)
        // The zero padding shrinks the edges. For res[0], ys positions 0..34 are zeros, so only
        // data[0..35] times coeffs[35..70] contribute to the sum.
        val ys = leftPadding + data + rightPadding
        val sz = data.size
        // Empty data yields an empty array rather than a padded result.
        if (sz == 0) {
            return DoubleArray(0)
        }
        val ys_bounds = nl + sz + nr
        val res = DoubleArray(sz)
        val bs = ArrayList<Double>(coeffs)
        // i walks only the real samples at ys positions nl..nl+sz-1, so i + k stays within
        // 0..ys_bounds-1 for every k in -nl..nr.
        for (i in nl until ys_bounds - nr) {
            var tmp = 0.0
            for (k in -nl..nr) {
                val iup: Int = i + k
                val left: Double = ys[iup]
                val right: Double = bs[nl + k]
                val mult: Double = left * right
                tmp += mult
            }
            // Shifting back by nl lines res[n] up with data[n].
            res[i - nl] = tmp
        }

        return res
    }
}
