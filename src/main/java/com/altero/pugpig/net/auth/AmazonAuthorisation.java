/*
 * Keeps the set of live Appstore receipts, updated from the SDK's listener callbacks, and answers
 * access questions from it. The constructor registers as the listener. It then asks for the user
 * data, which decides storeAvailable, and for the receipt history. Receipt pages and new purchases
 * fill activeReceipts, and product data replies fill products for prices. Every access check is
 * false until a user-data reply reports success. Changes reach the rest of the app only as
 * AuthorisationUpdated broadcasts.
 */
package com.altero.pugpig.net.auth;

import android.app.Activity;
import android.os.Bundle;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Amazon Appstore authorisation over the Appstore IAP SDK. Subscriptions are parent SKUs with
 * child (term) SKUs; single editions are entitlements. Access comes only from receipts the store
 * reports and has not cancelled, and only while the store answers (on a device without the Amazon
 * Appstore it never does, which Auth treats as not paid).
 */
public class AmazonAuthorisation implements StoreAuthorisation, PurchasingListener {
    /**
     * Maps each parent SKU to its child term SKUs. A receipt counts as a subscription if its SKU
     * is any key or any child.
     */
    private final LinkedHashMap<String, List<String>> subscriptionGroups;
    private final Map<String, Product> products = new HashMap<>();
    /**
     * Keyed by receipt id, so a receipt seen twice is stored once and a cancelled one can be
     * dropped by its id. Insertion order is kept for receipts().
     */
    private final Map<String, Receipt> activeReceipts = new LinkedHashMap<>();
    /**
     * Holds completion callbacks that wait on a product data reply, keyed by the SDK's request id;
     * each is removed when its reply arrives.
     */
    private final Map<RequestId, Runnable> productRequests = new HashMap<>();
    /**
     * Stays false until onUserDataResponse sees SUCCESSFUL.
     */
    private boolean storeAvailable;

