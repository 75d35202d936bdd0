/*
 * Concrete binding for the custom settings layout: it resolves the layout's views into a
 * twelve-slot array, hands them to the abstract binding's fields, and repaints the themed views
 * when the theme changes. setTheme and invalidateAll set bits in a shared dirty mask under the
 * instance lock and then request a rebind. executeBindings later takes and clears that mask. If
 * either bit is set, it reads four colours from the theme and applies them to five buttons and the
 * toolbar. Only the theme variable is bindable, and no observable fields are tracked.
 */
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

public class ActivityCustomSettingsBindingImpl extends ActivityCustomSettingsBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slots 7 to 11 hold views found only by id; they get field references but no theme
        // bindings. Slots 0 to 6 are found through the view tags cleared in the constructor.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.admin_code_input, 7);
        sViewsWithIds.put(R.id.configuration_mode, 8);
        sViewsWithIds.put(R.id.push_identifier_button, 9);
        sViewsWithIds.put(R.id.log_level, 10);
        sViewsWithIds.put(R.id.mini_audio_player, 11);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ActivityCustomSettingsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 12 is the slot count: slot 0 is the root LinearLayout, slots 1 to 6 are the toolbar and
        // the five themed buttons, and slots 7 to 11 are the id-only views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private ActivityCustomSettingsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot indices here must match the layout's tag order and sViewsWithIds; for example, slot
        // 6 becomes adDebugModeButton and slot 1 becomes the toolbar. The 0 passed as the field
        // count means no observable fields are tracked.
        super(bindingComponent, root, 0
            , (com.google.android.material.button.MaterialButton) bindings[6]
            , (android.widget.EditText) bindings[7]
            , (com.google.android.material.button.MaterialButton) bindings[3]
            , (com.google.android.material.switchmaterial.SwitchMaterial) bindings[8]
            , (com.google.android.material.button.MaterialButton) bindings[2]
            , (com.google.android.material.button.MaterialButton) bindings[5]
            , (com.google.android.material.textfield.TextInputLayout) bindings[10]
            , (android.widget.FrameLayout) bindings[11]
            , (com.google.android.material.button.MaterialButton) bindings[9]
            , (com.google.android.material.button.MaterialButton) bindings[4]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[1]
            );
        // The tags used to locate the bound views are cleared once the references are held.
        this.adDebugModeButton.setTag(null);
        this.clearCache.setTag(null);
        this.forceBackgroundDownload.setTag(null);
        this.forceCrash.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.testNotification.setTag(null);
        this.toolbar.setTag(null);
        // Stores this binding on the root view so that a later bind call on the same view can find
        // it.
        setRootTag(root);
        // Forces a first binding pass, so the themed colours are applied even before setTheme is
        // called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns the mask rather than OR-ing it. The all-ones starting value therefore
                // becomes 0x2, the invalidate bit, once the constructor calls this.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, whether theme or invalidate, means executeBindings has work to do.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only the theme variable is recognised. Any other id returns false and its value is
        // ignored.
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
            // Sets bit 0x1 to mark the theme as changed. It is OR-ed in, so a pending invalidate
            // bit is kept.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.theme);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so there is never a field change to react to.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The mask is copied and cleared under the lock. A setTheme arriving while the views are
        // being updated therefore sets a fresh bit and triggers another pass instead of being
        // lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;
        int theme_sign_in_sign_in_button_text_colour = 0;
        int theme_settings_toolbar_tintColour = 0;
        int theme_sign_in_sign_in_button_background_colour = 0;
        int theme_settings_toolbar_backgroundColour = 0;

        // 0x3 covers both the theme bit and the invalidate bit. With a null theme every colour
        // stays 0, which as an ARGB value is fully transparent. The buttons then get transparent
        // text and tint, and the toolbar gets a transparent background.
        if ((dirtyFlags & 0x3L) != 0) {



                if (theme != null) {
                    // read theme.sign_in_sign_in_button_text_colour
                    theme_sign_in_sign_in_button_text_colour = theme.getSign_in_sign_in_button_text_colour();
                    // read theme.settings_toolbar_tintColour
                    theme_settings_toolbar_tintColour = theme.getSettings_toolbar_tintColour();
                    // read theme.sign_in_sign_in_button_background_colour
                    theme_sign_in_sign_in_button_background_colour = theme.getSign_in_sign_in_button_background_colour();
                    // read theme.settings_toolbar_backgroundColour
                    theme_settings_toolbar_backgroundColour = theme.getSettings_toolbar_backgroundColour();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // api target 21

            if (getBuildSdkInt() >= 21) {
                this.adDebugModeButton.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(theme_sign_in_sign_in_button_background_colour));
                this.clearCache.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(theme_sign_in_sign_in_button_background_colour));
                this.forceBackgroundDownload.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(theme_sign_in_sign_in_button_background_colour));
                this.forceCrash.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(theme_sign_in_sign_in_button_background_colour));
                this.testNotification.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(theme_sign_in_sign_in_button_background_colour));
            }
            // All five settings buttons take the theme's sign-in button text colour, as they take
            // its sign-in background colour above.
            this.adDebugModeButton.setTextColor(theme_sign_in_sign_in_button_text_colour);
            this.clearCache.setTextColor(theme_sign_in_sign_in_button_text_colour);
            this.forceBackgroundDownload.setTextColor(theme_sign_in_sign_in_button_text_colour);
            this.forceCrash.setTextColor(theme_sign_in_sign_in_button_text_colour);
            this.testNotification.setTextColor(theme_sign_in_sign_in_button_text_colour);
            // The toolbar background comes from a colour converted to a drawable. Its title takes
            // the toolbar tint colour.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.toolbar, androidx.databinding.adapters.Converters.convertColorToDrawable(theme_settings_toolbar_backgroundColour));
            this.toolbar.setTitleTextColor(theme_settings_toolbar_tintColour);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
