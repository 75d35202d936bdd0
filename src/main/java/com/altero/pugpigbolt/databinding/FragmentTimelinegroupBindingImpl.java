/*
 * Binds the timeline-group layout to a BoltTheme by painting the timelineGroup view's background
 * with the theme's timeline background colour. The constructor locates ten views through
 * mapBindings, passes nine of them to the parent's fields and queues a first bind. setTheme and
 * invalidateAll each set a bit in mDirtyFlags and request a rebind. executeBindings later takes
 * and clears those bits under the object's lock, and it updates the background only when bit 0 or
 * bit 1 was set.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

public class FragmentTimelinegroupBindingImpl extends FragmentTimelinegroupBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Slots 0 and 1 have no ID entry here, and the eight IDs fill slots 2 to 9, so the array
        // that mapBindings builds needs ten entries.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.loading_mask, 2);
        sViewsWithIds.put(R.id.timelinegroup_error, 3);
        sViewsWithIds.put(R.id.toolbar_frame, 4);
        sViewsWithIds.put(R.id.toolbar, 5);
        sViewsWithIds.put(R.id.toolbar_custom_view, 6);
        sViewsWithIds.put(R.id.section_tabbar, 7);
        sViewsWithIds.put(R.id.tabbar, 8);
        sViewsWithIds.put(R.id.viewpager, 9);
    }
    @NonNull
    private final android.widget.FrameLayout mboundView1;

    public FragmentTimelinegroupBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private FragmentTimelinegroupBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.view.View) bindings[2]
            , (com.google.android.material.tabs.TabLayout) bindings[7]
            , (com.google.android.material.tabs.TabLayout) bindings[8]
            , (android.widget.LinearLayout) bindings[0]
            , (android.view.View) bindings[3]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[5]
            , (android.widget.FrameLayout) bindings[6]
            , (android.widget.FrameLayout) bindings[4]
            , (androidx.viewpager2.widget.ViewPager2) bindings[9]
            );
        this.mboundView1 = (android.widget.FrameLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.timelineGroup.setTag(null);
        setRootTag(root);
        // Queues a bind even if no theme is ever supplied; in that case executeBindings uses
        // colour 0.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assignment rather than OR drops a pending theme bit, but bit 1 alone still
                // passes the 0x3 mask in executeBindings.
                mDirtyFlags = 0x2L;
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
        // Only the theme ID belongs to this layout; any other ID returns false and changes
        // nothing, and a value that is not a BoltTheme fails the cast.
        if (BR.theme == variableId) {
            setTheme((com.altero.pugpigbolt.domain.BoltTheme) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setTheme(@Nullable com.altero.pugpigbolt.domain.BoltTheme Theme) {
        this.mTheme = Theme;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.theme);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable field is tracked, since the parent was given a local field count of 0.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reading and zeroing the flags together means that a setTheme arriving mid-pass sets
            // a fresh bit and triggers another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int currentViewModelThemeTimelineBackgroundColour0 = 0;
        com.altero.pugpigbolt.domain.BoltTheme currentViewModelTheme = mTheme;

        if ((dirtyFlags & 0x3L) != 0) {



                // A null theme leaves the colour at 0, which convertColorToDrawable turns into a
                // fully transparent drawable.
                if (currentViewModelTheme != null) {
                    currentViewModelThemeTimelineBackgroundColour0 = currentViewModelTheme.getTimeline_backgroundColour();
                }
        }
        // Example: after one setTheme the flags are 0x1, and 0x1 & 0x3 is 0x1, so the background
        // is replaced; with no bits set, the view is not touched.
        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.timelineGroup, androidx.databinding.adapters.Converters.convertColorToDrawable(currentViewModelThemeTimelineBackgroundColour0));
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
