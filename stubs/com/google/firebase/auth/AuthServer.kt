// Stand-in for the Firebase Authentication service, which the real SDK reaches over the network: a
// plain in-process sign-in service. It keeps the accounts (e-mail, password, verified flag, providers,
// linked Google account), checks sign-ins, issues e-mail action codes (verify e-mail, reset password,
// verify-and-change e-mail) that are accepted once, and "sends" each mail into a mailbox a run can read.
// FirebaseAuth / FirebaseUser are the app-side client; they call the functions here.
//
// Settings (system properties):
//   auth.seed     a JSON file of accounts to start with, read at first use (and again after reset()):
//                 [{"uid":"u1","email":"ann@example.com","password":"secret1","emailVerified":true,
//                   "providers":["password","google.com"],"displayName":"Ann","signedIn":true}]
//                 uid, password, emailVerified, providers, displayName and signedIn may be left out;
//                 providers default to ["password"] when a password is given. "signedIn" starts the app
//                 signed in as that account. "google.com" links the Google account of the same e-mail.
//   auth.mailbox  a folder; each mail sent is also written there as one text file
//                 (To / Mode / OobCode / Link lines).
//
// Functions for runs and tests (AuthServer.<name>):
//   addUser(email, password, emailVerified, providers, displayName, uid): String  adds an account, gives its uid
//   signIn(email): FirebaseUser   signs the app in as that account now, as its sign-in screen would
//   user(email): UserRecord?      the account as the service holds it (password, verified flag, providers)
//   mailbox(): List<Mail>         every mail sent (to, mode, oobCode, link, sentAt), oldest first
//   lastMail(to, mode): Mail?     the newest mail to that address (of that mode, if given)
//   now() / advanceClock(millis)  the service clock; a sensitive change (update password, change e-mail,
//                                 delete, link) needs a sign-in or re-authentication within 5 minutes
//   reset()                       forgets accounts, mails, codes, clock offset and the app's session
// A mail's link is ActionCodeSettings.url + "?mode=<mode>&oobCode=<code>"; opened as the app's intent
// data it is the e-mail action link of the app's jobs. Modes: verifyEmail, resetPassword,
// verifyAndChangeEmail.
//
// Google ID tokens (GoogleAuthProvider.getCredential(idToken, null)) are JWTs whose payload names the
// Google account ("email", optional "name"); the Google sign-in stand-in's account picker issues them.
// A new e-mail creates an account (verified), an existing account of that e-mail gains "google.com".
package com.google.firebase.auth

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.SecureRandom

object AuthServer {
    const val RECENT_LOGIN_MILLIS = 5 * 60 * 1000L

    class UserRecord internal constructor(val uid: String, email: String?, password: String?) {
        var email: String? = email
            internal set
        var password: String? = password
            internal set
        var emailVerified = false
            internal set
        var displayName: String? = null
            internal set
        /** The e-mail of the Google account linked to this one, if any. */
        var googleAccount: String? = null
            internal set
        internal val providerSet = LinkedHashSet<String>()
        val providers: List<String>
            get() = providerSet.toList()
        /** Bumped when the account's sessions are revoked (e-mail changed, password reset). */
        internal var revision = 0
    }

    class Mail internal constructor(val to: String, val mode: String, val oobCode: String, val link: String, val sentAt: Long)

    private class ActionCode(val mode: String, val uid: String, val email: String) {
        var used = false
    }

    private class GoogleIdentity(val email: String, val name: String?)

    private val users = LinkedHashMap<String, UserRecord>()
    private val mails = ArrayList<Mail>()
    private val codes = HashMap<String, ActionCode>()
    private var clockOffset = 0L
    private var seeded = false
    private val random = SecureRandom()
    private val emailPattern = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

    // ---- for runs and tests ----

    @Synchronized
    fun now() = System.currentTimeMillis() + clockOffset

    @Synchronized
    fun advanceClock(millis: Long) {
        clockOffset += millis
    }

    @JvmOverloads
    @Synchronized
    fun addUser(
        email: String,
        password: String? = null,
        emailVerified: Boolean = false,
        providers: List<String> = listOfNotNull(password?.let { EmailAuthProvider.PROVIDER_ID }),
        displayName: String? = null,
        uid: String? = null
    ): String {
        ensureSeeded()
        require(findByEmail(email) == null) { "An account with $email exists already" }
        val record = newRecord(email, password, uid)
        record.emailVerified = emailVerified
        record.displayName = displayName
        record.providerSet += providers
        if (GoogleAuthProvider.PROVIDER_ID in providers) record.googleAccount = email
        return record.uid
    }

