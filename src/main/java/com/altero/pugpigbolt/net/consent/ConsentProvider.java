/*
 * Declares what the app needs from a consent platform: its current status, a refresh that may show
 * the platform's form and reports success to a callback, a reset, and stored values looked up by
 * vendor key path. Status lists the states that getConsentStatus can report.
 */
package com.altero.pugpigbolt.net.consent;

import android.app.Activity;

import com.altero.pugpigbolt.util.IRunnableWith;

/**
 * A consent platform module (loaded by name from com.altero.pugpigbolt.modules, with its config as
 * the one constructor argument). Ads and analytics wait for its consent.
 */
public interface ConsentProvider {
    enum Status {
        unknown,
        required,
        obtained,
        not_required,
        no_provider
    }

    Status getConsentStatus();

    /**
     * Asks the platform for the current consent state, showing its consent form when it needs one;
     * the callback gets whether the request succeeded.
     */
    void requestConsentInfoUpdate(Activity activity, IRunnableWith<Boolean> onComplete);

    /**
     * Forgets the given consent, so it is asked for again.
     */
    void reset();

    /**
     * The consent value stored under the vendor's key path, or "" when there is none.
     */
    String getConsentData(String vendorKeyPath);
}
