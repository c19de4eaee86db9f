// Stand-in for Firebase Auth's exception types (com.google.firebase.auth.*Exception), thrown by the
// in-process sign-in service in AuthServer.kt. Each carries the error code the real service reports.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

/** The account is unknown, deleted, or its session was revoked. */
open class FirebaseAuthInvalidUserException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)

/** A wrong password, a malformed e-mail or an unusable credential. */
open class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)

class FirebaseAuthWeakPasswordException(errorCode: String, message: String, val reason: String?) :
    FirebaseAuthInvalidCredentialsException(errorCode, message)

/** The e-mail or the credential already belongs to another account. */
class FirebaseAuthUserCollisionException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)

/** A sensitive change came too long after the last sign-in or re-authentication. */
class FirebaseAuthRecentLoginRequiredException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)

/** An e-mail action code that is unknown or already used. */
class FirebaseAuthActionCodeException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)