    @Synchronized
    fun signIn(email: String): FirebaseUser {
        ensureSeeded()
        return startSession(requireNotNull(findByEmail(email)) { "No account with $email" })
    }

    @Synchronized
    fun user(email: String): UserRecord? {
        ensureSeeded()
        return findByEmail(email)
    }

    @Synchronized
    fun mailbox(): List<Mail> = ArrayList(mails)

    @JvmOverloads
    @Synchronized
    fun lastMail(to: String, mode: String? = null): Mail? =
        mails.lastOrNull { it.to.equals(to, ignoreCase = true) && (mode == null || it.mode == mode) }

    @Synchronized
    fun reset() {
        users.clear()
        mails.clear()
        codes.clear()
        clockOffset = 0L
        seeded = false
        FirebaseAuth.instance.current = null
    }

    @Synchronized
    internal fun ensureSeeded() {
        if (seeded) return
        seeded = true
        val path = System.getProperty("auth.seed") ?: return
        val list = JSONArray(File(path).readText())
        for (i in 0 until list.length()) {
            val o = list.getJSONObject(i)
            val email = o.getString("email")
            val password = o.str("password")
            val providers = o.optJSONArray("providers")?.let { a -> List(a.length()) { a.getString(it) } }
                ?: listOfNotNull(password?.let { EmailAuthProvider.PROVIDER_ID })
            addUser(email, password, o.optBoolean("emailVerified"), providers, o.str("displayName"), o.str("uid"))
            if (o.optBoolean("signedIn")) signIn(email)
        }
    }

    // ---- the service, as the client calls it ----

    @Synchronized
    internal fun signInWithPassword(email: String, password: String): AuthResult {
        ensureSeeded()
        checkEmailFormat(email)
        val record = findByEmail(email) ?: throw userNotFound()
        if (record.password == null || record.password != password) throw wrongPassword()
        return AuthResult(startSession(record))
    }

    @Synchronized
    internal fun createUser(email: String, password: String): AuthResult {
        ensureSeeded()
        checkEmailFormat(email)
        if (findByEmail(email) != null) throw emailInUse()
        checkPasswordStrength(password)
        val record = newRecord(email, password, null)
        record.providerSet += EmailAuthProvider.PROVIDER_ID
        return AuthResult(startSession(record))
    }

    @Synchronized
    internal fun signInWithCredential(credential: AuthCredential): AuthResult {
        ensureSeeded()
        if (credential is EmailAuthCredential) return signInWithPassword(credential.email, credential.password)
        val google = googleIdentity(credential)
        val record = users.values.firstOrNull { it.googleAccount.equals(google.email, ignoreCase = true) }
            ?: findByEmail(google.email)?.also {
                if (it.googleAccount != null) throw FirebaseAuthUserCollisionException(
                    "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL",
                    "An account already exists with the same email address but different sign-in credentials."
                )
                linkGoogle(it, google)
            }
            ?: newRecord(google.email, null, null).also { linkGoogle(it, google) }
        return AuthResult(startSession(record))
    }

    @Synchronized
    internal fun signInMethods(email: String): List<String> {
        ensureSeeded()
        checkEmailFormat(email)
        return findByEmail(email)?.providers ?: emptyList()
    }

    @Synchronized
    internal fun sendPasswordReset(email: String, settings: ActionCodeSettings) {
        ensureSeeded()
        checkEmailFormat(email)
        val record = findByEmail(email) ?: throw userNotFound()
        send(record.email!!, "resetPassword", record.uid, settings)
    }

    @Synchronized
    internal fun checkActionCode(code: String): ActionCodeResult {
        val action = usableCode(code)
        val operation = when (action.mode) {
            "resetPassword" -> ActionCodeResult.PASSWORD_RESET
            "verifyEmail" -> ActionCodeResult.VERIFY_EMAIL
            else -> ActionCodeResult.VERIFY_BEFORE_CHANGE_EMAIL
        }
        return ActionCodeResult(operation, action.email)
    }

    @Synchronized
    internal fun applyActionCode(code: String) {
        val action = usableCode(code)
        val record = users.getValue(action.uid)
        when (action.mode) {
            "verifyEmail" -> record.emailVerified = true
            "verifyAndChangeEmail" -> {
                if (findByEmail(action.email).let { it != null && it !== record }) throw emailInUse()
                record.email = action.email
                record.emailVerified = true
                record.revision++
            }
            else -> throw invalidCode()
        }
        action.used = true
    }

