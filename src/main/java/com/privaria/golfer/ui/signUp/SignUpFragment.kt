/*
 * Runs an email/password sign-up screen with a Google sign-up option. The fragment checks the
 * email, password, confirmation and terms checkbox on this screen and shows errors on the fields.
 * Only when every check passes does it hand the email and password to the view model. It gives its
 * view model to the Google auth base in onCreate, wires the view listeners once the view exists,
 * and observes view-model events to show a confirm-email dialog or a resend toast. Links inside
 * the checkbox label open the terms or privacy screens. A finished Google sign-up starts
 * MainActivity and finishes the current activity.
 */
package com.privaria.golfer.ui.signUp

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.view.isVisible
import androidx.navigation.fragment.findNavController
import com.privaria.golfer.R
import com.privaria.golfer.ui.MainActivity
import com.privaria.golfer.ui.privacy_policy.PrivacyPolicyFragment
import com.privaria.golfer.ui.terms_conditions.TermsConditionsFragment
import com.privaria.golfer.utils.Regex
import com.privaria.golfer.utils.SpanFormatter
import com.privaria.golfer.utils.view.CtrlEditText
import org.koin.android.ext.android.inject

class SignUpFragment : GoogleAuthFragment(R.layout.fragment_sign_up) {

    override val toolbarVisibility = false

    private val viewModel by inject<SignUpViewModel>()

