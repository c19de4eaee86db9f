/*
 * Typed handle on the sensor-list layout: its button and list views plus the viewModel variable.
 * The static factories reach ViewDataBinding.inflateInternal or ViewDataBinding.bind with
 * R.layout.fragment_sensor_list and cast to this type. setViewModel is left to a subclass; the
 * Impl stores the model in mViewModel and schedules a rebind.
 */
package com.privaria.golfer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.privaria.golfer.R;
import com.privaria.golfer.ui.sensorList.SensorListViewModel;

/**
 * Holds the views of fragment_sensor_list that have ids, and its variable viewModel.
 */
public abstract class FragmentSensorListBinding extends ViewDataBinding {
    public final AppCompatButton pairNewSensor;
    public final RecyclerView recyclerSensors;

    @Bindable
    protected SensorListViewModel mViewModel;

    protected FragmentSensorListBinding(Object _bindingComponent, View _root, int _localFieldCount, AppCompatButton pairNewSensor, RecyclerView recyclerSensors) {
        super(_bindingComponent, _root, _localFieldCount);
        this.pairNewSensor = pairNewSensor;
        this.recyclerSensors = recyclerSensors;
    }

    public abstract void setViewModel(SensorListViewModel viewModel);

    public SensorListViewModel getViewModel() {
        // Null until a model is set.
        return mViewModel;
    }

    public static FragmentSensorListBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Uses the process-wide default component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentSensorListBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        // attachToRoot true adds the layout to root; false only borrows root's layout parameters.
        return (FragmentSensorListBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_sensor_list, root, attachToRoot, component);
    }

    public static FragmentSensorListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentSensorListBinding inflate(LayoutInflater inflater, Object component) {
        // No parent: the root view gets no parent layout parameters.
        return (FragmentSensorListBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_sensor_list, null, false, component);
    }

    public static FragmentSensorListBinding bind(View view) {
        // Binds an already inflated sensor-list view; its view model stays null until set.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentSensorListBinding bind(View view, Object component) {
        return (FragmentSensorListBinding) bind(component, view, R.layout.fragment_sensor_list);
    }
}
