/*
 * Declares the typed handle to fragment_timeline: a BoltWebView inside a SwipeRefreshLayout, a
 * toolbar frame with its toolbar and custom-view frame, frames for a paywall banner and an advert,
 * an error view and a loading view. The inflate methods create the tree from the layout, and the
 * bind methods wrap a tree that was already inflated. Both go through ViewDataBinding, which fills
 * these final fields through the protected constructor. No variable is declared, so callers only
 * read and change the views themselves.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.webview.BoltWebView;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * Binding for fragment_timeline: a feed's web timeline with its toolbar, refresh, error, paywall banner and advert views.
 */
public abstract class FragmentTimelineBinding extends ViewDataBinding {
  @NonNull
  public final View loadingMask;

  @NonNull
  public final FrameLayout paywallBannerContainer;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final FrameLayout timelineAdvertContainer;

  @NonNull
  public final View timelineError;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final FrameLayout toolbarCustomView;

  @NonNull
  public final FrameLayout toolbarFrame;

  @NonNull
  public final BoltWebView webview;

  /**
   * The subclass hands over views it has already found, in field order. Each field is set once, so
   * the references stay fixed for the life of the binding.
   */
  protected FragmentTimelineBinding(Object _bindingComponent, View _root, int _localFieldCount, View loadingMask, FrameLayout paywallBannerContainer, SwipeRefreshLayout swipeRefresh, FrameLayout timelineAdvertContainer, View timelineError, MaterialToolbar toolbar, FrameLayout toolbarCustomView, FrameLayout toolbarFrame, BoltWebView webview) {
    super(_bindingComponent, _root, _localFieldCount);
    this.loadingMask = loadingMask;
    this.paywallBannerContainer = paywallBannerContainer;
    this.swipeRefresh = swipeRefresh;
    this.timelineAdvertContainer = timelineAdvertContainer;
    this.timelineError = timelineError;
    this.toolbar = toolbar;
    this.toolbarCustomView = toolbarCustomView;
    this.toolbarFrame = toolbarFrame;
    this.webview = webview;
  }

  @NonNull
  public static FragmentTimelineBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentTimelineBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentTimelineBinding>inflateInternal(inflater, R.layout.fragment_timeline, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentTimelineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentTimelineBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // A null parent and false for attach, so the tree is not added anywhere and gets no parent
    // layout params.
    return ViewDataBinding.<FragmentTimelineBinding>inflateInternal(inflater, R.layout.fragment_timeline, null, false, component);
  }

  /**
   * Wraps an already inflated view with the default component instead of creating a new one.
   */
  public static FragmentTimelineBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentTimelineBinding bind(@NonNull View view, @Nullable Object component) {
    return (FragmentTimelineBinding)bind(component, view, R.layout.fragment_timeline);
  }
}
