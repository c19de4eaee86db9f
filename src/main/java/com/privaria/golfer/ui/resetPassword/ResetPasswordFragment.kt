/*
 * Lets the user choose a new password during a reset flow, checking both fields locally before
 * passing the password to the view model. The view model is built from the oobCode in the
 * fragment's required arguments, so the fragment must be created with keyOobCode set. Each field
 * revalidates when it loses focus and through its correctness checker. On success the view model's
 * event posts a fragment result under keyPasswordChanged and pops back, so the previous screen can
 * react to the change.
 */
package com.privaria.golfer.ui.resetPassword

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.setFragmentResult
import com.privaria.golfer.R
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.utils.Regex
import com.privaria.golfer.utils.view.CtrlEditText
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

class ResetPasswordFragment : BaseFragment(R.layout.fragment_reset_password) {

    /**
     * requireArguments throws if the fragment has no arguments. Because inject is lazy, this runs
     * on first access, which is the assignment in onCreate.
     */
    private val viewModel: ResetPasswordViewModel by inject {
        parametersOf(requireArguments().getString(keyOobCode))
    }

    override val toolbarVisibility: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is handed to the base class before any view exists.
        baseViewModel = viewModel
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initListeners()
        initViewModelListeners()
    }

    private fun initViewModelListeners() {
        viewModel.passwordChanged.observe(viewLifecycleOwner) {
            // The bundle key matches the request key, so a listener on keyPasswordChanged reads
            // true.
            setFragmentResult(keyPasswordChanged, Bundle().apply { putBoolean(keyPasswordChanged, true) })
            navController.popBackStack()
        }
    }

    private fun initListeners() {
        requireView().findViewById<AppCompatButton>(R.id.btnChangePassword).setOnClickListener {
            changePassword()
        }
        // Leaving the field hides the hint and validates it. Entering it shows the hint unless the
        // field's error already shows the same password rule text.
        requireView().findViewById<CtrlEditText>(R.id.etPassword).setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                requireView().findViewById<TextView>(R.id.tvPasswordHint).visibility = View.GONE
                validatePassword()
            } else {
                // The hint is shown only while the field doesn't already display it as an error
                requireView().findViewById<TextView>(R.id.tvPasswordHint).visibility = if (requireView().findViewById<CtrlEditText>(R.id.etPassword).error != getString(R.string.password_info)) View.VISIBLE else View.GONE
            }
        }
        requireView().findViewById<CtrlEditText>(R.id.etPasswordConfirmation).setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                validatePasswordConfirmation()
            }
        }
        requireView().findViewById<TextView>(R.id.tvBackToSignIn).setOnClickListener {
            navController.popBackStack()
        }
        requireView().findViewById<CtrlEditText>(R.id.etPassword).setFieldCorrectChecker { validatePassword() }
        requireView().findViewById<CtrlEditText>(R.id.etPasswordConfirmation).setFieldCorrectChecker { validatePasswordConfirmation() }
    }

    private fun changePassword() {
        // Non-short-circuit 'and' runs both validators, so both fields show their errors at once.
        // With && an invalid password would hide the confirmation's error.
        if (validatePassword() and validatePasswordConfirmation()) {
            hideKeyboard()
            viewModel.changePassword(requireView().findViewById<CtrlEditText>(R.id.etPassword).text)
        }
    }

    private fun validatePasswordConfirmation(): Boolean {
        val valueNewPassword = requireView().findViewById<CtrlEditText>(R.id.etPassword).text
        val valueConfirmPassword = requireView().findViewById<CtrlEditText>(R.id.etPasswordConfirmation).text
        when {
            valueConfirmPassword.isEmpty() -> {
                requireView().findViewById<CtrlEditText>(R.id.etPasswordConfirmation).error = getString(R.string.error_field_required, getString(R.string.field_confirm_new_password))
                return false
            }
            // Texts are compared by content. For example, "abc1" and "abc2" set the not-equal
            // error even if both are non-empty.
            valueNewPassword != valueConfirmPassword -> {
                requireView().findViewById<CtrlEditText>(R.id.etPasswordConfirmation).error = getString(
                    R.string.error_fields_not_equal,
                    getString(R.string.field_confirm_new_password),
                    getString(R.string.field_new_password)
                )
                return false
            }
            else -> {
                // Clearing the error keeps an earlier failure message from lingering after the
                // user corrects the field.
                requireView().findViewById<CtrlEditText>(R.id.etPasswordConfirmation).error = null
                return true
            }
        }
    }

    private fun validatePassword(): Boolean {
        val value = requireView().findViewById<CtrlEditText>(R.id.etPassword).text
        when {
            value.isEmpty() -> {
                requireView().findViewById<CtrlEditText>(R.id.etPassword).error = getString(R.string.error_field_required, getString(R.string.field_new_password))
                return false
            }
            // On a regex failure the rule text becomes the field's error, and the separate hint is
            // hidden so the rule is not shown twice.
            !Regex.PASSWORD.matches(value) -> {
                requireView().findViewById<CtrlEditText>(R.id.etPassword).error = getString(R.string.password_info)
                requireView().findViewById<TextView>(R.id.tvPasswordHint).visibility = View.GONE
                return false
            }
            else -> {
                requireView().findViewById<CtrlEditText>(R.id.etPassword).error = null
                return true
            }
        }
    }

    companion object {
        const val keyOobCode = "oobCode"
        const val keyPasswordChanged = "passwordChanged"
    }
}
