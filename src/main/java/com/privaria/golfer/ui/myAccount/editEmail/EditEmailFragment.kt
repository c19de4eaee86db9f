/*
 * Lets the user type a new email address, checks it on the device and passes it to the view model.
 * The view model's events then open a confirmation dialog or show a toast. In the dialog, the
 * resend button sends another request and OK navigates back.
 */
package com.privaria.golfer.ui.myAccount.editEmail

import android.os.Bundle
import android.view.View
import com.privaria.golfer.R
import com.privaria.golfer.ui.myAccount.reauth.ReAuthFragment
import com.privaria.golfer.utils.Regex
import kotlinx.android.synthetic.main.edit_email_fragment.view.*
import org.koin.android.ext.android.inject

class EditEmailFragment : ReAuthFragment(R.layout.edit_email_fragment) {

    override val toolbarTitleRes = R.string.edit_email

    private val viewModel: EditEmailViewModel by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The view model is assigned before super.onCreate, so it is already set when the base
        // class's onCreate runs.
        reAuthViewModel = viewModel
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initListeners()
        initViewModelListeners()
    }

    override fun initViewModelListeners() {
        super.initViewModelListeners()
        // Each request event shows the dialog once.
        viewModel.requestedEmailChange.observe(viewLifecycleOwner) {
            showConfirmEmailDialog()
        }
        viewModel.emailVerificationSent.observe(viewLifecycleOwner) {
            toast(R.string.new_link_was_sent)
        }
    }

    private fun showConfirmEmailDialog() {
        showDialog(
            titleResId = R.string.confirm_email_title,
            messageResId = R.string.confirm_email_message,
            actionButtonResId = R.string.resend_email,
            confirmButtonResId = R.string.btn_ok,
            action = { viewModel.resendEmail() },
            confirmAction = { navigateBack() }
        )
    }

    private fun initListeners() {
        // The request is sent only when validation passes, so the view model never receives an
        // empty or badly formed address.
        view!!.btnConfirm.setOnClickListener {
            if (validateEmail()) {
                hideKeyboard()
                viewModel.changeEmail(view!!.etEmail.text)
            }
        }
    }

    /**
     * Returns true and clears any field error only when the text is non-empty and matches
     * Regex.EMAIL. Otherwise it shows the required-field error for empty text or the invalid-email
     * error, and returns false.
     */
    private fun validateEmail(): Boolean {
        view!!.etEmail.text.also {
            when {
                it.isEmpty() -> view!!.etEmail.error =
                    getString(R.string.error_field_required, getString(R.string.field_email))
                !Regex.EMAIL.matches(it) -> view!!.etEmail.error =
                    getString(R.string.email_not_valid)
                else -> {
                    view!!.etEmail.error = null
                    return true
                }
            }
            return false
        }
    }
}
