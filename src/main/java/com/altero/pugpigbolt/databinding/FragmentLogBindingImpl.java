/*
 * Applies two theme colours to the log screen: the page background to the root layout and the
 * toolbar background to the toolbar. setTheme records the theme, sets a dirty bit, notifies
 * observers and asks for a rebind. executeBindings later takes the bits, reads both colours and
 * sets them as solid backgrounds. No fields are observed, so work is triggered only by setTheme or
 * invalidateAll.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

/**
 * Binds the theme's settings colours onto the log screen.
 */
public class FragmentLogBindingImpl extends FragmentLogBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Only the WebView is found by id, in slot 2; the root and the toolbar carry binding tags
        // and fill slots 0 and 1.
        sViewsWithIds.put(R.id.log_text, 2);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public FragmentLogBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private FragmentLogBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passes 0 observed fields, so onFieldChange never has anything to handle.
        super(bindingComponent, root, 0
            , (android.webkit.WebView) bindings[2]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[1]
            );
        // Removes the lookup tag now that the toolbar is held in a field.
        this.toolbar.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Schedules the first bind, so both backgrounds are set even if setTheme is never called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x2 means rebind everything; bit 0x1 is kept for theme changes.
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
        synchronized(this) {
            // Bit 0x1 marks the theme as changed; a null theme is accepted and still triggers a
            // rebind.
            mDirtyFlags |= 0x1L;
        }
        // Tells listeners on this binding that the theme property changed before the views are
        // updated.
        notifyPropertyChanged(BR.theme);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Reads the field into a local once, so both colours come from the same theme object.
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;
        int themeSettings_backgroundColour = 0;
        int themeSettings_toolbar_backgroundColour = 0;

        // Mask 0x3 covers both the theme bit and the full-rebind bit, so either one causes the
        // colours to be read. For example, after setTheme alone the flags are 0x1, and 0x1 & 0x3
        // is 1.
        if ((dirtyFlags & 0x3L) != 0) {
                // With a null theme, both colours stay 0, which is fully transparent in ARGB.
                if (theme != null) {
                    // read theme.getSettings_backgroundColour()
                    themeSettings_backgroundColour = theme.getSettings_backgroundColour();
                    // read theme.getSettings_toolbar_backgroundColour()
                    themeSettings_toolbar_backgroundColour = theme.getSettings_toolbar_backgroundColour();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // Each colour is wrapped in a ColorDrawable and replaces whatever background the
            // layout set.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.mboundView0, androidx.databinding.adapters.Converters.convertColorToDrawable(themeSettings_backgroundColour));
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.toolbar, androidx.databinding.adapters.Converters.convertColorToDrawable(themeSettings_toolbar_backgroundColour));
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
