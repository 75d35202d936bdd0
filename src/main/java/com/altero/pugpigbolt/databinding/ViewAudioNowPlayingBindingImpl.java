/*
 * Styles the now-playing header from its BoltTheme. setTheme or invalidateAll marks a dirty bit
 * and schedules a rebind. executeBindings then takes and clears the bits under a lock and reads
 * each header value from the theme once. It applies colour, font and pixel size to the track
 * title, subtitle and link, colour and font only to the heading, and an image to the artwork view.
 * With no theme, the numeric values stay at zero and the artwork falls back to a built-in
 * drawable.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

/**
 * Binds the theme's now-playing header colours, fonts, sizes and default artwork.
 */
public class ViewAudioNowPlayingBindingImpl extends ViewAudioNowPlayingBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Null because no view is looked up by id; all five views get their tags cleared in the
        // constructor instead.
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ViewAudioNowPlayingBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Six slots: index 0 is the root LinearLayout, and 1 to 5 are the image and the four text
        // views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ViewAudioNowPlayingBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot order differs from field order: slot 3 is trackTitle and slot 4 is trackSubtitle,
        // so the arguments are passed to match.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[5]
            );
        this.image.setTag(null);
        this.nowPlayingTitle.setTag(null);
        this.trackSubtitle.setTag(null);
        this.trackTitle.setTag(null);
        // Clearing the tags leaves each view's tag free for other code once mapping is done.
        this.trackUrl.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Schedules the first bind so the header is styled even before any theme is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces rather than ORs the bits. A pending 0x1 from setTheme is overwritten by
                // 0x2, which still passes the 0x3 test in executeBindings.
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
        // Only the theme id is handled. Other ids return false, and a value that is not a theme
        // under that id fails the cast.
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
        // The field is written before the dirty bit is set, so the scheduled bind sees the new
        // theme. Observers are then notified before the rebind is requested.
        this.mTheme = Theme;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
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
        // Taking and zeroing the bits under the lock means a setTheme that arrives mid-bind sets a
        // fresh bit and causes another pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Held in a local so every getter in this pass reads the same theme.
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;
        android.graphics.drawable.Drawable themeAudioplayer_headerview_nowplaying_default_image = null;
        int themeAudioplayer_headerview_nowplaying_title_textcolor = 0;
        android.graphics.Typeface themeAudioplayer_headerview_nowplaying_title_font = null;
        int themeAudioplayer_headerview_nowplaying_track_title_textcolor = 0;
        android.graphics.Typeface themeAudioplayer_headerview_nowplaying_track_title_font = null;
        float themeAudioplayer_headerview_nowplaying_track_title_fontsize = 0f;
        int themeAudioplayer_headerview_nowplaying_track_subtitle_textcolor = 0;
        android.graphics.Typeface themeAudioplayer_headerview_nowplaying_track_subtitle_font = null;
        float themeAudioplayer_headerview_nowplaying_track_subtitle_fontsize = 0f;
        int themeAudioplayer_headerview_nowplaying_track_url_textcolor = 0;
        android.graphics.Typeface themeAudioplayer_headerview_nowplaying_track_url_font = null;
        float themeAudioplayer_headerview_nowplaying_track_url_fontsize = 0f;

        // Just after construction the flags are 0x2, and 0x2 & 0x3 is 2, so all values are read. A
        // later setTheme leaves 0x1, which passes the same test.
        if ((dirtyFlags & 0x3L) != 0) {
                if (theme != null) {
                    // read theme.getAudioplayer_headerview_nowplaying_default_image()
                    themeAudioplayer_headerview_nowplaying_default_image = theme.getAudioplayer_headerview_nowplaying_default_image();
                    // read theme.getAudioplayer_headerview_nowplaying_title_textcolor()
                    themeAudioplayer_headerview_nowplaying_title_textcolor = theme.getAudioplayer_headerview_nowplaying_title_textcolor();
                    // read theme.getAudioplayer_headerview_nowplaying_title_font()
                    themeAudioplayer_headerview_nowplaying_title_font = theme.getAudioplayer_headerview_nowplaying_title_font();
                    // read theme.getAudioplayer_headerview_nowplaying_track_title_textcolor()
                    themeAudioplayer_headerview_nowplaying_track_title_textcolor = theme.getAudioplayer_headerview_nowplaying_track_title_textcolor();
                    // read theme.getAudioplayer_headerview_nowplaying_track_title_font()
                    themeAudioplayer_headerview_nowplaying_track_title_font = theme.getAudioplayer_headerview_nowplaying_track_title_font();
                    // read theme.getAudioplayer_headerview_nowplaying_track_title_fontsize()
                    themeAudioplayer_headerview_nowplaying_track_title_fontsize = theme.getAudioplayer_headerview_nowplaying_track_title_fontsize();
                    // read theme.getAudioplayer_headerview_nowplaying_track_subtitle_textcolor()
                    themeAudioplayer_headerview_nowplaying_track_subtitle_textcolor = theme.getAudioplayer_headerview_nowplaying_track_subtitle_textcolor();
                    // read theme.getAudioplayer_headerview_nowplaying_track_subtitle_font()
                    themeAudioplayer_headerview_nowplaying_track_subtitle_font = theme.getAudioplayer_headerview_nowplaying_track_subtitle_font();
                    // read theme.getAudioplayer_headerview_nowplaying_track_subtitle_fontsize()
                    themeAudioplayer_headerview_nowplaying_track_subtitle_fontsize = theme.getAudioplayer_headerview_nowplaying_track_subtitle_fontsize();
                    // read theme.getAudioplayer_headerview_nowplaying_track_url_textcolor()
                    themeAudioplayer_headerview_nowplaying_track_url_textcolor = theme.getAudioplayer_headerview_nowplaying_track_url_textcolor();
                    // read theme.getAudioplayer_headerview_nowplaying_track_url_font()
                    themeAudioplayer_headerview_nowplaying_track_url_font = theme.getAudioplayer_headerview_nowplaying_track_url_font();
                    // read theme.getAudioplayer_headerview_nowplaying_track_url_fontsize()
                    themeAudioplayer_headerview_nowplaying_track_url_fontsize = theme.getAudioplayer_headerview_nowplaying_track_url_fontsize();
                }
                // The fallback applies when the theme is null or has no default image, so the
                // artwork view then gets audio_waves.
                if (themeAudioplayer_headerview_nowplaying_default_image == null) {
                    themeAudioplayer_headerview_nowplaying_default_image = androidx.appcompat.content.res.AppCompatResources.getDrawable(image.getContext(), R.drawable.audio_waves);
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // Sets the artwork to the theme's default image every time the theme changes,
            // replacing any image put on the view since the last bind.
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.image, themeAudioplayer_headerview_nowplaying_default_image);
            this.nowPlayingTitle.setTextColor(themeAudioplayer_headerview_nowplaying_title_textcolor);
            // The heading gets a colour and a font but never a size, so its size stays whatever
            // the layout gives it.
            this.nowPlayingTitle.setTypeface(themeAudioplayer_headerview_nowplaying_title_font);
            this.trackTitle.setTextColor(themeAudioplayer_headerview_nowplaying_track_title_textcolor);
            this.trackTitle.setTypeface(themeAudioplayer_headerview_nowplaying_track_title_font);
            // Sizes are raw pixels: a theme value of 36f is 36 pixels on every density, and the
            // size is 0f when no theme is set.
            this.trackTitle.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, themeAudioplayer_headerview_nowplaying_track_title_fontsize);
            this.trackSubtitle.setTextColor(themeAudioplayer_headerview_nowplaying_track_subtitle_textcolor);
            this.trackSubtitle.setTypeface(themeAudioplayer_headerview_nowplaying_track_subtitle_font);
            this.trackSubtitle.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, themeAudioplayer_headerview_nowplaying_track_subtitle_fontsize);
            // A colour of 0, which is what remains when the theme is null, makes the text fully
            // transparent.
            this.trackUrl.setTextColor(themeAudioplayer_headerview_nowplaying_track_url_textcolor);
            this.trackUrl.setTypeface(themeAudioplayer_headerview_nowplaying_track_url_font);
            this.trackUrl.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, themeAudioplayer_headerview_nowplaying_track_url_fontsize);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
