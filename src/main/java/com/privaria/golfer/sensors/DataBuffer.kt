/*
 * Wraps an ArrayList with a capacity: addToBuffer throws IOException once the list holds size
 * elements, and clearBuffer replaces the list with a fresh one instead of emptying it.
 */
package com.privaria.golfer.sensors

import android.util.Log
import java.io.IOException

/**
 * SUPPORT CLASS: fixed-capacity buffer wrapper for ArrayList class
 * */

open class DataBuffer<T>(var buffer: ArrayList<T> = ArrayList(), var size: Int = 0) {


    init {
        Log.e("Data Buffer", "size: $size, buffer: $buffer")
    }

    @Throws(IOException::class)
    fun addToBuffer(newElement: T) {
        if (buffer.size >= size)
            throw IOException("Buffer Size Exceeded")

        buffer.add(newElement)
    }

    fun clearBuffer() {
        buffer = ArrayList()
    }

    val isEmpty: Boolean
        get() = buffer.isEmpty()
}
