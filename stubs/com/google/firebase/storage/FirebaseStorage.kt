// Stand-in for com.google.firebase.storage.FirebaseStorage (firebase-storage, not served here): the
// bucket is a local folder named by the system property "storage.bucket"; an object path is a file
// path under it (e.g. firmware/rev2_1.3.0.bin).
package com.google.firebase.storage

class FirebaseStorage private constructor() {

    /** The bucket's root. */
    val reference: StorageReference
        get() = StorageReference(this, "")

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance
    }
}
