/*
 * Implements the onboarding page binding by finding its views once, at construction, and doing no
 * further work when bindings run. The public constructor has mapBindings walk the root tree and
 * collect views into a nine-slot array, using sViewsWithIds to give each id its slot. The private
 * constructor casts each slot to its field type. The layout declares no variables, so the rebind
 * cycle started by invalidateAll only clears the dirty flag.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.R;

/**
 * Binding for an onboarding page; it has no variables.
 */
public class ViewOnboardingBindingImpl extends ViewOnboardingBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Each id's number is the index its view takes in the bindings array. Slot 0 is the root
        // container, which is not in this map.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.onboarding_actionbutton, 7);
        sViewsWithIds.put(R.id.onboarding_background_image, 1);
        sViewsWithIds.put(R.id.onboarding_body, 4);
        sViewsWithIds.put(R.id.onboarding_image, 2);
        sViewsWithIds.put(R.id.onboarding_nextbutton, 6);
        sViewsWithIds.put(R.id.onboarding_skipbutton, 8);
        sViewsWithIds.put(R.id.onboarding_title, 3);
        sViewsWithIds.put(R.id.option_container, 5);
    }

    public ViewOnboardingBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Nine slots cover the root and the eight ids mapped above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private ViewOnboardingBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (com.google.android.material.button.MaterialButton) bindings[7]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[4]
            , (android.widget.FrameLayout) bindings[0]
            , (android.widget.ImageView) bindings[2]
            , (com.google.android.material.button.MaterialButton) bindings[6]
            , (com.google.android.material.button.MaterialButton) bindings[8]
            , (android.widget.TextView) bindings[3]
            , (android.widget.LinearLayout) bindings[5]
            );
        // Clears the root container's tag after mapping, so app code that reads the tag finds
        // null.
        this.onboardingContainer.setTag(null);
        // Stores this binding on the root view, so a later lookup from that view returns this
        // instance.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0 is the only flag and stands for the whole layout, since there are no
                // variables to track separately.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True from invalidateAll until the next executeBindings. The initial all-ones value
            // also reads as pending.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // This layout has no variable ids, so every id is reported as not handled.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are bound (the local field count passed up is 0), so no change
        // triggers a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Flags are read and cleared under the lock so that a concurrent invalidateAll is not
            // lost; nothing is bound with them because the layout has no expressions.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
