// Stand-in for com.google.firebase.firestore.SetOptions (firebase-firestore): merge() makes set()
// merge the given fields into the stored document (nested maps merged field by field) instead of
// replacing it.
package com.google.firebase.firestore

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}
