/*
 * Runs the account screen: it shows the user's email, username, password and Google-link controls,
 * and menu actions to sign out or delete the account. The re-authentication flow comes from
 * ReAuthFragment, and the two classes share nextNavStep: each sensitive action first sets a
 * destination and then calls performReauthFlow. onReAuthCompleted then either deletes the account
 * or hands control back to the parent. onViewCreated registers observers before asking the view
 * model to load data, and every user model that arrives rebuilds the views and click handlers
 * through onCurrentUserLoaded.
 */
package com.privaria.golfer.ui.myAccount

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.view.isVisible
import com.privaria.golfer.R
import com.privaria.golfer.ui.myAccount.reauth.ReAuthFragment
import com.privaria.golfer.ui.sensorList.SensorHostActivity
import com.privaria.golfer.updateMenuItemAppearance
import org.koin.android.ext.android.inject

class MyAccountFragment : ReAuthFragment(R.layout.my_account_fragment) {

    override val toolbarTitleRes = R.string.title_your_account
    private val viewModel: MyAccountViewModel by inject()

    /**
     * Set only by the second delete confirmation. It is checked together with a null nextNavStep
     * in onReAuthCompleted to tell a deletion apart from other re-authentication requests.
     */
    private var isDeletingAccount: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate so that reAuthViewModel is already set when the parent's
        // onCreate runs.
        reAuthViewModel = viewModel
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_my_account, menu)
        super.onCreateOptionsMenu(menu, inflater)

        // Every inflated item, including any added by super, gets updateMenuItemAppearance with
        // the fragment's context.
        for (i in 0 until menu.size()) {
            val menuItem = menu.getItem(i)
            menuItem.updateMenuItemAppearance(requireContext())
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.itemDeleteAccount -> showDeleteAccountDialog()
            R.id.itemSignOut -> {
                viewModel.signOut()
            }
        }

        // Delete and sign-out also fall through here, so the parent decides the return value for
        // every item.
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers are attached first, and only then are the user and username loads requested.
        initViewModelListeners()

        viewModel.loadCurrentUser()
        viewModel.loadUsername()
    }

    private fun showDeleteAccountDialog() {
        showDialog(
            titleResId = R.string.delete_acc_dialog_title,
            messageResId = R.string.delete_acc_dialog_message,
            actionButtonResId = R.string.cancel,
            confirmButtonResId = R.string.delete_acc_confirm_btn,
            confirmAction = { showConfirmationDeleteDialog() },
            countDownOnActionButton = false
        )
    }

    /**
     * Second step of deletion. Confirming clears nextNavStep and sets isDeletingAccount, so after
     * re-authentication onReAuthCompleted calls deleteAccount instead of navigating.
     */
    private fun showConfirmationDeleteDialog() {
        showDialog(
            titleResId = R.string.delete_acc_conf_dialog_title,
            messageResId = R.string.delete_acc_conf_dialog_message,
            actionButtonResId = R.string.cancel,
            confirmButtonResId = R.string.delete_acc_conf_confirm_btn,
            countDownOnActionButton = false,
            confirmAction = {
                nextNavStep = null
                isDeletingAccount = true
                performReauthFlow()
            }
        )
    }

    override fun onReAuthCompleted() {
        // Re-authentication without a navigation target was started by the delete flow
        if (nextNavStep == null && isDeletingAccount) {
            viewModel.deleteAccount()
        } else {
            super.onReAuthCompleted()
        }
    }

    override fun initViewModelListeners() {
        super.initViewModelListeners()
        // On sign-out, activity is cast to a nullable SensorHostActivity, so a null activity skips
        // onSignOutCall. The Google client is then signed out and the screen navigates to sign-in.
        viewModel.signedOut.observe(viewLifecycleOwner) {
            (activity as SensorHostActivity?)?.onSignOutCall()
            googleSignInClient.signOut()
            navigateToSignIn()
        }

        viewModel.user.observe(viewLifecycleOwner, this::onCurrentUserLoaded)
        viewModel.username.observe(viewLifecycleOwner, this::onUsernameLoaded)
    }

    private fun onUsernameLoaded(username: String?) {
        requireView().findViewById<EditText>(R.id.tvUsername).setText(username)
    }

    private fun onCurrentUserLoaded(user: UserUiModel) {
        // Stored on the parent so it holds the latest user model.
        manualSetUserModel = user

        // The email text is visible only when the email is non-empty. In that case the label reads
        // as an email label; otherwise it prompts the user to set one.
        requireView().findViewById<AppCompatTextView>(R.id.tvEmail).isVisible =
            user.email.isNotEmpty()

        val emailLabelRes = if (user.email.isNotEmpty()) {
            requireView().findViewById<AppCompatTextView>(R.id.tvEmail).text = user.email
            R.string.lbl_email
        } else {
            R.string.set_email
        }

        requireView().findViewById<AppCompatTextView>(R.id.tvEmailLbl).setText(emailLabelRes)

        // Google-only means Google is linked and there is no password. For example,
        // linkedGoogle=true with hasPassword=false shows the create-account button and hides the
        // password group; any other combination does the reverse.
        val isGoogleOnly = user.linkedGoogle && !user.hasPassword
        requireView().findViewById<AppCompatButton>(R.id.btnCreateAccount).isVisible = isGoogleOnly
        requireView().findViewById<Group>(R.id.passwordGroup).isVisible = !isGoogleOnly
        if (user.hasPassword) {
            requireView().findViewById<AppCompatTextView>(R.id.tvSetPasswordLbl).setText(R.string.edit_password)
        }

        toggleGoogleButton(user.linkedGoogle)
        // Listeners are replaced on each load and capture this user. A Google-only user gets a
        // dialog instead of an unlink, a linked user with a password unlinks, and an unlinked user
        // links.
        requireView().findViewById<View>(R.id.btnGoogleToggleContainer).setOnClickListener {
            when {
                user.linkedGoogle && !user.hasPassword -> {
                    showDisconnectGoogleDialog()
                }
                user.linkedGoogle -> {
                    viewModel.unLinkGoogle()
                }
                else -> {
                    linkGoogle()
                }
            }
        }

        requireView().findViewById<View>(R.id.emailClickView).setOnClickListener {
            // Editing the email and changing the password both store a destination plus the
            // serialized user under "user", then start re-authentication.
            nextNavStep = R.id.myAccount_editEmail to Bundle().apply {
                putSerializable("user", user)
            }
            performReauthFlow()
        }

        requireView().findViewById<View>(R.id.passwordClickView).setOnClickListener {
            nextNavStep = R.id.toChangePassword to Bundle().apply {
                putSerializable("user", user)
            }
            performReauthFlow()
        }

        requireView().findViewById<AppCompatButton>(R.id.btnCreateAccount).apply {
            setOnClickListener {
                // Creating an account re-authenticates through Google and passes no arguments to
                // the destination.
                nextNavStep = R.id.toCreateAccountFragment to null
                reAuthWithGoogle()
            }
        }

        requireView().findViewById<View>(R.id.btnUsername).setOnClickListener {
            // Sends whatever text the username field holds at click time.
            viewModel.changeUsername(requireView().findViewById<EditText>(R.id.tvUsername).text.toString())
        }
    }

    private fun showDisconnectGoogleDialog() {
        showDialog(
            titleResId = R.string.disconnect_google_title,
            messageResId = R.string.disconnect_google_message
        )
    }

    override fun onGoogleLinkageChanged(isLinked: Boolean?) {
        // The isLinked argument is ignored, and both user and username are reloaded.
        viewModel.loadCurrentUser(true)
        viewModel.loadUsername()
    }

    /**
     * Pass true when Google is linked: the button gets the action background, black text and the
     * disconnect label. Pass false to get white text on the connect-Google background.
     */
    private fun toggleGoogleButton(isDisconnect: Boolean) {
        val buttonBgRes: Int
        val colorRes: Int
        val text: Int
        if (isDisconnect) {
            buttonBgRes = R.drawable.bg_button_action
            colorRes = R.color.colorTextBlack
            text = R.string.disconnect_google
        } else {
            buttonBgRes = R.drawable.bg_button_connect_google
            colorRes = R.color.colorWhite
            text = R.string.connect_google
        }

        requireView().findViewById<FrameLayout>(R.id.btnGoogleToggleContainer)
            .setBackgroundResource(buttonBgRes)

        val color = ContextCompat.getColor(requireContext(), colorRes)
        requireView().findViewById<AppCompatTextView>(R.id.tvGoogleButton).setTextColor(color)
        // Index 0 is the left compound drawable; if there is none, no tint is applied. Otherwise
        // it is tinted with the text colour using SRC_ATOP.
        requireView().findViewById<AppCompatTextView>(R.id.tvGoogleButton).compoundDrawables[0]?.colorFilter =
            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                color,
                BlendModeCompat.SRC_ATOP
            )
        requireView().findViewById<AppCompatTextView>(R.id.tvGoogleButton).setText(text)
    }
}
