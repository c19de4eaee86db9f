// Stand-in for Play services' GoogleSignInClient: the sign-in intent opens the account picker
// (GoogleAccountPicker.kt, answered by the run); signOut forgets the app's signed-in Google account.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInClient internal constructor(private val context: Context, private val options: GoogleSignInOptions) {

    val signInIntent: Intent
        get() = GoogleAccountPicker.requestIntent(context, options)

    fun signOut(): Task<Void> {
        GoogleAccountPicker.signedInAccount = null
        return Tasks.forResult<Void>(null)
    }
}
