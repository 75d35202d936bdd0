/*
 * Binds the content group layout and applies theme colours to the root frame and toolbar. The
 * constructor maps seven views, passes five to the parent, keeps the root frame and coordinator
 * layout, and invalidates all bindings. setTheme sets dirty bit 0x1 and schedules a rebind.
 * executeBindings takes and clears the flags under a lock. If either bit of 0x3 is set, it sets
 * both backgrounds and the toolbar's title colour and navigation icon tint.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public class FragmentContentGroupBindingImpl extends FragmentContentGroupBinding {

  @Nullable
  private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final android.util.SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    // Only slots 3 to 6 are found by id. Slots 0, 1 and 2 hold the root frame, the coordinator
    // layout and the toolbar.
    sViewsWithIds = new android.util.SparseIntArray();
    sViewsWithIds.put(R.id.content_error, 3);
    sViewsWithIds.put(R.id.appbar_layout, 4);
    sViewsWithIds.put(R.id.viewpager, 5);
    sViewsWithIds.put(R.id.alternate_button, 6);
  }

  // views
  @NonNull
  private final android.widget.FrameLayout rootFrame;

  @NonNull
  private final androidx.coordinatorlayout.widget.CoordinatorLayout coordinatorLayout;

  public FragmentContentGroupBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent,
      @NonNull View root) {
    // Seven slots in total, read by these indices in the private constructor's casts.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
  }

  private FragmentContentGroupBindingImpl(androidx.databinding.DataBindingComponent bindingComponent,
      View root, Object[] bindings) {
    // Zero observable fields, so onFieldChange has nothing to handle and returns false.
    super(bindingComponent, root, 0
        , (com.altero.pugpigbolt.ui.views.CrossFadingRippleImageView) bindings[6]
        , (com.google.android.material.appbar.AppBarLayout) bindings[4]
        , (android.view.View) bindings[3]
        , (com.google.android.material.appbar.MaterialToolbar) bindings[2]
        , (androidx.viewpager2.widget.ViewPager2) bindings[5]
        );
    this.rootFrame = (android.widget.FrameLayout) bindings[0];
    this.rootFrame.setTag(null);
    this.coordinatorLayout = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[1];
    this.coordinatorLayout.setTag(null);
    // The toolbar is the third view mapped without an id entry, and its tag is reset just like the
    // tags of slots 0 and 1.
    this.toolbar.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // Replaces the flags with the full-refresh bit.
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
  public boolean setVariable(int variableId, @Nullable Object variable) {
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
      // Keeps any pending refresh bit, so a pending 0x2 plus this gives 0x3.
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
    synchronized(this) {
      // Taking and clearing together under the lock keeps a bit from a concurrent setTheme for the
      // following pass.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    int themeContent_toolbar_tintColour = 0;
    BoltTheme theme = mTheme;
    int themeContent_toolbar_backgroundColour = 0;
    int themeContent_backgroundColour = 0;

    if ((dirtyFlags & 0x3L) != 0) {

      // A null theme leaves all three colours at 0. The backgrounds, the title text and the icon
      // tint then all come out transparent.
      if (theme != null) {
        // read theme.getContent_toolbar_tintColour()
        themeContent_toolbar_tintColour = theme.getContent_toolbar_tintColour();
        // read theme.getContent_toolbar_backgroundColour()
        themeContent_toolbar_backgroundColour = theme.getContent_toolbar_backgroundColour();
        // read theme.getContent_backgroundColour()
        themeContent_backgroundColour = theme.getContent_backgroundColour();
      }
    }
    if ((dirtyFlags & 0x3L) != 0) {
      ViewBindingAdapter.setBackground(this.rootFrame, Converters.convertColorToDrawable(themeContent_backgroundColour));
      ViewBindingAdapter.setBackground(this.toolbar, Converters.convertColorToDrawable(themeContent_toolbar_backgroundColour));
      // The title and the navigation icon share the tint colour, so one theme value controls both.
      this.toolbar.setTitleTextColor(themeContent_toolbar_tintColour);
      this.toolbar.setNavigationIconTint(themeContent_toolbar_tintColour);
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
