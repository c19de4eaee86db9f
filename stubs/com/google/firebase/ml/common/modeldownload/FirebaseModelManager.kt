// Stand-in for com.google.firebase.ml.common.modeldownload.FirebaseModelManager (firebase-ml-common,
// not served): the "server" is a local folder named by the system property "ml.models.dir", holding
// one file per model, "<model name>.tflite". download(model) succeeds when that file is there (and
// fails otherwise); getLatestModelFile(model) then gives the file, and null when the model has not
// been downloaded, so with no folder or no file the app gets no model. (TensorFlow Lite itself cannot
// run on this host: its native library is Android-only.)
package com.google.firebase.ml.common.modeldownload

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.taskOf
import com.google.firebase.FirebaseException
import com.google.firebase.ml.custom.FirebaseCustomRemoteModel
import java.io.File

class FirebaseModelManager private constructor() {

    private val downloaded = HashMap<String, File>()

    fun download(model: FirebaseCustomRemoteModel, conditions: FirebaseModelDownloadConditions): Task<Void> {
        val file = System.getProperty("ml.models.dir")?.takeIf { it.isNotEmpty() }
            ?.let { File(it, "${model.modelName}.tflite") }
            ?.takeIf { it.isFile }
            ?: return Tasks.forException(FirebaseException("Model ${model.modelName} is not available for download."))
        synchronized(downloaded) { downloaded[model.modelName] = file }
        return taskOf(null)
    }

    fun getLatestModelFile(model: FirebaseCustomRemoteModel): Task<File?> =
        taskOf(synchronized(downloaded) { downloaded[model.modelName] })

    companion object {
        private val instance = FirebaseModelManager()

        @JvmStatic
        fun getInstance(): FirebaseModelManager = instance
    }
}
