// Stand-in for com.google.firebase.storage.StorageException (firebase-storage): the error a failed
// storage task carries.
package com.google.firebase.storage

import com.google.firebase.FirebaseException

class StorageException(message: String) : FirebaseException(message)
