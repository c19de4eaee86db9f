/*
 * Concrete binding for the account screen layout. mapBindings fills a fourteen-slot array, with
 * the ConstraintLayout root at 0 and the thirteen id-carrying views at their sViewsWithIds
 * indexes. The private constructor casts each slot into the matching parent parameter. The layout
 * binds no variables, so after construction mDirtyFlags only records whether a pass is pending:
 * invalidateAll sets it to 1 and requests a rebind, and executeBindings resets it to 0.
 */
package com.privaria.golfer.databinding;

import android.util.SparseIntArray;
import android.view.View;

import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.privaria.golfer.R;

public class MyAccountFragmentBindingImpl extends MyAccountFragmentBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Values are indexes into the bindings array; index 0 is the root, so ids start at 1.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long mDirtyFlags;
    private final ConstraintLayout mboundView0;

    static {
        sViewsWithIds.put(R.id.tvUsernameLbl, 1);
        sViewsWithIds.put(R.id.tvUsername, 2);
        sViewsWithIds.put(R.id.btnUsername, 3);
        sViewsWithIds.put(R.id.tvEmailLbl, 4);
        sViewsWithIds.put(R.id.tvEmail, 5);
        sViewsWithIds.put(R.id.emailClickView, 6);
        sViewsWithIds.put(R.id.tvPasswordLbl, 7);
        sViewsWithIds.put(R.id.tvSetPasswordLbl, 8);
        sViewsWithIds.put(R.id.passwordClickView, 9);
        sViewsWithIds.put(R.id.passwordGroup, 10);
        sViewsWithIds.put(R.id.btnCreateAccount, 11);
        sViewsWithIds.put(R.id.btnGoogleToggleContainer, 12);
        sViewsWithIds.put(R.id.tvGoogleButton, 13);
    }

    public MyAccountFragmentBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Fourteen slots: the root plus thirteen ids, the highest index being 13.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }

    private MyAccountFragmentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Indexes come from sViewsWithIds: passwordGroup is bindings[10], while emailClickView is
        // bindings[6] and passwordClickView bindings[9], both cast only to View.
        super(bindingComponent, root, 0, (AppCompatButton) bindings[11], (FrameLayout) bindings[12], (AppCompatButton) bindings[3], (View) bindings[6], (View) bindings[9], (Group) bindings[10], (AppCompatTextView) bindings[5], (AppCompatTextView) bindings[4], (AppCompatTextView) bindings[13], (AppCompatTextView) bindings[7], (AppCompatTextView) bindings[8], (EditText) bindings[2], (TextView) bindings[1]);
        // -1 sets every bit until invalidateAll, below, narrows the flags to 1.
        this.mDirtyFlags = -1L;
        this.mboundView0 = (ConstraintLayout) bindings[0];
        // Clears the root's tag before setRootTag ties this binding to the root view.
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
            // True from construction until the first executeBindings.
            return this.mDirtyFlags != 0;
        }
    }

    @Override // androidx.databinding.ViewDataBinding
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing observable is tracked, so no field change triggers a rebind.
        return false;
    }

    @Override // androidx.databinding.ViewDataBinding
    public boolean setVariable(int variableId, Object variable) {
        // Reports any variable id as handled while storing nothing.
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
