/*
 * Holds the four views of the web-content layout as public final fields and offers static
 * factories that inflate or bind that layout. Every inflate overload ends in inflateInternal with
 * R.layout.fragment_web_content, and the bind overloads wrap a view that is already inflated. The
 * overloads that take no component pass DataBindingUtil's default one.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.MaterialToolbar;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.webview.BoltWebView;

public abstract class FragmentWebContentBinding extends ViewDataBinding {
  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final View webContentError;

  @NonNull
  public final BoltWebView webview;

  @NonNull
  public final LinearLayout webviewParent;

  /**
   * Only subclasses construct this, passing in the views already found in the layout; the fields
   * cannot be reassigned afterwards.
   */
  protected FragmentWebContentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialToolbar toolbar, View webContentError, BoltWebView webview,
      LinearLayout webviewParent) {
    super(_bindingComponent, _root, _localFieldCount);
    this.toolbar = toolbar;
    this.webContentError = webContentError;
    this.webview = webview;
    this.webviewParent = webviewParent;
  }

  @NonNull
  public static FragmentWebContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // root supplies layout parameters for the inflated root view, and it becomes that view's
    // parent only when attachToRoot is true.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentWebContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentWebContentBinding>inflateInternal(inflater, R.layout.fragment_web_content, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentWebContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentWebContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent, the layout is inflated detached and gets no parent layout parameters.
    return ViewDataBinding.<FragmentWebContentBinding>inflateInternal(inflater, R.layout.fragment_web_content, null, false, component);
  }

  public static FragmentWebContentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentWebContentBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes that the view was inflated from fragment_web_content.
    return (FragmentWebContentBinding)bind(component, view, R.layout.fragment_web_content);
  }
}
