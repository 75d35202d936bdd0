/*
 * Gives typed access to the log screen's WebView and toolbar and offers the ways to get a binding
 * for fragment_log: inflate into a parent, inflate with no parent, or bind an existing view. The
 * short overloads supply DataBindingUtil's default component and call the deprecated ones. Those
 * hand the layout id to ViewDataBinding, which builds the concrete binding. Subclasses define
 * setTheme, and the stored theme is read back through getTheme.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * Binding for fragment_log: a toolbar over the web view showing the app log.
 */
public abstract class FragmentLogBinding extends ViewDataBinding {
  @NonNull
  public final WebView logText;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Null until setTheme is called; the subclass reads it when it binds colours.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * localFieldCount is the number of observable fields the subclass watches; the log subclass
   * passes 0.
   */
  protected FragmentLogBinding(Object _bindingComponent, View _root, int _localFieldCount, WebView logText, MaterialToolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.logText = logText;
    this.toolbar = toolbar;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static FragmentLogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentLogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true, the inflated root is added to root; the binding is returned either
    // way.
    return ViewDataBinding.<FragmentLogBinding>inflateInternal(inflater, R.layout.fragment_log, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentLogBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Inflates with no parent, so the caller decides where the root view goes and what layout
    // parameters it gets.
    return ViewDataBinding.<FragmentLogBinding>inflateInternal(inflater, R.layout.fragment_log, null, false, component);
  }

  public static FragmentLogBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentLogBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only for a view inflated from fragment_log, whose layout id selects this
    // binding type.
    return (FragmentLogBinding)bind(component, view, R.layout.fragment_log);
  }
}
