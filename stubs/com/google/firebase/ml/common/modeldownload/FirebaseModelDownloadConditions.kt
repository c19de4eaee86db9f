// Stand-in for com.google.firebase.ml.common.modeldownload.FirebaseModelDownloadConditions
// (firebase-ml-common): download conditions; the app sets none, and the stand-in download has none.
package com.google.firebase.ml.common.modeldownload

class FirebaseModelDownloadConditions private constructor() {
    class Builder {
        fun build(): FirebaseModelDownloadConditions = FirebaseModelDownloadConditions()
    }
}
