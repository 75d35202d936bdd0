/*
 * Applies a BoltTheme's colours, fonts, text sizes and icons to the audio actions layout: a header
 * with title, subtitle, duration and icon, plus six MaterialButtons. Setting the theme, directly
 * or through setVariable, stores it, sets a dirty bit and asks for a rebind. The framework later
 * calls executeBindings, which takes and clears the bits and, when the theme bit or the
 * full-invalidation bit is set, reads every value from the theme and pushes it to the views. Each
 * button icon that the theme leaves null is replaced by a bundled drawable. The dirty-flag field
 * is shared between callers and the binding pass, and it is only touched inside synchronized
 * blocks.
 */
package com.altero.pugpigbolt.databinding;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.ImageViewBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public class FragmentAudioActionsBindingImpl extends FragmentAudioActionsBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Views that have an id but no binding expression get fixed slots 11 to 13 in the bindings
        // array, after the tagged views in slots 0 to 10. For example, header_container lands at
        // index 11 and is passed to the superclass as the ConstraintLayout.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.header_container, 11);
        sViewsWithIds.put(R.id.header_icon_frame, 12);
        sViewsWithIds.put(R.id.button_layout, 13);
    }

    public FragmentAudioActionsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the inflated view tree once and fills an array of 14 slots, one per
        // view this binding holds; no layouts are included, so sIncludes is null.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }
    private FragmentAudioActionsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 is the count of observable local fields, and because this binding watches none,
        // onFieldChange always returns false. Each cast must match the view type at that slot in
        // the layout, or construction fails with a ClassCastException.
        super(bindingComponent, root, 0
            , (MaterialButton) bindings[7]
            , (LinearLayout) bindings[0]
            , (LinearLayout) bindings[13]
            , (MaterialButton) bindings[8]
            , (MaterialButton) bindings[9]
            , (ConstraintLayout) bindings[11]
            , (TextView) bindings[2]
            , (ImageView) bindings[1]
            , (FrameLayout) bindings[12]
            , (TextView) bindings[4]
            , (TextView) bindings[3]
            , (MaterialButton) bindings[6]
            , (MaterialButton) bindings[5]
            , (MaterialButton) bindings[10]
            );
        // Clears the binding tags the layout placed on these views, so they serve only for the
        // lookup in mapBindings.
        this.addToQueue.setTag(null);
        this.audioActions.setTag(null);
        this.goToParent.setTag(null);
        this.goToQueue.setTag(null);
        this.headerDuration.setTag(null);
        this.headerIcon.setTag(null);
        this.headerSubtitle.setTag(null);
        this.headerTitle.setTag(null);
        this.playNext.setTag(null);
        this.playNow.setTag(null);
        this.share.setTag(null);
        setRootTag(root);
        // Forces a first full binding pass, so the views receive theme values or the fallback
        // icons even before any theme is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is the full-invalidation bit. It replaces the old flags rather than adding
                // to them, and executeBindings treats it like a theme change because both fall
                // under the 0x3 mask.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Pending means any bit is still set; executeBindings resets the field to zero, so
            // this turns false once a pass has run.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Only the theme variable is known here; any other id leaves the binding unchanged and
        // returns false.
        boolean variableSet = true;
        if (BR.theme == variableId) {
            setTheme((BoltTheme) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setTheme(@Nullable BoltTheme theme) {
        // The field is written outside the lock; the dirty bit set next, under the lock, is what
        // tells the next pass to read it.
        this.mTheme = theme;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Notifies property-change listeners of this binding, then schedules executeBindings
        // instead of updating the views here.
        notifyPropertyChanged(BR.theme);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered (the local field count is 0), so no field change
        // ever calls for a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Taking and clearing the flags in one locked step means a setTheme call that arrives
        // during this pass sets fresh bits and triggers another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
            // Reads the theme once into a local, so the whole pass uses one theme even if setTheme
            // replaces it meanwhile.
            BoltTheme theme = mTheme;
            float themeHeaderDurationFontsize = 0f;
            float themeHeaderSubtitleFontsize = 0f;
            float themeHeaderTitleFontsize = 0f;
            int themeButtonBackgroundcolor = 0;
            int themeButtonTextcolor = 0;
            int themeHeaderDurationTextcolor = 0;
            int themeHeaderSubtitleTextcolor = 0;
            int themeHeaderTitleTextcolor = 0;
            Typeface themeButtonFont = null;
            Typeface themeHeaderDurationFont = null;
            Typeface themeHeaderSubtitleFont = null;
            Typeface themeHeaderTitleFont = null;
            Drawable themeHeaderIcon = null;
            Drawable themeShareurlIcon = null;
            Drawable themeGotoparentIcon = null;
            Drawable themeAddtoqueueIcon = null;
            Drawable themeGotoqueueIcon = null;
            Drawable themePlaynowIcon = null;
            Drawable themePlaynextIcon = null;
            // These stay false unless the theme section below runs, so bundled icons are only
            // chosen in a pass that rebinds everything.
            boolean shareurlIconNull = false;
            boolean gotoparentIconNull = false;
            boolean addtoqueueIconNull = false;
            boolean gotoqueueIconNull = false;
            boolean playnowIconNull = false;
            boolean playnextIconNull = false;
            // Mask 0x3 covers the theme bit (0x1) and the full-invalidation bit (0x2); with
            // neither set, the views are left as they are.
            if ((dirtyFlags & 0x3L) != 0) {
                // With a null theme every value keeps its default: colours 0 (fully transparent),
                // sizes 0f, and fonts and icons null. All six icon checks then see null, so each
                // button shows its bundled icon.
                if (theme != null) {
                    // read theme.audioplayerActionsShareurlIcon
                    themeShareurlIcon = theme.getAudioplayer_actions_shareurl_icon();
                    // read theme.audioplayerActionsHeaderTitleFont
                    themeHeaderTitleFont = theme.getAudioplayer_actions_header_title_font();
                    // read theme.audioplayerActionsButtonBackgroundcolor
                    themeButtonBackgroundcolor = theme.getAudioplayer_actions_button_backgroundcolor();
                    // read theme.audioplayerActionsHeaderDurationFontsize
                    themeHeaderDurationFontsize = theme.getAudioplayer_actions_header_duration_fontsize();
                    // read theme.audioplayerActionsButtonTextcolor
                    themeButtonTextcolor = theme.getAudioplayer_actions_button_textcolor();
                    // read theme.audioplayerActionsGotoparentIcon
                    themeGotoparentIcon = theme.getAudioplayer_actions_gotoparent_icon();
                    // read theme.audioplayerActionsAddtoqueueIcon
                    themeAddtoqueueIcon = theme.getAudioplayer_actions_addtoqueue_icon();
                    // read theme.audioplayerActionsHeaderSubtitleFontsize
                    themeHeaderSubtitleFontsize = theme.getAudioplayer_actions_header_subtitle_fontsize();
                    // read theme.audioplayerActionsHeaderSubtitleFont
                    themeHeaderSubtitleFont = theme.getAudioplayer_actions_header_subtitle_font();
                    // read theme.audioplayerActionsHeaderDurationTextcolor
                    themeHeaderDurationTextcolor = theme.getAudioplayer_actions_header_duration_textcolor();
                    // read theme.audioplayerActionsHeaderDurationFont
                    themeHeaderDurationFont = theme.getAudioplayer_actions_header_duration_font();
                    // read theme.audioplayerActionsHeaderSubtitleTextcolor
                    themeHeaderSubtitleTextcolor = theme.getAudioplayer_actions_header_subtitle_textcolor();
                    // read theme.audioplayerActionsGotoqueueIcon
                    themeGotoqueueIcon = theme.getAudioplayer_actions_gotoqueue_icon();
                    // read theme.audioplayerActionsHeaderIcon
                    themeHeaderIcon = theme.getAudioplayer_actions_header_icon();
                    // read theme.audioplayerActionsPlaynowIcon
                    themePlaynowIcon = theme.getAudioplayer_actions_playnow_icon();
                    // read theme.audioplayerActionsHeaderTitleFontsize
                    themeHeaderTitleFontsize = theme.getAudioplayer_actions_header_title_fontsize();
                    // read theme.audioplayerActionsHeaderTitleTextcolor
                    themeHeaderTitleTextcolor = theme.getAudioplayer_actions_header_title_textcolor();
                    // read theme.audioplayerActionsButtonFont
                    themeButtonFont = theme.getAudioplayer_actions_button_font();
                    // read theme.audioplayerActionsPlaynextIcon
                    themePlaynextIcon = theme.getAudioplayer_actions_playnext_icon();
                }


                // read theme.audioplayerActionsShareurlIcon == null
                shareurlIconNull = (themeShareurlIcon) == (null);
                // read theme.audioplayerActionsGotoparentIcon == null
                gotoparentIconNull = (themeGotoparentIcon) == (null);
                // read theme.audioplayerActionsAddtoqueueIcon == null
                addtoqueueIconNull = (themeAddtoqueueIcon) == (null);
                // read theme.audioplayerActionsGotoqueueIcon == null
                gotoqueueIconNull = (themeGotoqueueIcon) == (null);
                // read theme.audioplayerActionsPlaynowIcon == null
                playnowIconNull = (themePlaynowIcon) == (null);
                // read theme.audioplayerActionsPlaynextIcon == null
                playnextIconNull = (themePlaynextIcon) == (null);
                // Records in the local flag copy, per button, whether the theme icon or the
                // bundled one is used; for share, 0x20 means bundled and 0x10 means the theme's.
                // The views themselves are updated from the booleans above.
                if ((dirtyFlags & 0x3L) != 0) {
                    if (shareurlIconNull) {
                            dirtyFlags |= 0x20L;
                    }
                    else {
                            dirtyFlags |= 0x10L;
                    }
                }
                if ((dirtyFlags & 0x3L) != 0) {
                    if (gotoparentIconNull) {
                            dirtyFlags |= 0x8L;
                    }
                    else {
                            dirtyFlags |= 0x4L;
                    }
                }
                if ((dirtyFlags & 0x3L) != 0) {
                    if (addtoqueueIconNull) {
                            dirtyFlags |= 0x200L;
                    }
                    else {
                            dirtyFlags |= 0x100L;
                    }
                }
                if ((dirtyFlags & 0x3L) != 0) {
                    if (gotoqueueIconNull) {
                            dirtyFlags |= 0x2000L;
                    }
                    else {
                            dirtyFlags |= 0x1000L;
                    }
                }
                if ((dirtyFlags & 0x3L) != 0) {
                    if (playnowIconNull) {
                            dirtyFlags |= 0x800L;
                    }
                    else {
                            dirtyFlags |= 0x400L;
                    }
                }
                if ((dirtyFlags & 0x3L) != 0) {
                    if (playnextIconNull) {
                            dirtyFlags |= 0x80L;
                    }
                    else {
                            dirtyFlags |= 0x40L;
                    }
                }
            }
        // Uses the same 0x3 test as above, so the icons and booleans are fresh whenever the views
        // are written.
        if ((dirtyFlags & 0x3L) != 0) {
            // fall back to the bundled icons when the theme provides none
            if (gotoparentIconNull) {
                // AppCompatResources loads the drawable with the button's own context, so the
                // resource resolves against that view's theme.
                themeGotoparentIcon = AppCompatResources.getDrawable(goToParent.getContext(), R.drawable.play_now);
            }
            if (shareurlIconNull) {
                themeShareurlIcon = AppCompatResources.getDrawable(share.getContext(), R.drawable.audio_share);
            }
            if (playnextIconNull) {
                themePlaynextIcon = AppCompatResources.getDrawable(playNext.getContext(), R.drawable.play_now);
            }
            if (addtoqueueIconNull) {
                themeAddtoqueueIcon = AppCompatResources.getDrawable(addToQueue.getContext(), R.drawable.add_to_queue_black);
            }
            if (playnowIconNull) {
                themePlaynowIcon = AppCompatResources.getDrawable(playNow.getContext(), R.drawable.play_now);
            }
            if (gotoqueueIconNull) {
                themeGotoqueueIcon = AppCompatResources.getDrawable(goToQueue.getContext(), R.drawable.queue_black);
            }

            // Every button gets the same text colour and font, and that colour also tints its
            // icon, so icon and label match.
            this.addToQueue.setTextColor(themeButtonTextcolor);
            this.addToQueue.setTypeface(themeButtonFont);
            // Converters wraps the single colour in a ColorStateList that applies it in every
            // state.
            this.addToQueue.setIconTint(Converters.convertColorToColorStateList(themeButtonTextcolor));
            this.addToQueue.setIcon(themeAddtoqueueIcon);
            this.goToParent.setTextColor(themeButtonTextcolor);
            this.goToParent.setTypeface(themeButtonFont);
            this.goToParent.setIconTint(Converters.convertColorToColorStateList(themeButtonTextcolor));
            this.goToParent.setIcon(themeGotoparentIcon);
            this.goToQueue.setTextColor(themeButtonTextcolor);
            this.goToQueue.setTypeface(themeButtonFont);
            this.goToQueue.setIconTint(Converters.convertColorToColorStateList(themeButtonTextcolor));
            this.goToQueue.setIcon(themeGotoqueueIcon);
            this.headerDuration.setTextColor(themeHeaderDurationTextcolor);
            // The header text sizes come straight from the theme as floats; with a null theme they
            // are 0f.
            TextViewBindingAdapter.setTextSize(this.headerDuration, themeHeaderDurationFontsize);
            this.headerDuration.setTypeface(themeHeaderDurationFont);
            // The header icon has no fallback, so a null theme icon clears the image.
            ImageViewBindingAdapter.setImageDrawable(this.headerIcon, themeHeaderIcon);
            this.headerSubtitle.setTextColor(themeHeaderSubtitleTextcolor);
            TextViewBindingAdapter.setTextSize(this.headerSubtitle, themeHeaderSubtitleFontsize);
            this.headerSubtitle.setTypeface(themeHeaderSubtitleFont);
            this.headerTitle.setTextColor(themeHeaderTitleTextcolor);
            TextViewBindingAdapter.setTextSize(this.headerTitle, themeHeaderTitleFontsize);
            this.headerTitle.setTypeface(themeHeaderTitleFont);
            this.playNext.setTextColor(themeButtonTextcolor);
            this.playNext.setTypeface(themeButtonFont);
            this.playNext.setIconTint(Converters.convertColorToColorStateList(themeButtonTextcolor));
            this.playNext.setIcon(themePlaynextIcon);
            this.playNow.setTextColor(themeButtonTextcolor);
            this.playNow.setTypeface(themeButtonFont);
            this.playNow.setIconTint(Converters.convertColorToColorStateList(themeButtonTextcolor));
            this.playNow.setIcon(themePlaynowIcon);
            this.share.setTextColor(themeButtonTextcolor);
            this.share.setTypeface(themeButtonFont);
            this.share.setIconTint(Converters.convertColorToColorStateList(themeButtonTextcolor));
            this.share.setIcon(themeShareurlIcon);
            // View.setBackgroundTintList needs API 21, so on older devices the buttons keep their
            // layout background and only text, font and icon are themed.
            if (getBuildSdkInt() >= 21) {

                this.addToQueue.setBackgroundTintList(Converters.convertColorToColorStateList(themeButtonBackgroundcolor));
                this.goToParent.setBackgroundTintList(Converters.convertColorToColorStateList(themeButtonBackgroundcolor));
                this.goToQueue.setBackgroundTintList(Converters.convertColorToColorStateList(themeButtonBackgroundcolor));
                this.playNext.setBackgroundTintList(Converters.convertColorToColorStateList(themeButtonBackgroundcolor));
                this.playNow.setBackgroundTintList(Converters.convertColorToColorStateList(themeButtonBackgroundcolor));
                this.share.setBackgroundTintList(Converters.convertColorToColorStateList(themeButtonBackgroundcolor));
            }
        }
    }
    /**
     * All bits start set; the constructor's invalidateAll then replaces this with 0x2. Bits 0x4 to
     * 0x2000 only ever appear in the local copy inside executeBindings.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
        flags 2-13 (0x4L-0x2000L): default icon selection per button
    flag mapping end*/
}
