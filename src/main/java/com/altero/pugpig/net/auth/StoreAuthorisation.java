/*
 * Declares the contract for app-store authorisation: store availability, product prices after
 * updateProducts, purchases started from an Activity, and receipts.
 */
package com.altero.pugpig.net.auth;

import android.app.Activity;

import java.util.Set;

public interface StoreAuthorisation extends Authorisation {
    String storeName();

    boolean isStoreAvailable();

    void updateProducts(Set<String> productIdentifiers);

    String productPrice(String productIdentifier);

    void purchaseProduct(Activity activity, String productIdentifier);

    String receipts();
}
