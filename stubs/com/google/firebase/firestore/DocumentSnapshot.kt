// Stand-in for com.google.firebase.firestore.DocumentSnapshot, QueryDocumentSnapshot and QuerySnapshot
// (firebase-firestore): what a read or a listener sees of the in-process store. data gives a fresh
// HashMap (numbers as Long / Double, times as Timestamp); toObject maps it onto a class through
// CustomClassMapper (@PropertyName on getters/setters).
package com.google.firebase.firestore

open class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    private val values: Map<String, Any?>?
) {
    val id: String get() = reference.id

    @Suppress("UNCHECKED_CAST")
    open val data: Map<String, Any>?
        get() = values?.let { FirestoreStore.deepCopy(it) as Map<String, Any> }

    fun exists(): Boolean = values != null

    /** The value at a field path such as "a" or "a.b", or null. */
    operator fun get(field: String): Any? {
        var current: Any? = values
        for (segment in field.split('.')) current = (current as? Map<*, *>)?.get(segment)
        return FirestoreStore.deepCopy(current)
    }

    fun <T> toObject(valueType: Class<T>): T? = values?.let { CustomClassMapper.toObject(it, valueType) }
}

class QueryDocumentSnapshot internal constructor(reference: DocumentReference, values: Map<String, Any?>) :
    DocumentSnapshot(reference, values) {
    override val data: Map<String, Any>
        get() = super.data!!
}

class QuerySnapshot internal constructor(private val snapshots: List<QueryDocumentSnapshot>) :
    Iterable<QueryDocumentSnapshot> {

    val documents: List<DocumentSnapshot> get() = ArrayList<DocumentSnapshot>(snapshots)

    val isEmpty: Boolean get() = snapshots.isEmpty()

    fun size(): Int = snapshots.size

    override fun iterator(): Iterator<QueryDocumentSnapshot> = snapshots.iterator()
}
