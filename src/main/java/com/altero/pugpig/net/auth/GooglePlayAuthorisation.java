/*
 * Keeps Play Billing's purchases in memory, saves them to a file and posts them to a receipt
 * server, then answers access and price questions from that state. Every billing call goes through
 * whenConnected, which queues work until the client is ready. Async replies are reposted to the
 * main looper before they touch the shared fields. updateStoreStatus and onPurchasesUpdated follow
 * one path: replace purchases, acknowledge them, save and post the receipts, and broadcast. The
 * server's reply then sets the message, issue grants and user info. updateSubscriptions and
 * updateProducts load the product details that supply offers and prices.
 */
package com.altero.pugpig.net.auth;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.util.JSONUtils;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Google Play store authorisation over Play Billing. Subscriptions are "subId/basePlanId"; single
 * editions are one-time products. Access comes only from purchases Play reports as purchased, and
 * only while Play's billing service is there: where it is absent the store counts as unavailable,
 * which Auth treats as not paid.
 *
 * The purchases are posted to the store's base_url as the form receipts=&lt;JSON array&gt; (plus the
 * default params); it answers like PugpigAuthorisation's verify_subscription, and only its
 * "message", "issues" and "userinfo" are used (the subscription message, issue grants and the
 * googleplay_* user info).
 */
public class GooglePlayAuthorisation implements StoreAuthorisation, PurchasesUpdatedListener {

    /**
     * A parsed base-plan id. Only parse creates one, so both parts are always non-empty.
     */
    public static class Subscription {
        private final String productId;
        private final String basePlanId;

        private Subscription(String productId, String basePlanId) {
            this.productId = productId;
            this.basePlanId = basePlanId;
        }

        /**
         * Null unless the id has the form "subId/basePlanId".
         */
        public static Subscription parse(String id) {
            if (id == null) return null;
            // Example: "monthly/p1m" gives product "monthly" and base plan "p1m". "a/b/c" has
            // three parts, and "monthly/" splits into one part because split drops trailing empty
            // strings, so both give null.
            String[] parts = id.split("/");
            if (parts.length != 2 || TextUtils.isEmpty(parts[0]) || TextUtils.isEmpty(parts[1])) return null;
            return new Subscription(parts[0], parts[1]);
        }

        public String getProductId() {
            return productId;
        }

        public String getBasePlanId() {
            return basePlanId;
        }
    }

    private final URL baseUrl;
    /**
     * Play subscription product ids, without base plans. They are used to query offers and to tell
     * subscription purchases from edition purchases.
     */
    private final List<String> subscriptionIds;
    private final BillingClient billingClient;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Tasks waiting for the billing connection. When setup finishes they are either all run or all
     * dropped.
     */
    private final List<Runnable> onConnected = new ArrayList<>();
    /**
     * Product details keyed by product id, filled by queryProductDetails and never emptied. Offers
     * and prices are read only from here.
     */
    private final Map<String, ProductDetails> productDetails = new HashMap<>();
    /**
     * The list is replaced as a whole, never edited in place, whenever it changes.
     */
    private List<Purchase> purchases = new ArrayList<>();
    private boolean storeAvailable;
    /**
     * Stops a second connection from starting while one is still in progress.
     */
    private boolean connecting;
    /**
     * Appended unchanged after the receipts field of the posted form.
     */
    private String defaultParams = "";
    private String subscriptionMessage;
    /**
     * Null means the server sent no "issues" key; hasPurchasedProductIdentifier treats that case
     * differently from an empty list.
     */
    private ArrayList<String> allowedIssues;
    private Dictionary userInfo = new Dictionary();

    public GooglePlayAuthorisation(URL baseUrl, List<String> subscriptionIds) {
        this.baseUrl = baseUrl;
        this.subscriptionIds = subscriptionIds;
        billingClient = BillingClient.newBuilder(App.getContext())
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build();
        // The first connection loads the purchases and the subscription offers. Force is false, so
        // receipts are posted only if Play reports some, since the starting list is empty.
        whenConnected(() -> {
            updateStoreStatus(false);
            updateSubscriptions(null);
        });
    }

