/*
 * Declares the typed view handles of the content fragment layout together with a bindable theme.
 * Static entry points either inflate that layout or attach to a view already inflated from it.
 * Each overload without a component passes the default DataBinding component to its deprecated
 * twin, which delegates to ViewDataBinding with this layout id. A subclass supplies setTheme and
 * the views themselves.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.ViewStubProxy;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class FragmentContentBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout advertContainer;

  @NonNull
  public final ViewStubProxy contentContainer;

  @NonNull
  public final ConstraintLayout contentParent;

  @NonNull
  public final FrameLayout floatingContainer;

  @NonNull
  public final View loadingMask;

  @NonNull
  public final FrameLayout paywallBannerContainer;

  @NonNull
  public final FrameLayout paywallContainer;

  @NonNull
  public final Space spacer;

  @Bindable
  protected BoltTheme mTheme;

  protected FragmentContentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout advertContainer, ViewStubProxy contentContainer, ConstraintLayout contentParent,
      FrameLayout floatingContainer, View loadingMask, FrameLayout paywallBannerContainer,
      FrameLayout paywallContainer, Space spacer) {
    // The local field count tells the base class how many observable fields the subclass tracks.
    // The views are stored after it returns.
    super(_bindingComponent, _root, _localFieldCount);
    this.advertContainer = advertContainer;
    this.contentContainer = contentContainer;
    this.contentParent = contentParent;
    this.floatingContainer = floatingContainer;
    this.loadingMask = loadingMask;
    this.paywallBannerContainer = paywallBannerContainer;
    this.paywallContainer = paywallContainer;
    this.spacer = spacer;
  }

  /**
   * Each implementation decides whether a new theme marks bindings dirty and triggers a rebind.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static FragmentContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Supplies the default component and falls through to the overload that does the inflation.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentContentBinding>inflateInternal(inflater, R.layout.fragment_content, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null root with attachToRoot false returns a detached root, so the caller must add it to a
    // parent.
    return ViewDataBinding.<FragmentContentBinding>inflateInternal(inflater, R.layout.fragment_content, null, false, component);
  }

  public static FragmentContentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentContentBinding bind(@NonNull View view, @Nullable Object component) {
    // Finds the binding for an existing view and casts it, so the view must be the root of a
    // fragment_content layout for the cast to hold.
    return (FragmentContentBinding)bind(component, view, R.layout.fragment_content);
  }
}
