/*
 * Only static use is possible, as the constructor is private; the one method returns
 * NavGraphDirections' storefront-group action for the given group unchanged, so every screen
 * builds it alike.
 */
package com.altero.pugpigbolt.ui.fragment;

import androidx.annotation.NonNull;

import com.altero.pugpigbolt.NavGraphDirections;

/**
 * The actions reachable from StorefrontGroupFragment's destination (Safe Args form); the global action
 * comes from {@link NavGraphDirections}.
 */
public class StorefrontGroupFragmentDirections {
  private StorefrontGroupFragmentDirections() {
  }

  @NonNull
  public static NavGraphDirections.ActionGlobalStorefrontGroup actionGlobalStorefrontGroup(@NonNull String group) {
    return NavGraphDirections.actionGlobalStorefrontGroup(group);
  }
}
