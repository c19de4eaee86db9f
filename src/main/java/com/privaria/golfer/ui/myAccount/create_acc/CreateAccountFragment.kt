/*
 * Screen for adding a password to the account. It checks the password and confirmation fields,
 * then asks CreateAccountViewModel to link the password. The view model's passwordLinkage event
 * shows a toast and closes the screen. Its needAuthAction event starts Google re-authentication,
 * and once that finishes onGoogleReauth retries the link with the text now in the field.
 */
package com.privaria.golfer.ui.myAccount.create_acc

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import com.privaria.golfer.R
import com.privaria.golfer.databinding.FragmentCreateAccBinding
import com.privaria.golfer.ui.signUp.GoogleAuthFragment
import com.privaria.golfer.utils.Validations
import kotlinx.android.synthetic.main.fragment_create_acc.*
import org.koin.android.ext.android.inject

class CreateAccountFragment : GoogleAuthFragment() {
    private val viewModel: CreateAccountViewModel by inject()
    override val toolbarTitleRes: Int = R.string.btn_set_ctrl_acc

    override fun onCreate(savedInstanceState: Bundle?) {
        // The view model is handed to the base class before super.onCreate, so it is already set
        // while the base class's own onCreate runs.
        this.googleAuthViewModel = viewModel
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The binding only inflates the layout; the views are reached through the synthetic
        // properties imported from fragment_create_acc.
        return FragmentCreateAccBinding.inflate(inflater, container, false).root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fires after a successful link: a toast confirms it, then the screen is left as if Back
        // were pressed.
        viewModel.passwordLinkage.observe(viewLifecycleOwner) {
            toast(R.string.firebase_acc_created_toast_msg)
            activity?.onBackPressed()
        }
        viewModel.needAuthAction.observe(viewLifecycleOwner) {
            // The repository asked for fresh credentials; after Google re-auth completes,
            // onGoogleReauth retries the link.
            reAuthWithGoogle()

        }
        etPassword.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                // On leaving the field the hint is hidden first, then the password is validated
                // against its current text.
                tvPasswordHint.visibility = View.GONE
                Validations.validatePassword(etPassword, tvPasswordHint, R.string.field_password)
            }
            // The hint stays visible unless the field already shows the password info as its error
            tvPasswordHint.isVisible = etPassword.error != getString(R.string.password_info)
        }
        etPasswordConfirmation.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus)
                // The confirmation is checked only when focus leaves it, and it is compared
                // against etPassword.
                Validations.validatePasswordConfirmation(
                    etPassword,
                    etPasswordConfirmation,
                    R.string.field_confirm_password,
                    R.string.field_password
                )
        }
        btnCancel.setOnClickListener { activity?.onBackPressed() }
        btnCreateAccount.setOnClickListener { performLinkPassword() }

        // The same validations used on focus loss are also registered as each field's correctness
        // checker.
        etPassword.setFieldCorrectChecker {
            Validations.validatePassword(etPassword, tvPasswordHint, R.string.field_password)
        }
        etPasswordConfirmation.setFieldCorrectChecker {
            Validations.validatePasswordConfirmation(
                etPassword,
                etPasswordConfirmation,
                R.string.field_confirm_password,
                R.string.field_password
            )
        }
    }

    private fun performLinkPassword() {
        // Invalid input stops here, so nothing reaches the view model until both checks pass.
        if (isFormValid())
            viewModel.linkPassword(etPassword.text)
    }

    private fun isFormValid(): Boolean {
        // Both validations run so that every field shows its error
        return Validations.validatePassword(etPassword, tvPasswordHint, R.string.field_password) and
            Validations.validatePasswordConfirmation(
                etPassword,
                etPasswordConfirmation,
                R.string.field_confirm_password,
                R.string.field_password
            )
    }

    /**
     * Called after Google re-auth; the password field is validated again before the link is
     * retried.
     */
    override fun onGoogleReauth() {
        performLinkPassword()
    }
}
