/*
 * Styles the empty-queue message TextView, which is both the layout's root and its only bound
 * view, with the font, text size and text colour from a BoltTheme. setTheme and setVariable store
 * the theme, raise a dirty bit and request a rebind. executeBindings then copies and clears
 * mDirtyFlags under the lock and applies all three values in one pass.
 */
package com.altero.pugpigbolt.databinding;

import android.graphics.Typeface;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.domain.BoltTheme;

public class ViewAudioEmptyQueueBindingImpl extends ViewAudioEmptyQueueBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    /**
     * Uses one slot, because the root view at index 0 is the message itself and there are no
     * id-only views or includes, which is why both tables are null.
     */
    public ViewAudioEmptyQueueBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private ViewAudioEmptyQueueBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (TextView) bindings[0]
            );
        // Index 0 is both the root and emptyQueueMessage, so the tag reset and setRootTag act on
        // the same view.
        this.emptyQueueMessage.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites the flags with 0x2, which alone still passes the 0x3 test in
                // executeBindings, so the next pass reads the current theme.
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
            setTheme((BoltTheme) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setTheme(@Nullable BoltTheme Theme) {
        // Follows the same order as the controls binding: store the theme, raise bit 0x1, notify
        // BR.theme listeners, then schedule a pass.
        this.mTheme = Theme;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.theme);
        super.requestRebind();
    }

    /**
     * Nothing inside the theme is observed, so edits to its values apply only after setTheme runs
     * again.
     */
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
        Typeface audioplayerTracklistNotracksTitleFont = null;
        float audioplayerTracklistNotracksTitleFontsize = 0f;
        int audioplayerTracklistNotracksTitleTextcolor = 0;
        // With a null theme the getters are skipped and the defaults above are applied. Colour 0
        // gives transparent text, and 0f gives zero-pixel text because this adapter sets the size
        // in pixels.
        BoltTheme theme = mTheme;

        if ((dirtyFlags & 0x3L) != 0) {

                if (theme != null) {
                    // read theme.audioplayer_tracklist_notracks_title_font
                    audioplayerTracklistNotracksTitleFont = theme.getAudioplayer_tracklist_notracks_title_font();
                    // read theme.audioplayer_tracklist_notracks_title_fontsize
                    audioplayerTracklistNotracksTitleFontsize = theme.getAudioplayer_tracklist_notracks_title_fontsize();
                    // read theme.audioplayer_tracklist_notracks_title_textcolor
                    audioplayerTracklistNotracksTitleTextcolor = theme.getAudioplayer_tracklist_notracks_title_textcolor();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            this.emptyQueueMessage.setTextColor(audioplayerTracklistNotracksTitleTextcolor);
            this.emptyQueueMessage.setTypeface(audioplayerTracklistNotracksTitleFont);
            TextViewBindingAdapter.setTextSize(this.emptyQueueMessage, audioplayerTracklistNotracksTitleFontsize);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
