/*
 * Two constants, Timeline and SavedTimeline, for callers to compare or switch on.
 */
package com.altero.pugpigbolt.ui.util;

/**
 * Screen names reported by the timeline screens.
 */
public enum ScreenType {
    Timeline,
    SavedTimeline
}
