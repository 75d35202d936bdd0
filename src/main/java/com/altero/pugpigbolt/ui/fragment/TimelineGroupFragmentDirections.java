/*
 * The constructor is private, so the class is used only through its static method, which takes no
 * argument and returns NavGraphDirections' timeline-group action unchanged.
 */
package com.altero.pugpigbolt.ui.fragment;

import androidx.annotation.NonNull;

import com.altero.pugpigbolt.NavGraphDirections;

/**
 * The actions reachable from TimelineGroupFragment's destination (Safe Args form); the global action
 * comes from {@link NavGraphDirections}.
 */
public class TimelineGroupFragmentDirections {
  private TimelineGroupFragmentDirections() {
  }

  @NonNull
  public static NavGraphDirections.ActionGlobalTimelineGroup actionGlobalTimelineGroup() {
    return NavGraphDirections.actionGlobalTimelineGroup();
  }
}
