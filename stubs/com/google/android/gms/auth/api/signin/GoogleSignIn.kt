// Stand-in for Play services' GoogleSignIn: makes the client and reads the account picker's answer
// (see GoogleAccountPicker.kt) from the result intent, as a play-services Task.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task

object GoogleSignIn {
    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(context, options)

    /** The picked account, or a failed Task with an ApiException when the pick was cancelled or gave nothing. */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> = GoogleAccountPicker.accountFrom(data)
}
