// Stand-in for com.google.firebase.firestore.DocumentReference (firebase-firestore): a document path
// in the in-process store (FirestoreStore). Writes apply at once and return completed Tasks; update()
// of a missing document fails with NOT_FOUND; listeners get a snapshot now and on every change.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.taskOf

/**
 * Hands reads, writes and listeners for one document path to the in-process FirestoreStore.
 */
class DocumentReference internal constructor(
    val firestore: FirebaseFirestore,
    /** Full path, e.g. "users/uid/models/abc". */
    val path: String
) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference =
        firestore.collection("$path/${FirestoreStore.segments(collectionPath, "collection").joinToString("/")}")

    fun get(): Task<DocumentSnapshot> = taskOf(DocumentSnapshot(this, FirestoreStore.read(path)))

    fun set(data: Any): Task<Void> = write(data, false)

    fun set(data: Any, options: SetOptions): Task<Void> = write(data, options.merge)

    private fun write(data: Any, merge: Boolean): Task<Void> {
        @Suppress("UNCHECKED_CAST")
        val encoded = FirestoreStore.encode(data, merge) as? Map<String, Any?>
            ?: throw IllegalArgumentException("Invalid data. Data must be a Map or a custom object, but it was ${data.javaClass.name}")
        FirestoreStore.set(path, encoded, merge)
        // The Task comes back already complete, while the Firestore SDK completes a write's Task
        // only once the server acknowledges it.
        return taskOf(null)
    }

    fun update(data: Map<String, Any?>): Task<Void> = update(data.entries.map { it.key to it.value })

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> {
        require(moreFieldsAndValues.size % 2 == 0) { "Missing value in call to update(). There must be an even number of arguments that alternate between field names and values" }
        val pairs = mutableListOf<Pair<String, Any?>>(field to value)
        for (i in moreFieldsAndValues.indices step 2) {
            pairs.add((moreFieldsAndValues[i] as? String ?: throw IllegalArgumentException("Field names must be strings")) to moreFieldsAndValues[i + 1])
        }
        return update(pairs)
    }

    private fun update(pairs: List<Pair<String, Any?>>): Task<Void> {
        val fields = pairs.map { (field, value) ->
            val fieldPath = field.split('.')
            require(fieldPath.none { it.isEmpty() }) { "Invalid field path ($field)." }
            fieldPath to (if (value === FieldValue.Delete) value else FirestoreStore.encode(value, false))
        }
        val error = FirestoreStore.update(path, fields)
        return if (error == null) taskOf(null) else Tasks.forException(error)
    }

    fun delete(): Task<Void> {
        FirestoreStore.delete(path)
        return taskOf(null)
    }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        FirestoreStore.listen(path, null) { state ->
            @Suppress("UNCHECKED_CAST")
            listener.onEvent(DocumentSnapshot(this, state as Map<String, Any?>?), null)
        }

    override fun equals(other: Any?): Boolean = other is DocumentReference && other.path == path

    override fun hashCode(): Int = path.hashCode()

    override fun toString(): String = "DocumentReference($path)"
}
