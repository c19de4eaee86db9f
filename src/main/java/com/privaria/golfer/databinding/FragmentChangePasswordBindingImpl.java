/*
 * Concrete binding for the change-password layout. The public constructor has mapBindings walk the
 * inflated tree into a seven-slot array, with the root at 0 and the six id-carrying views at the
 * indexes in sViewsWithIds. The private constructor casts each slot to its parent-constructor
 * parameter. With no variables or expressions, mDirtyFlags only records a pending pass:
 * invalidateAll sets it and calls requestRebind, executeBindings clears it, and hasPendingBindings
 * reads it.
 */
package com.privaria.golfer.databinding;

import android.util.SparseIntArray;
import android.view.View;

import android.widget.LinearLayout;
import android.widget.Space;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import com.privaria.golfer.utils.view.CtrlEditText;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.privaria.golfer.R;

public class FragmentChangePasswordBindingImpl extends FragmentChangePasswordBinding {
    /**
     * No included layouts, so mapBindings has nothing nested to expand.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Values are indexes into the bindings array; index 0 is the root, so ids start at 1.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * Read and written under synchronized(this) in every method after construction.
     */
    private long mDirtyFlags;
    private final LinearLayout mboundView0;

    static {
        sViewsWithIds.put(R.id.etPassword, 1);
        sViewsWithIds.put(R.id.tvPasswordHint, 2);
        sViewsWithIds.put(R.id.tvPasswordChangedHint, 3);
        sViewsWithIds.put(R.id.spaceHintMargin, 4);
        sViewsWithIds.put(R.id.etPasswordConfirmation, 5);
        sViewsWithIds.put(R.id.btnConfirm, 6);
    }

    public FragmentChangePasswordBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }

    private FragmentChangePasswordBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot indexes come from sViewsWithIds: R.id.btnConfirm maps to 6, so bindings[6] becomes
        // btnConfirm, and tvPasswordHint maps to 2.
        super(bindingComponent, root, 0, (AppCompatButton) bindings[6], (CtrlEditText) bindings[1], (CtrlEditText) bindings[5], (Space) bindings[4], (AppCompatTextView) bindings[3], (AppCompatTextView) bindings[2]);
        // -1 marks every bit dirty until invalidateAll, below, narrows the flags to 1.
        this.mDirtyFlags = -1L;
        this.mboundView0 = (LinearLayout) bindings[0];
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
            // True from construction until the first executeBindings runs.
            return this.mDirtyFlags != 0;
        }
    }

    @Override // androidx.databinding.ViewDataBinding
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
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
