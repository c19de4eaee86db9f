/*
 * Orders maps by their "timestamp" string, lexically; a missing or non-string value sorts first.
 */
package com.privaria.golfer.repository

class UserModelsTimestampComparator<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        return compareValues((a as Map<*, *>)["timestamp"] as? String ?: "",
            b.let { (it as Map<*, *>)["timestamp"] as? String ?: "" })
    }
}
