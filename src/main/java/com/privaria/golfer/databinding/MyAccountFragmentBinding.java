/*
 * Typed handle on the account screen layout's thirteen id-carrying views. Each static factory
 * reaches ViewDataBinding.inflateInternal or ViewDataBinding.bind with
 * R.layout.my_account_fragment and casts the result to this type. Overloads lacking a component
 * argument pass DataBindingUtil.getDefaultComponent(). A subclass supplies every view through the
 * protected constructor, which keeps them in final fields.
 */
package com.privaria.golfer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Group;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.privaria.golfer.R;

/**
 * Holds the views of my_account_fragment that have ids; each is final and set once in the constructor.
 */
public abstract class MyAccountFragmentBinding extends ViewDataBinding {
    public final AppCompatButton btnCreateAccount;
    public final FrameLayout btnGoogleToggleContainer;
    public final AppCompatButton btnUsername;
    /**
     * emailClickView and passwordClickView are plain View, so only View methods such as
     * setOnClickListener are available on them without a cast.
     */
    public final View emailClickView;
    public final View passwordClickView;
    /**
     * A ConstraintLayout Group: visibility set on it applies to each view it references in the
     * layout.
     */
    public final Group passwordGroup;
    public final AppCompatTextView tvEmail;
    public final AppCompatTextView tvEmailLbl;
    public final AppCompatTextView tvGoogleButton;
    public final AppCompatTextView tvPasswordLbl;
    public final AppCompatTextView tvSetPasswordLbl;
    /**
     * Typed as EditText, so callers can read and change its text as input.
     */
    public final EditText tvUsername;
    public final TextView tvUsernameLbl;

    /**
     * The thirteen view parameters come in field-name order, not layout order; the Impl, for
     * example, passes bindings[11] first as btnCreateAccount and bindings[1] last as
     * tvUsernameLbl.
     */
    protected MyAccountFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount, AppCompatButton btnCreateAccount, FrameLayout btnGoogleToggleContainer, AppCompatButton btnUsername, View emailClickView, View passwordClickView, Group passwordGroup, AppCompatTextView tvEmail, AppCompatTextView tvEmailLbl, AppCompatTextView tvGoogleButton, AppCompatTextView tvPasswordLbl, AppCompatTextView tvSetPasswordLbl, EditText tvUsername, TextView tvUsernameLbl) {
        super(_bindingComponent, _root, _localFieldCount);
        this.btnCreateAccount = btnCreateAccount;
        this.btnGoogleToggleContainer = btnGoogleToggleContainer;
        this.btnUsername = btnUsername;
        this.emailClickView = emailClickView;
        this.passwordClickView = passwordClickView;
        this.passwordGroup = passwordGroup;
        this.tvEmail = tvEmail;
        this.tvEmailLbl = tvEmailLbl;
        this.tvGoogleButton = tvGoogleButton;
        this.tvPasswordLbl = tvPasswordLbl;
        this.tvSetPasswordLbl = tvSetPasswordLbl;
        this.tvUsername = tvUsername;
        this.tvUsernameLbl = tvUsernameLbl;
    }

    public static MyAccountFragmentBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Delegates with the process-wide default component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static MyAccountFragmentBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        // attachToRoot true adds the layout to root; false uses root only for its layout
        // parameters.
        return (MyAccountFragmentBinding) ViewDataBinding.inflateInternal(inflater, R.layout.my_account_fragment, root, attachToRoot, component);
    }

    public static MyAccountFragmentBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static MyAccountFragmentBinding inflate(LayoutInflater inflater, Object component) {
        // No parent and no attaching, so the root view has no parent layout parameters.
        return (MyAccountFragmentBinding) ViewDataBinding.inflateInternal(inflater, R.layout.my_account_fragment, null, false, component);
    }

    public static MyAccountFragmentBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static MyAccountFragmentBinding bind(View view, Object component) {
        // Wraps a view already inflated from my_account_fragment rather than inflating anew.
        return (MyAccountFragmentBinding) bind(component, view, R.layout.my_account_fragment);
    }
}
