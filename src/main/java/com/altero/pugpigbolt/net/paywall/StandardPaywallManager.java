/*
 * Implements PaywallManager by deferring to the story's own lock and never letting a story
 * through, so there is no banner and nothing to record.
 */
package com.altero.pugpigbolt.net.paywall;

import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.fragment.PaywallFragment;

/**
 * The plain paywall: a story is locked exactly while the user is not entitled to it, and nothing
 * is let through.
 */
public class StandardPaywallManager implements PaywallManager {

    /**
     * The paywall config is not used, so every config gives the same behaviour.
     */
    public StandardPaywallManager(BoltConfig.Paywall paywallInfo) {
    }

    @Override
    public void read(Story story) {
    }

    @Override
    public boolean isLocked(Story story) {
        return story.isLocked();
    }

    @Override
    public boolean isPaywallUnlocked(Story story) {
        return false;
    }

    @Override
    public Fragment getFragment(Story story) {
        // Returns a new PaywallFragment on every call.
        return new PaywallFragment(story);
    }

    @Override
    public Fragment getBannerFragment(Story story) {
        return null;
    }
}
