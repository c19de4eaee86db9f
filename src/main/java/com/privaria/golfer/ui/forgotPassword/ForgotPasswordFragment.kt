/*
 * Collects an email address, validates it, and asks ForgotPasswordViewModel to send a reset
 * request once it passes. The same validateEmail runs both as the field's live checker and before
 * submitting, and it also sets or clears the field's error text. A success event from
 * passwordReset opens a confirmation dialog.
 */
package com.privaria.golfer.ui.forgotPassword

import android.os.Bundle
import android.view.View
import com.privaria.golfer.R
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.utils.Regex
import kotlinx.android.synthetic.main.forgot_password_fragment.*
import org.koin.android.ext.android.inject

class ForgotPasswordFragment : BaseFragment(R.layout.forgot_password_fragment) {

    override val toolbarVisibility: Boolean = false

    private val viewModel: ForgotPasswordViewModel by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        baseViewModel = viewModel
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initListeners()
        initViewModelListeners()

        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }
    }

    private fun initViewModelListeners() {
        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so a
        // late event cannot show a dialog on a dead view.
        viewModel.passwordReset.observe(viewLifecycleOwner) {
            showPasswordResetDialog()
        }
    }

    private fun showPasswordResetDialog() {
        showDialog(R.string.reset_password, R.string.reset_password_message)
    }

    private fun initListeners() {
        etEmail.setFieldCorrectChecker {
            validateEmail()
        }

        btnResetPassword.setOnClickListener {
            resetPassword()
        }
    }

    private fun resetPassword() {
        // An invalid email leaves its error visible and sends nothing; the keyboard is hidden only
        // for a real request.
        if (validateEmail()) {
            hideKeyboard()
            viewModel.resetPassword(etEmail.text)
        }
    }

    private fun validateEmail(): Boolean {
        val email = etEmail.text

        // Emptiness is checked first, so a blank field shows the required-field message rather
        // than the not-valid message.
        return when {
            email.isEmpty() -> {
                etEmail.error = getString(R.string.error_field_required, getString(R.string.field_email))
                false
            }
            email.matches(Regex.EMAIL) -> {
                etEmail.error = null
                true
            }
            else -> {
                etEmail.error = getString(R.string.email_not_valid)
                false
            }
        }
    }
}
