// Stand-in for Firebase Auth's FirebaseAuth: the app's sign-in client. It holds the signed-in session
// (currentUser) and hands every request to the in-process sign-in service in AuthServer.kt, which
// also documents the settings (auth.seed, auth.mailbox) and the functions a run or test uses.
// Every call returns an already completed play-services Task, so kotlinx.coroutines.tasks.await works.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {
    @Volatile
    internal var current: FirebaseUser? = null

    val currentUser: FirebaseUser?
        get() {
            AuthServer.ensureSeeded()
            return current
        }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> =
        authTask { AuthServer.signInWithPassword(email, password) }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> =
        authTask { AuthServer.createUser(email, password) }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> =
        authTask { AuthServer.signInWithCredential(credential) }

    fun fetchSignInMethodsForEmail(email: String): Task<SignInMethodQueryResult> =
        authTask { SignInMethodQueryResult(AuthServer.signInMethods(email)) }

    fun sendPasswordResetEmail(email: String, actionCodeSettings: ActionCodeSettings): Task<Void> =
        voidTask { AuthServer.sendPasswordReset(email, actionCodeSettings) }

    fun checkActionCode(code: String): Task<ActionCodeResult> = authTask { AuthServer.checkActionCode(code) }

    fun applyActionCode(code: String): Task<Void> = voidTask { AuthServer.applyActionCode(code) }

    fun confirmPasswordReset(code: String, newPassword: String): Task<Void> =
        voidTask { AuthServer.confirmPasswordReset(code, newPassword) }

    fun signOut() {
        current = null
    }

    companion object {
        internal val instance by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth {
            AuthServer.ensureSeeded()
            return instance
        }
    }
}

/** A completed Task holding [block]'s result, or failed with the service's exception. */
internal inline fun <T> authTask(block: () -> T): Task<T> = try {
    Tasks.forResult(block())
} catch (e: FirebaseAuthException) {
    Tasks.forException(e)
}

internal inline fun voidTask(block: () -> Unit): Task<Void> = try {
    block()
    Tasks.forResult<Void>(null)
} catch (e: FirebaseAuthException) {
    Tasks.forException(e)
}
