/*
 * Concrete binding for edit_email_fragment that locates the layout's views and tracks whether a
 * rebind is pending. The public constructor lets mapBindings fill an array of three view slots,
 * and the private constructor then hands those slots to the base class. There are no variables or
 * observed fields, so executing bindings only clears the dirty flag.
 */
package com.privaria.golfer.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.privaria.golfer.R;
import com.privaria.golfer.utils.view.CtrlEditText;

public class EditEmailFragmentBindingImpl extends EditEmailFragmentBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps view ids to slot indices: slot 0 is the root, 1 is the email field and 2 is the confirm
     * button.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * Nonzero means a rebind is due; invalidateAll sets it to 1 and executeBindings resets it to
     * 0.
     */
    private long mDirtyFlags;
    private final FrameLayout mboundView0;

    static {
        sViewsWithIds.put(R.id.et_email, 1);
        sViewsWithIds.put(R.id.btn_confirm, 2);
    }

    public EditEmailFragmentBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 3 is the slot count: the root plus the two ids in sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private EditEmailFragmentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (AppCompatButton) bindings[2], (CtrlEditText) bindings[1]);
        this.mDirtyFlags = -1L;
        this.mboundView0 = (FrameLayout) bindings[0];
        // Drops the layout tag that identified the root now that the views are mapped; setRootTag
        // then records this binding on the root.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Marks the binding dirty and schedules the first executeBindings.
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
        // No observable fields are registered, so no change ever asks for a rebind.
        return false;
    }

    @Override // androidx.databinding.ViewDataBinding
    public boolean setVariable(int variableId, Object variable) {
        // Reports true for any variable id without storing it.
        return true;
    }

    @Override // androidx.databinding.ViewDataBinding
    protected void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0L;
        }
    }
}
