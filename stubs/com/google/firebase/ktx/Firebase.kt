// Stand-in for com.google.firebase.ktx.Firebase (firebase-common-ktx): the receiver object that the
// Kotlin extension properties (Firebase.firestore, Firebase.storage, Firebase.remoteConfig,
// Firebase.dynamicLinks, ...) hang off. Each extension lives in its own stand-in package.
package com.google.firebase.ktx

object Firebase
