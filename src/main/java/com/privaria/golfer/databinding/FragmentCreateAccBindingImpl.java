/*
 * Concrete binding for the create-account layout. mapBindings walks the inflated tree into a
 * six-slot array, with the root at 0 and the five id-carrying views at the indexes in
 * sViewsWithIds. The private constructor casts each slot to the parent's parameters. The layout
 * has no variables, so after construction mDirtyFlags only tells whether a pass is pending:
 * invalidateAll sets it and requests a rebind, and executeBindings clears it.
 */
package com.privaria.golfer.databinding;

import android.util.SparseIntArray;
import android.view.View;

import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatButton;
import com.privaria.golfer.utils.view.CtrlEditText;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.privaria.golfer.R;

public class FragmentCreateAccBindingImpl extends FragmentCreateAccBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Values are indexes into the bindings array; index 0 is the root, so ids start at 1.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long mDirtyFlags;
    private final LinearLayout mboundView0;

    static {
        sViewsWithIds.put(R.id.etPassword, 1);
        sViewsWithIds.put(R.id.tvPasswordHint, 2);
        sViewsWithIds.put(R.id.etPasswordConfirmation, 3);
        sViewsWithIds.put(R.id.btnCreateAccount, 4);
        sViewsWithIds.put(R.id.btnCancel, 5);
    }

    public FragmentCreateAccBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Six slots: the root plus five ids; an index of 6 or more in sViewsWithIds would not fit.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    private FragmentCreateAccBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Casts follow sViewsWithIds, for example etPasswordConfirmation at 3 and tvPasswordHint,
        // a plain TextView here, at 2.
        super(bindingComponent, root, 0, (AppCompatButton) bindings[5], (AppCompatButton) bindings[4], (CtrlEditText) bindings[1], (CtrlEditText) bindings[3], (TextView) bindings[2]);
        this.mDirtyFlags = -1L;
        this.mboundView0 = (LinearLayout) bindings[0];
        // Clears the root's tag before setRootTag ties this binding to root.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override // androidx.databinding.ViewDataBinding
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override // androidx.databinding.ViewDataBinding
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0;
        }
    }

    @Override // androidx.databinding.ViewDataBinding
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, so a field change never asks for a rebind.
        return false;
    }

    @Override // androidx.databinding.ViewDataBinding
    public boolean setVariable(int variableId, Object variable) {
        return true;
    }

    @Override // androidx.databinding.ViewDataBinding
    protected void executeBindings() {
        synchronized (this) {
            // The layout has no binding expressions, so this only marks the state clean.
            this.mDirtyFlags = 0L;
        }
    }
}
