// Stand-in for com.google.firebase.firestore.ListenerRegistration (firebase-firestore): remove()
// stops a snapshot listener; no event is delivered to it afterwards.
package com.google.firebase.firestore

interface ListenerRegistration {
    fun remove()
}
