// Stand-in for Firebase Auth's result types: AuthResult (the signed-in user), SignInMethodQueryResult
// (an e-mail's sign-in providers) and ActionCodeResult (what an e-mail action code is for).
package com.google.firebase.auth

class AuthResult internal constructor(val user: FirebaseUser?)

class SignInMethodQueryResult internal constructor(val signInMethods: List<String>?)

class ActionCodeResult internal constructor(
    /** One of the constants below. */
    val operation: Int,
    /** The address the code was sent to. */
    val email: String?
) {
    companion object {
        const val PASSWORD_RESET = 0
        const val VERIFY_EMAIL = 1
        const val VERIFY_BEFORE_CHANGE_EMAIL = 5
    }
}
