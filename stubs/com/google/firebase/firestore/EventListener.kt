// Stand-in for com.google.firebase.firestore.EventListener (firebase-firestore): receives a snapshot
// (or an error) each time the listened document or collection changes.
package com.google.firebase.firestore

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}
