/*
 * Typed binding for the fragment_calibration layout, holding thirteen widgets: three cards, a
 * title, empty-state text, an image, a progress bar and paired text views for two sensor positions
 * and for handedness. Widgets reach the fields through the protected constructor. Callers get an
 * instance either from the inflate overloads, which inflate fragment_calibration, or from the bind
 * overloads, which wrap an already inflated view. Overloads without a component supply
 * DataBindingUtil's default component and delegate to the deprecated ones.
 */
package com.privaria.golfer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.privaria.golfer.R;

public abstract class FragmentCalibrationBinding extends ViewDataBinding {
    public final CardView firstCardView;
    public final AppCompatTextView handednessTextView;
    public final AppCompatTextView handednessTitle;
    public final AppCompatImageView imageView;
    public final ProgressBar progressBar;
    public final CardView secondCardView;
    public final AppCompatTextView sensFirstPosition;
    public final AppCompatTextView sensFirstTitle;
    public final AppCompatTextView sensSecondPosition;
    public final AppCompatTextView sensSecondTitle;
    public final CardView thirdCardView;
    public final AppCompatTextView title;
    public final AppCompatTextView tvEmptyText;

    /**
     * Parameters come in alphabetical field order, not layout order; the Impl must pass each
     * mapped view in the same position, with firstCardView first and tvEmptyText last.
     */
    protected FragmentCalibrationBinding(Object _bindingComponent, View _root, int _localFieldCount, CardView firstCardView, AppCompatTextView handednessTextView, AppCompatTextView handednessTitle, AppCompatImageView imageView, ProgressBar progressBar, CardView secondCardView, AppCompatTextView sensFirstPosition, AppCompatTextView sensFirstTitle, AppCompatTextView sensSecondPosition, AppCompatTextView sensSecondTitle, CardView thirdCardView, AppCompatTextView title, AppCompatTextView tvEmptyText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.firstCardView = firstCardView;
        this.handednessTextView = handednessTextView;
        this.handednessTitle = handednessTitle;
        this.imageView = imageView;
        this.progressBar = progressBar;
        this.secondCardView = secondCardView;
        this.sensFirstPosition = sensFirstPosition;
        this.sensFirstTitle = sensFirstTitle;
        this.sensSecondPosition = sensSecondPosition;
        this.sensSecondTitle = sensSecondTitle;
        this.thirdCardView = thirdCardView;
        this.title = title;
        this.tvEmptyText = tvEmptyText;
    }

    public static FragmentCalibrationBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Passes the default component so that callers need not name one.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentCalibrationBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        // With attachToRoot true, the inflated root is added to root; with false, root only
        // supplies layout parameters.
        return (FragmentCalibrationBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_calibration, root, attachToRoot, component);
    }

    public static FragmentCalibrationBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentCalibrationBinding inflate(LayoutInflater inflater, Object component) {
        // With no parent, the root is neither attached nor given parent layout parameters.
        return (FragmentCalibrationBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_calibration, null, false, component);
    }

    public static FragmentCalibrationBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentCalibrationBinding bind(View view, Object component) {
        // The mapper requires the view's tag to be "layout/fragment_calibration_0", throwing
        // IllegalArgumentException for any other tag and RuntimeException when there is none.
        return (FragmentCalibrationBinding) bind(component, view, R.layout.fragment_calibration);
    }
}