    @Synchronized
    internal fun confirmPasswordReset(code: String, newPassword: String) {
        val action = usableCode(code)
        if (action.mode != "resetPassword") throw invalidCode()
        checkPasswordStrength(newPassword)
        val record = users.getValue(action.uid)
        record.password = newPassword
        record.providerSet += EmailAuthProvider.PROVIDER_ID
        record.revision++
        action.used = true
    }

    @Synchronized
    internal fun reload(user: FirebaseUser) {
        user.refresh(liveRecord(user))
    }

    @Synchronized
    internal fun sendEmailVerification(user: FirebaseUser, settings: ActionCodeSettings) {
        val record = liveRecord(user)
        send(record.email ?: throw invalidEmail(), "verifyEmail", record.uid, settings)
    }

    @Synchronized
    internal fun verifyBeforeUpdateEmail(user: FirebaseUser, newEmail: String, settings: ActionCodeSettings) {
        val record = recentRecord(user)
        checkEmailFormat(newEmail)
        if (findByEmail(newEmail).let { it != null && it !== record }) throw emailInUse()
        send(newEmail, "verifyAndChangeEmail", record.uid, settings)
    }

    @Synchronized
    internal fun updatePassword(user: FirebaseUser, password: String) {
        val record = recentRecord(user)
        checkPasswordStrength(password)
        record.password = password
        record.providerSet += EmailAuthProvider.PROVIDER_ID
        // Other sessions are revoked; this one gets a fresh token.
        record.revision++
        user.revision = record.revision
        user.refresh(record)
    }

    @Synchronized
    internal fun delete(user: FirebaseUser) {
        val record = recentRecord(user)
        users.remove(record.uid)
        if (FirebaseAuth.instance.current === user) FirebaseAuth.instance.current = null
    }

    @Synchronized
    internal fun unlink(user: FirebaseUser, provider: String): AuthResult {
        val record = liveRecord(user)
        if (!record.providerSet.remove(provider)) throw FirebaseAuthException(
            "ERROR_NO_SUCH_PROVIDER", "User was not linked to an account with the given provider."
        )
        if (provider == GoogleAuthProvider.PROVIDER_ID) record.googleAccount = null
        if (provider == EmailAuthProvider.PROVIDER_ID) record.password = null
        user.refresh(record)
        return AuthResult(user)
    }

    @Synchronized
    internal fun link(user: FirebaseUser, credential: AuthCredential): AuthResult {
        val record = recentRecord(user)
        if (credential.provider in record.providerSet) throw FirebaseAuthException(
            "ERROR_PROVIDER_ALREADY_LINKED", "User has already been linked to the given provider."
        )
        if (credential is EmailAuthCredential) {
            if (findByEmail(credential.email).let { it != null && it !== record }) throw emailInUse()
            checkPasswordStrength(credential.password)
            if (record.email == null) record.email = credential.email
            record.password = credential.password
            record.providerSet += EmailAuthProvider.PROVIDER_ID
        } else {
            val google = googleIdentity(credential)
            if (users.values.any { it !== record && it.googleAccount.equals(google.email, ignoreCase = true) }) {
                throw FirebaseAuthUserCollisionException(
                    "ERROR_CREDENTIAL_ALREADY_IN_USE", "This credential is already associated with a different user account."
                )
            }
            if (findByEmail(google.email).let { it != null && it !== record }) throw emailInUse()
            linkGoogle(record, google)
        }
        user.refresh(record)
        return AuthResult(user)
    }

    @Synchronized
    internal fun reauthenticate(user: FirebaseUser, credential: AuthCredential) {
        val record = users[user.uid] ?: throw userNotFound()
        if (credential is EmailAuthCredential) {
            if (!credential.email.equals(record.email, ignoreCase = true)) throw userMismatch()
            if (record.password == null || record.password != credential.password) throw wrongPassword()
        } else if (!googleIdentity(credential).email.equals(record.googleAccount, ignoreCase = true)) {
            throw userMismatch()
        }
        user.authTime = now()
        user.revision = record.revision
        user.refresh(record)
    }

    // ---- inside ----

    private fun findByEmail(email: String) = users.values.firstOrNull { it.email.equals(email, ignoreCase = true) }

