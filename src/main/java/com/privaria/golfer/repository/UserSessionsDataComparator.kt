/*
 * Orders maps by their "data" string, lexically; a missing or non-string value sorts first.
 */
package com.privaria.golfer.repository

class UserSessionsDataComparator<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        return compareValues((a as Map<*, *>)["data"] as? String ?: "",
            b.let { (it as Map<*, *>)["data"] as? String ?: "" })
    }
}
