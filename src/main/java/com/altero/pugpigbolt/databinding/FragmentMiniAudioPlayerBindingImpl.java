/*
 * Themes the mini audio player. It sets the background of the MotionLayout root, the title colour
 * and font, and the two tints of the progress bar. It also sets the skip-behind icon and one icon
 * colour shared by the skip and dismiss buttons. The buffering bar, artwork and play/pause button
 * are located by id only and take no theme values. setTheme sets bit 0x1 and requests a rebind,
 * and invalidateAll sets bit 0x2. When either bit is set, executeBindings reads every theme value
 * in one pass and applies them together.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

/**
 * Binds the theme's mini player colours, font and skip icon.
 */
public class FragmentMiniAudioPlayerBindingImpl extends FragmentMiniAudioPlayerBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // These views have ids but take no theme values: buffering in slot 5, image in slot 1 and
        // play/pause in slot 4. The remaining slots 2, 3, 6 and 7 are filled from binding tags.
        sViewsWithIds.put(R.id.buffering, 5);
        sViewsWithIds.put(R.id.image, 1);
        sViewsWithIds.put(R.id.play_pause, 4);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.motion.widget.MotionLayout mboundView0;

    public FragmentMiniAudioPlayerBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Eight slots: the root plus seven child views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private FragmentMiniAudioPlayerBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The slot order in this call must match the constructor parameters: buffering 5, dismiss
        // 7, image 1, playPause 4, progress 6, skipBehind 3, title 2.
        super(bindingComponent, root, 0
            , (android.widget.ProgressBar) bindings[5]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.ImageView) bindings[1]
            , (com.altero.pugpigaudio.ui.views.AudioPlayPauseButton) bindings[4]
            , (android.widget.ProgressBar) bindings[6]
            , (com.altero.pugpigaudio.ui.views.AudioImageButton) bindings[3]
            , (android.widget.TextView) bindings[2]
            );
        // Views found by tag have their lookup tags removed here; the views found by id are not
        // touched.
        this.dismiss.setTag(null);
        this.progress.setTag(null);
        this.skipBehind.setTag(null);
        this.title.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.motion.widget.MotionLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x2 requests a full rebind and overwrites any pending bits.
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
            // ORs in bit 0x1, so a full rebind that is already pending is not lost.
            mDirtyFlags |= 0x1L;
        }
        // Observers of this binding are told that BR.theme changed before the rebind is requested.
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
        // A single local copy keeps all seven values tied to one theme object.
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;
        int themeMiniplayer_backgroundColor = 0;
        int themeMiniplayer_track_title_textColor = 0;
        android.graphics.Typeface themeMiniplayer_track_title_font = null;
        int themeMiniplayer_progress_indicator_color = 0;
        int themeMiniplayer_progress_indicator_backgroundcolor = 0;
        android.graphics.drawable.Drawable themeMiniplayer_skipbehind_icon = null;
        int themeMiniplayer_iconColor = 0;

        // The 0x3 mask accepts both bits; for example, invalidateAll leaves 0x2, and 0x2 & 0x3 is
        // 2, so a full rebind applies the same values as a theme change.
        if ((dirtyFlags & 0x3L) != 0) {
                if (theme != null) {
                    // read theme.getMiniplayer_backgroundColor()
                    themeMiniplayer_backgroundColor = theme.getMiniplayer_backgroundColor();
                    // read theme.getMiniplayer_track_title_textColor()
                    themeMiniplayer_track_title_textColor = theme.getMiniplayer_track_title_textColor();
                    // read theme.getMiniplayer_track_title_font()
                    themeMiniplayer_track_title_font = theme.getMiniplayer_track_title_font();
                    // read theme.getMiniplayer_progress_indicator_color()
                    themeMiniplayer_progress_indicator_color = theme.getMiniplayer_progress_indicator_color();
                    // read theme.getMiniplayer_progress_indicator_backgroundcolor()
                    themeMiniplayer_progress_indicator_backgroundcolor = theme.getMiniplayer_progress_indicator_backgroundcolor();
                    // read theme.getMiniplayer_skipbehind_icon()
                    themeMiniplayer_skipbehind_icon = theme.getMiniplayer_skipbehind_icon();
                    // read theme.getMiniplayer_iconColor()
                    themeMiniplayer_iconColor = theme.getMiniplayer_iconColor();
                }
                // This runs both when the theme is null and when the theme has no icon, so in
                // either case the skip button falls back to skip_behind_15.
                if (themeMiniplayer_skipbehind_icon == null) {
                    // Loading through skipBehind's context resolves the drawable with that view's
                    // resources and theme.
                    themeMiniplayer_skipbehind_icon = androidx.appcompat.content.res.AppCompatResources.getDrawable(skipBehind.getContext(), R.drawable.skip_behind_15);
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // With a null theme every colour is 0, so the background, title text and both progress
            // tints become transparent.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.mboundView0, androidx.databinding.adapters.Converters.convertColorToDrawable(themeMiniplayer_backgroundColor));
            this.title.setTextColor(themeMiniplayer_track_title_textColor);
            this.title.setTypeface(themeMiniplayer_track_title_font);
            // Each tint is a single-colour ColorStateList, so every view state shows the same
            // colour.
            this.progress.setProgressTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeMiniplayer_progress_indicator_color));
            this.progress.setProgressBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeMiniplayer_progress_indicator_backgroundcolor));
            // The icon, whether from the theme or the fallback, replaces the skip button's image
            // on every rebind.
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.skipBehind, themeMiniplayer_skipbehind_icon);
            // The same icon colour is set as the colour filter on both skip and dismiss, so the
            // two always share one tint.
            this.skipBehind.setColorFilter(themeMiniplayer_iconColor);
            this.dismiss.setColorFilter(themeMiniplayer_iconColor);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
