// Stand-in for Firebase Auth's FirebaseUser: a signed-in account as this app's session sees it. Like
// the real SDK it keeps a copy of the profile (e-mail, verified flag) taken at sign-in and refreshed
// by reload() and by this user's own changes. The work is done by the in-process service, AuthServer.kt.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task

class FirebaseUser internal constructor(val uid: String) {
    @Volatile
    var email: String? = null
        private set

    @Volatile
    var isEmailVerified: Boolean = false
        private set

    /** When this session last signed in or re-authenticated, on AuthServer's clock. */
    @Volatile
    internal var authTime = 0L

    /** The account's session revision when this session got its token; a newer one revokes it. */
    @Volatile
    internal var revision = 0

    internal fun refresh(record: AuthServer.UserRecord) {
        email = record.email
        isEmailVerified = record.emailVerified
    }

    fun reload(): Task<Void> = voidTask { AuthServer.reload(this) }

    fun sendEmailVerification(actionCodeSettings: ActionCodeSettings): Task<Void> =
        voidTask { AuthServer.sendEmailVerification(this, actionCodeSettings) }

    fun verifyBeforeUpdateEmail(newEmail: String, actionCodeSettings: ActionCodeSettings): Task<Void> =
        voidTask { AuthServer.verifyBeforeUpdateEmail(this, newEmail, actionCodeSettings) }

    fun updatePassword(password: String): Task<Void> = voidTask { AuthServer.updatePassword(this, password) }

    fun delete(): Task<Void> = voidTask { AuthServer.delete(this) }

    fun unlink(provider: String): Task<AuthResult> = authTask { AuthServer.unlink(this, provider) }

    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> =
        authTask { AuthServer.link(this, credential) }

    fun reauthenticate(credential: AuthCredential): Task<Void> = voidTask { AuthServer.reauthenticate(this, credential) }
}
