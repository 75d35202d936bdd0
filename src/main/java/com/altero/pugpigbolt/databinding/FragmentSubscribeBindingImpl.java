/*
 * The concrete binding for fragment_subscribe copies colours and typefaces from a BoltTheme onto
 * the root scroll view, the texts and the two buttons. Views that carry theme expressions are
 * found by their layout tags, and four others are found through the id table. All of them land in
 * one array, which the private constructor splits into fields. setTheme and invalidateAll set bits
 * in mDirtyFlags and request a rebind. executeBindings later takes those bits under the lock,
 * reads every theme value once and pushes them to the views, so all theme changes made between
 * frames are applied together in one pass.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

/**
 * Binds the theme's subscribe colours and fonts.
 */
public class FragmentSubscribeBindingImpl extends FragmentSubscribeBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Only views without binding expressions need an id entry; the themed views reach their
        // slots through their tags. Slot 0 is the root, and the highest slot used is 10, counting
        // the tagged ones.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.subscribe_feature, 4);
        sViewsWithIds.put(R.id.subscribe_toggle, 3);
        sViewsWithIds.put(R.id.subscribed_already, 9);
        sViewsWithIds.put(R.id.subscription_options, 5);
    }
    // views
    @NonNull
    private final android.widget.ScrollView mboundView0;

    public FragmentSubscribeBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 11 covers slots 0 to 10. Slot 10, the cancel button, is the highest.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private FragmentSubscribeBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot order follows the layout: 1 title, 2 subtitle, 6 notes, 7 retry title, 8 retry
        // button, 10 cancel button. A mismatch here would fail the cast or style the wrong view.
        super(bindingComponent, root, 0
            , (com.google.android.material.button.MaterialButton) bindings[10]
            , (android.widget.LinearLayout) bindings[4]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            , (com.google.android.material.button.MaterialButtonToggleGroup) bindings[3]
            , (android.widget.TextView) bindings[9]
            , (com.google.android.material.button.MaterialButton) bindings[8]
            , (android.widget.LinearLayout) bindings[5]
            );
        // Clears the tags that mapBindings used to find the bound views, now that the views are
        // held in fields.
        this.subscribeCancelbutton.setTag(null);
        this.subscribeNotes.setTag(null);
        this.subscribeRetryTitle.setTag(null);
        this.subscribeSubtitle.setTag(null);
        this.subscribeTitle.setTag(null);
        this.subscriptionFetchRetry.setTag(null);
        // The root ScrollView is kept privately because its background is themed, but no public
        // field exposes it.
        this.mboundView0 = (android.widget.ScrollView) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x2 means full rebind and bit 0x1 means the theme changed. Setting only 0x2
                // also replaces the all-ones starting value, so the first pass runs on the 0x3
                // mask like any other.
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
        // Only BR.theme is accepted. Any other id returns false and changes nothing. A value that
        // is not a BoltTheme fails at the cast.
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
        // The field is written before the flag is set, so a rebind that sees the bit also reads
        // the new theme.
        this.mTheme = Theme;
        synchronized(this) {
            // The OR keeps a pending full-rebind bit instead of overwriting it.
            mDirtyFlags |= 0x1L;
        }
        // Observers of BR.theme are told first, and then executeBindings is scheduled to restyle
        // the views.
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
        // The flags are taken and cleared under the lock. A setTheme that arrives later sets them
        // again and is handled by the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The theme is read once into a local, so a concurrent setTheme cannot change it in the
        // middle of the pass.
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;
        // These defaults stay in place when the theme is null: 0 for every colour and null for
        // every typeface.
        int themeSubscribe_background_colour = 0;
        int themeSubscribe_title_colour = 0;
        android.graphics.Typeface themeSubscribe_title_font = null;
        int themeSubscribe_subtitle_colour = 0;
        android.graphics.Typeface themeSubscribe_subtitle_font = null;
        int themeSubscribe_label_colour = 0;
        android.graphics.Typeface themeSubscribe_label_font = null;
        int themeSubscribe_reload_products_button_tint_colour = 0;
        android.graphics.Typeface themeSubscribe_reload_products_button_font = null;
        int themeSubscribe_cancel_button_background_colour = 0;
        int themeSubscribe_cancel_button_border_colour = 0;
        int themeSubscribe_cancel_button_tint_colour = 0;
        android.graphics.Typeface themeSubscribe_cancel_button_font = null;

        // 0x3 matches the theme bit or the full-rebind bit. For example, after setTheme only, the
        // flags are 0x1 and 0x1 & 0x3 = 1, so the theme values are read.
        if ((dirtyFlags & 0x3L) != 0) {
                // With a null theme nothing is read, and the defaults above are applied below as
                // they are.
                if (theme != null) {
                    // read theme.getSubscribe_background_colour()
                    themeSubscribe_background_colour = theme.getSubscribe_background_colour();
                    // read theme.getSubscribe_title_colour()
                    themeSubscribe_title_colour = theme.getSubscribe_title_colour();
                    // read theme.getSubscribe_title_font()
                    themeSubscribe_title_font = theme.getSubscribe_title_font();
                    // read theme.getSubscribe_subtitle_colour()
                    themeSubscribe_subtitle_colour = theme.getSubscribe_subtitle_colour();
                    // read theme.getSubscribe_subtitle_font()
                    themeSubscribe_subtitle_font = theme.getSubscribe_subtitle_font();
                    // read theme.getSubscribe_label_colour()
                    themeSubscribe_label_colour = theme.getSubscribe_label_colour();
                    // read theme.getSubscribe_label_font()
                    themeSubscribe_label_font = theme.getSubscribe_label_font();
                    // read theme.getSubscribe_reload_products_button_tint_colour()
                    themeSubscribe_reload_products_button_tint_colour = theme.getSubscribe_reload_products_button_tint_colour();
                    // read theme.getSubscribe_reload_products_button_font()
                    themeSubscribe_reload_products_button_font = theme.getSubscribe_reload_products_button_font();
                    // read theme.getSubscribe_cancel_button_background_colour()
                    themeSubscribe_cancel_button_background_colour = theme.getSubscribe_cancel_button_background_colour();
                    // read theme.getSubscribe_cancel_button_border_colour()
                    themeSubscribe_cancel_button_border_colour = theme.getSubscribe_cancel_button_border_colour();
                    // read theme.getSubscribe_cancel_button_tint_colour()
                    themeSubscribe_cancel_button_tint_colour = theme.getSubscribe_cancel_button_tint_colour();
                    // read theme.getSubscribe_cancel_button_font()
                    themeSubscribe_cancel_button_font = theme.getSubscribe_cancel_button_font();
                }
        }
        // The same mask applies all the values together; no single property is updated alone.
        if ((dirtyFlags & 0x3L) != 0) {
            // The colour int is turned into a drawable for the root's background. The default 0 is
            // fully transparent in ARGB.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.mboundView0, androidx.databinding.adapters.Converters.convertColorToDrawable(themeSubscribe_background_colour));
            this.subscribeTitle.setTextColor(themeSubscribe_title_colour);
            this.subscribeTitle.setTypeface(themeSubscribe_title_font);
            this.subscribeSubtitle.setTextColor(themeSubscribe_subtitle_colour);
            this.subscribeSubtitle.setTypeface(themeSubscribe_subtitle_font);
            this.subscribeNotes.setTextColor(themeSubscribe_label_colour);
            this.subscribeNotes.setTypeface(themeSubscribe_label_font);
            // The retry title takes the subtitle colour and typeface, not values of its own.
            this.subscribeRetryTitle.setTextColor(themeSubscribe_subtitle_colour);
            this.subscribeRetryTitle.setTypeface(themeSubscribe_subtitle_font);
            this.subscriptionFetchRetry.setTextColor(themeSubscribe_reload_products_button_tint_colour);
            this.subscriptionFetchRetry.setTypeface(themeSubscribe_reload_products_button_font);
            // The cancel button's fill and stroke need ColorStateLists, so the ints are converted.
            // Its text colour comes from the separate tint value.
            this.subscribeCancelbutton.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeSubscribe_cancel_button_background_colour));
            this.subscribeCancelbutton.setStrokeColor(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeSubscribe_cancel_button_border_colour));
            this.subscribeCancelbutton.setTextColor(themeSubscribe_cancel_button_tint_colour);
            this.subscribeCancelbutton.setTypeface(themeSubscribe_cancel_button_font);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
