/*
 * Typed handle on the create-account layout's id-carrying views. All six static factories reach
 * ViewDataBinding.inflateInternal or ViewDataBinding.bind with R.layout.fragment_create_acc and
 * cast the result to this type. The ones without a component argument use
 * DataBindingUtil.getDefaultComponent(). The protected constructor stores the five views a
 * subclass passes.
 */
package com.privaria.golfer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.widget.TextView;
import androidx.appcompat.widget.AppCompatButton;
import com.privaria.golfer.utils.view.CtrlEditText;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.privaria.golfer.R;

/**
 * Holds the views of fragment_create_acc that have ids; each is final and set once in the constructor.
 */
public abstract class FragmentCreateAccBinding extends ViewDataBinding {
    public final AppCompatButton btnCancel;
    public final AppCompatButton btnCreateAccount;
    public final CtrlEditText etPassword;
    public final CtrlEditText etPasswordConfirmation;
    public final TextView tvPasswordHint;

    /**
     * The two buttons lead the view parameters in name order; the Impl fills btnCancel from
     * bindings[5] and btnCreateAccount from bindings[4].
     */
    protected FragmentCreateAccBinding(Object _bindingComponent, View _root, int _localFieldCount, AppCompatButton btnCancel, AppCompatButton btnCreateAccount, CtrlEditText etPassword, CtrlEditText etPasswordConfirmation, TextView tvPasswordHint) {
        super(_bindingComponent, _root, _localFieldCount);
        this.btnCancel = btnCancel;
        this.btnCreateAccount = btnCreateAccount;
        this.etPassword = etPassword;
        this.etPasswordConfirmation = etPasswordConfirmation;
        this.tvPasswordHint = tvPasswordHint;
    }

    public static FragmentCreateAccBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Delegates to the four-argument form with the process-wide default component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentCreateAccBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        // attachToRoot true adds the inflated layout to root; false uses root only for layout
        // parameters.
        return (FragmentCreateAccBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_create_acc, root, attachToRoot, component);
    }

    public static FragmentCreateAccBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentCreateAccBinding inflate(LayoutInflater inflater, Object component) {
        // Inflates without a parent and without attaching.
        return (FragmentCreateAccBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_create_acc, null, false, component);
    }

    public static FragmentCreateAccBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentCreateAccBinding bind(View view, Object component) {
        // Binds a view already inflated from fragment_create_acc rather than inflating a new one.
        return (FragmentCreateAccBinding) bind(component, view, R.layout.fragment_create_acc);
    }
}
