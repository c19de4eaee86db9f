/*
 * Typed binding for the edit_email_fragment layout that exposes its confirm button and email field
 * and offers factory methods. The inflate overloads inflate that layout through
 * ViewDataBinding.inflateInternal, and the bind overloads wrap an already inflated view. Overloads
 * without a component fill in DataBindingUtil's default component and delegate to the deprecated
 * forms that take one.
 */
package com.privaria.golfer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.privaria.golfer.R;
import com.privaria.golfer.utils.view.CtrlEditText;

public abstract class EditEmailFragmentBinding extends ViewDataBinding {
    public final AppCompatButton btnConfirm;
    public final CtrlEditText etEmail;

    /**
     * _localFieldCount is the number of observed fields; the Impl passes 0.
     */
    protected EditEmailFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount, AppCompatButton btnConfirm, CtrlEditText etEmail) {
        super(_bindingComponent, _root, _localFieldCount);
        this.btnConfirm = btnConfirm;
        this.etEmail = etEmail;
    }

    public static EditEmailFragmentBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static EditEmailFragmentBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        return (EditEmailFragmentBinding) ViewDataBinding.inflateInternal(inflater, R.layout.edit_email_fragment, root, attachToRoot, component);
    }

    public static EditEmailFragmentBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static EditEmailFragmentBinding inflate(LayoutInflater inflater, Object component) {
        // With a null parent and attachToRoot false, the returned root is not attached anywhere
        // and the caller must add it.
        return (EditEmailFragmentBinding) ViewDataBinding.inflateInternal(inflater, R.layout.edit_email_fragment, null, false, component);
    }

    public static EditEmailFragmentBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static EditEmailFragmentBinding bind(View view, Object component) {
        // The mapper checks that the view's tag is "layout/edit_email_fragment_0", throwing
        // IllegalArgumentException for any other tag and RuntimeException when there is none.
        return (EditEmailFragmentBinding) bind(component, view, R.layout.edit_email_fragment);
    }
}
