// Stand-in for com.google.firebase.firestore.CollectionReference (firebase-firestore): a collection
// path in the in-process store (FirestoreStore). document() makes a 20-character auto id on the
// device; get() and listeners give the collection's documents ordered by document id, as Firestore
// does when no order is asked for.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.taskOf
import java.security.SecureRandom

class CollectionReference internal constructor(
    val firestore: FirebaseFirestore,
    /** Full path, e.g. "users/uid/models". */
    val path: String
) {
    val id: String get() = path.substringAfterLast('/')

    fun document(): DocumentReference = document(autoId())

    fun document(documentPath: String): DocumentReference =
        firestore.document("$path/${FirestoreStore.segments(documentPath, "document").joinToString("/")}")

    fun get(): Task<QuerySnapshot> = taskOf(snapshot(FirestoreStore.children(path)))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        FirestoreStore.listen(null, path) { state ->
            @Suppress("UNCHECKED_CAST")
            listener.onEvent(snapshot(state as List<Pair<String, Map<String, Any?>>>), null)
        }

    private fun snapshot(children: List<Pair<String, Map<String, Any?>>>): QuerySnapshot =
        QuerySnapshot(children.map { (id, data) -> QueryDocumentSnapshot(DocumentReference(firestore, "$path/$id"), data) })

    override fun equals(other: Any?): Boolean = other is CollectionReference && other.path == path

    override fun hashCode(): Int = path.hashCode()

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val random = SecureRandom()
        fun autoId(): String = String(CharArray(20) { ID_CHARS[random.nextInt(ID_CHARS.length)] })
    }
}
