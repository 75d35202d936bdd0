/*
 * Holds the four views of the inflated fragment_analytics_consent layout along with a bindable
 * theme, and a concrete subclass implements setTheme. The inflate overloads create new views from
 * the layout, while bind wraps views that were already inflated from it. The overloads without a
 * component pass DataBindingUtil's default component, which the data-binding library supplies.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * Binding for fragment_analytics_consent: title, body, tracking switch and confirm button.
 */
public abstract class FragmentAnalyticsConsentBinding extends ViewDataBinding {
  @NonNull
  public final TextView analyticsConsentBody;

  @NonNull
  public final TextView analyticsConsentTitle;

  @NonNull
  public final MaterialButton trackingConfirm;

  @NonNull
  public final SwitchMaterial trackingToggle;

  @Bindable
  protected BoltTheme mTheme;

  /**
   * _localFieldCount, the number of observable local fields the binding tracks, is passed straight
   * on to ViewDataBinding.
   */
  protected FragmentAnalyticsConsentBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView analyticsConsentBody, TextView analyticsConsentTitle, MaterialButton trackingConfirm, SwitchMaterial trackingToggle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.analyticsConsentBody = analyticsConsentBody;
    this.analyticsConsentTitle = analyticsConsentTitle;
    this.trackingConfirm = trackingConfirm;
    this.trackingToggle = trackingToggle;
  }

  /**
   * Each concrete subclass decides how the theme reaches the views.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static FragmentAnalyticsConsentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the app-wide default binding component that DataBindingUtil supplies.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentAnalyticsConsentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the new views are added to root; with false, root only supplies
    // layout parameters.
    return ViewDataBinding.<FragmentAnalyticsConsentBinding>inflateInternal(inflater, R.layout.fragment_analytics_consent, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentAnalyticsConsentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentAnalyticsConsentBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // No parent is given, so the views are neither attached nor given a parent's layout
    // parameters.
    return ViewDataBinding.<FragmentAnalyticsConsentBinding>inflateInternal(inflater, R.layout.fragment_analytics_consent, null, false, component);
  }

  public static FragmentAnalyticsConsentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentAnalyticsConsentBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must be the root of an inflated fragment_analytics_consent layout, because the
    // result is cast to this type.
    return (FragmentAnalyticsConsentBinding)bind(component, view, R.layout.fragment_analytics_consent);
  }
}
