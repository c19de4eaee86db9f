/*
 * Runs the email/password sign-in screen, which also offers Google sign-in through its
 * GoogleAuthFragment base class. Field edits and focus loss run the validators. A valid submit
 * calls SignInViewModel.signIn, and the view model's LiveData events come back to observers set up
 * in initViewModelListeners. A verified sign-in, or a Google sign-up, opens MainActivity and
 * finishes this activity. An unverified sign-in instead shows a dialog that can resend the
 * confirmation email.
 */
package com.privaria.golfer.ui.signIn

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.clearFragmentResultListener
import androidx.fragment.app.setFragmentResultListener
import com.privaria.golfer.R
import com.privaria.golfer.ui.MainActivity
import com.privaria.golfer.ui.signUp.GoogleAuthFragment
import com.privaria.golfer.utils.Regex
import kotlinx.android.synthetic.main.fragment_sign_in.view.*
import org.koin.android.ext.android.inject

class SignInFragment : GoogleAuthFragment(R.layout.fragment_sign_in) {

    override val toolbarVisibility: Boolean = false

    private val viewModel by inject<SignInViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The view model is assigned before super.onCreate, so anything the base class does in
        // onCreate with googleAuthViewModel finds it already set.
        googleAuthViewModel = viewModel
        super.onCreate(savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A value of 0 clears every system UI visibility flag on the window's decor view.
        activity?.window?.decorView?.systemUiVisibility = 0
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initListeners()
        initViewModelListeners()

        val bundle = arguments
        // The `== true` check covers a null arguments bundle. Arguments outlive the view, so
        // removing the key keeps the toast from showing again when the view is recreated.
        if (bundle?.getBoolean("emailChanged") == true) {
            toast(R.string.email_changed_toast)
            bundle.remove("emailChanged")
        }
    }

    override fun initViewModelListeners() {
        super.initViewModelListeners()

        viewModel.signedIn.observe(viewLifecycleOwner) {
            navigateToSensorList()
        }

        viewModel.signedInNotVerifiedEmail.observe(viewLifecycleOwner) {
            showConfirmEmailDialog()
        }

        viewModel.emailVerificationSent.observe(viewLifecycleOwner) {
            toast(R.string.new_link_was_sent)
        }

        // The toast shows only when the result carries true. The listener is then removed, so
        // later results under this key are not delivered to it.
        setFragmentResultListener("passwordChanged") { _, bundle ->
            if (bundle.getBoolean("passwordChanged")) {
                clearFragmentResultListener("passwordChanged")
                toast(R.string.password_was_reset)
            }
        }
    }

    private fun showConfirmEmailDialog() {
        showDialog(
            R.string.confirm_email_title,
            R.string.confirm_email_message,
            R.string.resend_email,
            R.string.btn_ok,
            { viewModel.resendEmail() }
        )
    }

    /**
     * A non-null email means accounts were merged. Navigation then waits for that dialog's
     * callback; otherwise it happens at once.
     */
    override fun onUserSignedUpWithGoogle(mergedAccountsEmail: String?) {
        if (mergedAccountsEmail != null) {
            showAccountsMergedDialog(mergedAccountsEmail) {
                navigateToSensorList()
            }
        } else {
            navigateToSensorList()
        }
    }

    private fun navigateToSensorList() {
        val intent = Intent(requireContext(), MainActivity::class.java)
        startActivity(intent)
        // Finishing the host activity keeps the sign-in screen from staying under MainActivity in
        // the back stack.
        activity?.finish()
    }

    private fun initListeners() {
        with(requireView()) {
            tvSignUp.setOnClickListener { navigateTo(R.id.signIn_signUp) }

            // Validation runs when a field loses focus and also through its field-correct checker.
            // Errors can therefore appear before a submit.
            etEmail.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    validateEmail()
                }
            }

            etPassword.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    validatePassword()
                }
            }

            ibSignIn.setOnClickListener { signIn() }

            tvForgotPassword.setOnClickListener { navigateTo(R.id.signIn_forgotPassword) }

            ibSignInGoogle.setOnClickListener { signUpWithGoogle() }

            etEmail.setFieldCorrectChecker {
                validateEmail()
            }

            etPassword.setFieldCorrectChecker {
                validatePassword()
            }
        }
    }

    private fun signIn() {
        // `and` does not short-circuit, so both validators run and both fields show their errors
        // on one tap.
        if (validateEmail() and validatePassword()) {
            hideKeyboard()
            viewModel.signIn(
                requireView().etEmail.text,
                requireView().etPassword.text,
            )
        }
    }

    private fun validatePassword(): Boolean {
        with(requireView().etPassword) {
            // Any non-empty password passes; there is no length or format rule here.
            error = if (isEmpty()) {
                getString(R.string.error_field_required, getString(R.string.field_password))
            } else {
                null
            }
            return !isEmpty()
        }
    }

    /**
     * The checks run in order: empty, then the Regex.EMAIL match. The result is true only when
     * both pass. The correct icon shows only when a previous error is being cleared.
     */
    private fun validateEmail(): Boolean {
        with(requireView().etEmail) {
            with(text) {
                when {
                    isEmpty() -> error =
                        getString(R.string.error_field_required, getString(R.string.field_email))
                    !Regex.EMAIL.matches(this) -> error = getString(R.string.email_not_valid)
                    else -> {
                        if (error != null) {
                            showFieldCorrectIcon(true)
                        }
                        error = null
                        return true
                    }
                }
                return false
            }
        }
    }
}
