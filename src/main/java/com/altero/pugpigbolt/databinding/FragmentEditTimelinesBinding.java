/*
 * Holds typed references to the fragment_edit_timelines layout's LinearLayout container and
 * MaterialToolbar, along with a theme variable. A subclass passes the two views to the protected
 * constructor and implements setTheme. Callers get an instance from inflate, which creates a new
 * view tree, or from bind, which wraps an existing one; the overloads without a component use
 * DataBindingUtil's default.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * Binding for fragment_edit_timelines: toolbar and the container the timeline lists are added to.
 */
public abstract class FragmentEditTimelinesBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout scrollContainer;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Stored by the subclass's setTheme; it is null until set.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * Both references are final, so they always point into the one layout this binding was made for.
   */
  protected FragmentEditTimelinesBinding(Object _bindingComponent, View _root, int _localFieldCount, LinearLayout scrollContainer, MaterialToolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.scrollContainer = scrollContainer;
    this.toolbar = toolbar;
  }

  /**
   * The subclass decides how the theme reaches the views, and getTheme returns the stored value.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static FragmentEditTimelinesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentEditTimelinesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // root supplies layout parameters, and the view is added to it only when attachToRoot is true.
    return ViewDataBinding.<FragmentEditTimelinesBinding>inflateInternal(inflater, R.layout.fragment_edit_timelines, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentEditTimelinesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentEditTimelinesBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Inflated with no parent, so the caller must attach the root view.
    return ViewDataBinding.<FragmentEditTimelinesBinding>inflateInternal(inflater, R.layout.fragment_edit_timelines, null, false, component);
  }

  public static FragmentEditTimelinesBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentEditTimelinesBinding bind(@NonNull View view, @Nullable Object component) {
    // view must be the root of an inflated fragment_edit_timelines layout.
    return (FragmentEditTimelinesBinding)bind(component, view, R.layout.fragment_edit_timelines);
  }
}