    /**
     * Builds the span placed over the privacy word in the checkbox label; a click opens the
     * privacy policy screen with buildArgs(true).
     */
    private fun getPrivacyClickableSpan(): ClickableSpan {
        return object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Cancels the click still pending on the host view, so tapping the link does not
                // also toggle the checkbox that holds the span.
                widget.cancelPendingInputEvents()
                findNavController().navigate(
                    R.id.toPrivacyPolicyFragment,
                    PrivacyPolicyFragment.buildArgs(true)
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Keeps the link colour applied by super but drops the default underline.
                ds.isUnderlineText = false
            }
        }
    }

    /**
     * Same pattern as the privacy span, but it navigates to the terms screen.
     */
    private fun getTermsClickableSpan(): ClickableSpan {
        return object : ClickableSpan() {
            override fun onClick(widget: View) {
                widget.cancelPendingInputEvents()
                findNavController().navigate(
                    R.id.toTermsConditionsFragment,
                    TermsConditionsFragment.buildArgs(true)
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the Google auth base already holds this view model when
        // its own onCreate runs.
        googleAuthViewModel = viewModel
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initListeners()
        initCheckbox()
        // Listeners and the label are set up first, so they are ready before any view-model event
        // can reach the screen.
        initViewModelListeners()
    }

    override fun initViewModelListeners() {
        // Keeps the base class observers and then adds the sign-up ones.
        super.initViewModelListeners()
        with(viewModel) {
            // userSignedUp is a SingleLiveEvent, so the dialog is meant to appear once for each
            // successful sign-up and not be replayed to a new observer.
            userSignedUp.observe(viewLifecycleOwner) { showConfirmEmailDialog() }

            emailVerificationSent.observe(viewLifecycleOwner) {
                toast(R.string.new_link_was_sent)
            }
        }
    }

    /**
     * A non-null email means the Google account was merged with an existing one. The user sees the
     * merge dialog and moves on when it closes. A null email moves on at once.
     */
    override fun onUserSignedUpWithGoogle(mergedAccountsEmail: String?) {
        if (mergedAccountsEmail != null) {
            showAccountsMergedDialog(
                email = mergedAccountsEmail,
                popupCloseAction = { navigateToSensorList() })
        } else {
            navigateToSensorList()
        }
    }

    private fun navigateToSensorList() {
        // Finishing the hosting activity keeps Back from returning to the sign-up screen.
        startActivity(Intent(requireContext(), MainActivity::class.java))
        activity?.finish()
    }

    private fun initListeners() {
        requireView().findViewById<AppCompatImageButton>(R.id.ibSignUpGoogle).setOnClickListener {
            signUpWithGoogle()
        }
        requireView().findViewById<AppCompatImageButton>(R.id.ibSignUp).setOnClickListener {
            signUp()
        }
        requireView().findViewById<TextView>(R.id.tvSignIn).setOnClickListener {
            // The sign-in link goes back to the previous screen instead of opening a new
            // destination.
            navController.popBackStack()
        }
        requireView().findViewById<CtrlEditText>(R.id.etPassword)
            .setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    // On focus the hint shows only if the field does not already carry the
                    // password_info error. That error is set from the same resource, so the text
                    // would otherwise show twice.
                    requireView().findViewById<TextView>(R.id.tvPasswordHint).apply {
                        isVisible =
                            requireView().findViewById<CtrlEditText>(R.id.etPassword).error !=
                                    getString(R.string.password_info)
                    }
                } else {
                    // Leaving the field hides the hint and checks the password, which may replace
                    // the hint with the password_info error.
                    requireView().findViewById<TextView>(R.id.tvPasswordHint).isVisible = false
                    validatePassword()
                }
            }
        requireView().findViewById<CtrlEditText>(R.id.etPasswordConfirmation)
            .setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    validatePasswordConfirmation()
                }
            }
        requireView().findViewById<CtrlEditText>(R.id.etEmail)
            .setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    validateEmail()
                }
            }
        // Each field registers its own validator as its correctness check, so the same rules serve
        // both this check and the focus-loss checks.
        requireView().findViewById<CtrlEditText>(R.id.etEmail).setFieldCorrectChecker {
            validateEmail()
        }
        requireView().findViewById<CtrlEditText>(R.id.etPassword).setFieldCorrectChecker {
            validatePassword()
        }
        requireView().findViewById<CtrlEditText>(R.id.etPasswordConfirmation)
            .setFieldCorrectChecker {
                validatePasswordConfirmation()
            }
    }

    private fun initCheckbox() {
        // The span covers the whole string, from 0 to length, so the entire word is clickable.
        // SpanFormatter then inserts both spanned words into the terms_and_privacy format.
        val termsClickableStr = SpannableString(getString(R.string.terms)).apply {
            setSpan(getTermsClickableSpan(), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val privacyClickableStr = SpannableString(getString(R.string.privacy)).apply {
            setSpan(getPrivacyClickableSpan(), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        requireView().findViewById<AppCompatCheckBox>(R.id.cbTermsConditions).text =
            SpanFormatter.format(
                getString(R.string.terms_and_privacy),
                termsClickableStr,
                privacyClickableStr
            )
        // Without LinkMovementMethod, the ClickableSpans in the label would not receive clicks.
        requireView().findViewById<AppCompatCheckBox>(R.id.cbTermsConditions).movementMethod =
            LinkMovementMethod.getInstance()
    }

    private fun signUp() {
        // All four checks run before they are combined, so every invalid field gets its error and
        // the checkbox toast in one tap.
        val validEmail = validateEmail()
        val validPassword = validatePassword()
        val validPasswordConf = validatePasswordConfirmation()
        val checkboxIsChecked = validateCheckBox()

        // The non-short-circuit `and` is used on values that are already computed; with && written
        // inline, a failure would skip the later validators and hide their errors.
        val isFormValid = validEmail and
                validPassword and
                validPasswordConf and
                checkboxIsChecked

        if (isFormValid) {
            // The keyboard is hidden only for a valid form, so the user can still correct fields
            // after a failed attempt.
            hideKeyboard()
            viewModel.signUp(
                requireView().findViewById<CtrlEditText>(R.id.etEmail).text,
                requireView().findViewById<CtrlEditText>(R.id.etPassword).text
            )
        }
    }

    /**
     * Returns whether the terms box is checked and shows a toast when it is not.
     */
    private fun validateCheckBox(): Boolean {
        val isChecked = requireView().findViewById<AppCompatCheckBox>(R.id.cbTermsConditions)
            .isChecked
        if (!isChecked) {
            toast(R.string.error_terms_not_checked)
        }
        return isChecked
    }

    private fun validatePasswordConfirmation(): Boolean {
        val password = requireView().findViewById<CtrlEditText>(R.id.etPassword).text
        val passwordConf = requireView().findViewById<CtrlEditText>(R.id.etPasswordConfirmation).text

        @StringRes val errorResId: Int
        val errorParam: String

        // Emptiness is checked before equality. With password "abc1": a confirmation of "" gives
        // the required-field error, "abc" gives the not-equal error, and "abc1" clears the error.
        when {
            passwordConf.isEmpty() -> {
                errorResId = R.string.error_field_required
                errorParam = getString(R.string.field_confirm_password)
                requireView().findViewById<CtrlEditText>(R.id.etPasswordConfirmation).error =
                    getString(errorResId, errorParam)
                return false
            }
            password != passwordConf -> {
                errorResId = R.string.error_fields_not_equal
                errorParam = getString(R.string.field_confirm_password)
                requireView().findViewById<CtrlEditText>(R.id.etPasswordConfirmation).error =
                    getString(errorResId, errorParam, getString(R.string.field_password))
                return false
            }
            else -> {
                // A passing check clears any earlier error on the field.
                requireView().findViewById<CtrlEditText>(R.id.etPasswordConfirmation).error = null
                return true
            }
        }
    }

    private fun validateEmail(): Boolean {
        val email = requireView().findViewById<CtrlEditText>(R.id.etEmail).text

        @StringRes val errorResId: Int
        val errorParam: String

        when {
            email.isEmpty() -> {
                errorResId = R.string.error_field_required
                errorParam = getString(R.string.field_email)
                requireView().findViewById<CtrlEditText>(R.id.etEmail).error =
                    getString(errorResId, errorParam)
                return false
            }

            // Only non-empty text reaches this check, so an empty field always gets the
            // required-field message and not the invalid-email one.
            !Regex.EMAIL.matches(email) -> {
                errorResId = R.string.email_not_valid
                requireView().findViewById<CtrlEditText>(R.id.etEmail).error =
                    getString(errorResId)
                return false
            }

            else -> {
                requireView().findViewById<CtrlEditText>(R.id.etEmail).error = null
                return true
            }
        }
    }

    private fun validatePassword(): Boolean {
        val password = requireView().findViewById<CtrlEditText>(R.id.etPassword).text

        @StringRes val errorResId: Int
        val errorParam: String

        when {
            password.isEmpty() -> {
                errorResId = R.string.error_field_required
                errorParam = getString(R.string.field_password)
                requireView().findViewById<CtrlEditText>(R.id.etPassword).error =
                    getString(errorResId, errorParam)
                return false
            }

            !Regex.PASSWORD.matches(password) -> {
                errorResId = R.string.password_info
                requireView().findViewById<CtrlEditText>(R.id.etPassword).error =
                    getString(errorResId)
                // The hint is hidden because the field error now shows the password_info text,
                // which matches the rule in the focus listener.
                requireView().findViewById<TextView>(R.id.tvPasswordHint).isVisible = false
                return false
            }

            else -> {
                requireView().findViewById<CtrlEditText>(R.id.etPassword).error = null
                return true
            }
        }
    }

    /**
     * OK only closes the dialog. The resend button asks the view model for another verification
     * email, and its result comes back as a toast or an error.
     */
    private fun showConfirmEmailDialog() {
        showDialog(
            titleResId = R.string.confirm_email_title,
            messageResId = R.string.confirm_email_message,
            actionButtonResId = R.string.resend_email,
            confirmButtonResId = R.string.btn_ok,
            action = {
                viewModel.resendEmail()
            }
        )
    }
}
