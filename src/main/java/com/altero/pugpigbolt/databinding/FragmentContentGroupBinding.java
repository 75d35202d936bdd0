/*
 * Declares the view handles of the content group layout, among them a toolbar, a pager and a
 * custom image button, plus a bindable theme. Static factories inflate fragment_content_group or
 * bind a view already inflated from it. Overloads without a component use the default DataBinding
 * component and delegate to ViewDataBinding. The subclass supplies setTheme.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.views.CrossFadingRippleImageView;

public abstract class FragmentContentGroupBinding extends ViewDataBinding {
  @NonNull
  public final CrossFadingRippleImageView alternateButton;

  @NonNull
  public final AppBarLayout appbarLayout;

  @NonNull
  public final View contentError;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final ViewPager2 viewpager;

  @Bindable
  protected BoltTheme mTheme;

  protected FragmentContentGroupBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CrossFadingRippleImageView alternateButton, AppBarLayout appbarLayout, View contentError,
      MaterialToolbar toolbar, ViewPager2 viewpager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.alternateButton = alternateButton;
    this.appbarLayout = appbarLayout;
    this.contentError = contentError;
    this.toolbar = toolbar;
    this.viewpager = viewpager;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static FragmentContentGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Adds the default component before delegating to the inflating overload.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentContentGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false the root only supplies layout parameters. With true, the inflated
    // view is also added to it.
    return ViewDataBinding.<FragmentContentGroupBinding>inflateInternal(inflater, R.layout.fragment_content_group, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentContentGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentContentGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is given, so the inflated root gets no layout parameters from a container and is
    // not attached.
    return ViewDataBinding.<FragmentContentGroupBinding>inflateInternal(inflater, R.layout.fragment_content_group, null, false, component);
  }

  public static FragmentContentGroupBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentContentGroupBinding bind(@NonNull View view, @Nullable Object component) {
    // Casts the binding found for the view, so the view must be the root of a
    // fragment_content_group layout.
    return (FragmentContentGroupBinding)bind(component, view, R.layout.fragment_content_group);
  }
}
