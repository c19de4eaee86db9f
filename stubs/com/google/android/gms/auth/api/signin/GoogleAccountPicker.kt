// Part of the Google sign-in stand-in: the account picker that Play services would show. The sign-in
// intent (GoogleSignInClient.signInIntent) carries the request; the run plays the user's part and
// answers it with a result intent made here:
//   GoogleAccountPicker.pick(signInIntent, email, displayName)  the user picked that Google account
//   GoogleAccountPicker.cancel()                                the user backed out
// and hands it back as the activity result, e.g. under Robolectric:
//   val started = shadowOf(activity).nextStartedActivityForResult
//   shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
//       GoogleAccountPicker.pick(started.intent, "ann@example.com", "Ann"))
// The account carries the e-mail if the sign-in asked for it, and an ID token if it asked for one: an
// unsigned JWT for the requested client id whose payload holds "email" and "name", which the Firebase
// Auth stand-in (com.google.firebase.auth.AuthServer) reads as the Google account.
// GoogleAccountPicker.signedInAccount is the app's signed-in Google account (cleared by signOut).
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import android.util.Base64
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

object GoogleAccountPicker {
    const val ACTION_PICK_ACCOUNT = "com.google.android.gms.auth.api.signin.PICK_ACCOUNT"
    /** Status code of a sign-in the user cancelled, as Play services reports it. */
    const val SIGN_IN_CANCELLED = 12501

    private const val EXTRA_CLIENT_ID = "serverClientId"
    private const val EXTRA_EMAIL_REQUESTED = "emailRequested"
    private const val EXTRA_STATUS = "status"
    private const val EXTRA_EMAIL = "email"
    private const val EXTRA_ID_TOKEN = "idToken"

    @Volatile
    var signedInAccount: GoogleSignInAccount? = null
        internal set

    @JvmStatic
    @JvmOverloads
    fun pick(signInIntent: Intent, email: String, displayName: String? = null): Intent {
        val result = Intent().putExtra(EXTRA_STATUS, CommonStatusCodes.SUCCESS)
        if (signInIntent.getBooleanExtra(EXTRA_EMAIL_REQUESTED, false)) result.putExtra(EXTRA_EMAIL, email)
        signInIntent.getStringExtra(EXTRA_CLIENT_ID)?.let { result.putExtra(EXTRA_ID_TOKEN, idToken(it, email, displayName)) }
        return result
    }

    @JvmStatic
    fun cancel(): Intent = Intent().putExtra(EXTRA_STATUS, SIGN_IN_CANCELLED)

    internal fun requestIntent(context: Context, options: GoogleSignInOptions): Intent =
        Intent(ACTION_PICK_ACCOUNT).setPackage(context.packageName)
            .putExtra(EXTRA_CLIENT_ID, options.serverClientId)
            .putExtra(EXTRA_EMAIL_REQUESTED, options.isEmailRequested)

    internal fun accountFrom(data: Intent?): Task<GoogleSignInAccount> {
        val status = data?.getIntExtra(EXTRA_STATUS, -1) ?: -1
        if (status == -1) return Tasks.forException(ApiException(Status.RESULT_INTERNAL_ERROR))
        if (status != CommonStatusCodes.SUCCESS) return Tasks.forException(ApiException(Status(status, "Sign-in cancelled")))
        val account = GoogleSignInAccount(data!!.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_ID_TOKEN))
        signedInAccount = account
        return Tasks.forResult(account)
    }

    private fun idToken(clientId: String, email: String, name: String?): String {
        val header = JSONObject().put("alg", "none").put("typ", "JWT")
        val payload = JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("aud", clientId)
            .put("email", email)
            .put("email_verified", true)
            .put("iat", System.currentTimeMillis() / 1000)
        name?.let { payload.put("name", it) }
        return encode(header) + "." + encode(payload) + "."
    }

    private fun encode(json: JSONObject) =
        Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
