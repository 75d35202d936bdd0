/*
 * Applies a BoltTheme to the custom settings screen: every button gets the sign-in button
 * background and text colours, and the toolbar gets the settings toolbar background and title
 * colours. setTheme stores the theme, sets dirty bit 0x1 and requests a rebind, while
 * invalidateAll resets the flags to 0x2. executeBindings takes and clears the flags under the
 * lock, reads the four theme colours once and writes them to nine buttons and the toolbar. The
 * admin code input, mode switch, log level field and push identifier button are located but never
 * themed.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

/**
 * Binds the theme's settings toolbar colours and sign-in button colours onto the custom settings screen.
 */
public class FragmentCustomSettingsBindingImpl extends FragmentCustomSettingsBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // These four views carry no binding expression, so mapBindings finds them by id and puts
        // them in slots 11 to 14 of the bindings array.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.admin_code_input, 11);
        sViewsWithIds.put(R.id.configuration_mode, 12);
        sViewsWithIds.put(R.id.log_level, 14);
        sViewsWithIds.put(R.id.push_identifier_button, 13);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public FragmentCustomSettingsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The array has 15 slots: 0 is the root LinearLayout, 1 to 10 are the themed views, and 11
        // to 14 are the id-only views listed above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
    }
    private FragmentCustomSettingsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The casts follow the superclass parameter order, not slot order; for example, the
        // EditText in slot 11 is the third argument and the toolbar in slot 1 is the last. The
        // leading 0 means no fields are observed.
        super(bindingComponent, root, 0
            , (com.google.android.material.button.MaterialButton) bindings[6]
            , (com.google.android.material.button.MaterialButton) bindings[7]
            , (android.widget.EditText) bindings[11]
            , (com.google.android.material.button.MaterialButton) bindings[3]
            , (com.google.android.material.button.MaterialButton) bindings[8]
            , (com.google.android.material.switchmaterial.SwitchMaterial) bindings[12]
            , (com.google.android.material.button.MaterialButton) bindings[10]
            , (com.google.android.material.button.MaterialButton) bindings[9]
            , (com.google.android.material.button.MaterialButton) bindings[2]
            , (com.google.android.material.button.MaterialButton) bindings[5]
            , (com.google.android.material.textfield.TextInputLayout) bindings[14]
            , (com.google.android.material.button.MaterialButton) bindings[13]
            , (com.google.android.material.button.MaterialButton) bindings[4]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[1]
            );
        // Only the views found by tag have their tags cleared; the four views found by id are left
        // as they are.
        this.adDebugModeButton.setTag(null);
        this.adShowcaseButton.setTag(null);
        this.clearCache.setTag(null);
        this.clearVoucherCodes.setTag(null);
        this.consentResetButton.setTag(null);
        this.consentShowcaseButton.setTag(null);
        this.forceBackgroundDownload.setTag(null);
        this.forceCrash.setTag(null);
        this.testNotification.setTag(null);
        this.toolbar.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Ensures the first pass runs, applying the theme colours, or zeros if no theme is ever
        // set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 replaces any pending bits, and on its own it makes executeBindings rewrite
                // every themed view.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, whether from setTheme or invalidateAll, means a pass is still due.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Only BR.theme is accepted; other ids return false and leave the state unchanged.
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
        // The field is assigned before flagging so the scheduled pass reads the new theme; null is
        // allowed.
        this.mTheme = Theme;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.theme);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so nothing inside the theme object triggers a
        // rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Taking and clearing the flags under one lock means a concurrent setTheme is kept for the
        // next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;
        // Every view receives zero if the theme is null, and as an ARGB colour int 0 is fully
        // transparent.
        int themeSign_in_sign_in_button_background_colour = 0;
        int themeSign_in_sign_in_button_text_colour = 0;
        int themeSettings_toolbar_backgroundColour = 0;
        int themeSettings_toolbar_tintColour = 0;

        // Either the theme bit 0x1 or the all bit 0x2 passes the 0x3 mask. For example, flags of
        // 0x1 after setTheme give 0x1 & 0x3 = 1, so the four getters run.
        if ((dirtyFlags & 0x3L) != 0) {
                if (theme != null) {
                    // read theme.getSign_in_sign_in_button_background_colour()
                    themeSign_in_sign_in_button_background_colour = theme.getSign_in_sign_in_button_background_colour();
                    // read theme.getSign_in_sign_in_button_text_colour()
                    themeSign_in_sign_in_button_text_colour = theme.getSign_in_sign_in_button_text_colour();
                    // read theme.getSettings_toolbar_backgroundColour()
                    themeSettings_toolbar_backgroundColour = theme.getSettings_toolbar_backgroundColour();
                    // read theme.getSettings_toolbar_tintColour()
                    themeSettings_toolbar_tintColour = theme.getSettings_toolbar_tintColour();
                }
        }
        // Each button gets a ColorStateList built from the same colour, so all nine buttons share
        // the sign-in look. The toolbar background goes through a ColorDrawable, and its title
        // uses the tint colour.
        if ((dirtyFlags & 0x3L) != 0) {
            this.adDebugModeButton.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeSign_in_sign_in_button_background_colour));
            this.adDebugModeButton.setTextColor(themeSign_in_sign_in_button_text_colour);
            this.adShowcaseButton.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeSign_in_sign_in_button_background_colour));
            this.adShowcaseButton.setTextColor(themeSign_in_sign_in_button_text_colour);
            this.clearCache.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeSign_in_sign_in_button_background_colour));
            this.clearCache.setTextColor(themeSign_in_sign_in_button_text_colour);
            this.clearVoucherCodes.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeSign_in_sign_in_button_background_colour));
            this.clearVoucherCodes.setTextColor(themeSign_in_sign_in_button_text_colour);
            this.consentResetButton.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeSign_in_sign_in_button_background_colour));
            this.consentResetButton.setTextColor(themeSign_in_sign_in_button_text_colour);
            this.consentShowcaseButton.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeSign_in_sign_in_button_background_colour));
            this.consentShowcaseButton.setTextColor(themeSign_in_sign_in_button_text_colour);
            this.forceBackgroundDownload.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeSign_in_sign_in_button_background_colour));
            this.forceBackgroundDownload.setTextColor(themeSign_in_sign_in_button_text_colour);
            this.forceCrash.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeSign_in_sign_in_button_background_colour));
            this.forceCrash.setTextColor(themeSign_in_sign_in_button_text_colour);
            this.testNotification.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeSign_in_sign_in_button_background_colour));
            this.testNotification.setTextColor(themeSign_in_sign_in_button_text_colour);
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.toolbar, androidx.databinding.adapters.Converters.convertColorToDrawable(themeSettings_toolbar_backgroundColour));
            this.toolbar.setTitleTextColor(themeSettings_toolbar_tintColour);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
