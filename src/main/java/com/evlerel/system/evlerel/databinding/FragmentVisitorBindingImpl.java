/*
 * Maps the views of fragment_visitor into an array once, at construction, and passes all 38 to
 * FragmentVisitorBinding. After that, it tracks only whether a rebind is pending. No variables or
 * observed fields exist, so a rebind clears the pending flag without touching any view.
 * invalidateAll, hasPendingBindings and executeBindings share the dirty flag under the instance
 * lock.
 */
package com.evlerel.system.evlerel.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.evlerel.system.evlerel.R;

public class FragmentVisitorBindingImpl extends FragmentVisitorBinding {

    /**
     * No included layouts, so mapBindings has no nested bindings to create.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        // Each id gets a fixed slot in the Object[] that mapBindings fills while walking the view
        // tree. Slot 0 is reserved for the root, so the 38 ids use slots 1 to 38 and the size
        // passed below is 39. If an id is not found in the tree, its slot stays null.
        sViewsWithIds.put(R.id.progress, 1);
        sViewsWithIds.put(R.id.scroll_view, 2);
        sViewsWithIds.put(R.id.form_layout, 3);
        sViewsWithIds.put(R.id.perm_note, 4);
        sViewsWithIds.put(R.id.main_error, 5);
        sViewsWithIds.put(R.id.vi_ev_name_layout, 6);
        sViewsWithIds.put(R.id.vi_ev_name_input, 7);
        sViewsWithIds.put(R.id.vi_name_field, 8);
        sViewsWithIds.put(R.id.vi_pt_layout, 9);
        sViewsWithIds.put(R.id.vi_pt_field, 10);
        sViewsWithIds.put(R.id.vi_pt_spinner, 11);
        sViewsWithIds.put(R.id.vi_s_d_layout, 12);
        sViewsWithIds.put(R.id.vi_s_d_field, 13);
        sViewsWithIds.put(R.id.vi_e_d_layout, 14);
        sViewsWithIds.put(R.id.vi_e_d_field, 15);
        sViewsWithIds.put(R.id.vi_s_t_layout, 16);
        sViewsWithIds.put(R.id.vi_s_t_field, 17);
        sViewsWithIds.put(R.id.vi_e_t_layout, 18);
        sViewsWithIds.put(R.id.vi_e_t_field, 19);
        sViewsWithIds.put(R.id.vi_days_layout, 20);
        sViewsWithIds.put(R.id.vi_days_label, 21);
        sViewsWithIds.put(R.id.vi_mon, 22);
        sViewsWithIds.put(R.id.vi_tue, 23);
        sViewsWithIds.put(R.id.vi_wed, 24);
        sViewsWithIds.put(R.id.vi_thu, 25);
        sViewsWithIds.put(R.id.vi_fri, 26);
        sViewsWithIds.put(R.id.vi_sat, 27);
        sViewsWithIds.put(R.id.vi_sun, 28);
        sViewsWithIds.put(R.id.vi_plate_input, 29);
        sViewsWithIds.put(R.id.vi_license_input, 30);
        sViewsWithIds.put(R.id.vi_notes_input, 31);
        sViewsWithIds.put(R.id.vi_one_time, 32);
        sViewsWithIds.put(R.id.vi_email_layout, 33);
        sViewsWithIds.put(R.id.vi_email_input, 34);
        sViewsWithIds.put(R.id.notification_layout, 35);
        sViewsWithIds.put(R.id.vi_notification_label, 36);
        sViewsWithIds.put(R.id.notification_layout_m, 37);
        sViewsWithIds.put(R.id.notification_layout_e, 38);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public FragmentVisitorBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The 39 must stay one more than the highest slot in sViewsWithIds, or the array is too
        // small for slot 38.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 39, sIncludes, sViewsWithIds));
    }
    private FragmentVisitorBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the parent's field-name order, not slot order. formLayout takes slot 3
        // and mainError takes slot 5. notificationLayoutE takes slot 38 while notificationLayoutM
        // takes 37, because E sorts before M. Any change to the id map means rechecking every
        // index here.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.TextView) bindings[5]
            , (android.widget.LinearLayout) bindings[35]
            , (android.widget.LinearLayout) bindings[38]
            , (android.widget.LinearLayout) bindings[37]
            , (android.widget.TextView) bindings[4]
            , (android.widget.ProgressBar) bindings[1]
            , (android.widget.ScrollView) bindings[2]
            , (android.widget.TextView) bindings[21]
            , (com.google.android.material.textfield.TextInputLayout) bindings[20]
            , (com.google.android.material.textfield.TextInputEditText) bindings[15]
            , (com.google.android.material.textfield.TextInputLayout) bindings[14]
            , (com.google.android.material.textfield.TextInputEditText) bindings[19]
            , (com.google.android.material.textfield.TextInputLayout) bindings[18]
            , (com.google.android.material.textfield.TextInputEditText) bindings[34]
            , (com.google.android.material.textfield.TextInputLayout) bindings[33]
            , (com.google.android.material.textfield.TextInputEditText) bindings[7]
            , (com.google.android.material.textfield.TextInputLayout) bindings[6]
            , (com.google.android.material.switchmaterial.SwitchMaterial) bindings[26]
            , (com.google.android.material.textfield.TextInputEditText) bindings[30]
            , (com.google.android.material.switchmaterial.SwitchMaterial) bindings[22]
            , (android.widget.AutoCompleteTextView) bindings[8]
            , (com.google.android.material.textfield.TextInputEditText) bindings[31]
            , (android.widget.TextView) bindings[36]
            , (com.google.android.material.switchmaterial.SwitchMaterial) bindings[32]
            , (com.google.android.material.textfield.TextInputEditText) bindings[29]
            , (com.google.android.material.textfield.TextInputEditText) bindings[10]
            , (com.google.android.material.textfield.TextInputLayout) bindings[9]
            , (android.widget.Spinner) bindings[11]
            , (com.google.android.material.textfield.TextInputEditText) bindings[13]
            , (com.google.android.material.textfield.TextInputLayout) bindings[12]
            , (com.google.android.material.textfield.TextInputEditText) bindings[17]
            , (com.google.android.material.textfield.TextInputLayout) bindings[16]
            , (com.google.android.material.switchmaterial.SwitchMaterial) bindings[27]
            , (com.google.android.material.switchmaterial.SwitchMaterial) bindings[28]
            , (com.google.android.material.switchmaterial.SwitchMaterial) bindings[25]
            , (com.google.android.material.switchmaterial.SwitchMaterial) bindings[23]
            , (com.google.android.material.switchmaterial.SwitchMaterial) bindings[24]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Slot 0 is the root. Its tag is cleared, then setRootTag stores this binding on it so
        // that a later bind on the same view finds this instance.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Marks the binding dirty at the end of construction, so the first scheduled pass runs
        // executeBindings once.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // The field initializer sets all bits, and this call narrows the value to 0x1, the
                // only bit in use. requestRebind defers executeBindings to a later pass rather
                // than running it on this call.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // The read is under the same lock as the writes, so a flag set on another thread is seen
        // here.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            // Reports success for any variableId and keeps nothing.
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returning false means no observed change ever triggers a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Resetting to 0 is the whole rebind, because no view expressions depend on the flag.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
