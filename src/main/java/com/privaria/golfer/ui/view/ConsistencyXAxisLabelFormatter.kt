/*
 * Turns each X-axis label from IndexAxisValueFormatter into several lines, packing space-separated
 * words until the next word would push a line past 10 characters.
 */
package com.privaria.golfer.ui.view

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter

class ConsistencyXAxisLabelFormatter(xLabels: List<String>?) : IndexAxisValueFormatter(xLabels) {
    override fun getFormattedValue(value: Float): String {
        val newLine = "\n"
        val space = " "
        val maxLetterPerLine = 10
        val text = super.getFormattedValue(value)
        var resultText = ""
        var currentWord = ""
        text.split(space).forEach { word ->

            if (currentWord.length + word.length > maxLetterPerLine) {
                resultText += currentWord + newLine

                currentWord = word
            } else {
                currentWord += space + word
            }

            // The loop emits a line only on overflow, so the pending words are added once the
            // final word is reached.
            if (word == text.split(space).last()) {
                resultText += currentWord
            }
        }

        return resultText
    }
}
