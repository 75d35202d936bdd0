/*
 * Exposes the nav graph's global saved-timeline action under this destination's Directions class;
 * the private constructor leaves only the static factory, which delegates.
 */
package com.altero.pugpigbolt.ui.fragment;

import androidx.annotation.NonNull;

import com.altero.pugpigbolt.NavGraphDirections;

/**
 * The actions reachable from SavedTimelineFragment's destination (Safe Args form); the global action
 * comes from {@link NavGraphDirections}.
 */
public class SavedTimelineFragmentDirections {
  private SavedTimelineFragmentDirections() {
  }

  @NonNull
  public static NavGraphDirections.ActionGlobalSavedTimeline actionGlobalSavedTimeline() {
    return NavGraphDirections.actionGlobalSavedTimeline();
  }
}
