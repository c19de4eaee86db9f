/*
 * Screen for setting a new password. Each field is validated when it loses focus and through its
 * correctness checker, and both are checked again when confirm is pressed. On confirm the password
 * goes to the view model, which is also handed to the re-auth base class. When the view model's
 * event fires, the screen navigates back and shows a toast.
 */
package com.privaria.golfer.ui.myAccount.changePass

import android.os.Bundle
import android.view.View
import android.widget.Space

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible

import com.privaria.golfer.R
import com.privaria.golfer.ui.myAccount.reauth.ReAuthFragment
import com.privaria.golfer.utils.Validations
import com.privaria.golfer.utils.view.CtrlEditText

import kotlinx.android.synthetic.main.fragment_change_password.*

import org.koin.android.ext.android.inject

class ChangePasswordFragment :
    ReAuthFragment(R.layout.fragment_change_password) {

    override val toolbarTitleRes: Int = R.string.change_password

    private val viewModel: ChangePasswordViewModel by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate so that the base class already holds this view model when
        // its own onCreate runs.
        reAuthViewModel = viewModel //set ViewModel to ReAuthFragment
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initListeners()

        // Observed with viewLifecycleOwner, so the observer lives only as long as the view.
        // Because it is a single-shot event, one successful change triggers one navigation and
        // toast.
        viewModel.passwordChangedEvent.observe(viewLifecycleOwner) {
            navigateBack()
            toast(R.string.password_changed)
        }
    }

    private fun initListeners() {
        btnConfirm.setOnClickListener {
            performChangingPassword()
        }

        etPassword.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                Validations.validatePassword(etPassword, tvPasswordHint)
            }
            // The hint is hidden only when the field's error equals the password_info text. It is
            // shown for any other error and when there is no error.
            tvPasswordHint.isVisible = etPassword.error != getString(R.string.password_info)
        }

        etPasswordConfirmation.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                Validations.validatePasswordConfirmation(
                    etPassword,
                    etPasswordConfirmation
                )
            }
        }

        // The info click flips the hint and its spacer together, using the hint's current
        // visibility, so the two always share one state.
        etPassword.setInfoClickListener {
            val isAlreadyVisible = tvPasswordChangedHint.isVisible
            tvPasswordChangedHint.isVisible = !isAlreadyVisible
            spaceHintMargin.isVisible = !isAlreadyVisible
        }

        etPassword.setFieldCorrectChecker {
            Validations.validatePassword(etPassword, tvPasswordHint)
        }

        etPasswordConfirmation.setFieldCorrectChecker {
            Validations.validatePasswordConfirmation(
                etPassword,
                etPasswordConfirmation
            )
        }
    }

    private fun performChangingPassword() {
        if (isFormValid()) {
            val password = etPassword.text
            hideKeyboard()
            viewModel.changePassword(password)
        }
    }

    /**
     * Uses `and` instead of `&&` so both validators always run. If the first field fails, the
     * confirmation field still gets its own error shown.
     */
    private fun isFormValid(): Boolean =
        Validations.validatePassword(etPassword, tvPasswordHint) and
                Validations.validatePasswordConfirmation(
                    etPassword,
                    etPasswordConfirmation
                )
}
