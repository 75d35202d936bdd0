/*
 * Exposes the fragment_feed_select views as typed fields and provides static ways to get a
 * binding: inflate into a parent, inflate with no parent, or attach to a view that is already
 * inflated. The short overloads fill in DataBindingUtil's default component and forward to the
 * deprecated overloads. Those pass the layout id to ViewDataBinding, which builds the concrete
 * subclass. Subclasses write the theme through setTheme, and callers read it back through
 * getTheme.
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
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * Binding for fragment_feed_select: a toolbar over an onboarding page listing the timeline set options.
 */
public abstract class FragmentFeedSelectBinding extends ViewDataBinding {
  @NonNull
  public final ViewOnboardingBinding onboarding;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Assigned by the subclass's setTheme and returned unchanged by getTheme; it is null until a
   * theme is set.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * The subclass calls this once it has located the views; onboarding is the binding of an
   * included layout rather than a plain view, so its own views are reached through it.
   */
  protected FragmentFeedSelectBinding(Object _bindingComponent, View _root, int _localFieldCount, ViewOnboardingBinding onboarding, MaterialToolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.onboarding = onboarding;
    this.toolbar = toolbar;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static FragmentFeedSelectBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentFeedSelectBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, root only supplies layout parameters, and the caller must add the
    // returned root view itself.
    return ViewDataBinding.<FragmentFeedSelectBinding>inflateInternal(inflater, R.layout.fragment_feed_select, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentFeedSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentFeedSelectBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Inflates with no parent and no attachment, so the root view gets no layout parameters from a
    // container.
    return ViewDataBinding.<FragmentFeedSelectBinding>inflateInternal(inflater, R.layout.fragment_feed_select, null, false, component);
  }

  public static FragmentFeedSelectBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentFeedSelectBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the view having been inflated from fragment_feed_select, because bind
    // uses that layout id to choose which binding to build.
    return (FragmentFeedSelectBinding)bind(component, view, R.layout.fragment_feed_select);
  }
}
