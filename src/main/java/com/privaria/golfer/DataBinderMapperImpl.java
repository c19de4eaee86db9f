/*
 * Maps this app's six data-bound layouts to their generated binding classes, and translates
 * between layout tags, layout resource ids and variable ids. A layout resource id is first turned
 * into a small local constant through INTERNAL_LAYOUT_ID_LOOKUP. The view's tag is then checked
 * against the expected "layout/<name>_0" string before the matching BindingImpl is built.
 * getLayoutId runs the reverse path, from tag to resource id, through InnerLayoutIdLookup, and
 * convertBrIdToString reads InnerBrLookup. collectDependencies adds the base adapters mapper so
 * that its bindings are resolved alongside these.
 */
package com.privaria.golfer;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.privaria.golfer.databinding.EditEmailFragmentBindingImpl;
import com.privaria.golfer.databinding.FragmentCalibrationBindingImpl;
import com.privaria.golfer.databinding.FragmentChangePasswordBindingImpl;
import com.privaria.golfer.databinding.FragmentCreateAccBindingImpl;
import com.privaria.golfer.databinding.FragmentSensorListBindingImpl;
import com.privaria.golfer.databinding.MyAccountFragmentBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Local layout numbers start at 1 because the lookup reports 0 for a layout it does not know,
     * so 0 must stay free to mean not data-bound.
     */
    private static final int LAYOUT_EDITEMAILFRAGMENT = 1;
    private static final int LAYOUT_FRAGMENTCALIBRATION = 2;
    private static final int LAYOUT_FRAGMENTCHANGEPASSWORD = 3;
    private static final int LAYOUT_FRAGMENTCREATEACC = 4;
    private static final int LAYOUT_FRAGMENTSENSORLIST = 5;
    private static final int LAYOUT_MYACCOUNTFRAGMENT = 6;
    /**
     * Keyed by layout resource id and valued by the LAYOUT_ constants above; it is filled once in
     * the static block.
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(6);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.edit_email_fragment, LAYOUT_EDITEMAILFRAGMENT);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_calibration, LAYOUT_FRAGMENTCALIBRATION);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_change_password, LAYOUT_FRAGMENTCHANGEPASSWORD);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_create_acc, LAYOUT_FRAGMENTCREATEACC);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_sensor_list, LAYOUT_FRAGMENTSENSORLIST);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.my_account_fragment, LAYOUT_MYACCOUNTFRAGMENT);
    }

    @Override // androidx.databinding.DataBinderMapper
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // SparseIntArray.get returns 0 for a missing key, so a layout outside the six yields 0 and
        // falls through to return null.
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            Object tag = view.getTag();
            // A view with no tag at all is treated as an error here rather than giving a null
            // result.
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            // Each case demands the exact tag for its layout; for example, the
            // fragment_calibration layout id maps to 2, and its root must be tagged
            // "layout/fragment_calibration_0" or an IllegalArgumentException reports the tag it
            // received.
            switch (localizedLayoutId) {
                case LAYOUT_EDITEMAILFRAGMENT:
                    if ("layout/edit_email_fragment_0".equals(tag)) {
                        return new EditEmailFragmentBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for edit_email_fragment is invalid. Received: " + tag);
                case LAYOUT_FRAGMENTCALIBRATION:
                    if ("layout/fragment_calibration_0".equals(tag)) {
                        return new FragmentCalibrationBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_calibration is invalid. Received: " + tag);
                case LAYOUT_FRAGMENTCHANGEPASSWORD:
                    if ("layout/fragment_change_password_0".equals(tag)) {
                        return new FragmentChangePasswordBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_change_password is invalid. Received: " + tag);
                case LAYOUT_FRAGMENTCREATEACC:
                    if ("layout/fragment_create_acc_0".equals(tag)) {
                        return new FragmentCreateAccBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_create_acc is invalid. Received: " + tag);
                case LAYOUT_FRAGMENTSENSORLIST:
                    if ("layout/fragment_sensor_list_0".equals(tag)) {
                        return new FragmentSensorListBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_sensor_list is invalid. Received: " + tag);
                case LAYOUT_MYACCOUNTFRAGMENT:
                    if ("layout/my_account_fragment_0".equals(tag)) {
                        return new MyAccountFragmentBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for my_account_fragment is invalid. Received: " + tag);
            }
        }
        // Reached only for layouts this mapper does not own.
        return null;
    }

    @Override // androidx.databinding.DataBinderMapper
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Null or empty arrays and unknown layouts give null without inspecting any view.
        if (views == null || views.length == 0 || INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) <= 0) {
            return null;
        }
        // Only the first view's tag is checked; when that tag is present the method still returns
        // null for every layout.
        if (views[0].getTag() == null) {
            throw new RuntimeException("view must have a tag");
        }
        return null;
    }

    @Override // androidx.databinding.DataBinderMapper
    public int getLayoutId(String tag) {
        Integer tmpVal;
        // Null and unknown tags both give 0; the assignment inside the condition does the map
        // lookup only when the tag is non-null.
        if (tag == null || (tmpVal = InnerLayoutIdLookup.sKeys.get(tag)) == null) {
            return 0;
        }
        return tmpVal.intValue();
    }

    @Override // androidx.databinding.DataBinderMapper
    public String convertBrIdToString(int localId) {
        // Returns the variable name for a BR id, or null for an id not in InnerBrLookup; for
        // example, 1 gives "viewModel".
        return InnerBrLookup.sKeys.get(localId);
    }

    @Override // androidx.databinding.DataBinderMapper
    public List<DataBinderMapper> collectDependencies() {
        // Capacity 1 matches the single dependency added below.
        ArrayList<DataBinderMapper> result = new ArrayList<>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    /**
     * Holder class, so the BR name table is built on the first use of convertBrIdToString rather
     * than when the mapper class loads.
     */
    private static class InnerBrLookup {
        static final SparseArray<String> sKeys = new SparseArray<>(2);

        static {
            sKeys.put(BR._all, "_all");
            sKeys.put(BR.viewModel, "viewModel");
        }
    }

    /**
     * Reverse of INTERNAL_LAYOUT_ID_LOOKUP, keyed by the full tag string; its keys must match the
     * tag strings tested in getDataBinder, or getLayoutId and binding will disagree.
     */
    private static class InnerLayoutIdLookup {
        static final HashMap<String, Integer> sKeys = new HashMap<>(6);

        static {
            sKeys.put("layout/edit_email_fragment_0", R.layout.edit_email_fragment);
            sKeys.put("layout/fragment_calibration_0", R.layout.fragment_calibration);
            sKeys.put("layout/fragment_change_password_0", R.layout.fragment_change_password);
            sKeys.put("layout/fragment_create_acc_0", R.layout.fragment_create_acc);
            sKeys.put("layout/fragment_sensor_list_0", R.layout.fragment_sensor_list);
            sKeys.put("layout/my_account_fragment_0", R.layout.my_account_fragment);
        }
    }
}
