/*
 * Base fragment that inflates an optional layout, sets up the host's toolbar, and sends a shared
 * view model's loading, error and toast streams to the host activity's progress indicator and
 * toasts. A subclass must assign baseViewModel before onViewCreated runs, or nothing is observed.
 * Navigation helpers go through the host BaseActivity's NavController. Dialogs are kept in one
 * field so they can be dismissed when the view is destroyed.
 */
package com.privaria.golfer.base

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.databinding.BindingAdapter
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import com.privaria.golfer.R
import com.privaria.golfer.ui.activity.BaseActivity
import com.privaria.golfer.ui.activity.ToolbarActivity
import com.privaria.golfer.ui.activity.auth.AuthActivity
import com.privaria.golfer.utils.DisplayUtils
import com.privaria.golfer.utils.view.CtrlDialog
import io.reactivex.disposables.CompositeDisposable

/**
 * When layoutResId is null, onCreateView returns null unless a subclass overrides it, and
 * onViewCreated is then never called.
 */
open class BaseFragment(var layoutResId: Int? = null) : Fragment() {
    /**
     * Only the most recently shown dialog is referenced, so earlier dialogs are not dismissed in
     * onDestroyView.
     */
    private var dialog: CtrlDialog? = null
    /**
     * The cast runs on first access, so using this while the host is not a BaseActivity throws
     * ClassCastException.
     */
    val navController: NavController by lazy {
        (activity as BaseActivity).navController
    }
    protected open val toolbarVisibility: Boolean = true

