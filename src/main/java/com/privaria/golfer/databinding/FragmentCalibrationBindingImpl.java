/*
 * Concrete binding for fragment_calibration that maps the layout's thirteen id-bearing views into
 * numbered slots and passes them to the base class. mapBindings fills a fourteen-slot array with
 * the root at slot 0, and the private constructor casts each slot to its widget type. The dirty
 * flag tracks whether executeBindings still has to run. There are no variables or observed fields,
 * so executing bindings only clears the flag.
 */
package com.privaria.golfer.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.media.R;

public class FragmentCalibrationBindingImpl extends FragmentCalibrationBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Slot indices run from 1 to 13 in layout id order and must agree with the indices cast in the
     * private constructor.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * Starts at -1, is set to 1 by invalidateAll and is cleared to 0 by executeBindings;
     * hasPendingBindings reports whether it is nonzero.
     */
    private long mDirtyFlags;
    private final ConstraintLayout mboundView0;

    static {
        // R here is androidx.media.R because of the import; the other entries name
        // com.privaria.golfer.R explicitly.
        sViewsWithIds.put(R.id.title, 1);
        sViewsWithIds.put(com.privaria.golfer.R.id.tvEmptyText, 2);
        sViewsWithIds.put(com.privaria.golfer.R.id.imageView, 3);
        sViewsWithIds.put(com.privaria.golfer.R.id.progress_bar, 4);
        sViewsWithIds.put(com.privaria.golfer.R.id.firstCardView, 5);
        sViewsWithIds.put(com.privaria.golfer.R.id.sens_first_title, 6);
        sViewsWithIds.put(com.privaria.golfer.R.id.sens_first_position, 7);
        sViewsWithIds.put(com.privaria.golfer.R.id.secondCardView, 8);
        sViewsWithIds.put(com.privaria.golfer.R.id.sens_second_title, 9);
        sViewsWithIds.put(com.privaria.golfer.R.id.sens_second_position, 10);
        sViewsWithIds.put(com.privaria.golfer.R.id.thirdCardView, 11);
        sViewsWithIds.put(com.privaria.golfer.R.id.handedness_title, 12);
        sViewsWithIds.put(com.privaria.golfer.R.id.handedness_text_view, 13);
    }

    public FragmentCalibrationBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 14 slots: slot 0 for the root plus the thirteen ids in sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }

    private FragmentCalibrationBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base constructor's order, so the slot numbers look shuffled:
        // firstCardView has index 5, so bindings[5] goes first, while title at index 1 goes
        // twelfth.
        super(bindingComponent, root, 0, (CardView) bindings[5], (AppCompatTextView) bindings[13], (AppCompatTextView) bindings[12], (AppCompatImageView) bindings[3], (ProgressBar) bindings[4], (CardView) bindings[8], (AppCompatTextView) bindings[7], (AppCompatTextView) bindings[6], (AppCompatTextView) bindings[10], (AppCompatTextView) bindings[9], (CardView) bindings[11], (AppCompatTextView) bindings[1], (AppCompatTextView) bindings[2]);
        this.mDirtyFlags = -1L;
        // The root slot must hold a ConstraintLayout, or this cast throws ClassCastException.
        this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Schedules the first rebind; the pending flag stays set until executeBindings runs.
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
        // The local field count is 0, so no field change ever triggers a rebind.
        return false;
    }

    @Override // androidx.databinding.ViewDataBinding
    public boolean setVariable(int variableId, Object variable) {
        // Reports success for any variable id while storing nothing.
        return true;
    }

    @Override // androidx.databinding.ViewDataBinding
    protected void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0L;
        }
    }
}
