/*
 * Gives typed access to the id-carrying views of the change-password layout. Each static factory
 * ends in ViewDataBinding.inflateInternal or ViewDataBinding.bind with
 * R.layout.fragment_change_password and casts what comes back to this type. The overloads without
 * a component argument pass DataBindingUtil.getDefaultComponent(). A subclass hands the six views
 * to the protected constructor.
 */
package com.privaria.golfer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.widget.Space;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import com.privaria.golfer.utils.view.CtrlEditText;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.privaria.golfer.R;

/**
 * Holds the views of fragment_change_password that have ids; each is final and set once in the constructor.
 */
public abstract class FragmentChangePasswordBinding extends ViewDataBinding {
    public final AppCompatButton btnConfirm;
    public final CtrlEditText etPassword;
    public final CtrlEditText etPasswordConfirmation;
    public final Space spaceHintMargin;
    public final AppCompatTextView tvPasswordChangedHint;
    public final AppCompatTextView tvPasswordHint;

    /**
     * View parameters follow the field names alphabetically, not the layout, so a subclass must
     * pair each view by name and type; the Impl, for example, passes bindings[6] first as
     * btnConfirm.
     */
    protected FragmentChangePasswordBinding(Object _bindingComponent, View _root, int _localFieldCount, AppCompatButton btnConfirm, CtrlEditText etPassword, CtrlEditText etPasswordConfirmation, Space spaceHintMargin, AppCompatTextView tvPasswordChangedHint, AppCompatTextView tvPasswordHint) {
        // _localFieldCount is how many observable fields the base class watches; the Impl passes
        // 0.
        super(_bindingComponent, _root, _localFieldCount);
        this.btnConfirm = btnConfirm;
        this.etPassword = etPassword;
        this.etPasswordConfirmation = etPasswordConfirmation;
        this.spaceHintMargin = spaceHintMargin;
        this.tvPasswordChangedHint = tvPasswordChangedHint;
        this.tvPasswordHint = tvPasswordHint;
    }

    public static FragmentChangePasswordBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentChangePasswordBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        return (FragmentChangePasswordBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_change_password, root, attachToRoot, component);
    }

    public static FragmentChangePasswordBinding inflate(LayoutInflater inflater) {
        // No parent is given, so the layout's root view gets no parent layout parameters.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentChangePasswordBinding inflate(LayoutInflater inflater, Object component) {
        return (FragmentChangePasswordBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_change_password, null, false, component);
    }

    public static FragmentChangePasswordBinding bind(View view) {
        // Wraps a view already inflated from fragment_change_password instead of inflating a new
        // one.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentChangePasswordBinding bind(View view, Object component) {
        return (FragmentChangePasswordBinding) bind(component, view, R.layout.fragment_change_password);
    }
}
