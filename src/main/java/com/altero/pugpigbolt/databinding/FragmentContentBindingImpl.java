/*
 * Binds the content fragment layout and paints its backgrounds from the current theme. The
 * constructor maps nine views, wraps slot 4 in a ViewStubProxy tied to this binding, and
 * invalidates everything. setTheme sets dirty bit 0x1 and requests a rebind. executeBindings takes
 * and clears the flags under a lock. When bit 0x1 or 0x2 is set, it turns the theme's advert and
 * content colours into drawables for the advert container and root frame. It then runs any binding
 * inside the inflated stub.
 */
package com.altero.pugpigbolt.databinding;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public class FragmentContentBindingImpl extends FragmentContentBinding {

  @Nullable
  private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final android.util.SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    // Slots 0 and 1, the root frame and the advert container, have no entry here. The listed ids
    // fill slots 2 to 8.
    sViewsWithIds = new android.util.SparseIntArray();
    sViewsWithIds.put(R.id.loading_mask, 2);
    sViewsWithIds.put(R.id.content_parent, 3);
    sViewsWithIds.put(R.id.content_container, 4);
    sViewsWithIds.put(R.id.floating_container, 5);
    sViewsWithIds.put(R.id.spacer, 6);
    sViewsWithIds.put(R.id.paywall_container, 7);
    sViewsWithIds.put(R.id.paywall_banner_container, 8);
  }

  // views
  @NonNull
  private final android.widget.FrameLayout rootFrame;

  public FragmentContentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent,
      @NonNull View root) {
    // Nine slots in all: the root at 0, the advert container at 1, and the seven ids above.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
  }

  private FragmentContentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent,
      View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (android.widget.FrameLayout) bindings[1]
        , new androidx.databinding.ViewStubProxy((android.view.ViewStub) bindings[4])
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[3]
        , (android.widget.FrameLayout) bindings[5]
        , (android.view.View) bindings[2]
        , (android.widget.FrameLayout) bindings[8]
        , (android.widget.FrameLayout) bindings[7]
        , (android.widget.Space) bindings[6]
        );
    this.advertContainer.setTag(null);
    // Links the stub proxy to this binding, so a layout inflated into the stub can be reached
    // later through getBinding.
    this.contentContainer.setContainingBinding(this);
    this.rootFrame = (android.widget.FrameLayout) bindings[0];
    this.rootFrame.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // 0x2 marks a full refresh. executeBindings treats it the same as a theme change through its
      // 0x3 mask.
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
      // ORs in the theme bit so an already pending full refresh is kept. For example, 0x2 becomes
      // 0x3.
      mDirtyFlags |= 0x1L;
    }
    // Observers hear about the theme property before the rebind that applies it is scheduled.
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
    // Copying and zeroing together under the lock means a bit set by a concurrent setTheme after
    // this point survives for the next pass.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    int themeContent_ad_background_colour = 0;
    BoltTheme theme = mTheme;
    int themeContent_backgroundColour = 0;
    Drawable adBackgroundDrawable = null;

    if ((dirtyFlags & 0x3L) != 0) {

      // With a null theme both colours stay 0. As an ARGB int that is fully transparent, so both
      // backgrounds become transparent ColorDrawables.
      if (theme != null) {
        // read theme.content_ad_background_colour
        themeContent_ad_background_colour = theme.content_ad_background_colour;
        // read theme.getContent_backgroundColour()
        themeContent_backgroundColour = theme.getContent_backgroundColour();
      }

      // read Converters.convertColorToDrawable(theme.content_ad_background_colour)
      adBackgroundDrawable = Converters.convertColorToDrawable(themeContent_ad_background_colour);
    }
    if ((dirtyFlags & 0x3L) != 0) {
      ViewBindingAdapter.setBackground(this.advertContainer, adBackgroundDrawable);
      ViewBindingAdapter.setBackground(this.rootFrame, Converters.convertColorToDrawable(themeContent_backgroundColour));
    }
    // The nested binding exists only once the stub has been inflated. Until then this step is
    // skipped.
    if (this.contentContainer.getBinding() != null) {
      executeBindingsOn(this.contentContainer.getBinding());
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
