// Stand-in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging, which needs
// Google's servers): the registration token is made locally, once per process, from random bytes.
// A run hands it to the app's FirebaseMessagingService by starting the service with an intent of
// action FirebaseMessagingService.ACTION_NEW_TOKEN (see FirebaseMessagingService.kt).
package com.google.firebase.messaging

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.firebase.taskOf
import java.security.SecureRandom

class FirebaseMessaging private constructor() {

    internal val currentToken: String by lazy {
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    val token: Task<String>
        get() = taskOf(currentToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
