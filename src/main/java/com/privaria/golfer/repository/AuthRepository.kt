/*
 * Wraps FirebaseAuth's task-based calls as suspend functions that return a Result, covering email
 * and Google sign-in, email verification, password reset, account linking and deletion. Each
 * method awaits a Firebase task inside safeApiCall and turns the awaited value into
 * Result.success. Several methods first check currentUser and return Result.error with the shared
 * message when no one is signed in. All state lives in the FirebaseAuth singleton, so a sign-in
 * has to come before any method that acts on currentUser.
 */
package com.privaria.golfer.repository

import com.privaria.golfer.base.Result
import com.privaria.golfer.safeApiCall
import com.google.firebase.auth.ActionCodeSettings
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.tasks.await

const val defaultError = "Oops, something went wrong, please try again later"

class AuthRepository {
    private val firebaseAuth = FirebaseAuth.getInstance()
    /**
     * Built once and passed to sendEmailVerification, resetPassword and changeEmail. With
     * setHandleCodeInApp(true) each emailed link carries an oobCode of the kind that verifyEmail,
     * checkLink and confirmPasswordReset accept.
     */
    private val actionCodeSettings = ActionCodeSettings.newBuilder().apply {
        setUrl("https://applinks.example/Fc4u")
        setAndroidPackageName("com.privaria.golf", true, null)
        setHandleCodeInApp(true)
    }.build()

    /**
     * Read from FirebaseAuth on every access rather than cached, so it reflects sign-in, sign-out
     * and reload straight away.
     */
    val currentUser: FirebaseUser?
        get() = firebaseAuth.currentUser

    /**
     * JvmName gives this method a different JVM name so it does not clash with the getter
     * generated for currentUser, which would also compile to getCurrentUser.
     */
    @JvmName("currentUserOrNull")
    fun getCurrentUser(): FirebaseUser? = currentUser

    suspend fun logInWithEmail(
        email: String,
        password: String
    ) = safeApiCall {
        val result = firebaseAuth.signInWithEmailAndPassword(email, password).await()
        result?.let {
            Result.success(it)
        } ?: Result.error("Oops, something went wrong, please try again later")
    }

    suspend fun signUp(
        email: String,
        password: String
    ) = safeApiCall {
        val result = firebaseAuth.createUserWithEmailAndPassword(email, password).await()
        result?.let {
            Result.success(it)
        } ?: Result.error("Oops, something went wrong, please try again later")
    }

    suspend fun signUpWithGoogle(
        token: String,
        email: String
    ): Result<Boolean> {
        val credential = GoogleAuthProvider.getCredential(token, null)
        return safeApiCall {
            // The methods are fetched before signInWithCredential, so they describe the account as
            // it stood before this Google sign-in. For example, ["password"] gives true, while
            // ["password", "google.com"] or an empty list gives false.
            val methods = firebaseAuth.fetchSignInMethodsForEmail(email).await().signInMethods.orEmpty()

            // True when the email already has a password account that is not yet linked to Google
            val isPasswordAccountExists = methods.contains("password") && ! methods.contains("google.com")

            firebaseAuth.signInWithCredential(credential).await()
            Result.success(isPasswordAccountExists)
        }
    }

    suspend fun sendEmailVerification(): Result<Unit> {
        // This check runs before safeApiCall, so a signed-out state returns the shared error
        // instead of reaching the !! below.
        if (firebaseAuth.currentUser == null) return Result.error("Oops, something went wrong, please try again later")
        return safeApiCall {
            firebaseAuth.currentUser!!.sendEmailVerification(actionCodeSettings).await()
            Result.success(Unit)
        }
    }

    suspend fun verifyEmail(oobCode: String) = safeApiCall {
        firebaseAuth.applyActionCode(oobCode).await()
        // Reloading refreshes the cached user so that fields such as isEmailVerified reflect the
        // code just applied; the reload is skipped when no one is signed in.
        firebaseAuth.currentUser?.reload()?.await()
        Result.success(Unit)
    }

    suspend fun resetPassword(email: String) = safeApiCall {
        firebaseAuth.sendPasswordResetEmail(email, actionCodeSettings).await()
        Result.success(Unit)
    }

    suspend fun checkLink(oobCode: String) = safeApiCall {
        // This only checks that the code is valid and does not use it up, so confirmPasswordReset
        // can still take the same code afterwards.
        firebaseAuth.checkActionCode(oobCode).await()
        Result.success(true)
    }

    suspend fun confirmPasswordReset(newPassword: String, oobCode: String) = safeApiCall {
        // Firebase takes the oobCode first, which is the reverse of this method's parameter order.
        firebaseAuth.confirmPasswordReset(oobCode, newPassword).await()
        Result.success(Unit)
    }

    suspend fun loadUserSignInMethods() = safeApiCall {
        // Reloading first picks up a changed email, for example after a verifyBeforeUpdateEmail
        // link was followed. A signed-out user or one with no email gets an empty list, not an
        // error.
        currentUser?.reload()?.await()

        val userEmail = currentUser?.email
        if (userEmail == null) {
            Result.success(listOf<String>())
        } else {
            val methods = firebaseAuth.fetchSignInMethodsForEmail(userEmail).await().signInMethods.orEmpty()
            Result.success(methods)
        }
    }

    fun signOut() {
        firebaseAuth.signOut()
    }

    suspend fun changeEmail(newEmail: String) = safeApiCall {
        // Firebase sends a link to newEmail and changes the address only after that link is
        // followed.
        currentUser!!.verifyBeforeUpdateEmail(newEmail, actionCodeSettings).await()
        Result.success(Unit)
    }

    suspend fun changePassword(password: String) = safeApiCall {
        currentUser!!.updatePassword(password).await()
        Result.success(Unit)
    }

    suspend fun deleteAccount() = safeApiCall {
        currentUser!!.delete().await()
        Result.success(true)
    }

    suspend fun unlinkGoogle(): Result<AuthResult> {
        if (currentUser == null) return Result.error("Oops, something went wrong, please try again later")
        return safeApiCall {
            // "google.com" is the same provider id that signUpWithGoogle looks for in the sign-in
            // methods.
            val result = currentUser!!.unlink("google.com").await()
            Result.success(result)
        }
    }

    suspend fun linkGoogle(token: String): Result<AuthResult> {
        if (currentUser == null) return Result.error("Oops, something went wrong, please try again later")
        val credential = GoogleAuthProvider.getCredential(token, null)
        return safeApiCall {
            val result = currentUser!!.linkWithCredential(credential).await()
            Result.success(result)
        }
    }

    suspend fun reAuthWithGoogle(token: String): Result<Boolean> {
        if (currentUser == null) return Result.error("Oops, something went wrong, please try again later")
        val credential = GoogleAuthProvider.getCredential(token, null)
        return safeApiCall {
            currentUser!!.reauthenticate(credential).await()

            Result.success(true)
        }
    }

    /**
     * Links a password credential built from the user's own email, so an account with only Google
     * sign-in gains password sign-in too. A missing or empty email returns the error before any
     * network call is made.
     */
    suspend fun linkWithPassword(password: String): Result<AuthResult> {
        val user = currentUser ?: return Result.error("Oops, something went wrong, please try again later")
        val email = user.email.orEmpty()
        if (email.isEmpty()) return Result.error("Oops, something went wrong, please try again later")

        val credential = EmailAuthProvider.getCredential(email, password)

        return safeApiCall {
            val result = user.linkWithCredential(credential).await()
            Result.success(result)
        }
    }
}