    /**
     * -1 means no title, and initToolbar then sets an empty title.
     */
    @StringRes
    protected open val toolbarTitleRes: Int = -1
    /**
     * Assign this before super.onViewCreated, because the isInitialized check there decides
     * whether anything is observed.
     */
    lateinit var baseViewModel: BaseViewModel
    protected var compositeDisposable = CompositeDisposable()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return layoutResId?.let { inflater.inflate(it, container, false) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initToolbar()
        // Observers use viewLifecycleOwner, so they are removed with the view and are not stacked
        // up when the view is recreated.
        if (::baseViewModel.isInitialized) {
            baseViewModel.errorMessage.observe(viewLifecycleOwner, Observer {
                // Only StringError and ResError are handled, and any other BaseError subclass is
                // ignored.
                when (it) {
                    is StringError -> {
                        toast(it.error)
                    }
                    is ResError -> {
                        toast(it.errorResId)
                    }
                }
            })
            baseViewModel.showLoading.observe(viewLifecycleOwner, Observer {
                setProgressVisibility(it)
            })
            baseViewModel.toastLiveData.observe(viewLifecycleOwner, Observer {
                // The value is a string resource id, and a null value shows nothing.
                it?.let { toast(it) }
            })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The dialog is tied to the activity window, so it is dismissed together with the view.
        dialog?.dismiss()
    }

    /**
     * This does nothing when the host is not a BaseActivity or the fragment is detached, because a
     * null activity matches no branch.
     */
    protected fun setProgressVisibility(isVisible: Boolean) {
        when (activity) {
            is BaseActivity -> {
                (activity as BaseActivity).setProgressVisibility(isVisible)
            }
        }
    }

    protected fun hideKeyboard() {
        // Call this only while the fragment is attached, because a null activity makes the cast
        // throw.
        val imm: InputMethodManager =
            activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is hidden only when the input method is currently accepting text.
        if (imm.isAcceptingText()) {
            imm.hideSoftInputFromWindow(view?.windowToken, 0)
        }
    }

    protected fun toast(messageResId: Int) {
        return toast(getString(messageResId))
    }

    protected fun toast(message: String?) {
        if (message == null) return
        val inflater = requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // On API 30 and higher a plain text toast is used, since custom toast views are deprecated
        // there. Older versions use the ctrl_toast layout at the top of the screen, offset by 16
        // dp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Toast(requireContext()).apply {
                duration = Toast.LENGTH_LONG
                setText(message)
                show()
            }
        } else {
            val toast = Toast(requireContext())
            toast.setGravity(Gravity.TOP, 0, DisplayUtils.dpToPx(requireContext(), 16))

            val view = inflater.inflate(R.layout.ctrl_toast, null, false)

            val label = view.findViewById(R.id.tvToastMessage) as TextView
            label.text = message

            toast.view = view
            toast.duration = Toast.LENGTH_LONG
            toast.show()
        }
    }

    /**
     * This text overload stores the new dialog in the field before showing it. The confirm label
     * defaults to the btn_ok string.
     */
    protected fun showDialog(
        title: CharSequence?,
        message: CharSequence,
        actionButton: String? = null, confirmButton: String = getString(R.string.btn_ok),
        action: (() -> Unit)? = null, confirmAction: (() -> Unit)? = null,
        showInfoButton: Boolean = false, countDownOnActionButton: Boolean = true
    ) {
        dialog = CtrlDialog(
            requireContext(), title, message,
            actionButton, confirmButton, action, confirmAction, showInfoButton, countDownOnActionButton
        )
        dialog?.show()
    }

    /**
     * This resource-id overload mirrors the text overload and also replaces the stored dialog.
     */
    protected fun showDialog(
        @StringRes titleResId: Int?,
        @StringRes messageResId: Int, @StringRes actionButtonResId: Int? = null,
        @StringRes confirmButtonResId: Int = R.string.btn_ok,
        action: (() -> Unit)? = null, confirmAction: (() -> Unit)? = null,
        showInfoButton: Boolean = false, countDownOnActionButton: Boolean = true
    ) {
        dialog = CtrlDialog(
            requireContext(), titleResId, messageResId, actionButtonResId, confirmButtonResId,
            action, confirmAction, showInfoButton, countDownOnActionButton
        )
        dialog?.show()
    }

    /**
     * The toolbar helpers take effect only when the host is a ToolbarActivity, and otherwise do
     * nothing.
     */
    private fun setToolbarVisible(isVisible: Boolean) {
        when (activity) {
            is ToolbarActivity -> {
                (activity as ToolbarActivity).setToolbarVisible(isVisible)
            }
        }
    }

    private fun setToolbarTitle(title: String) {
        when (activity) {
            is ToolbarActivity -> {
                (activity as ToolbarActivity).setToolbarTitle(title)
            }
        }
    }

    private fun setToolbarTitle(@StringRes titleResId: Int) {
        when (activity) {
            is ToolbarActivity -> {
                (activity as ToolbarActivity).setToolbarTitle(titleResId)
            }
        }
    }

    /**
     * This runs on every onViewCreated. An untitled fragment sets an empty title so the previous
     * screen's title does not remain.
     */
    private fun initToolbar() {
        setToolbarVisible(toolbarVisibility)
        if (toolbarTitleRes != -1) {
            setToolbarTitle(toolbarTitleRes)
        } else {
            setToolbarTitle("")
        }
    }

    /**
     * Make view gone if [isVisible] = false
     */
    companion object {
        /**
         * JvmStatic makes this a static method, which data binding needs for an adapter declared
         * in a companion object.
         */
        @JvmStatic
        @BindingAdapter("app:visible")
        fun isVisible(view: View, isVisible: Boolean) {
            if (isVisible) {
                view.setVisibility(View.VISIBLE)
            } else {
                view.setVisibility(View.GONE)
            }
        }
    }

    protected fun navigateBack() {
        // The keyboard is hidden before popping so it does not stay open over the previous
        // destination.
        hideKeyboard()
        navController.popBackStack()
    }

    protected fun navigateBack(@IdRes destinationId: Int) {
        hideKeyboard()
        // Passing false pops only the entries above destinationId and keeps that destination
        // itself.
        navController.popBackStack(destinationId, false)
    }

    protected fun navigateTo(@IdRes destinationId: Int, bundle: Bundle? = null) {
        navController.navigate(destinationId, bundle, navOptionsBuilder.build())
    }

    /**
     * Entries are popped up to popTo, and popTo itself too when inclusive, which is the default,
     * before navigating with actionId.
     */
    protected fun navigatePopUpTo(
        @IdRes popTo: Int, @IdRes actionId: Int,
        inclusive: Boolean = true, args: Bundle? = null
    ) {
        navController.navigate(
            actionId, args,
            navOptionsBuilder.setPopUpTo(popTo, inclusive).build()
        )
    }

    /**
     * The optional bundle is passed under the "args" extra. The current activity is finished so
     * Back does not return to it.
     */
    fun navigateToSignIn(bundle: Bundle? = null) {
        val intent = Intent(requireContext(), AuthActivity::class.java).apply {
            if (bundle != null) {
                putExtra("args", bundle)
            }
        }
        startActivity(intent)
        activity?.finish()
    }
}
