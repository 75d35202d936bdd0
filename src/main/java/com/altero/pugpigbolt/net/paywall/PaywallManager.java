/*
 * Declares the per-story paywall decisions the app asks for, together with the screens shown for
 * them. StandardPaywallManager is the plain implementation.
 */
package com.altero.pugpigbolt.net.paywall;

import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.domain.Story;

/**
 * Decides which stories the paywall keeps locked, and supplies the paywall and banner screens.
 */
public interface PaywallManager {
    /**
     * Records that the story has been opened.
     */
    void read(Story story);

    boolean isLocked(Story story);

    /**
     * True when the story is readable only because the paywall let it through.
     */
    boolean isPaywallUnlocked(Story story);

    Fragment getFragment(Story story);

    /**
     * The banner shown over a story the paywall let through; null when there is none.
     */
    Fragment getBannerFragment(Story story);
}
