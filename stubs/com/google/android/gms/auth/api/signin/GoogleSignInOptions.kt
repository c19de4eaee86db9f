// Stand-in for Play services' GoogleSignInOptions (play-services-auth is not used: its sign-in needs
// Google Play services and Google's servers). What the app asks of a Google sign-in: an ID token for its
// server client id, and the e-mail. The account picker (GoogleAccountPicker.kt) answers accordingly.
package com.google.android.gms.auth.api.signin

class GoogleSignInOptions private constructor(val serverClientId: String?, val isEmailRequested: Boolean) {

    class Builder(options: GoogleSignInOptions) {
        private var serverClientId = options.serverClientId
        private var emailRequested = options.isEmailRequested

        fun requestIdToken(serverClientId: String) = apply { this.serverClientId = serverClientId }

        fun requestEmail() = apply { emailRequested = true }

        fun build() = GoogleSignInOptions(serverClientId, emailRequested)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null, false)
    }
}
