/*
 * Base fragment for re-authentication: when the view model asks for it, the fragment uses Google
 * sign-in for users with a linked Google account and shows a password dialog for everyone else. A
 * submitted password goes to ReAuthViewModel.loginWithEmail. The completion or error events come
 * back through the observers that are registered in onViewCreated. On completion, the fragment
 * navigates to the step held in nextNavStep, if one is set. Subclasses must assign reAuthViewModel
 * before super.onCreate runs, because onCreate passes it to the Google auth base.
 */
package com.privaria.golfer.ui.myAccount.reauth

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import com.privaria.golfer.R
import com.privaria.golfer.ui.myAccount.UserUiModel
import com.privaria.golfer.ui.signUp.GoogleAuthFragment
import com.privaria.golfer.utils.DisplayUtils
import com.privaria.golfer.utils.Validations
import com.privaria.golfer.utils.view.CtrlEditText

abstract class ReAuthFragment(layoutId: Int? = null) : GoogleAuthFragment(layoutId) {
    companion object{
        const val userKey = "user"
    }

    /**
     * Destination id and arguments to open once re-authentication succeeds; cleared after use so a
     * later completion does not navigate again.
     */
    protected var nextNavStep: Pair<Int, Bundle?>? = null
    /**
     * When set, performReauthFlow uses this in place of the user passed in the arguments.
     */
    var manualSetUserModel: UserUiModel? = null
    val userModel by lazy {
        arguments?.getSerializable(userKey) as UserUiModel?
    }
    protected lateinit var reAuthViewModel: ReAuthViewModel
    private lateinit var alertDialog: AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate so the Google auth base gets this view model; reading the
        // lateinit reAuthViewModel throws if a subclass has not set it yet.
        googleAuthViewModel = reAuthViewModel
        super.onCreate(savedInstanceState)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewModelListener()
    }

    fun initViewModelListener(){
        reAuthViewModel.requestAuthFlow.observe(viewLifecycleOwner) {
            performReauthFlow()
        }

        reAuthViewModel.reAuthCompleted.observe(viewLifecycleOwner) {
            // Closes the password dialog before any pending navigation runs.
            alertDialog.dismiss()
            onReAuthCompleted()
        }

        reAuthViewModel.reAuthError.observe(viewLifecycleOwner) {
            if (it != null){
                // The error appears on the password field of the open dialog, so the user can try
                // again without reopening it.
                val etPassword = alertDialog.findViewById<CtrlEditText>(R.id.etPassword)
                etPassword.error = getString(it.errorResId)
            }
        }
    }

    protected open fun onReAuthCompleted(){
        if (nextNavStep != null){
            // With no pending step, completing re-authentication does nothing here.
            navigateTo(nextNavStep?.first!!, nextNavStep?.second)
            nextNavStep = null
        }
    }

    override fun onGoogleReauth() {
        onReAuthCompleted()
    }

    fun performReauthFlow(){
        val user = manualSetUserModel ?: userModel
        // A null user, or one without a linked Google account, falls back to the password dialog.
        if (user != null && user.linkedGoogle){
            reAuthWithGoogle()
        } else reAuthWithPassowrd()
    }

    fun reAuthWithPassowrd() {
        showPasswordDialog()
    }

    private fun showPasswordDialog() {

        val context = requireContext()
        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.ctrl_autorize_dialog, null, false)
        // Each call builds a new dialog and replaces the one that the completion and error
        // observers refer to.
        alertDialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .create()

        val btnCancel: AppCompatButton = dialogView.findViewById(R.id.btnCancel)
        btnCancel.setOnClickListener {
            alertDialog.dismiss()
        }
        val btnSubmit: AppCompatButton = dialogView.findViewById(R.id.btnSubmit)
        val etPassword: CtrlEditText = dialogView.findViewById(R.id.etPassword)
        btnSubmit.setOnClickListener {
            // Runs with regex checking off; input that fails validation never reaches the view
            // model.
            val isValid = Validations.validatePassword(
                etPassword,
                fieldNameRes = R.string.field_enter_your_password,
                checkOnRegex = false
            )
            if (isValid){
                val password = etPassword.text
                reAuthViewModel.loginWithEmail(password)
            }
        }
        // Keep the dialog open when touching outside of it
        alertDialog.setCanceledOnTouchOutside(false)
        val colorDrawable = ColorDrawable(Color.TRANSPARENT)
        // Wrapping the transparent background in a 20 dp inset leaves a margin between the dialog
        // and the screen edges.
        val insetDrawable = InsetDrawable(colorDrawable, DisplayUtils.dpToPx(context, 20))
        alertDialog.window?.setBackgroundDrawable(insetDrawable)
        alertDialog.show()
    }
}
