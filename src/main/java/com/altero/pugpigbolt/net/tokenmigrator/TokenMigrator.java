/*
 * Declares one call that migrates a token for the named authorisation when needed.
 */
package com.altero.pugpigbolt.net.tokenmigrator;

/**
 * A custom module that moves a sign-in token kept in another form into the authorisation's own
 * store, before the authorisation named authName starts.
 */
public interface TokenMigrator {
    void migrateIfNeeded(String authName);
}