    private fun newRecord(email: String, password: String?, uid: String?): UserRecord {
        val record = UserRecord(uid ?: newId(28), email, password)
        users[record.uid] = record
        return record
    }

    private fun startSession(record: UserRecord): FirebaseUser {
        val user = FirebaseUser(record.uid)
        user.authTime = now()
        user.revision = record.revision
        user.refresh(record)
        FirebaseAuth.instance.current = user
        return user
    }

    /** The session's account; a deleted account or a revoked session signs the app out. */
    private fun liveRecord(user: FirebaseUser): UserRecord {
        val record = users[user.uid]
        if (record != null && record.revision == user.revision) return record
        if (FirebaseAuth.instance.current === user) FirebaseAuth.instance.current = null
        throw if (record == null) userNotFound() else FirebaseAuthInvalidUserException(
            "ERROR_USER_TOKEN_EXPIRED", "The user's credential is no longer valid. The user must sign in again."
        )
    }

    private fun recentRecord(user: FirebaseUser): UserRecord {
        val record = liveRecord(user)
        if (now() - user.authTime > RECENT_LOGIN_MILLIS) throw FirebaseAuthRecentLoginRequiredException(
            "ERROR_REQUIRES_RECENT_LOGIN",
            "This operation is sensitive and requires recent authentication. Log in again before retrying this request."
        )
        return record
    }

    private fun linkGoogle(record: UserRecord, google: GoogleIdentity) {
        record.providerSet += GoogleAuthProvider.PROVIDER_ID
        record.googleAccount = google.email
        // Google vouches for its account's address.
        if (google.email.equals(record.email, ignoreCase = true)) record.emailVerified = true
        if (record.displayName == null) record.displayName = google.name
    }

    private fun googleIdentity(credential: AuthCredential): GoogleIdentity {
        val claims = try {
            val payload = (credential as GoogleAuthCredential).idToken!!.split('.')[1]
            JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8))
        } catch (e: Exception) {
            null
        }
        val email = claims?.str("email") ?: throw FirebaseAuthInvalidCredentialsException(
            "ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired."
        )
        return GoogleIdentity(email, claims.str("name"))
    }

    private fun send(to: String, mode: String, uid: String, settings: ActionCodeSettings) {
        val url = settings.url ?: throw FirebaseAuthException(
            "ERROR_MISSING_CONTINUE_URI", "A continue URL must be provided in the request."
        )
        val code = newId(48)
        codes[code] = ActionCode(mode, uid, to)
        val link = url + (if ('?' in url) "&" else "?") + "mode=$mode&oobCode=$code"
        val mail = Mail(to, mode, code, link, now())
        mails += mail
        val folder = System.getProperty("auth.mailbox") ?: return
        File(folder).apply { mkdirs() }.resolve("${mail.sentAt}-$mode-${code.take(8)}.txt")
            .writeText("To: $to\nMode: $mode\nOobCode: $code\nLink: $link\n")
    }

    private fun usableCode(code: String): ActionCode {
        ensureSeeded()
        return codes[code]?.takeIf { !it.used && it.uid in users } ?: throw invalidCode()
    }

    private fun checkEmailFormat(email: String) {
        if (!emailPattern.matches(email)) throw invalidEmail()
    }

    private fun checkPasswordStrength(password: String) {
        if (password.length < 6) throw FirebaseAuthWeakPasswordException(
            "ERROR_WEAK_PASSWORD",
            "The given password is invalid. [ Password should be at least 6 characters ]",
            "Password should be at least 6 characters"
        )
    }

    private fun newId(length: Int): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        return String(CharArray(length) { chars[random.nextInt(chars.length)] })
    }

    private fun JSONObject.str(key: String): String? = if (has(key) && !isNull(key)) getString(key) else null

    private fun userNotFound() = FirebaseAuthInvalidUserException(
        "ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted."
    )

    private fun userMismatch() = FirebaseAuthInvalidUserException(
        "ERROR_USER_MISMATCH", "The supplied credentials do not correspond to the previously signed in user."
    )

    private fun wrongPassword() = FirebaseAuthInvalidCredentialsException(
        "ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password."
    )

    private fun invalidEmail() =
        FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")

    private fun emailInUse() = FirebaseAuthUserCollisionException(
        "ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."
    )

    private fun invalidCode() = FirebaseAuthActionCodeException(
        "ERROR_INVALID_OOB_CODE",
        "The action code is invalid. This can happen if the code is malformed, expired, or has already been used."
    )
}
