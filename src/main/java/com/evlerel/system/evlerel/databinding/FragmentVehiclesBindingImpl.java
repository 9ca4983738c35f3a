/*
 * Finds the views of fragment_vehicles once, at construction, and passes them up to
 * FragmentVehiclesBinding. A single dirty bit tells the data-binding runtime whether a rebind is
 * pending. No variables or observable fields are bound, so executeBindings does nothing but clear
 * that bit.
 */
package com.evlerel.system.evlerel.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.evlerel.system.evlerel.R;

public class FragmentVehiclesBindingImpl extends FragmentVehiclesBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        // Gives each id a slot in the array that mapBindings fills while walking the view tree.
        // Slot 0 is reserved for the root, so the ids use slots 1 to 4 and the size passed below
        // is 5.
        sViewsWithIds.put(R.id.progress, 1);
        sViewsWithIds.put(R.id.main_form, 2);
        sViewsWithIds.put(R.id.perm_note, 3);
        sViewsWithIds.put(R.id.recycler_view, 4);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public FragmentVehiclesBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private FragmentVehiclesBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Casts follow the parent's field-name order: mainForm takes slot 2, permNote 3, progress
        // 1 and recyclerView 4.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.ProgressBar) bindings[1]
            , (androidx.recyclerview.widget.RecyclerView) bindings[4]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Slot 0 is the root itself. Its tag is cleared, then setRootTag stores this binding on
        // the root so that a later bind on the same view returns this instance.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only bit 0x1 is used. The field initializer sets all bits, and this call, made
                // at the end of the constructor, narrows the value to 0x1. requestRebind then
                // schedules executeBindings instead of running it now.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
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
            // Returns true for any variableId and stores nothing.
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the bits under the lock makes hasPendingBindings report false until the
            // next invalidateAll.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
