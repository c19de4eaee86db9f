/*
 * Binds the sensor-list layout and wires the pair button to the view model. mDirtyFlags uses bit 0
 * for a changed viewModel and bit 1 for invalidateAll. setViewModel and invalidateAll each set
 * their bit and request a rebind. executeBindings takes and clears the flags under the lock. Then,
 * if either bit is set, it gives the button a click listener that calls pairNewSensors on the
 * current model, or removes the listener when the model is null.
 */
package com.privaria.golfer.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.privaria.golfer.BR;
import com.privaria.golfer.R;
import com.privaria.golfer.ui.sensorList.SensorListViewModel;

public class FragmentSensorListBindingImpl extends FragmentSensorListBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long mDirtyFlags;
    private final ConstraintLayout mboundView0;
    /**
     * One listener instance, created on first need and reused, whose model is replaced on each
     * pass.
     */
    private OnClickListenerImpl mViewModelPairNewSensorsAndroidViewViewOnClickListener;

    static {
        // pairNewSensor (index 1) carries the android:onClick binding, so only the list is here.
        sViewsWithIds.put(R.id.recyclerSensors, 2);
    }

    public FragmentSensorListBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Three slots: the root at 0, the tagged button at 1 and the list at 2.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private FragmentSensorListBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (AppCompatButton) bindings[1], (RecyclerView) bindings[2]);
        this.mDirtyFlags = -1L;
        this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        // The button was located by its binding tag, which is cleared once it sits in bindings[1].
        this.pairNewSensor.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override // androidx.databinding.ViewDataBinding
    public void invalidateAll() {
        synchronized (this) {
            // Bit 1 alone; executeBindings' mask 0x3 still catches it, since 2 & 3 is 2.
            this.mDirtyFlags = 2L;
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
    public boolean setVariable(int variableId, Object variable) {
        // Only the viewModel id is accepted; any other id returns false and changes nothing.
        if (BR.viewModel == variableId) {
            setViewModel((SensorListViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(SensorListViewModel viewModel) {
        this.mViewModel = viewModel;
        synchronized (this) {
            this.mDirtyFlags |= 0x1L;
        }
        // Property-change callbacks hear of the new model before the rebind is scheduled.
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override // androidx.databinding.ViewDataBinding
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override // androidx.databinding.ViewDataBinding
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        SensorListViewModel viewModel = mViewModel;
        OnClickListenerImpl pairNewSensorsListener = null;
        // For example, setViewModel leaves 1, and 1 & 3 = 1, so the listener is rebuilt; flags of
        // 0 skip the block and keep the old listener.
        if ((dirtyFlags & 0x3L) != 0) {
            // android:onClick="@{() -> viewModel.pairNewSensors()}"
            if (viewModel != null) {
                pairNewSensorsListener = (mViewModelPairNewSensorsAndroidViewViewOnClickListener == null)
                        ? (mViewModelPairNewSensorsAndroidViewViewOnClickListener = new OnClickListenerImpl())
                        : mViewModelPairNewSensorsAndroidViewViewOnClickListener;
                pairNewSensorsListener.setValue(viewModel);
            }
            // A null model leaves pairNewSensorsListener null, which clears the button's click
            // handling.
            this.pairNewSensor.setOnClickListener(pairNewSensorsListener);
        }
    }

    public static class OnClickListenerImpl implements View.OnClickListener {
        private SensorListViewModel value;

        public OnClickListenerImpl setValue(SensorListViewModel value) {
            this.value = value;
            // Returns this for chaining, or null when no model is given.
            return value == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            this.value.pairNewSensors();
        }
    }
}
