/*
 * One callback with no arguments or result; the root screen decides the reselect's effect.
 */
package com.altero.pugpigbolt.ui.tabs;

/**
 * Implemented by a tab's root screen that handles a tap on its already selected bottom-bar item
 * itself (MultiStackNavController otherwise pops one screen).
 */
public interface BottomNavDelegate {
    void onReselected();
}
