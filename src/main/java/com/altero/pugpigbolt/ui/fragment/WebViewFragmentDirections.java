/*
 * Only static use is possible, as the constructor is private; the one method passes name, url and
 * isScrollable through to NavGraphDirections in that order and returns its action unchanged.
 */
package com.altero.pugpigbolt.ui.fragment;

import androidx.annotation.NonNull;

import com.altero.pugpigbolt.NavGraphDirections;

/**
 * The actions reachable from WebViewFragment's destination (Safe Args form); the global action
 * comes from {@link NavGraphDirections}.
 */
public class WebViewFragmentDirections {
  private WebViewFragmentDirections() {
  }

  @NonNull
  public static NavGraphDirections.ActionGlobalWebView actionGlobalWebView(@NonNull String name, @NonNull String url, boolean isScrollable) {
    return NavGraphDirections.actionGlobalWebView(name, url, isScrollable);
  }
}
