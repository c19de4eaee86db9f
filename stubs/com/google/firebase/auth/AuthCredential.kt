// Stand-in for Firebase Auth's credentials: AuthCredential, EmailAuthProvider and GoogleAuthProvider.
// A credential only carries what the user gave; the in-process service (AuthServer.kt) checks it.
package com.google.firebase.auth

open class AuthCredential internal constructor(val provider: String)

internal class EmailAuthCredential(val email: String, val password: String) :
    AuthCredential(EmailAuthProvider.PROVIDER_ID)

/** [idToken] is the Google ID token (a JWT whose claims name the Google account). */
internal class GoogleAuthCredential(val idToken: String?, val accessToken: String?) :
    AuthCredential(GoogleAuthProvider.PROVIDER_ID)

object EmailAuthProvider {
    const val PROVIDER_ID = "password"

    @JvmStatic
    fun getCredential(email: String, password: String): AuthCredential = EmailAuthCredential(email, password)
}

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"

    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        GoogleAuthCredential(idToken, accessToken)
}
