// Stand-in for com.google.firebase.firestore.FirebaseFirestoreException (firebase-firestore): the
// error a failed Firestore task carries (e.g. update() of a document that does not exist).
package com.google.firebase.firestore

import com.google.firebase.FirebaseException

class FirebaseFirestoreException(detailMessage: String, val code: Code) : FirebaseException(detailMessage) {
    enum class Code { NOT_FOUND }
}