    /**
     * Runs the task once billing is set up, and only if Play's billing service is there.
     */
    private void whenConnected(Runnable task) {
        // When the client is already connected, the task runs at once on the calling thread rather
        // than being reposted.
        if (billingClient.isReady()) {
            task.run();
            return;
        }
        onConnected.add(task);
        // Later callers only add to the queue; the one setup already under way runs the whole
        // queue.
        if (connecting) return;
        connecting = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                mainHandler.post(() -> {
                    connecting = false;
                    storeAvailable = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                    // The queue is copied and cleared before it runs, so a task that calls
                    // whenConnected again does not change the list being looped over.
                    List<Runnable> tasks = new ArrayList<>(onConnected);
                    onConnected.clear();
                    // When billing is unavailable the queued tasks are dropped, not kept for a
                    // later connection.
                    if (storeAvailable) {
                        for (Runnable pending : tasks) pending.run();
                    } else {
                        App.getLog().d("Google Play billing unavailable: %s", billingResult.getDebugMessage());
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag is cleared, so the next whenConnected call finds the client not
                // ready and starts a new connection.
                mainHandler.post(() -> connecting = false);
            }
        });
    }

    @Override
    public String storeName() {
        return "googleplay";
    }

    @Override
    public boolean isStoreAvailable() {
        return storeAvailable;
    }

    public void setDefaultParams(String defaultParams) {
        this.defaultParams = defaultParams == null ? "" : defaultParams;
    }

    @Override
    public boolean hasPurchasedSubscription() {
        if (!storeAvailable) return false;
        for (Purchase purchase : purchases) {
            // Matches on product id. Any purchase whose products include one of subscriptionIds
            // counts, whatever its base plan.
            if (!Collections.disjoint(purchase.getProducts(), subscriptionIds)) return true;
        }
        return false;
    }

