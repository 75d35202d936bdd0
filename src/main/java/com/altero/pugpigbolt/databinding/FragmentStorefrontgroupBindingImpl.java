/*
 * The concrete binding for fragment_storefrontgroup finds its seven views once and then has
 * nothing left to bind. The public constructor walks the root with mapBindings, using the
 * id-to-slot table from the static block, and the private constructor casts each slot to its field
 * type. The dirty flag and the synchronized invalidate, pending and execute methods keep the usual
 * rebind cycle working, even though executeBindings only clears the flag.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.R;

/**
 * Binding for the storefront group; it has no variables.
 */
public class FragmentStorefrontgroupBindingImpl extends FragmentStorefrontgroupBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Each view id maps to a fixed slot in the array that mapBindings fills, and slot 0 is
        // kept for the root. Slots 1 to 6 plus the root give the seven entries the constructor
        // asks for.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.loading_mask, 5);
        sViewsWithIds.put(R.id.storefrontgroup_error, 6);
        sViewsWithIds.put(R.id.tabbar, 3);
        sViewsWithIds.put(R.id.toolbar, 1);
        sViewsWithIds.put(R.id.toolbar_custom_view, 2);
        sViewsWithIds.put(R.id.viewpager, 4);
    }

    public FragmentStorefrontgroupBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The count 7 must be larger than the highest slot in sViewsWithIds, or that slot would
        // fall outside the array.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private FragmentStorefrontgroupBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each cast slot must match the id table. storefrontGroup takes slot 0, so it is the root
        // view itself. The 0 means there are no observable fields to listen to.
        super(bindingComponent, root, 0
            , (android.view.View) bindings[5]
            , (android.widget.LinearLayout) bindings[0]
            , (android.view.View) bindings[6]
            , (com.google.android.material.tabs.TabLayout) bindings[3]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[1]
            , (android.widget.FrameLayout) bindings[2]
            , (androidx.viewpager2.widget.ViewPager2) bindings[4]
            );
        // setRootTag records this binding on the root view.
        this.storefrontGroup.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // The only bit, 0x1, stands for a full rebind. While it is set, hasPendingBindings
                // returns true until executeBindings runs.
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
        // No variables are declared, so every id is refused with false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are copied and cleared under the lock, so an invalidateAll that arrives
        // afterwards sets them again instead of being lost. No view is updated.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