    public AmazonAuthorisation(LinkedHashMap<String, List<String>> subscriptionGroups) {
        this.subscriptionGroups = subscriptionGroups;
        // Registration must come before the requests so their replies reach this listener. Passing
        // true asks for all receipts, not only those since the last call.
        PurchasingService.registerListener(App.getContext(), this);
        PurchasingService.getUserData();
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public String storeName() {
        return "amazon";
    }

    @Override
    public boolean isStoreAvailable() {
        return storeAvailable;
    }

    /**
     * Amazon receipts go to no server of the app's, so there is nothing to add these to.
     */
    public void setDefaultParams(String defaultParams) {
    }

    private boolean isSubscriptionSku(String sku) {
        for (Map.Entry<String, List<String>> group : subscriptionGroups.entrySet()) {
            // Example: with the groups {monthly: [monthly.1m, monthly.12m]}, both "monthly" and
            // "monthly.12m" match; an SKU in no group does not.
            if (group.getKey().equals(sku) || group.getValue().contains(sku)) return true;
        }
        return false;
    }

    @Override
    public boolean hasPurchasedSubscription() {
        if (!storeAvailable) return false;
        for (Receipt receipt : activeReceipts.values()) {
            // Both tests are needed. The store's type says the receipt is a subscription, and the
            // SKU check limits it to the configured groups.
            if (receipt.getProductType() == ProductType.SUBSCRIPTION && isSubscriptionSku(receipt.getSku())) return true;
        }
        return false;
    }

    /**
     * The SKUs of the owned single editions.
     */
    public List<String> entitlements() {
        List<String> entitlements = new ArrayList<>();
        if (!storeAvailable) return entitlements;
        for (Receipt receipt : activeReceipts.values()) {
            // Only entitlement receipts are collected; subscriptions count through
            // hasPurchasedSubscription and never as editions.
            if (receipt.getProductType() == ProductType.ENTITLED) entitlements.add(receipt.getSku());
        }
        return entitlements;
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        return entitlements().contains(productIdentifier);
    }

    /**
     * The store gives no user details.
     */
    @Override
    public Dictionary userInfo() {
        return new Dictionary();
    }

    @Override
    public void updateProducts(Set<String> productIdentifiers) {
        updateProducts(productIdentifiers, null);
    }

    public void updateProducts(Set<String> productIdentifiers, Runnable onComplete) {
        RequestId requestId = PurchasingService.getProductData(productIdentifiers);
        // Without a callback nothing is stored, so the reply only refreshes products.
        if (onComplete != null) productRequests.put(requestId, onComplete);
    }

    /**
     * Those of the configured subscription SKUs the store offers.
     */
    public List<String> getActiveSubscriptionIds(List<String> activeSubscriptionIds) {
        List<String> available = new ArrayList<>();
        for (String sku : activeSubscriptionIds) {
            // An SKU counts only after a product data reply has returned it, so call
            // updateProducts first and wait for its callback.
            if (products.containsKey(sku)) available.add(sku);
        }
        return available;
    }

    @Override
    public String productPrice(String productIdentifier) {
        Product product = products.get(productIdentifier);
        return product == null ? null : product.getPrice();
    }

    public void subscribe(String sku) {
        PurchasingService.purchase(sku);
    }

    @Override
    public void purchaseProduct(Activity activity, String productIdentifier) {
        PurchasingService.purchase(productIdentifier);
    }

    @Override
    public String receipts() {
        JSONArray receipts = new JSONArray();
        for (Receipt receipt : activeReceipts.values()) {
            // Uses the SDK's own JSON form of each receipt, in the order the receipts were added.
            receipts.put(receipt.toJSON());
        }
        return receipts.toString();
    }

    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
        // Each user-data reply overwrites availability, so a later failed reply also withdraws all
        // access.
        storeAvailable = userDataResponse.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL;
        if (!storeAvailable) {
            App.getLog().d("Amazon Appstore unavailable: %s", userDataResponse.getRequestStatus());
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse) {
        if (productDataResponse.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
            // A failed reply leaves the known products as they were. Products are added or
            // replaced, never removed.
            products.putAll(productDataResponse.getProductData());
        }
        // The callback runs whether or not the request succeeded, so callers cannot assume prices
        // are present.
        Runnable onComplete = productRequests.remove(productDataResponse.getRequestId());
        if (onComplete != null) onComplete.run();
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        // A failed page changes nothing and broadcasts nothing.
        if (purchaseUpdatesResponse.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) return;
        for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
            if (receipt.isCanceled()) {
                activeReceipts.remove(receipt.getReceiptId());
            } else {
                activeReceipts.put(receipt.getReceiptId(), receipt);
            }
        }
        // Receipts arrive in pages, so this asks for the next page and broadcasts access only
        // after the last one, when listeners can see the whole set.
        if (purchaseUpdatesResponse.hasMore()) {
            PurchasingService.getPurchaseUpdates(false);
        } else {
            broadcast(Authorisation.ChangeType.access, null);
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        if (purchaseResponse.getRequestStatus() == PurchaseResponse.RequestStatus.ALREADY_PURCHASED) {
            // This reply holds no receipt. Asking for updates brings the receipt through
            // onPurchaseUpdatesResponse, which then broadcasts access.
            PurchasingService.getPurchaseUpdates(false);
            return;
        }
        Receipt receipt = purchaseResponse.getReceipt();
        if (purchaseResponse.getRequestStatus() != PurchaseResponse.RequestStatus.SUCCESSFUL || receipt == null) return;

        activeReceipts.put(receipt.getReceiptId(), receipt);
        // Tells the store the purchase was delivered, after it has been recorded here.
        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
        // Example: a SUBSCRIPTION receipt for monthly.1m sends type subscribe with identifier
        // monthly.1m; an ENTITLED receipt sends type purchase.
        broadcast(receipt.getProductType() == ProductType.SUBSCRIPTION ? Authorisation.ChangeType.subscribe : Authorisation.ChangeType.purchase, receipt.getSku());
    }

    /**
     * Uses the same bundle keys as the other providers, but with no "extra" value.
     */
    private void broadcast(Authorisation.ChangeType type, String identifier) {
        Bundle bundle = new Bundle();
        bundle.putString("provider", storeName());
        bundle.putSerializable("type", type);
        bundle.putString("identifier", identifier);
        AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.AuthorisationUpdated, bundle);
    }
}
