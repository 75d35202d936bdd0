/*
 * Concrete binding for the webview layout. It locates nine views through mapBindings, passes eight
 * of them to the parent's fields, keeps one FrameLayout privately and queues a first bind. A theme
 * can be supplied through setVariable or setTheme. executeBindings applies nothing to the views,
 * so a binding pass only clears mDirtyFlags.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

public class FragmentWebviewBindingImpl extends FragmentWebviewBinding {

  @Nullable
  private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
  @Nullable
  private static final android.util.SparseIntArray sViewsWithIds;
  static {
    // Slots 0 and 1, the ConstraintLayout and a FrameLayout, have no entry here; the seven IDs
    // fill slots 2 to 8.
    sViewsWithIds = new android.util.SparseIntArray();
    sViewsWithIds.put(R.id.webview_error, 2);
    sViewsWithIds.put(R.id.toolbar_frame, 3);
    sViewsWithIds.put(R.id.toolbar, 4);
    sViewsWithIds.put(R.id.toolbar_custom_view, 5);
    sViewsWithIds.put(R.id.swipe_refresh, 6);
    sViewsWithIds.put(R.id.webview, 7);
    sViewsWithIds.put(R.id.webviewprogress, 8);
  }
  @NonNull
  private final android.widget.FrameLayout mboundView1;

  public FragmentWebviewBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
    // Nine slots cover indices 0 to 8.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
  }
  private FragmentWebviewBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[6]
        , (com.google.android.material.appbar.MaterialToolbar) bindings[4]
        , (android.widget.FrameLayout) bindings[5]
        , (android.widget.FrameLayout) bindings[3]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
        , (com.altero.pugpigbolt.ui.webview.BoltWebView) bindings[7]
        , (android.view.View) bindings[2]
        , (android.widget.ProgressBar) bindings[8]
        );
    this.mboundView1 = (android.widget.FrameLayout) bindings[1];
    this.mboundView1.setTag(null);
    this.webViewFragmentLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Sets only bit 1, the full-rebind flag, so hasPendingBindings returns true until the next
        // pass.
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
    // Only the theme ID is accepted; other IDs return false, and a value that is not a BoltTheme
    // fails the cast.
    if (BR.theme == variableId) {
      setTheme((com.altero.pugpigbolt.domain.BoltTheme) variable);
    }
    else {
      variableSet = false;
    }
      return variableSet;
  }

  public void setTheme(@Nullable com.altero.pugpigbolt.domain.BoltTheme Theme) {
    // Only stores the theme for getTheme; it sets no dirty bit, notifies no listener and schedules
    // no rebind.
    this.mTheme = Theme;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Taking and clearing the flags under the lock is the whole pass, since no view reads the
      // theme here.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): theme
      flag 1 (0x2L): null
  flag mapping end*/
}
