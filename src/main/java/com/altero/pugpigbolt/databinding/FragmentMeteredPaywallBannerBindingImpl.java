/*
 * Styles the paywall banner from the theme: the root's background colour, plus the text colour and
 * typeface of both the description and the button. No id map is used, so every view is located by
 * its binding tag. setTheme sets bit 0x1, notifies observers and requests a rebind; invalidateAll
 * sets bit 0x2. When either bit is set, executeBindings reads all five theme values once and
 * applies them together.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.BR;

/**
 * Binds the theme's paywall banner colours and fonts.
 */
public class FragmentMeteredPaywallBannerBindingImpl extends FragmentMeteredPaywallBannerBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // There is no id lookup: the root, description and button are found by binding tags and
        // placed in slots 0, 1 and 2.
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public FragmentMeteredPaywallBannerBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private FragmentMeteredPaywallBannerBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passes 0 observed fields, so changes inside the theme object are not watched; only a new
        // setTheme call or invalidateAll restyles the banner.
        super(bindingComponent, root, 0
            , (com.google.android.material.button.MaterialButton) bindings[2]
            , (android.widget.TextView) bindings[1]
            );
        // Clears each lookup tag once the view is stored in its field.
        this.cta.setTag(null);
        this.description.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Schedules the first bind, so the banner is styled (or gets the null-theme defaults)
        // without any setTheme call.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x2 asks for a full rebind and replaces any bits already set.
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
            // Bit 0x1 marks a theme change; it is ORed in so that a full-rebind bit already
            // pending is kept.
            mDirtyFlags |= 0x1L;
        }
        // Notifies this binding's listeners of BR.theme before the rebind is requested.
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
        // Reads the field once, so all five values come from the same theme even if setTheme runs
        // meanwhile.
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;
        int themePaywall_banner_background_colour = 0;
        int themePaywall_banner_description_text_colour = 0;
        android.graphics.Typeface themePaywall_banner_description_font = null;
        int themePaywall_banner_cta_text_colour = 0;
        android.graphics.Typeface themePaywall_banner_cta_font = null;

        // Either bit passes the 0x3 mask; for example, invalidateAll leaves 0x2, and 0x2 & 0x3 is
        // 2, so a full rebind applies the same values as a theme change.
        if ((dirtyFlags & 0x3L) != 0) {
                // With a null theme, the colours stay 0 (transparent in ARGB) and the typefaces
                // stay null.
                if (theme != null) {
                    // read theme.getPaywall_banner_background_colour()
                    themePaywall_banner_background_colour = theme.getPaywall_banner_background_colour();
                    // read theme.getPaywall_banner_description_text_colour()
                    themePaywall_banner_description_text_colour = theme.getPaywall_banner_description_text_colour();
                    // read theme.getPaywall_banner_description_font()
                    themePaywall_banner_description_font = theme.getPaywall_banner_description_font();
                    // read theme.getPaywall_banner_cta_text_colour()
                    themePaywall_banner_cta_text_colour = theme.getPaywall_banner_cta_text_colour();
                    // read theme.getPaywall_banner_cta_font()
                    themePaywall_banner_cta_font = theme.getPaywall_banner_cta_font();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // Converts the colour int to a ColorDrawable, which replaces the root's layout
            // background.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.mboundView0, androidx.databinding.adapters.Converters.convertColorToDrawable(themePaywall_banner_background_colour));
            // Colour and typeface are both set on every pass, so a theme that changes only one of
            // them still refreshes both.
            this.description.setTextColor(themePaywall_banner_description_text_colour);
            this.description.setTypeface(themePaywall_banner_description_font);
            this.cta.setTextColor(themePaywall_banner_cta_text_colour);
            this.cta.setTypeface(themePaywall_banner_cta_font);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
