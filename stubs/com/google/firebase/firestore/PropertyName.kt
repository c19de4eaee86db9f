// Stand-in for com.google.firebase.firestore.PropertyName (firebase-firestore): names the document
// field a getter, setter or public field maps to in toObject() and in set(object).
// On Kotlin properties it is used as @get:PropertyName / @set:PropertyName.
package com.google.firebase.firestore

@Retention(AnnotationRetention.RUNTIME)
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER,
    AnnotationTarget.FIELD
)
annotation class PropertyName(val value: String)
