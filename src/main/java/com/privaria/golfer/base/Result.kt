/*
 * Result wrapper where success means the data is non-null. Error results carry a message and an
 * optional exception, and the exception's Firebase type tells callers whether re-authentication is
 * needed or the user is invalid.
 */
package com.privaria.golfer.base

import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException

class Result<T> private constructor(
    var data: T? = null,
    var error: String? = null,
    var exception: Exception? = null
) {
    fun isSuccessFul(): Boolean {
        // success(null) with a nullable T still reports failure.
        return data != null
    }

    fun isNeedReAuth(): Boolean {
        return exception is FirebaseAuthRecentLoginRequiredException
    }

    fun isInvalidCreds(): Boolean {
        return exception is FirebaseAuthInvalidUserException
    }

    companion object {
        fun <T> success(data: T): Result<T> = Result(data)

        fun <T> error(error: String, exception: Exception? = null): Result<T> =
            Result(error = error, exception = exception)
    }
}
