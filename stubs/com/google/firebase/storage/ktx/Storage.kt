// Stand-in for com.google.firebase.storage.ktx (firebase-storage-ktx): Firebase.storage gives the
// folder-backed FirebaseStorage stand-in.
package com.google.firebase.storage.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage

val Firebase.storage: FirebaseStorage
    get() = FirebaseStorage.getInstance()
