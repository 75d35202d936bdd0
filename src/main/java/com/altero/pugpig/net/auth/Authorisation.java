/*
 * Each provider answers these access checks from its current state. After a change the provider
 * broadcasts, and callers should ask again.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;

/**
 * A source of access: the third-party login, vouchers or an app store. Each one tells Auth about
 * its changes with an AuthorisationUpdated broadcast carrying "provider" (its name), "type" (a
 * ChangeType) and, for purchases, "identifier" and "extra".
 */
public interface Authorisation {
    /**
     * Sent as the "type" extra of the broadcast. Receivers compare the enum constants, so renaming
     * or removing one affects every listener.
     */
    enum ChangeType {
        access,
        purchase,
        subscribe,
        login,
        userinfo
    }

    boolean hasPurchasedSubscription();

    boolean hasPurchasedProductIdentifier(String productIdentifier);

    /**
     * Server-provided user details, keyed by schema URL. Never null.
     */
    Dictionary userInfo();
}
