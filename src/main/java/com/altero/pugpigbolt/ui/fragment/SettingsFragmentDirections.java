/*
 * Only static use is possible, as the constructor is private; the one method returns the settings
 * action that NavGraphDirections builds for the given name, unchanged.
 */
package com.altero.pugpigbolt.ui.fragment;

import androidx.annotation.NonNull;

import com.altero.pugpigbolt.NavGraphDirections;

/**
 * The actions reachable from SettingsFragment's destination (Safe Args form); the global action
 * comes from {@link NavGraphDirections}.
 */
public class SettingsFragmentDirections {
  private SettingsFragmentDirections() {
  }

  @NonNull
  public static NavGraphDirections.ActionGlobalSettings actionGlobalSettings(@NonNull String name) {
    return NavGraphDirections.actionGlobalSettings(name);
  }
}
