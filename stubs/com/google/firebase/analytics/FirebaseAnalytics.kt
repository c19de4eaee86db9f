// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (firebase-analytics, which needs
// Google's servers and a google-services config): events and the user id are recorded in memory.
// Run support: FirebaseAnalytics.loggedEvents() gives the events in order (name + parameters),
// FirebaseAnalytics.currentUserId() the last id set, FirebaseAnalytics.reset() clears both.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {

    class Event(val name: String, val params: Map<String, Any?>) {
        override fun toString(): String = "Event($name, $params)"
    }

    fun logEvent(name: String, params: Bundle?) {
        val values = params?.keySet()?.associateWith { @Suppress("DEPRECATION") params.get(it) } ?: emptyMap()
        synchronized(events) { events.add(Event(name, values)) }
    }

    fun setUserId(id: String?) {
        userId = id
    }

    companion object {
        private val instance = FirebaseAnalytics()
        private val events = ArrayList<Event>()
        @Volatile
        private var userId: String? = null

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance

        @JvmStatic
        fun loggedEvents(): List<Event> = synchronized(events) { ArrayList(events) }

        @JvmStatic
        fun currentUserId(): String? = userId

        @JvmStatic
        fun reset() {
            synchronized(events) { events.clear() }
            userId = null
        }
    }
}
