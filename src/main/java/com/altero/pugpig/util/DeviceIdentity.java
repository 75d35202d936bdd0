/*
 * Reads a random UUID from the shared UserDefaults preferences, creating and storing it on the
 * first call; synchronized, so two first calls cannot store different identities, and
 * UserDefaults.settings must be assigned beforehand.
 */
package com.altero.pugpig.util;

import java.util.UUID;

/**
 * An identifier for this installation, made once and kept in the app's preferences.
 */
public class DeviceIdentity {

    private static final String DeviceIdentityKey = "com.altero.pugpig.deviceidentity";

    public static synchronized String deviceIdentity() {
        String identity = UserDefaults.settings.getString(DeviceIdentityKey, null);
        if (identity == null) {
            identity = UUID.randomUUID().toString();
            UserDefaults.settings.edit().putString(DeviceIdentityKey, identity).apply();
        }
        return identity;
    }
}
