/*
 * Themes the audio player screen and forwards the theme to its two included bindings, the
 * now-playing view and the controls. setTheme sets bit 0x4 and asks for a rebind. executeBindings
 * then colours the container, separator, track list and toolbar, passes the same theme to both
 * child bindings, and afterwards always runs the children's own pending bindings. Invalidation,
 * pending checks and the lifecycle owner are all passed down to the children, so parent and
 * children stay in step.
 */
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.ViewBindingAdapter;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public class FragmentAudioPlayerBindingImpl extends FragmentAudioPlayerBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = new ViewDataBinding.IncludedLayouts(6);
        // Index 0 is the root: the two layouts included under it map to binding slots 4 and 5,
        // which the constructor casts to the child binding classes.
        sIncludes.setIncludes(0, 
            new String[] {"view_audio_now_playing", "view_audio_controls"},
            new int[] {4, 5},
            new int[] {R.layout.view_audio_now_playing,
                R.layout.view_audio_controls});
        sViewsWithIds = null;
    }

    public FragmentAudioPlayerBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Six slots: the four plain views in 0 to 3, plus the two included bindings; no view is
        // looked up by id alone.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private FragmentAudioPlayerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 2 is the number of observed local fields, ids 0 and 1, which onFieldChange uses for
        // the controls and now-playing bindings.
        super(bindingComponent, root, 2
            , (ConstraintLayout) bindings[0]
            , (ViewAudioControlsBinding) bindings[5]
            , (View) bindings[2]
            , (RecyclerView) bindings[3]
            , (ViewAudioNowPlayingBinding) bindings[4]
            , (MaterialToolbar) bindings[1]
            );
        this.audioPlayerContainer.setTag(null);
        // Registers the child binding with this one, so its change notifications arrive through
        // onFieldChange.
        setContainedBinding(this.controls);
        this.headerSeparatorBottom.setTag(null);
        this.mediaItemList.setTag(null);
        setContainedBinding(this.playingNow);
        this.toolbar.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is the full-invalidation bit; the children are invalidated too, so their
                // next pass also rebinds everything.
                mDirtyFlags = 0x8L;
        }
        playingNow.invalidateAll();
        controls.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // A pass is pending if this binding or either child still has work to do.
        if (playingNow.hasPendingBindings()) {
            return true;
        }
        if (controls.hasPendingBindings()) {
            return true;
        }
        return false;
    }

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

    @Override
    public void setTheme(@Nullable BoltTheme theme) {
        this.mTheme = theme;
        synchronized(this) {
            // 0x4 is the theme bit; together with 0x8 it forms the 0xc mask that executeBindings
            // tests.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.theme);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // The children get the same owner, so anything they observe follows the same lifecycle.
        playingNow.setLifecycleOwner(lifecycleOwner);
        controls.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Field 0 is the controls binding and field 1 the now-playing binding, matching the flag
        // mapping below.
        switch (localFieldId) {
            case 0 :
                return onChangeControls((ViewAudioControlsBinding) object, fieldId);
            case 1 :
                return onChangePlayingNow((ViewAudioNowPlayingBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeControls(ViewAudioControlsBinding binding, int fieldId) {
        switch (fieldId) {
            // Any change in the child (BR._all) sets its bit and returns true to ask for a rebind.
            // That bit lies outside the 0xc mask, so it never re-applies the theme here: with
            // flags 0x1, 0x1 & 0xc = 0, and only the children's bindings run.
            case BR._all: {
                synchronized(this) {
                        mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangePlayingNow(ViewAudioNowPlayingBinding binding, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized(this) {
                        mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
            int themeToolbarBackgroundColour = 0;
            int themeToolbarTintColour = 0;
            int themeTracklistBackgroundcolor = 0;
            int themeBackgroundcolor = 0;
            int themeHeaderviewSeparatorbottomBackgroundcolor = 0;
            BoltTheme theme = mTheme;


            // Mask 0xc means theme (0x4) or full invalidation (0x8); a null theme leaves every
            // colour at 0, which is fully transparent.
            if ((dirtyFlags & 0xcL) != 0) {
                if (theme != null) {
                    // read theme.audioplayerToolbarBackgroundColour
                    themeToolbarBackgroundColour = theme.getAudioplayer_toolbar_backgroundColour();
                    // read theme.audioplayerToolbarTintColour
                    themeToolbarTintColour = theme.getAudioplayer_toolbar_tintColour();
                    // read theme.audioplayerTracklistBackgroundcolor
                    themeTracklistBackgroundcolor = theme.getAudioplayer_tracklist_backgroundcolor();
                    // read theme.audioplayerBackgroundcolor
                    themeBackgroundcolor = theme.getAudioplayer_backgroundcolor();
                    // read theme.audioplayerHeaderviewSeparatorbottomBackgroundcolor
                    themeHeaderviewSeparatorbottomBackgroundcolor = theme.getAudioplayer_headerview_separatorbottom_backgroundcolor();
                }
            }
            if ((dirtyFlags & 0xcL) != 0) {

                ViewBindingAdapter.setBackground(this.audioPlayerContainer, Converters.convertColorToDrawable(themeBackgroundcolor));
                // The children receive the theme object itself, null included, and apply their own
                // parts of it in their own passes.
                this.controls.setTheme(theme);
                ViewBindingAdapter.setBackground(this.headerSeparatorBottom, Converters.convertColorToDrawable(themeHeaderviewSeparatorbottomBackgroundcolor));
                ViewBindingAdapter.setBackground(this.mediaItemList, Converters.convertColorToDrawable(themeTracklistBackgroundcolor));
                this.playingNow.setTheme(theme);
                ViewBindingAdapter.setBackground(this.toolbar, Converters.convertColorToDrawable(themeToolbarBackgroundColour));
                this.toolbar.setTitleTextColor(themeToolbarTintColour);


                // The title and the navigation icon share the tint colour, so they always match.
                this.toolbar.setNavigationIconTint(themeToolbarTintColour);


            }
        // These calls sit outside the mask check, so the children rebind whenever they have
        // pending work, even in a pass where only their change bits were set.
        executeBindingsOn(playingNow);
        executeBindingsOn(controls);
    }
    /**
     * All bits start set; the constructor's invalidateAll replaces them with 0x8.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): controls
        flag 1 (0x2L): playingNow
        flag 2 (0x4L): theme
        flag 3 (0x8L): null
    flag mapping end*/
}
