// Stand-in for Play services' GoogleSignInAccount: the Google account the user picked, with the
// e-mail and the ID token the sign-in asked for (each null when not requested).
package com.google.android.gms.auth.api.signin

class GoogleSignInAccount internal constructor(val email: String?, val idToken: String?)
