/*
 * Exposes the global content-group action from this fragment by delegating to NavGraphDirections,
 * so the same action type is returned.
 */
package com.altero.pugpigbolt.ui.fragment;

import androidx.annotation.NonNull;

import com.altero.pugpigbolt.NavGraphDirections;

/**
 * The actions reachable from ContentGroupFragment's destination (Safe Args form); the global action
 * comes from {@link NavGraphDirections}.
 */
public class ContentGroupFragmentDirections {
  private ContentGroupFragmentDirections() {
  }

  @NonNull
  public static NavGraphDirections.ActionGlobalContentGroup actionGlobalContentGroup() {
    return NavGraphDirections.actionGlobalContentGroup();
  }
}
