/*
 * Wires the feed chooser layout. The constructor collects the root frame, the toolbar and the
 * included onboarding binding from one pass over the view tree, then schedules a first bind. A
 * rebind does no view work of its own: executeBindings clears the dirty bits and passes the
 * pending work to the onboarding binding. hasPendingBindings reports pending work in either
 * binding.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

/**
 * Binding for the timeline set chooser; the fragment themes the views itself, so the theme is only stored.
 */
public class FragmentFeedSelectBindingImpl extends FragmentFeedSelectBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Sets up three slots for mapBindings; slot 0 is the root, and the view_onboarding it
        // includes is placed in slot 2 as a binding of its own.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(3);
        sIncludes.setIncludes(0,
            new String[] {"view_onboarding"},
            new int[] {2},
            new int[] {R.layout.view_onboarding});
        sViewsWithIds = new android.util.SparseIntArray();
        // The toolbar is found by its id and placed in slot 1, which is the slot the constructor
        // casts to MaterialToolbar.
        sViewsWithIds.put(R.id.toolbar, 1);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;

    public FragmentFeedSelectBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private FragmentFeedSelectBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 1 gives onFieldChange one observed slot, with id 0.
        super(bindingComponent, root, 1
            , (ViewOnboardingBinding) bindings[2]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[1]
            );
        // Registers onboarding as a child binding so that its bindings are run and tracked
        // together with this one.
        setContainedBinding(this.onboarding);
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        // Tags the root with this binding so that a later bind on the same view finds it.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x4 stands for a full rebind; it replaces any earlier bits rather than
                // adding to them.
                mDirtyFlags = 0x4L;
        }
        // The included binding is invalidated as well, so a full refresh also reaches the
        // onboarding views.
        onboarding.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (onboarding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Returns false for any id other than BR.theme, which tells the caller that the variable
        // does not belong to this layout.
        boolean variableSet = true;
        if (BR.theme == variableId) {
            setTheme((com.altero.pugpigbolt.domain.BoltTheme) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setTheme(@Nullable com.altero.pugpigbolt.domain.BoltTheme Theme) {
        this.mTheme = Theme;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                if (fieldId == BR._all) {
                    synchronized(this) {
                            // A whole-object change on observed slot 0 sets bit 0x1 and returns
                            // true; a change to a single field id leaves the flags alone and
                            // returns false.
                            mDirtyFlags |= 0x1L;
                    }
                    return true;
                }
                return false;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reads and clears the bits under the lock, so a change that arrives during binding
            // sets a fresh bit and leads to another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        executeBindingsOn(onboarding);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
