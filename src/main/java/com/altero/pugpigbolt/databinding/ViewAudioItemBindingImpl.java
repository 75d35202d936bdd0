/*
 * Styles a queue row from its BoltTheme. setTheme or invalidateAll sets a dirty bit and schedules
 * a rebind. executeBindings then takes and clears the bits under a lock, reads each track-list
 * cell value from the theme once, and applies them to the row background, title, subtitle,
 * duration, separator, and the download and drag icons. Subtitle and duration share one colour,
 * font and size. When no theme is set, the numeric values stay at zero and the two icons come from
 * built-in drawables.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

/**
 * Binds the theme's track list cell colours, fonts, sizes and icons.
 */
public class ViewAudioItemBindingImpl extends ViewAudioItemBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Only views that receive no bound values are listed by id. The views that do receive
        // values are the ones whose tags the constructor clears.
        sViewsWithIds.put(R.id.download_frame, 7);
        sViewsWithIds.put(R.id.downloading, 9);
        sViewsWithIds.put(R.id.handle_space, 6);
        sViewsWithIds.put(R.id.image, 1);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ViewAudioItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Eleven slots: index 0 is the root LinearLayout, and 1 to 10 are the row's views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private ViewAudioItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the parent constructor's order; for example, slot 8 becomes download
        // and slot 10 becomes handle.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[8]
            , (android.widget.FrameLayout) bindings[7]
            , (android.widget.ImageView) bindings[9]
            , (android.widget.TextView) bindings[3]
            , (android.widget.ImageView) bindings[10]
            , (android.view.View) bindings[6]
            , (android.widget.ImageView) bindings[1]
            , (android.view.View) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[2]
            );
        // Clears the tags on the views that receive bound values, which leaves each view's tag
        // free for other code.
        this.download.setTag(null);
        this.duration.setTag(null);
        this.handle.setTag(null);
        this.separator.setTag(null);
        this.subtitle.setTag(null);
        this.title.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Starts the first bind; until that scheduled bind runs, the views keep whatever the
        // layout declared.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, so a pending 0x1 from setTheme is replaced by 0x2. No
                // harm follows, because executeBindings tests both bits at once with the mask 0x3.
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
        // Only the theme variable is accepted. A value of another type under that id fails the
        // cast, and any other id returns false with no side effects.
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
        // Copying and clearing under the lock means a theme set during binding raises a fresh bit
        // and triggers another pass instead of being wiped.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Read once into a local so every value in this pass comes from the same theme, even if
        // setTheme runs meanwhile.
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;
        int themeAudioplayer_tracklist_cell_backgroundcolor = 0;
        int themeAudioplayer_tracklist_cell_title_textcolor = 0;
        android.graphics.Typeface themeAudioplayer_tracklist_cell_title_font = null;
        float themeAudioplayer_tracklist_cell_title_fontsize = 0f;
        int themeAudioplayer_tracklist_cell_subtitle_textcolor = 0;
        android.graphics.Typeface themeAudioplayer_tracklist_cell_subtitle_font = null;
        float themeAudioplayer_tracklist_cell_subtitle_fontsize = 0f;
        int themeAudioplayer_tracklist_cell_separatorcolor = 0;
        android.graphics.drawable.Drawable themeAudioplayer_tracklist_cell_downloadbutton_image = null;
        android.graphics.drawable.Drawable themeAudioplayer_tracklist_cell_dragbutton_image = null;

        // Right after construction the flags are 0x2, and 0x2 & 0x3 is 2, so every value is read.
        // After setTheme they are 0x1 and the same happens. Only a pass with no bit set skips the
        // work.
        if ((dirtyFlags & 0x3L) != 0) {
                if (theme != null) {
                    // read theme.getAudioplayer_tracklist_cell_backgroundcolor()
                    themeAudioplayer_tracklist_cell_backgroundcolor = theme.getAudioplayer_tracklist_cell_backgroundcolor();
                    // read theme.getAudioplayer_tracklist_cell_title_textcolor()
                    themeAudioplayer_tracklist_cell_title_textcolor = theme.getAudioplayer_tracklist_cell_title_textcolor();
                    // read theme.getAudioplayer_tracklist_cell_title_font()
                    themeAudioplayer_tracklist_cell_title_font = theme.getAudioplayer_tracklist_cell_title_font();
                    // read theme.getAudioplayer_tracklist_cell_title_fontsize()
                    themeAudioplayer_tracklist_cell_title_fontsize = theme.getAudioplayer_tracklist_cell_title_fontsize();
                    // read theme.getAudioplayer_tracklist_cell_subtitle_textcolor()
                    themeAudioplayer_tracklist_cell_subtitle_textcolor = theme.getAudioplayer_tracklist_cell_subtitle_textcolor();
                    // read theme.getAudioplayer_tracklist_cell_subtitle_font()
                    themeAudioplayer_tracklist_cell_subtitle_font = theme.getAudioplayer_tracklist_cell_subtitle_font();
                    // read theme.getAudioplayer_tracklist_cell_subtitle_fontsize()
                    themeAudioplayer_tracklist_cell_subtitle_fontsize = theme.getAudioplayer_tracklist_cell_subtitle_fontsize();
                    // read theme.getAudioplayer_tracklist_cell_separatorcolor()
                    themeAudioplayer_tracklist_cell_separatorcolor = theme.getAudioplayer_tracklist_cell_separatorcolor();
                    // read theme.getAudioplayer_tracklist_cell_downloadbutton_image()
                    themeAudioplayer_tracklist_cell_downloadbutton_image = theme.getAudioplayer_tracklist_cell_downloadbutton_image();
                    // read theme.getAudioplayer_tracklist_cell_dragbutton_image()
                    themeAudioplayer_tracklist_cell_dragbutton_image = theme.getAudioplayer_tracklist_cell_dragbutton_image();
                }
                // Runs even when the theme is null, and falls back to the download drawable when
                // the theme supplies no image.
                if (themeAudioplayer_tracklist_cell_downloadbutton_image == null) {
                    themeAudioplayer_tracklist_cell_downloadbutton_image = androidx.appcompat.content.res.AppCompatResources.getDrawable(download.getContext(), R.drawable.download);
                }
                // Same fallback for the drag handle, which uses the queue_black drawable.
                if (themeAudioplayer_tracklist_cell_dragbutton_image == null) {
                    themeAudioplayer_tracklist_cell_dragbutton_image = androidx.appcompat.content.res.AppCompatResources.getDrawable(handle.getContext(), R.drawable.queue_black);
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // A colour of 0, as when the theme is null, becomes a fully transparent ColorDrawable.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.mboundView0, androidx.databinding.adapters.Converters.convertColorToDrawable(themeAudioplayer_tracklist_cell_backgroundcolor));
            this.title.setTextColor(themeAudioplayer_tracklist_cell_title_textcolor);
            this.title.setTypeface(themeAudioplayer_tracklist_cell_title_font);
            // Sizes are applied as raw pixels, not scaled units. A value of 42f gives 42 pixels on
            // any screen density, and the size is 0f when no theme is set.
            this.title.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, themeAudioplayer_tracklist_cell_title_fontsize);
            // Duration reuses the subtitle colour, font and size, so the two lines always match.
            this.duration.setTextColor(themeAudioplayer_tracklist_cell_subtitle_textcolor);
            this.duration.setTypeface(themeAudioplayer_tracklist_cell_subtitle_font);
            this.duration.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, themeAudioplayer_tracklist_cell_subtitle_fontsize);
            this.subtitle.setTextColor(themeAudioplayer_tracklist_cell_subtitle_textcolor);
            this.subtitle.setTypeface(themeAudioplayer_tracklist_cell_subtitle_font);
            this.subtitle.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, themeAudioplayer_tracklist_cell_subtitle_fontsize);
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.separator, androidx.databinding.adapters.Converters.convertColorToDrawable(themeAudioplayer_tracklist_cell_separatorcolor));
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.download, themeAudioplayer_tracklist_cell_downloadbutton_image);
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.handle, themeAudioplayer_tracklist_cell_dragbutton_image);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
