/*
 * Logs each new Firebase Cloud Messaging registration token that is issued to this service, at
 * debug level.
 */
package com.privaria.golfer.services

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService

class MyFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        private const val TAG = "MyFirebaseMsgService"
    }

    /**
     * The token goes only to the debug log; nothing here stores or sends it.
     */
    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")
    }
}
