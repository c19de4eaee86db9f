package com.privaria.golfer.utils

import android.text.SpannableStringBuilder
import android.text.SpannedString

/**
 * String.format for spanned text: fills %s and %1$s placeholders with the arguments and keeps the
 * spans of both the format and the arguments (%% gives a percent sign).
 */
object SpanFormatter {

    private val placeholder = java.util.regex.Pattern.compile("%(?:(\\d+)\\$)?([s%])")

    fun format(format: CharSequence, vararg args: CharSequence): CharSequence {
        val out = SpannableStringBuilder(format)
        var start = 0
        var nextArg = 0
        while (start < out.length) {
            val m = placeholder.matcher(out)
            if (!m.find(start)) break
            val replacement: CharSequence = if (m.group(2) == "%") {
                "%"
            } else {
                val index = m.group(1)?.let { it.toInt() - 1 } ?: nextArg++
                args[index]
            }
            out.replace(m.start(), m.end(), replacement)
            start = m.start() + replacement.length
        }
        return SpannedString(out)
    }
}
