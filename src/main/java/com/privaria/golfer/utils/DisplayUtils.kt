package com.privaria.golfer.utils

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue

object DisplayUtils {

    /**
     * dp to whole pixels at the given context's display density.
     */
    fun dpToPx(context: Context, dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()

    /**
     * dp to pixels at the system display density (for code that has no context).
     */
    fun dpToPx(dp: Int): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), Resources.getSystem().displayMetrics)
}
