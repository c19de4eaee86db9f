// Stand-in for com.google.firebase.ml.custom.FirebaseCustomRemoteModel (firebase-ml-model-interpreter,
// not served): names a custom model to download through FirebaseModelManager.
package com.google.firebase.ml.custom

class FirebaseCustomRemoteModel private constructor(val modelName: String) {
    class Builder(private val modelName: String) {
        fun build(): FirebaseCustomRemoteModel = FirebaseCustomRemoteModel(modelName)
    }
}
