// Stand-in for com.google.firebase.firestore.FieldValue (firebase-firestore): the sentinel values a
// write may carry. Only delete() is used by the app: in update() and in set(..., SetOptions.merge())
// it removes the field.
package com.google.firebase.firestore

abstract class FieldValue internal constructor() {

    internal object Delete : FieldValue() {
        override fun toString(): String = "FieldValue.delete()"
    }

    companion object {
        @JvmStatic
        fun delete(): FieldValue = Delete
    }
}
