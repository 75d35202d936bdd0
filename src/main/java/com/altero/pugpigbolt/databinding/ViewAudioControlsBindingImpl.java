/*
 * Applies a BoltTheme to an audio player control bar, setting colours, tints, fonts, text sizes
 * and button icons on the buttons, the buffering bar, the background and the time labels. The
 * constructor finds the 17 views with mapBindings, passes them to the ViewAudioControlsBinding
 * parent and schedules a first pass. setTheme and setVariable store a new theme, raise a dirty bit
 * and ask for a rebind. executeBindings later reads every themed value in one pass and writes it
 * to the views. mDirtyFlags is the state these calls share, and it is read and written under the
 * object's lock.
 */
package com.altero.pugpigbolt.databinding;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.ImageViewBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.google.android.material.slider.Slider;
import com.altero.pugpigaudio.ui.views.AudioImageButton;
import com.altero.pugpigaudio.ui.views.AudioMaterialButton;
import com.altero.pugpigaudio.ui.views.AudioPlayPauseButton;
import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public class ViewAudioControlsBindingImpl extends ViewAudioControlsBinding  {

    /**
     * No included layouts are bound here, so mapBindings gets null for them.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps the ids of views that get no themed value to fixed slots, so that mapBindings places
     * them at indexes 12 to 16, after the tagged views at 0 to 11.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.slider, 12);
        sViewsWithIds.put(R.id.download_container, 13);
        sViewsWithIds.put(R.id.downloading_indicator, 14);
        sViewsWithIds.put(R.id.play_pause_container, 15);
        sViewsWithIds.put(R.id.play_pause, 16);
    }
    // views
    @NonNull
    private final LinearLayout mboundView0;

    /**
     * The count of 17 covers indexes 0 to 16. mapBindings walks the root's view tree and returns
     * the views in those slots, and the private constructor then casts them by position.
     */
    public ViewAudioControlsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
    }
    /**
     * Each cast relies on its index holding the view type given here, so a layout change that
     * moves a view to another index would throw a ClassCastException. The 0 passed to the parent
     * is the number of observed local fields, which matches onFieldChange never reacting to
     * anything.
     */
    private ViewAudioControlsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (ProgressBar) bindings[8]
            , (AudioImageButton) bindings[4]
            , (FrameLayout) bindings[13]
            , (ImageView) bindings[5]
            , (ImageView) bindings[14]
            , (AudioImageButton) bindings[10]
            , (AudioPlayPauseButton) bindings[16]
            , (FrameLayout) bindings[15]
            , (AudioMaterialButton) bindings[2]
            , (AudioImageButton) bindings[6]
            , (AudioImageButton) bindings[11]
            , (AudioImageButton) bindings[9]
            , (AudioImageButton) bindings[7]
            , (Slider) bindings[12]
            , (TextView) bindings[1]
            , (TextView) bindings[3]
            );
        // Resets the tag of every view bound at indexes 0 to 11 to null once mapBindings has
        // located it.
        this.buffering.setTag(null);
        this.download.setTag(null);
        this.downloadedIndicator.setTag(null);
        // The root LinearLayout is not among the views handed to the parent, so it is kept here
        // for the background colour set in executeBindings.
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.nextTrack.setTag(null);
        this.playbackRate.setTag(null);
        this.previousTrack.setTag(null);
        this.share.setTag(null);
        this.skipAhead.setTag(null);
        this.skipBehind.setTag(null);
        this.timeElapsed.setTag(null);
        this.trackLength.setTag(null);
        // setRootTag ties this binding to the root view. invalidateAll comes last so that the
        // first pass sees every view field already assigned.
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Replaces the flags with 0x2 instead of OR-ing it in, which drops a pending theme bit. This
     * does no harm, because executeBindings tests the mask 0x3, so 0x2 alone starts a full pass
     * that reads the current mTheme. In the constructor, this call narrows the all-ones start
     * value down to 0x2.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    /**
     * Any bit counts as pending until executeBindings copies and zeroes the flags. That includes
     * 0x1 from setTheme, 0x2 from invalidateAll and the all-ones start value.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only BR.theme is accepted; any other id returns false and changes nothing. A value that is
     * neither null nor a BoltTheme throws ClassCastException at the cast.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.theme == variableId) {
            setTheme((BoltTheme) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Stores the theme before raising bit 0x1, so the pass that the rebind request schedules reads
     * the new value. Null is allowed, and it makes executeBindings use the fallback icons and zero
     * values. Listeners on BR.theme are notified before the rebind is requested.
     */
    @Override
    public void setTheme(@Nullable BoltTheme Theme) {
        this.mTheme = Theme;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.theme);
        super.requestRebind();
    }

    /**
     * No observable fields are registered, so this never asks for a rebind. Changes to values
     * inside a BoltTheme that is already set show only after setTheme or invalidateAll is called
     * again.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Copies and zeroes mDirtyFlags under the lock, so a setTheme that arrives during the pass
     * raises a bit for the next pass instead of being lost. Every later step runs only when bit
     * 0x1 or 0x2 was set, and then all themed views are rewritten together rather than one
     * property at a time.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These defaults stay in place when the theme is null: sizes of 0f, colour 0 (fully
        // transparent ARGB), null typefaces and null images.
        float audioplayerControlPlaybackrateFontsize = 0f;
        float audioplayerControlTracklengthFontsize = 0f;
        float audioplayerControlTimeelapsedFontsize = 0f;
        int audioplayerControlBackgroundcolor = 0;
        int audioplayerControlPlaybuttonTintcolor = 0;
        int audioplayerControlDownloadbuttonTintcolor = 0;
        int audioplayerControlNexttrackbuttonTintcolor = 0;
        int audioplayerControlPrevioustrackTintcolor = 0;
        int audioplayerControlSharebuttonTintcolor = 0;
        int audioplayerControlSkipaheadbuttonTintcolor = 0;
        int audioplayerControlSkipbehindbuttonTintcolor = 0;
        int audioplayerControlPlaybackrateTextcolor = 0;
        int audioplayerControlPlaybackrateOutlinecolor = 0;
        int audioplayerControlTimeelapsedTextcolor = 0;
        int audioplayerControlTracklengthTextcolor = 0;
        Typeface audioplayerControlPlaybackrateFont = null;
        Typeface audioplayerControlTimeelapsedFont = null;
        Typeface audioplayerControlTracklengthFont = null;
        Drawable audioplayerControlDownloadbuttonImage = null;
        Drawable audioplayerControlSharebuttonImage = null;
        Drawable audioplayerControlPrevioustrackImage = null;
        Drawable audioplayerControlCheckImage = null;
        Drawable audioplayerControlNexttrackbuttonImage = null;
        Drawable audioplayerControlSkipbehindbuttonImage = null;
        Drawable audioplayerControlSkipaheadbuttonImage = null;
        // Read once into a local, so the whole pass uses one theme even if setTheme replaces
        // mTheme meanwhile.
        BoltTheme theme = mTheme;
        boolean audioplayerControlDownloadbuttonImageJavaLangObjectNull = false;
        boolean audioplayerControlSharebuttonImageJavaLangObjectNull = false;
        boolean audioplayerControlPrevioustrackImageJavaLangObjectNull = false;
        boolean audioplayerControlCheckImageJavaLangObjectNull = false;
        boolean audioplayerControlNexttrackbuttonImageJavaLangObjectNull = false;
        boolean audioplayerControlSkipbehindbuttonImageJavaLangObjectNull = false;
        boolean audioplayerControlSkipaheadbuttonImageJavaLangObjectNull = false;

        // Bit 0x1 means the theme was set and bit 0x2 means the binding was invalidated; either
        // one means the theme must be read again.
        if ((dirtyFlags & 0x3L) != 0) {

                // With a null theme none of the getters run and every image stays null, so each
                // image takes its fallback branch below.
                if (theme != null) {
                    audioplayerControlTimeelapsedFontsize = theme.getAudioplayer_control_timeelapsed_fontsize();
                    audioplayerControlDownloadbuttonImage = theme.getAudioplayer_control_downloadbutton_image();
                    audioplayerControlSharebuttonImage = theme.getAudioplayer_control_sharebutton_image();
                    audioplayerControlBackgroundcolor = theme.getAudioplayer_control_backgroundcolor();
                    audioplayerControlTimeelapsedFont = theme.getAudioplayer_control_timeelapsed_font();
                    audioplayerControlPlaybackrateFontsize = theme.getAudioplayer_control_playbackrate_fontsize();
                    audioplayerControlPrevioustrackImage = theme.getAudioplayer_control_previoustrack_image();
                    audioplayerControlPlaybuttonTintcolor = theme.getAudioplayer_control_playbutton_tintcolor();
                    audioplayerControlTracklengthTextcolor = theme.getAudioplayer_control_tracklength_textcolor();
                    audioplayerControlCheckImage = theme.getAudioplayer_control_check_image();
                    audioplayerControlNexttrackbuttonImage = theme.getAudioplayer_control_nexttrackbutton_image();
                    audioplayerControlPlaybackrateFont = theme.getAudioplayer_control_playbackrate_font();
                    audioplayerControlPlaybackrateTextcolor = theme.getAudioplayer_control_playbackrate_textcolor();
                    audioplayerControlTimeelapsedTextcolor = theme.getAudioplayer_control_timeelapsed_textcolor();
                    audioplayerControlPlaybackrateOutlinecolor = theme.getAudioplayer_control_playbackrate_outlinecolor();
                    audioplayerControlTracklengthFont = theme.getAudioplayer_control_tracklength_font();
                    audioplayerControlSkipaheadbuttonTintcolor = theme.getAudioplayer_control_skipaheadbutton_tintcolor();
                    audioplayerControlDownloadbuttonTintcolor = theme.getAudioplayer_control_downloadbutton_tintcolor();
                    audioplayerControlTracklengthFontsize = theme.getAudioplayer_control_tracklength_fontsize();
                    audioplayerControlNexttrackbuttonTintcolor = theme.getAudioplayer_control_nexttrackbutton_tintcolor();
                    audioplayerControlSkipbehindbuttonTintcolor = theme.getAudioplayer_control_skipbehindbutton_tintcolor();
                    audioplayerControlSkipbehindbuttonImage = theme.getAudioplayer_control_skipbehindbutton_image();
                    audioplayerControlSharebuttonTintcolor = theme.getAudioplayer_control_sharebutton_tintcolor();
                    audioplayerControlSkipaheadbuttonImage = theme.getAudioplayer_control_skipaheadbutton_image();
                    audioplayerControlPrevioustrackTintcolor = theme.getAudioplayer_control_previoustrack_tintcolor();
                }


                // Each null check records whether a fallback drawable is needed. For example, a
                // theme whose download image getter returns null sets this flag, which then sets
                // bit 0x200 below and later loads R.drawable.download.
                if (audioplayerControlDownloadbuttonImage  == null) {
                    // theme.audioplayer_control_downloadbutton_image == null ? @drawable/download : theme.audioplayer_control_downloadbutton_image
                    audioplayerControlDownloadbuttonImageJavaLangObjectNull = true;
                }
                if (audioplayerControlSharebuttonImage  == null) {
                    // theme.audioplayer_control_sharebutton_image == null ? @drawable/audio_share : theme.audioplayer_control_sharebutton_image
                    audioplayerControlSharebuttonImageJavaLangObjectNull = true;
                }
                if (audioplayerControlPrevioustrackImage  == null) {
                    // theme.audioplayer_control_previoustrack_image == null ? @drawable/previous_track : theme.audioplayer_control_previoustrack_image
                    audioplayerControlPrevioustrackImageJavaLangObjectNull = true;
                }
                if (audioplayerControlCheckImage  == null) {
                    // theme.audioplayer_control_check_image == null ? @drawable/check : theme.audioplayer_control_check_image
                    audioplayerControlCheckImageJavaLangObjectNull = true;
                }
                if (audioplayerControlNexttrackbuttonImage  == null) {
                    // theme.audioplayer_control_nexttrackbutton_image == null ? @drawable/next_track : theme.audioplayer_control_nexttrackbutton_image
                    audioplayerControlNexttrackbuttonImageJavaLangObjectNull = true;
                }
                if (audioplayerControlSkipbehindbuttonImage  == null) {
                    // theme.audioplayer_control_skipbehindbutton_image == null ? @drawable/skip_behind_15 : theme.audioplayer_control_skipbehindbutton_image
                    audioplayerControlSkipbehindbuttonImageJavaLangObjectNull = true;
                }
                if (audioplayerControlSkipaheadbuttonImage  == null) {
                    // theme.audioplayer_control_skipaheadbutton_image == null ? @drawable/skip_ahead_15 : theme.audioplayer_control_skipaheadbutton_image
                    audioplayerControlSkipaheadbuttonImageJavaLangObjectNull = true;
                }
            // Records in the local copy which side of each image choice was taken, using the bit
            // pairs in the flag mapping. The drawable selection below decides from the boolean
            // flags themselves.
            if ((dirtyFlags & 0x3L) != 0) {
                if(audioplayerControlDownloadbuttonImageJavaLangObjectNull) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if(audioplayerControlSharebuttonImageJavaLangObjectNull) {
                        dirtyFlags |= 0x2000L;
                }
                else {
                        dirtyFlags |= 0x1000L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if(audioplayerControlPrevioustrackImageJavaLangObjectNull) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if(audioplayerControlCheckImageJavaLangObjectNull) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if(audioplayerControlNexttrackbuttonImageJavaLangObjectNull) {
                        dirtyFlags |= 0x8000L;
                }
                else {
                        dirtyFlags |= 0x4000L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if(audioplayerControlSkipbehindbuttonImageJavaLangObjectNull) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if(audioplayerControlSkipaheadbuttonImageJavaLangObjectNull) {
                        dirtyFlags |= 0x800L;
                }
                else {
                        dirtyFlags |= 0x400L;
                }
            }
        }

        // Each resolved image is the theme's drawable when it is non-null. Otherwise it is a
        // resource loaded through AppCompatResources with the target view's own context.
        Drawable downloadDrawable = null;
        Drawable shareDrawable = null;
        Drawable previousTrackDrawable = null;
        Drawable nextTrackDrawable = null;
        Drawable checkDrawable = null;
        Drawable skipBehindDrawable = null;
        Drawable skipAheadDrawable = null;
        // For example, a theme with a share image but no skip-ahead image gives shareDrawable as
        // the theme's drawable and skipAheadDrawable as R.drawable.skip_ahead_15.
        if ((dirtyFlags & 0x3L) != 0) {
            if(audioplayerControlDownloadbuttonImageJavaLangObjectNull) {
                downloadDrawable = AppCompatResources.getDrawable(this.download.getContext(), R.drawable.download);
            }
            else {
                downloadDrawable = audioplayerControlDownloadbuttonImage;
            }
            if(audioplayerControlSharebuttonImageJavaLangObjectNull) {
                shareDrawable = AppCompatResources.getDrawable(this.share.getContext(), R.drawable.audio_share);
            }
            else {
                shareDrawable = audioplayerControlSharebuttonImage;
            }
            if(audioplayerControlPrevioustrackImageJavaLangObjectNull) {
                previousTrackDrawable = AppCompatResources.getDrawable(this.previousTrack.getContext(), R.drawable.previous_track);
            }
            else {
                previousTrackDrawable = audioplayerControlPrevioustrackImage;
            }
            if(audioplayerControlNexttrackbuttonImageJavaLangObjectNull) {
                nextTrackDrawable = AppCompatResources.getDrawable(this.nextTrack.getContext(), R.drawable.next_track);
            }
            else {
                nextTrackDrawable = audioplayerControlNexttrackbuttonImage;
            }
            // The check image is shown on downloadedIndicator rather than on a button.
            if(audioplayerControlCheckImageJavaLangObjectNull) {
                checkDrawable = AppCompatResources.getDrawable(this.downloadedIndicator.getContext(), R.drawable.check);
            }
            else {
                checkDrawable = audioplayerControlCheckImage;
            }
            if(audioplayerControlSkipbehindbuttonImageJavaLangObjectNull) {
                skipBehindDrawable = AppCompatResources.getDrawable(this.skipBehind.getContext(), R.drawable.skip_behind_15);
            }
            else {
                skipBehindDrawable = audioplayerControlSkipbehindbuttonImage;
            }
            if(audioplayerControlSkipaheadbuttonImageJavaLangObjectNull) {
                skipAheadDrawable = AppCompatResources.getDrawable(this.skipAhead.getContext(), R.drawable.skip_ahead_15);
            }
            else {
                skipAheadDrawable = audioplayerControlSkipaheadbuttonImage;
            }
        }
        // Tints depend on the API level, but images, background and text properties below are
        // applied on every level. On older devices the icons keep their own colours.
        if ((dirtyFlags & 0x3L) != 0) {
            // tint lists need API 21
            if (getBuildSdkInt() >= 21) {

                // The buffering spinner reuses the play button tint colour. Each colour is wrapped
                // in a single-colour ColorStateList that applies to every state.
                this.buffering.setIndeterminateTintList(Converters.convertColorToColorStateList(audioplayerControlPlaybuttonTintcolor));
                this.download.setImageTintList(Converters.convertColorToColorStateList(audioplayerControlDownloadbuttonTintcolor));
                this.nextTrack.setImageTintList(Converters.convertColorToColorStateList(audioplayerControlNexttrackbuttonTintcolor));
                this.previousTrack.setImageTintList(Converters.convertColorToColorStateList(audioplayerControlPrevioustrackTintcolor));
                this.share.setImageTintList(Converters.convertColorToColorStateList(audioplayerControlSharebuttonTintcolor));
                this.skipAhead.setImageTintList(Converters.convertColorToColorStateList(audioplayerControlSkipaheadbuttonTintcolor));
                this.skipBehind.setImageTintList(Converters.convertColorToColorStateList(audioplayerControlSkipbehindbuttonTintcolor));
            }
            ImageViewBindingAdapter.setImageDrawable(this.download, downloadDrawable);
            ImageViewBindingAdapter.setImageDrawable(this.downloadedIndicator, checkDrawable);
            // The root background becomes a ColorDrawable of the theme colour; with a null theme
            // that colour is 0, which is transparent.
            ViewBindingAdapter.setBackground(this.mboundView0, Converters.convertColorToDrawable(audioplayerControlBackgroundcolor));
            ImageViewBindingAdapter.setImageDrawable(this.nextTrack, nextTrackDrawable);
            // The playback rate button takes its text colour, font and size from the theme, and
            // its outline takes the theme's outline colour as a stroke.
            this.playbackRate.setTextColor(audioplayerControlPlaybackrateTextcolor);
            this.playbackRate.setTypeface(audioplayerControlPlaybackrateFont);
            // This adapter sets the size in pixels, so a theme size of 14f gives 14 px text at any
            // screen density, and the 0f default from a null theme gives zero-size text.
            TextViewBindingAdapter.setTextSize(this.playbackRate, audioplayerControlPlaybackrateFontsize);
            this.playbackRate.setStrokeColor(Converters.convertColorToColorStateList(audioplayerControlPlaybackrateOutlinecolor));
            ImageViewBindingAdapter.setImageDrawable(this.previousTrack, previousTrackDrawable);
            ImageViewBindingAdapter.setImageDrawable(this.share, shareDrawable);
            ImageViewBindingAdapter.setImageDrawable(this.skipAhead, skipAheadDrawable);
            ImageViewBindingAdapter.setImageDrawable(this.skipBehind, skipBehindDrawable);
            // The elapsed-time and track-length labels get the same three text properties, each
            // from its own theme values.
            this.timeElapsed.setTextColor(audioplayerControlTimeelapsedTextcolor);
            TextViewBindingAdapter.setTextSize(this.timeElapsed, audioplayerControlTimeelapsedFontsize);
            this.timeElapsed.setTypeface(audioplayerControlTimeelapsedFont);
            this.trackLength.setTextColor(audioplayerControlTracklengthTextcolor);
            TextViewBindingAdapter.setTextSize(this.trackLength, audioplayerControlTracklengthFontsize);
            this.trackLength.setTypeface(audioplayerControlTracklengthFont);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
        flags 2-3 (0x4L, 0x8L): check image set / missing
        flags 4-5 (0x10L, 0x20L): previous track image set / missing
        flags 6-7 (0x40L, 0x80L): skip behind image set / missing
        flags 8-9 (0x100L, 0x200L): download image set / missing
        flags 10-11 (0x400L, 0x800L): skip ahead image set / missing
        flags 12-13 (0x1000L, 0x2000L): share image set / missing
        flags 14-15 (0x4000L, 0x8000L): next track image set / missing
    flag mapping end*/
}
