// Stand-in for com.google.firebase.firestore.FirebaseFirestore (firebase-firestore, not served here):
// an in-process document store with no server. Paths "coll/doc/coll/doc..." (leading and trailing
// "/" ignored), auto ids, set / set(merge) / update / FieldValue.delete() / delete, get() of documents
// and collections (ordered by document id), snapshot listeners fired on the main looper now and on
// every change until removed. Numbers come back as Long or Double, Date comes back as Timestamp.
// Tasks are real play-services Tasks, already complete, so listeners run on the main looper and
// kotlinx.coroutines.tasks.await() works. It computes nothing a server would.
//
// Settings and run support:
//  - System property "firestore.seed": path of a JSON file loaded into the store at first use,
//    {"users/uid": {"field": 1, ...}, "users/uid/models/m1": {...}}; whole numbers load as Long,
//    others as Double; a JSON object {"_timestamp": seconds} loads as a Timestamp.
//  - FirebaseFirestore.reset(): empties the store and drops all listeners; the seed file is read
//    again at the next use (call between tests).
//  - FirebaseFirestore.readDocument(path): a copy of a stored document's fields, or null.
//  - FirebaseFirestore.documentPaths(): the paths of all stored documents, sorted.
//  Runs put further input in through the ordinary API, e.g. getInstance().document(path).set(map).
package com.google.firebase.firestore

class FirebaseFirestore private constructor() {

    fun collection(collectionPath: String): CollectionReference {
        val segments = FirestoreStore.segments(collectionPath, "collection")
        require(segments.size % 2 == 1) {
            "Invalid collection reference. Collection references must have an odd number of segments, but $collectionPath has ${segments.size}"
        }
        return CollectionReference(this, segments.joinToString("/"))
    }

    fun document(documentPath: String): DocumentReference {
        val segments = FirestoreStore.segments(documentPath, "document")
        require(segments.isNotEmpty() && segments.size % 2 == 0) {
            "Invalid document reference. Document references must have an even number of segments, but $documentPath has ${segments.size}"
        }
        return DocumentReference(this, segments.joinToString("/"))
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance

        @JvmStatic
        fun reset() = FirestoreStore.reset()

        @JvmStatic
        fun readDocument(path: String): Map<String, Any?>? {
            @Suppress("UNCHECKED_CAST")
            return FirestoreStore.deepCopy(FirestoreStore.read(FirestoreStore.segments(path, "document").joinToString("/")))
                    as Map<String, Any?>?
        }

        @JvmStatic
        fun documentPaths(): List<String> = FirestoreStore.allPaths()
    }
}