    /**
     * A bought edition; also, with the server's issue grants, those issues, and otherwise every
     * issue while subscribed.
     */
    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        if (!storeAvailable) return false;
        for (Purchase purchase : purchases) {
            if (purchase.getProducts().contains(productIdentifier)) return true;
        }
        // Example: if the server sent issues ["issue-12"], then "issue-12" is granted and
        // "issue-13" is not, even to a subscriber. With no "issues" key, a subscriber is granted
        // both. An empty list grants only the editions actually bought.
        return allowedIssues != null ? allowedIssues.contains(productIdentifier) : hasPurchasedSubscription();
    }

    /**
     * The issues the receipt server grants, or null when it grants no list.
     */
    public List<String> allowedIssues() {
        return allowedIssues;
    }

    public String subscriptionMessage() {
        return subscriptionMessage;
    }

    @Override
    public Dictionary userInfo() {
        return userInfo;
    }

    /**
     * Reloads the purchases; the receipt server is asked again when they changed or when forced.
     */
    public void updateStoreStatus(boolean force) {
        // Subscriptions are queried first and editions inside that reply, so both lists are
        // complete before they are compared.
        whenConnected(() -> queryPurchases(BillingClient.ProductType.SUBS, subscriptionPurchases ->
            queryPurchases(BillingClient.ProductType.INAPP, productPurchases -> {
                List<Purchase> current = new ArrayList<>(subscriptionPurchases);
                current.addAll(productPurchases);
                // Uses list equality, so a change of order also counts as a change.
                boolean changed = !current.equals(purchases);
                purchases = current;
                // Every purchase goes through acknowledge, which skips those already acknowledged.
                for (Purchase purchase : current) acknowledge(purchase);
                if (changed) saveReceipts();
                // Saving and broadcasting wait for a real change; force only makes the server be
                // asked again.
                if (changed || force) postReceipts();
                if (changed) broadcast(Authorisation.ChangeType.access, null, null);
            })));
    }

    private interface PurchasesHandler {
        void run(List<Purchase> purchased);
    }

    private void queryPurchases(String productType, PurchasesHandler handler) {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(), (billingResult, list) -> {
            List<Purchase> purchased = new ArrayList<>();
            // A failed query or a null list gives an empty list, which updateStoreStatus handles
            // the same as having no purchases.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                for (Purchase purchase : list) {
                    // Pending purchases are left out until Play reports them as purchased.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) purchased.add(purchase);
                }
            }
            // Handlers run on the main thread, where purchases is changed.
            mainHandler.post(() -> handler.run(purchased));
        });
    }

    private void acknowledge(Purchase purchase) {
        if (purchase.isAcknowledged()) return;
        // The result is only logged; the purchase stays in the list whether or not acknowledging
        // succeeds.
        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
            billingResult -> App.getLog().d("Google Play acknowledge %s: %d", purchase.getOrderId(), billingResult.getResponseCode()));
    }

    /**
     * Loads the subscription offers (prices, pricing phases, what can be bought).
     */
    public void updateSubscriptions(Runnable onComplete) {
        // Loads offers for every configured product id; a base plan then picks among them in
        // offerFor.
        whenConnected(() -> queryProductDetails(subscriptionIds, BillingClient.ProductType.SUBS, onComplete));
    }

    /**
     * Loads the single-edition products, for prices and purchases.
     */
    @Override
    public void updateProducts(Set<String> productIdentifiers) {
        whenConnected(() -> queryProductDetails(new ArrayList<>(productIdentifiers), BillingClient.ProductType.INAPP, null));
    }

    private void queryProductDetails(List<String> productIds, String productType, Runnable onComplete) {
        // An empty id list makes no query but still runs the callback.
        if (productIds.isEmpty()) {
            if (onComplete != null) onComplete.run();
            return;
        }
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(productType).build());
        }
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), (billingResult, result) ->
            mainHandler.post(() -> {
                // On failure nothing is removed, so the earlier details remain.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && result != null) {
                    for (ProductDetails details : result.getProductDetailsList()) {
                        productDetails.put(details.getProductId(), details);
                    }
                }
                // The callback runs after success and after failure alike.
                if (onComplete != null) onComplete.run();
            }));
    }

    /**
     * The offer a base plan is bought with: the introductory offer Play returns for this user, or
     * else the base plan itself.
     */
    private ProductDetails.SubscriptionOfferDetails offerFor(Subscription subscription) {
        ProductDetails details = subscription == null ? null : productDetails.get(subscription.getProductId());
        if (details == null || details.getSubscriptionOfferDetails() == null) return null;
        // The first offer with an offer id for this base plan wins. The base plan's own entry,
        // whose offer id is null, is the fallback. Example: for "monthly/p1m" with the offers
        // (p1m, no id), (p1m, "intro") and (p1y, "intro"), the (p1m, "intro") offer is returned.
        ProductDetails.SubscriptionOfferDetails basePlanOffer = null;
        for (ProductDetails.SubscriptionOfferDetails offer : details.getSubscriptionOfferDetails()) {
            if (!subscription.getBasePlanId().equals(offer.getBasePlanId())) continue;
            if (offer.getOfferId() != null) return offer;
            basePlanOffer = offer;
        }
        return basePlanOffer;
    }

    /**
     * The offer's first pricing phase and the one after it (null when there is only one), in
     * Play's order: an introductory phase comes first, the ongoing one last.
     */
    public Pair<ProductDetails.PricingPhase, ProductDetails.PricingPhase> getSubscriptionPricingPhasesForBasePlan(String basePlan) {
        ProductDetails.SubscriptionOfferDetails offer = offerFor(Subscription.parse(basePlan));
        if (offer == null) return null;
        // Example: the phases [0.99 for one month, 4.99 monthly] give the pair (0.99 phase, 4.99
        // phase), and a single-phase offer gives (phase, null). Any phase after the second is not
        // returned.
        List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
        if (phases.isEmpty()) return null;
        return new Pair<>(phases.get(0), phases.size() > 1 ? phases.get(1) : null);
    }

    /**
     * Those of the configured base plans that Play offers for sale.
     */
    public List<String> getActiveSubscriptionIds(List<String> activeBasePlans) {
        List<String> available = new ArrayList<>();
        for (String basePlan : activeBasePlans) {
            // A base plan counts only after updateSubscriptions has loaded its product; malformed
            // ids never count.
            if (offerFor(Subscription.parse(basePlan)) != null) available.add(basePlan);
        }
        return available;
    }

    public void subscribe(Activity activity, String basePlan) {
        Subscription subscription = Subscription.parse(basePlan);
        ProductDetails.SubscriptionOfferDetails offer = offerFor(subscription);
        // Null also covers a malformed id or offers not yet loaded, and in those cases nothing is
        // launched.
        if (offer == null) {
            App.getLog().w("Google Play: no offer for %s", basePlan);
            return;
        }
        // A non-null offer means the details for this product id are loaded, so this lookup does
        // not return null.
        launchBillingFlow(activity, productDetails.get(subscription.getProductId()), offer.getOfferToken());
    }

    @Override
    public void purchaseProduct(Activity activity, String productIdentifier) {
        ProductDetails details = productDetails.get(productIdentifier);
        // Only products that updateProducts loaded as one-time purchases can be bought here.
        if (details == null || details.getOneTimePurchaseOfferDetails() == null) {
            App.getLog().w("Google Play: no product %s", productIdentifier);
            return;
        }
        launchBillingFlow(activity, details, details.getOneTimePurchaseOfferDetails().getOfferToken());
    }

    private void launchBillingFlow(Activity activity, ProductDetails details, String offerToken) {
        BillingFlowParams.ProductDetailsParams.Builder productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
        // The token picks the offer or base plan; none is set when it is null.
        if (offerToken != null) productParams.setOfferToken(offerToken);
        BillingResult result = billingClient.launchBillingFlow(activity,
            BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(productParams.build())).build());
        // Only a failure to start is handled here; the purchase outcome arrives later in
        // onPurchasesUpdated.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            App.getLog().w("Google Play purchase not started: %s", result.getDebugMessage());
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> updated) {
        // The work is reposted to the main thread because it changes purchases.
        mainHandler.post(() -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || updated == null) return;
            List<Purchase> current = new ArrayList<>(purchases);
            List<Purchase> bought = new ArrayList<>();
            for (Purchase purchase : updated) {
                // Pending purchases and those already in the list are skipped, so a repeated
                // report does not broadcast twice.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || current.contains(purchase)) continue;
                current.add(purchase);
                bought.add(purchase);
                acknowledge(purchase);
            }
            // When nothing is new, there is no save, post or broadcast.
            if (bought.isEmpty()) return;
            purchases = current;
            saveReceipts();
            postReceipts();
            for (Purchase purchase : bought) {
                // Only the first product id is reported. If the product list is empty, the
                // identifier is null and the purchase counts as an edition.
                String productId = purchase.getProducts().isEmpty() ? null : purchase.getProducts().get(0);
                // Example: a purchase of "monthly", with "monthly" in subscriptionIds, broadcasts
                // subscribe with identifier "monthly" and the order id as extra.
                boolean isSubscription = subscriptionIds.contains(productId);
                broadcast(isSubscription ? Authorisation.ChangeType.subscribe : Authorisation.ChangeType.purchase, productId, purchase.getOrderId());
            }
        });
    }

    /**
     * The purchases as a JSON array: each one Play's purchase JSON with its "signature" added.
     */
    @Override
    public String receipts() {
        JSONArray receipts = new JSONArray();
        for (Purchase purchase : purchases) {
            try {
                // The signature is added beside Play's JSON so the server gets both in one object.
                JSONObject receipt = new JSONObject(purchase.getOriginalJson());
                receipt.put("signature", purchase.getSignature());
                receipts.put(receipt);
            } catch (JSONException e) {
                App.getLog().w("Google Play receipt unreadable: %s", e.getLocalizedMessage());
            }
        }
        return receipts.toString();
    }

    public File getReceiptsFile() {
        // A fixed name in the app's private files directory, which saveReceipts overwrites.
        return new File(App.getContext().getFilesDir(), "googleplay_receipts.json");
    }

    private void saveReceipts() {
        // Writes the whole array each time, replacing the previous file; a failure is only logged.
        try (FileOutputStream out = new FileOutputStream(getReceiptsFile())) {
            out.write(receipts().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            App.getLog().w("Google Play receipts not saved: %s", e.getLocalizedMessage());
        }
    }

    private void postReceipts() {
        // With no purchases no request is made. The empty reply still clears the message, issue
        // grants and user info, and still broadcasts.
        if (purchases.isEmpty()) {
            applyServerReply(new JSONObject());
            return;
        }
        // Only the receipts value is encoded. defaultParams is appended raw, so it must begin with
        // "&" to add fields of its own. Example: receipts "[]" with "&app=x" gives
        // "receipts=%5B%5D&app=x".
        String form = "receipts=" + Uri.encode(receipts()) + defaultParams;
        PugpigAuthorisation.request(baseUrl.toExternalForm(), form.getBytes(StandardCharsets.UTF_8), (reply, error) -> {
            // On error, the previous message, issue grants and user info stay as they were.
            if (reply != null) applyServerReply(reply);
        });
    }

    private void applyServerReply(JSONObject reply) {
        String message = JSONUtils.string(reply, "message");
        // An empty or missing message becomes null.
        subscriptionMessage = TextUtils.isEmpty(message) ? null : message;
        // A present key gives a list, even when the array is empty. An absent key gives null,
        // which lets a subscription grant every issue.
        allowedIssues = reply.has("issues") ? JSONUtils.getStringArrayList(reply.optJSONArray("issues")) : null;
        Dictionary info = new Dictionary();
        JSONObject userInfoJSON = reply.optJSONObject("userinfo");
        if (userInfoJSON != null) {
            for (Iterator<String> keys = userInfoJSON.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each value is read as a string and stored under the same key. The new Dictionary
                // then replaces the old user info as a whole.
                info.setObject(JSONUtils.string(userInfoJSON, key, null), key);
            }
        }
        userInfo = info;
        // The userinfo broadcast is sent before the access broadcast.
        broadcast(Authorisation.ChangeType.userinfo, null, null);
        broadcast(Authorisation.ChangeType.access, null, null);
    }

    private ProductDetails.PricingPhase lastPhase(String productIdentifier) {
        ProductDetails.SubscriptionOfferDetails offer = offerFor(Subscription.parse(productIdentifier));
        // Base-plan ids use the same offer that purchases use; any other id falls back to its
        // product's first offer.
        if (offer == null) {
            // A subscription product bought by id: its first base plan
            ProductDetails details = productDetails.get(productIdentifier);
            if (details == null || details.getSubscriptionOfferDetails() == null || details.getSubscriptionOfferDetails().isEmpty()) return null;
            offer = details.getSubscriptionOfferDetails().get(0);
        }
        List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
        // The last phase is the ongoing price. Example: the phases [0.99 intro, 4.99 monthly] give
        // 4.99.
        return phases.isEmpty() ? null : phases.get(phases.size() - 1);
    }

    @Override
    public String productPrice(String productIdentifier) {
        // One-time products are checked first, and subscriptions fall through to lastPhase.
        ProductDetails details = productDetails.get(productIdentifier);
        if (details != null && details.getOneTimePurchaseOfferDetails() != null) {
            return details.getOneTimePurchaseOfferDetails().getFormattedPrice();
        }
        ProductDetails.PricingPhase phase = lastPhase(productIdentifier);
        // Returns null when nothing is loaded for the id.
        return phase == null ? null : phase.getFormattedPrice();
    }

    public String priceCurrency(String productIdentifier) {
        ProductDetails details = productDetails.get(productIdentifier);
        if (details != null && details.getOneTimePurchaseOfferDetails() != null) {
            return details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
        }
        ProductDetails.PricingPhase phase = lastPhase(productIdentifier);
        // An unknown id gives an empty string here, not null as in productPrice.
        return phase == null ? "" : phase.getPriceCurrencyCode();
    }

    public double priceValue(String productIdentifier) {
        ProductDetails details = productDetails.get(productIdentifier);
        if (details != null && details.getOneTimePurchaseOfferDetails() != null) {
            // Play gives prices in micros, so 4,990,000 becomes 4.99.
            return details.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1_000_000.0;
        }
        ProductDetails.PricingPhase phase = lastPhase(productIdentifier);
        // An unknown id gives 0.
        return phase == null ? 0 : phase.getPriceAmountMicros() / 1_000_000.0;
    }

    /**
     * "extra" carries the order id for new purchases and is null for other changes.
     */
    private void broadcast(Authorisation.ChangeType type, String identifier, String extra) {
        Bundle bundle = new Bundle();
        bundle.putString("provider", storeName());
        bundle.putSerializable("type", type);
        bundle.putString("identifier", identifier);
        bundle.putString("extra", extra);
        AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.AuthorisationUpdated, bundle);
    }
}
