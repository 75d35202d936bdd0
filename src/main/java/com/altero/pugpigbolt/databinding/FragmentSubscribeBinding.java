/*
 * Declares the typed handle to fragment_subscribe: title, subtitle, notes and retry texts, a
 * feature list, a toggle group, an options list, a retry button and a cancel button. It also holds
 * one bindable variable, a BoltTheme, which the subclass applies to colours and typefaces. The
 * inflate methods create the tree from the layout and the bind methods wrap an existing one. Both
 * go through ViewDataBinding, which fills the final view fields through the protected constructor.
 * Callers set the theme after creating the binding; until then the theme is null.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

/**
 * Binding for fragment_subscribe: titles, subscription levels, features, options and buttons of the store.
 */
public abstract class FragmentSubscribeBinding extends ViewDataBinding {
  @NonNull
  public final MaterialButton subscribeCancelbutton;

  @NonNull
  public final LinearLayout subscribeFeature;

  @NonNull
  public final TextView subscribeNotes;

  @NonNull
  public final TextView subscribeRetryTitle;

  @NonNull
  public final TextView subscribeSubtitle;

  @NonNull
  public final TextView subscribeTitle;

  @NonNull
  public final MaterialButtonToggleGroup subscribeToggle;

  @NonNull
  public final TextView subscribedAlready;

  @NonNull
  public final MaterialButton subscriptionFetchRetry;

  @NonNull
  public final LinearLayout subscriptionOptions;

  @Bindable
  protected BoltTheme mTheme;

  /**
   * The views come already found by the subclass, in the same order as the fields, and each field
   * is assigned once.
   */
  protected FragmentSubscribeBinding(Object _bindingComponent, View _root, int _localFieldCount, MaterialButton subscribeCancelbutton, LinearLayout subscribeFeature, TextView subscribeNotes, TextView subscribeRetryTitle, TextView subscribeSubtitle, TextView subscribeTitle, MaterialButtonToggleGroup subscribeToggle, TextView subscribedAlready, MaterialButton subscriptionFetchRetry, LinearLayout subscriptionOptions) {
    super(_bindingComponent, _root, _localFieldCount);
    this.subscribeCancelbutton = subscribeCancelbutton;
    this.subscribeFeature = subscribeFeature;
    this.subscribeNotes = subscribeNotes;
    this.subscribeRetryTitle = subscribeRetryTitle;
    this.subscribeSubtitle = subscribeSubtitle;
    this.subscribeTitle = subscribeTitle;
    this.subscribeToggle = subscribeToggle;
    this.subscribedAlready = subscribedAlready;
    this.subscriptionFetchRetry = subscriptionFetchRetry;
    this.subscriptionOptions = subscriptionOptions;
  }

  /**
   * Implemented by the subclass, which stores the theme, marks the binding dirty and schedules a
   * rebind. Null is accepted.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static FragmentSubscribeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentSubscribeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The layout id is fixed, so every component produces a fragment_subscribe binding.
    return ViewDataBinding.<FragmentSubscribeBinding>inflateInternal(inflater, R.layout.fragment_subscribe, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentSubscribeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentSubscribeBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    return ViewDataBinding.<FragmentSubscribeBinding>inflateInternal(inflater, R.layout.fragment_subscribe, null, false, component);
  }

  /**
   * Wraps an existing view using the default component instead of inflating.
   */
  public static FragmentSubscribeBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentSubscribeBinding bind(@NonNull View view, @Nullable Object component) {
    // The base bind is given this layout id and its result is cast to this type.
    return (FragmentSubscribeBinding)bind(component, view, R.layout.fragment_subscribe);
  }
}
