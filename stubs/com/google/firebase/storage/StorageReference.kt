// Stand-in for com.google.firebase.storage.StorageReference (firebase-storage): an object path in the
// bucket folder (system property "storage.bucket"). getBytes reads the file; the task fails with a
// StorageException when no bucket is set, the file is missing, or it is larger than maxDownloadSizeBytes.
package com.google.firebase.storage

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.taskOf
import java.io.File

class StorageReference internal constructor(val storage: FirebaseStorage, private val objectPath: String) {

    /** The object path from the bucket root, starting with "/". */
    val path: String get() = "/$objectPath"

    val name: String get() = objectPath.substringAfterLast('/')

    fun child(pathString: String): StorageReference {
        val parts = (objectPath.split('/') + pathString.split('/')).filter { it.isNotEmpty() }
        return StorageReference(storage, parts.joinToString("/"))
    }

    fun getBytes(maxDownloadSizeBytes: Long): Task<ByteArray> {
        val bucket = System.getProperty("storage.bucket")?.takeIf { it.isNotEmpty() }
            ?: return Tasks.forException(StorageException("No storage bucket is set (storage.bucket)."))
        val file = File(bucket, objectPath)
        if (objectPath.isEmpty() || !file.isFile) {
            return Tasks.forException(StorageException("Object does not exist at location: $path"))
        }
        if (file.length() > maxDownloadSizeBytes) {
            return Tasks.forException(StorageException("The maximum allowed buffer size was exceeded: $path"))
        }
        return taskOf(file.readBytes())
    }
}
