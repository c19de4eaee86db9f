/*
 * Provides a base fragment that runs the Google sign-in screen for three flows: sign-up, linking
 * an existing account and re-authentication. It then hands the resulting ID token to a
 * GoogleAuthViewModel. Each flow starts the same sign-in intent under its own request code, and
 * onActivityResult uses that code to choose which view-model call gets the token. Outcomes come
 * back through the view model's LiveData, observed from onViewCreated and routed to open hooks
 * that subclasses override. Subclasses must assign googleAuthViewModel before this onCreate runs,
 * and may start a flow only after onViewCreated has built googleSignInClient.
 */
package com.privaria.golfer.ui.signUp

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.core.content.ContextCompat
import com.privaria.golfer.R
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.utils.SpanFormatter
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException

abstract class GoogleAuthFragment( resId : Int ?= null) : BaseFragment( resId ) {

    /**
     * Must be assigned by the subclass before this class's onCreate reads it to set baseViewModel,
     * otherwise the lateinit access throws.
     */
    protected lateinit var googleAuthViewModel : GoogleAuthViewModel
    /**
     * Built in onViewCreated, so the three start methods below cannot run before the view exists.
     */
    protected lateinit var googleSignInClient: GoogleSignInClient

    /**
     * These distinct request codes let onActivityResult tell which flow a returned sign-in result
     * belongs to; results under any other code are ignored there.
     */
    private val googleSignUpCode = 1
    private val googleLinkCode = 2
    private val googleReAuthCode = 3

    /**
     * Lazy because getString needs an attached context; it is first built when onViewCreated
     * creates the client. requestIdToken makes the returned account carry the ID token that is
     * passed on to the view model.
     */
    private val googleSignInOptions by lazy {
        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if ( requestCode == googleSignUpCode || requestCode == googleLinkCode || requestCode == googleReAuthCode ) {
            val signedInAccountFromIntent = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult throws ApiException when sign-in failed or was cancelled, which lands
                // in the catch below and only shows a toast.
                val account = signedInAccountFromIntent.getResult(ApiException::class.java)!!
                if ( requestCode == googleSignUpCode ) {
                    val idToken = account.idToken!!
                    val email = account.email
                    // The view model posts this email back as the merged-accounts address if the
                    // repository reports a merge.
                    googleAuthViewModel.signUpWithGoogle( idToken, email?: "" )
                }
                else if ( requestCode == googleReAuthCode ) {
                    val idToken = account.idToken!!
                    googleAuthViewModel.reAuth( idToken )
                }
                else {
                    val idToken = account.idToken!!
                    googleAuthViewModel.linkGoogle( idToken )
                }
            }
            catch (e: ApiException) {
                toast("Oops, something went wrong, please try again later")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shares the Google view model with the base fragment through baseViewModel, presumably so
        // its loading and error streams are handled there.
        baseViewModel = googleAuthViewModel
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        googleSignInClient = GoogleSignIn.getClient( requireContext(), googleSignInOptions )
        initViewModelListeners()
    }

    protected open fun initViewModelListeners() {
        // Observers are bound to viewLifecycleOwner so they are dropped with the view; overrides
        // should call super to keep these three.
        googleAuthViewModel.userSignedUpWithGoogle.observe( viewLifecycleOwner, this::onUserSignedUpWithGoogle )
        googleAuthViewModel.googleLinkage.observe( viewLifecycleOwner, this::onGoogleLinkageChanged )
        googleAuthViewModel.googleReAuth.observe( viewLifecycleOwner ){ onGoogleReauth() }
    }

    protected open fun onUserSignedUpWithGoogle(mergedAccountsEmail: String?) {}
    protected open fun onGoogleLinkageChanged( isLinked : Boolean? ) {}
    protected open fun onGoogleReauth(){}

    /**
     * Colors the whole email, from 0 to its length, and passes it as the format argument of the
     * merged-accounts message so the styling survives into the dialog body. popupCloseAction runs
     * on confirm.
     */
    protected fun showAccountsMergedDialog( email : String, popupCloseAction : () -> Unit ) {

        val emailSpanText = SpannableString( email ).apply {
            setSpan(
                    ForegroundColorSpan(
                            ContextCompat.getColor( requireContext(), R.color.colorDarkGrey )
                    ),
                    0,
                    length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        val accountsMergedBody = SpanFormatter.format( getString( R.string.accounts_merged_message ), emailSpanText )

        showDialog(
                title = getString( R.string.accounts_merged_title ),
                message = accountsMergedBody,
                confirmAction = popupCloseAction
        )

    }

    /**
     * All three start methods launch the same sign-in intent; only the request code differs.
     */
    protected fun signUpWithGoogle() {
        startActivityForResult( googleSignInClient.signInIntent, googleSignUpCode )
    }

    protected fun linkGoogle() {
        startActivityForResult( googleSignInClient.signInIntent, googleLinkCode )
    }

    protected fun reAuthWithGoogle() {
        startActivityForResult( googleSignInClient.signInIntent, googleReAuthCode )
    }

}
