/*
 * Combines the main third-party login, a voucher login and at most one app store (Google Play or
 * Amazon) into a single object that the rest of the app asks about access, pricing text, purchases
 * and sign-in navigation. The constructor registers a broadcast handler that, on the main thread,
 * compares each store's current subscription state and allowed issues with the last stored copy
 * and calls every listener added through addOnAuthChanged when they differ. addProviders must run
 * before the store methods mean anything, because the store fields stay null until it picks and
 * builds a store. Eligibility checks read flag attributes out of the merged map that userInfo
 * rebuilds on every call. The class is also the login completion handler: run turns an AuthError
 * into a user-facing message, passes it to the listeners and records analytics.
 */
package com.altero.pugpigbolt.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.navigation.NavDirections;

import com.android.billingclient.api.ProductDetails;
import com.altero.pugpig.net.auth.AmazonAuthorisation;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.auth.GooglePlayAuthorisation;
import com.altero.pugpig.net.auth.KGOAuth2PKCELoginProvider;
import com.altero.pugpig.net.auth.LoginProvider;
import com.altero.pugpig.net.auth.PricingPhaseExtensionKt;
import com.altero.pugpig.net.auth.PugpigAuthorisation;
import com.altero.pugpig.net.auth.PugpigVoucherAuthorisation;
import com.altero.pugpig.net.auth.StoreAuthorisation;
import com.altero.pugpig.net.auth.WebLoginProvider;
import com.altero.pugpig.net.auth.WebLoginProviderManagementActivity;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.DeviceIdentity;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.Device;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.FeedResult;
import com.altero.pugpigbolt.net.tokenmigrator.TokenMigrator;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.ui.util.AlertUtils;
import com.altero.pugpigbolt.util.ClassUtils;
import com.altero.pugpigbolt.util.FileUtils;
import com.altero.pugpigbolt.util.ICallableWith;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * Implementing the completion handler lets login and the default login navigation pass this
 * object, so every finished main login ends in run(AuthError) below.
 */
public class Auth implements PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler {
    /**
     * Prefix for custom attribute keys in the userInfo map; userInfo appends
     * collection_access_token to it to fill collectionAccessToken.
     */
    public static String CustomAttributeScheme = "http://schema.pugpig.com/attribute/";

    /**
     * Keys looked up in the merged userInfo map by the eligibility and upgrade methods near the
     * end of the class. Values are compared as strings there, so their accepted forms differ per
     * method.
     */
    private static final String AttributeLinkReceiptEligible = "http://schema.pugpig.com/link_receipt_eligible";
    private static final String AttributePaywallUpgradeMessage = "http://schema.pugpig.com/paywall_upgrade_message";
    private static final String AttributeStoreSubsPurchaseEligible = "http://schema.pugpig.com/store_subs_purchase_eligible";
    private static final String AttributeGoogleSubscriptionUpgradeAvailable = "http://schema.pugpig.com/googleplay_subscription_upgrade_available";
    private static final String AttributeGoogleSubscribedLevel = "http://schema.pugpig.com/googleplay_subscribed_level";

    /**
     * Coarse summary returned by subscriberStatus. The order of checks there decides which value
     * wins when several sources grant access.
     */
    public enum VagueAuthState {
        ExistingSubscriber,
        GooglePlaySubscriber,
        AmazonSubscriber,
        InactiveSubscriber,
        None
    }

    /**
     * Set to true by whichever provider is successfully added, and never set back to false
     * anywhere in this class.
     */
    private boolean enabled = false;

    private static final String KGAuthDeviceIdParamName = "uuid";

    /**
     * The constant names are formatted straight into localisable string keys and parsed back with
     * valueOf in localizableStringNameFor. Renaming a constant therefore changes the string keys
     * it looks up, and a pricing type outside this set falls back to the plain "<type>_subscribe"
     * string.
     */
    private enum PricingType {
        subscribe,
        thereafter,
        storefront,
        paywall
    }

    /**
     * Listeners keyed by view id, so one view can hold only one listener at a time. A HashMap
     * gives no call order, so listeners must not depend on running before or after one another.
     */
    private final Map<Integer,IRunnableWith<String>> onAuthChanged = new HashMap<>();

    /**
     * Both instances always exist, even when no config enables them, so their methods can be
     * called freely; isEnabled on each tells whether it was configured.
     */
    private final PugpigAuthorisation pugpigAuthorisation = new PugpigAuthorisation();
    private final PugpigVoucherAuthorisation pugpigVoucherAuthorisation = new PugpigVoucherAuthorisation();
    /**
     * Built once by getDefaultParams and then shared by every authorisation that receives default
     * params.
     */
    private String defaultParams;
    /**
     * Store authorisations stay null until addStoreAuths selects a store, and at most one of the
     * two is built there. isGoogleStoreAvailable and isAmazonStoreAvailable check for null before
     * anything touches these fields.
     */
    private GooglePlayAuthorisation googlePlayAuthorisation;
    private AmazonAuthorisation amazonAuthorisation;
    /**
     * Taken straight from the config. numberActiveStoreSubscriptions uses their sizes to decide
     * whether any store subscription can be offered.
     */
    private List<String> activeGoogleSubscriptionBasePlans;
    private List<String> amazonSubscriptionIds;
    private List<String> activeAmazonSubscriptionIds;
    /**
     * Last observed states, kept so the broadcast handler calls listeners only when something
     * really changed rather than on every broadcast.
     */
    private boolean knownGoogleSubscriptionState;
    private boolean knownAmazonSubscriptionState;
    private boolean knownThirdPartySubscriptionState;
    /**
     * Private copies of the last allowed issue lists. Copying keeps the comparison against a
     * snapshot even if the store later mutates its own list.
     */
    private List<String> knownGoogleAllowedIssues;
    private List<String> knownAmazonAllowedIssues;
    /**
     * Filled as a side effect of every userInfo call, so it is only as recent as the last time
     * userInfo ran.
     */
    public String collectionAccessToken;

    public Auth() {
        // Broadcasts may arrive off the main thread; posting each one to a main-looper handler
        // keeps all reads and writes of the known-state fields and the listener map on the main
        // thread.
        Handler handler = new Handler(Looper.getMainLooper());
        HashMap<AppBroadcastReceiver.Action,IRunnableWith<Bundle>> receivers = new HashMap<>();
        receivers.put(AppBroadcastReceiver.Action.AuthorisationUpdated, (data) -> {
            handler.post(() -> {
                // The broadcast bundle carries the provider name and a ChangeType. Only "amazon"
                // and "googleplay" get store handling; any other provider name is treated as the
                // third-party login in the subscribe branch.
                String storeName = data.getString("provider");
                Authorisation.ChangeType type = (Authorisation.ChangeType)data.get("type");

                // Without a provider name nothing can be matched, so the broadcast is dropped
                // before any listener or analytics call.
                if (storeName == null) return;

                // Check all old allowed issues and subscription state to see if we need to call back
                if (storeName.equals("amazon")) {
                    if (type == Authorisation.ChangeType.access) {
                        // Make sure we get the latest on base store products before changing
                        if (amazonSubscriptionIds != null && !amazonSubscriptionIds.isEmpty()) {
                            // The subscription ids are copied into a fresh set for the call, so
                            // the config list itself is never handed over.
                            amazonAuthorisation.updateProducts(new HashSet<>(amazonSubscriptionIds));
                        }
                        // Refresh non-subscription products
                        storeRefreshProducts();
                    }
                    boolean currentAmazonSubscriptionState = amazonAuthorisation.hasPurchasedSubscription();
                    List<String> currentAmazonAllowedIssues = amazonAuthorisation.entitlements();
                    // Objects.equals treats two null lists as equal. A null list versus an empty
                    // one, or a flip in the subscription flag, counts as a change.
                    boolean changed = knownAmazonSubscriptionState != currentAmazonSubscriptionState || !Objects.equals(knownAmazonAllowedIssues, currentAmazonAllowedIssues);
                    if (changed) {
                        // Listeners get a null message, meaning a change with no error. The
                        // snapshot is updated after the callbacks, so a callback that reads the
                        // known fields still sees the old values.
                        callbackAuthChanges(null);
                        knownAmazonSubscriptionState = currentAmazonSubscriptionState;
                        knownAmazonAllowedIssues = currentAmazonAllowedIssues == null ? null : new ArrayList<>(currentAmazonAllowedIssues);
                    }
                } else if (storeName.equals("googleplay")) {
                    if (type == Authorisation.ChangeType.access) {
                        // Refresh non-subscription products
                        storeRefreshProducts();
                    }
                    boolean currentGoogleSubscriptionState = googlePlayAuthorisation.hasPurchasedSubscription();
                    List<String> currentGoogleAllowedIssues = googlePlayAuthorisation.allowedIssues();
                    boolean changed = knownGoogleSubscriptionState != currentGoogleSubscriptionState || !Objects.equals(knownGoogleAllowedIssues, currentGoogleAllowedIssues);
                    if (changed) {
                        callbackAuthChanges(null);
                        knownGoogleSubscriptionState = currentGoogleSubscriptionState;
                        knownGoogleAllowedIssues = currentGoogleAllowedIssues == null ? null : new ArrayList<>(currentGoogleAllowedIssues);
                    }
                }

                // Purchase analytics: Amazon reports blank currency and zero price. Google reads
                // price and currency from its product data and takes the order id from the
                // bundle's "extra" entry.
                if (type == Authorisation.ChangeType.purchase) {
                    String identifier = data.getString("identifier");
                    if (storeName.equals("amazon")) {
                        App.getAnalytics().trackSinglePurchase(identifier,"", 0, "", storeName);
                    } else if (storeName.equals("googleplay")) {
                        String orderId = data.getString("extra");
                        App.getAnalytics().trackSinglePurchase(identifier,
                            googlePlayAuthorisation.priceCurrency(identifier),
                            googlePlayAuthorisation.priceValue(identifier),
                            orderId, storeName);
                    }
                }

                // The third-party state starts false here and becomes true only through the check
                // in the final branch of this block.
                if (type == Authorisation.ChangeType.subscribe) {
                    boolean currentThirdPartySubscriptionState = false;
                    String identifier = data.getString("identifier");
                    if (storeName.equals("amazon")) {
                        App.getAnalytics().trackSubscriptionPurchase(identifier,"", 0,"", storeName);
                    } else if (storeName.equals("googleplay")) {
                        String orderId = data.getString("extra");
                        App.getAnalytics().trackSubscriptionPurchase(identifier,
                            googlePlayAuthorisation.priceCurrency(identifier),
                            googlePlayAuthorisation.priceValue(identifier),
                            orderId, storeName);
                        // Fetch current activity
                        Activity currentActivity = App.foregroundActivity();
                        // The prompt appears only when the foreground screen can navigate and
                        // every condition in canLinkSubscription holds. The return skips the login
                        // check below; listeners were already told of the change by the googleplay
                        // block above if the state moved.
                        if (currentActivity instanceof TabContainerActivity && canLinkSubscription()) {
                            String dialogTitle = StringUtils.getLocalisableString(R.string.pugpig_title_receiptregistration);
                            String dialogMessage = StringUtils.getLocalisableString(R.string.pugpig_copy_receiptregistration);
                            String positiveText = StringUtils.getLocalisableString(R.string.pugpig_button_receiptregistration_register);
                            String negativeText = StringUtils.getLocalisableString(R.string.pugpig_button_receiptregistration_cancel);

                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(currentActivity, R.style.ThemeOverlay_AppCompat_Dialog_Alert)
                                .setCancelable(false)
                                .setTitle(dialogTitle)
                                .setPositiveButton(positiveText, (dialog, which) -> {
                                    // Directions are worked out when the button is pressed, not
                                    // when the dialog opens. If the user is already signed in,
                                    // linkSubscription starts linking at once and returns null, so
                                    // no navigation happens.
                                    NavDirections signinDirections = getLinkSubscriptionNavDirections(currentActivity);
                                    if (signinDirections != null) {
                                        ((TabContainerActivity) currentActivity).navigate(signinDirections);
                                    }
                                })
                                .setNegativeButton(negativeText, null);

                            // The message is optional: an empty localised string leaves the dialog
                            // with only a title and buttons.
                            if (!TextUtils.isEmpty(dialogMessage)) {
                                dialogBuilder.setMessage(dialogMessage);
                            }

                            dialogBuilder.show();
                            return;
                        }

                    } else {
                        // Possible already registered when main login occurs OR purchased ourselves
                        if (pugpigAuthorisation.hasPurchasedSubscription() || pugpigVoucherAuthorisation.hasPurchasedSubscription()) {
                            currentThirdPartySubscriptionState = true;
                        }

                        if (knownThirdPartySubscriptionState != currentThirdPartySubscriptionState) {
                            callbackAuthChanges(null);
                            knownThirdPartySubscriptionState = currentThirdPartySubscriptionState;
                        }
                        return;
                    }
                }

                // Every login broadcast notifies listeners, whether or not any state changed.
                if (type == Authorisation.ChangeType.login) {
                    callbackAuthChanges(null);
                }
            });
        });
        AppBroadcastReceiver.register(App.getContext(), receivers);
    }


    /**
     * The third-party snapshot is taken only after every configured login is added, so it reflects
     * their restored state. Stores are added last, so they receive the same default params.
     */
    public void addProviders() {
        for (BoltConfig.AuthConfig config : App.getConfig().authProviders) {
            addPugpigAuth(config.key, config.type, config.url, config.allowRegistration, config.getLoginProvider());
        }
        knownThirdPartySubscriptionState = pugpigAuthorisation.hasPurchasedSubscription() || pugpigVoucherAuthorisation.hasPurchasedSubscription();
        addStoreAuths();
    }

    /**
     * An empty name or URL means the provider is unconfigured; the method returns before enabled
     * is touched. A type of "PugpigVoucher" configures the voucher instance and any other type
     * configures the main one, so a second entry of the same kind reconfigures the same object.
     */
    private void addPugpigAuth(String name, String type, URL url, boolean allowRegistration, LoginProvider loginProvider) {
        if (TextUtils.isEmpty(name)
            || url == null ||
            TextUtils.isEmpty(url.toExternalForm())) {
            // Config not loaded, or not enabled
            return;
        }

        // Token migrations run before initWithName for this provider, and the custom migrator runs
        // only when that module is listed and its class can be built.
        if (App.getConfig().customModules.contains("BGArcTokenMigrator")) {
            TokenMigrator migrator = ClassUtils.instanceFromName("BGArcTokenMigrator", "com.altero.pugpigbolt.net.custom", TokenMigrator.class);
            if (migrator != null) {
                migrator.migrateIfNeeded(name);
            }
        }

        PugpigAuthorisation.migratePublishAuthorisation(name);

        enabled = true;
        String urlString = url.toExternalForm();

        // The trailing slash lets the endpoint paths be appended directly: a base path ending in
        // /api becomes /api/sign_in/?%s rather than /apisign_in/?%s.
        if (!urlString.endsWith("/")) { urlString += "/"; }

        // The %s slots are left for the authorisation to fill, with sign-in query params or a
        // token.
        String signInUrl = urlString + "sign_in/?%s";
        String renewTokenUrl = urlString + "renew_token/?token=%s";
        String verifySubscriptionUrl = urlString + "verify_subscription/?token=%s";

        PugpigAuthorisation auth = type.equals("PugpigVoucher") ? pugpigVoucherAuthorisation : pugpigAuthorisation;

        // Default params are given before initWithName, so they are already in place when the
        // authorisation is set up.
        auth.setDefaultParams(getDefaultParams());

        auth.initWithName(name, signInUrl, renewTokenUrl, verifySubscriptionUrl, "");
        auth.loginProvider = loginProvider;

        if (allowRegistration && pugpigAuthorisationIsWebLoginProvider()) {
            auth.registerReceiptEndpoint = urlString + "receipt_postback_googleplay/";
        }
    }

    /**
     * Built once and reused, for example "&uuid=" followed by the URL-encoded device identity. The
     * leading ampersand lets it be appended to a query string that already has parameters.
     */
    public String getDefaultParams() {
        if (defaultParams == null) {
            defaultParams = "&" + KGAuthDeviceIdParamName + "=" + DeprecatedUtils.urlEncode(DeviceIdentity.deviceIdentity());
        }
        return defaultParams;
    }

    /**
     * Chooses at most one store in a fixed order: a forced setting, then the installing store,
     * then configured subscriptions, then plain store config. Only the description variables carry
     * the choice; their text exists only for the log line.
     */
    private void addStoreAuths() {
        BoltConfig config = App.getConfig();

        // The forced store comes from a named localisable string. "amazon-test" still selects the
        // Amazon store and changes only the log text.
        String forcedAppStore = StringUtils.getNamedLocalisableString("forced_app_store");
        // A non-null description selects the store it belongs to
        String googleDescription = null;
        String amazonDescription = null;

        if ("googleplay".equals(forcedAppStore)) {
            googleDescription = "selected by force";
        } else if ("amazon".equals(forcedAppStore)) {
            amazonDescription = "selected by force";
        } else if ("amazon-test".equals(forcedAppStore)) {
            amazonDescription = "selected App Tester by force";
        } else if (isInstallingStore("com.android.vending")) {
            googleDescription = "selected from installer";
        } else if (isInstallingStore("com.amazon.venezia")) {
            amazonDescription = "selected from installer";
        } else {
            // Google subscriptions count only with a base URL and at least one id; Amazon needs a
            // non-empty active subscriptions map.
            boolean hasGoogleSubscriptions = config.googleStoreBaseUrl != null && config.googleSubscriptionIds.size() > 0;
            boolean hasAmazonSubscriptions = !config.activeAmazonSubscriptions.isEmpty();
            // When both stores have subscriptions, the device type breaks the tie, and Google is
            // the default off Amazon devices.
            if (hasGoogleSubscriptions && hasAmazonSubscriptions) {
                if (Device.isAmazonDevice) {
                    amazonDescription = "selected from subscription config on an Amazon device";
                } else {
                    googleDescription = "selected from subscription default";
                }
            } else if (hasGoogleSubscriptions) {
                googleDescription = "selected from subscription config";
            } else if (hasAmazonSubscriptions) {
                amazonDescription = "selected from subscription config";
            } else if (config.hasGoogleConfig) {
                if (config.hasAmazonConfig && Device.isAmazonDevice) {
                    amazonDescription = "selected from config on an Amazon device";
                } else {
                    googleDescription = "selected from config";
                }
            } else if (config.hasAmazonConfig) {
                amazonDescription = "selected from config";
            }
        }

        if (googleDescription != null) {
            App.getLog().d("Google Play Store - %s", googleDescription);
            // Google is checked first, but addGoogleStoreAuth builds nothing when the base URL is
            // null. A forced or installer choice of Google without a base URL therefore leaves no
            // store, with no fallback to Amazon.
            addGoogleStoreAuth(config.googleStoreBaseUrl, config.googleSubscriptionIds, config.activeGoogleSubscriptionBasePlans);
        } else if (amazonDescription != null) {
            App.getLog().d("Amazon Store - %s", amazonDescription);
            addAmazonStoreAuth(config.activeAmazonSubscriptions, config.amazonChildSubscriptionSkus, config.activeAmazonChildSubscriptionSkus);
        } else {
            App.getLog().d("No stores selected");
        }
    }

    /**
     * Unlike the Google path this sets enabled unconditionally. The subscription state is read
     * before default params are set on the new store.
     */
    private void addAmazonStoreAuth(LinkedHashMap<String, List<String>> subscriptionGroups, List<String> subscriptionIds, List<String> activeSubscriptionIds) {
        enabled = true;
        this.amazonAuthorisation = new AmazonAuthorisation(subscriptionGroups);
        this.amazonSubscriptionIds = subscriptionIds;
        this.activeAmazonSubscriptionIds = activeSubscriptionIds;
        this.knownAmazonSubscriptionState = amazonAuthorisation.hasPurchasedSubscription();
        this.amazonAuthorisation.setDefaultParams(getDefaultParams());
    }

    /**
     * A null base URL leaves Google unbuilt and enabled untouched, so isGoogleStoreAvailable keeps
     * returning false.
     */
    private void addGoogleStoreAuth(URL baseUrl, List<String> subscriptionIds, List<String> activeSubscriptionBasePlans) {
        if (baseUrl != null) {
            enabled = true;
            googlePlayAuthorisation = new GooglePlayAuthorisation(baseUrl, subscriptionIds);
            activeGoogleSubscriptionBasePlans = activeSubscriptionBasePlans;
            knownGoogleSubscriptionState = googlePlayAuthorisation.hasPurchasedSubscription();
            googlePlayAuthorisation.setDefaultParams(getDefaultParams());
        }
    }

    /**
     * Both third-party authorisations are asked to refresh, and the Google store is asked to
     * reload its status; the Amazon store is not refreshed here.
     */
    public void verifySubscriptions() {
        pugpigAuthorisation.updateSubscriptionStateIfPossible();
        pugpigVoucherAuthorisation.updateSubscriptionStateIfPossible();
        if (isGoogleStoreAvailable()) {
            // Load latest in subscriptions
            googlePlayAuthorisation.updateStoreStatus(true);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }
    public boolean isThirdPartyAuthEnabled() {
        return pugpigAuthorisation.isEnabled();
    }

    /**
     * True only for a configured main login whose user has not yet logged in;
     * getLoginNavDirections uses this as its gate.
     */
    public boolean isEligibleForThirdPartySignIn() {
        return isThirdPartyAuthEnabled() && !isAuthorisedByThirdParty();
    }
    public boolean isVouchersEnabled() {
        return pugpigVoucherAuthorisation.isEnabled();
    }

    public boolean isStoreEnabled() {
        return isGoogleStoreAvailable() || isAmazonStoreAvailable();
    }

    /**
     * Means logged in, not subscribed: a signed-in user with a lapsed subscription still returns
     * true here.
     */
    public boolean isAuthorisedByThirdParty() {
        return pugpigAuthorisation.hasLoggedIn();
    }

    public boolean isThirdPartySubscriptionActive() {
        return pugpigAuthorisation.hasPurchasedSubscription();
    }

    public boolean isAuthorisedByVoucher() {
        return pugpigVoucherAuthorisation.hasLoggedIn();
    }

    /**
     * Store authorisation means a purchased subscription on the available store, not single-issue
     * purchases.
     */
    public boolean isAuthorisedByStore() {
        return (isAmazonStoreAvailable() && amazonAuthorisation.hasPurchasedSubscription()) || isAuthorisedByGoogleStore();
    }

    public boolean isAuthorisedByGoogleStore() {
        return (isGoogleStoreAvailable() && googlePlayAuthorisation.hasPurchasedSubscription());
    }

    /**
     * Vouchers are not counted here; hasAccess below includes them.
     */
    public boolean isAuthorised() {
        return isAuthorisedByStore() || isAuthorisedByThirdParty();
    }

    /**
     * Checks the main login, then vouchers, then the active store. For the store, the feed id is
     * mapped to that store's product id; if the catalog has no mapping the raw feed id is tried.
     * Example: feed "f1" mapped to "sku1" on the active store is authorised when the store owns
     * "sku1".
     */
    public boolean isAuthorisedForFeed(String feedId) {
        if (pugpigAuthorisation.hasPurchasedProductIdentifier(feedId)) {
            return true;
        }

        if (pugpigVoucherAuthorisation.hasPurchasedProductIdentifier(feedId)) {
            return true;
        }

        String storeFeedId = storeProductId(feedId);
        String productId = !TextUtils.isEmpty(storeFeedId) ? storeFeedId : feedId;

        StoreAuthorisation storeAuth = activeStore();
        return storeAuth != null && storeAuth.hasPurchasedProductIdentifier(productId);
    }

    public boolean hasPPAuthLoginProvider() {
        return pugpigAuthorisation.loginProvider != null;
    }

    public boolean pugpigAuthorisationIsWebLoginProvider() {
        return hasPPAuthLoginProvider() && pugpigAuthorisation.loginProvider instanceof WebLoginProvider;
    }

    /**
     * Returns null unless the main login provider is the PKCE kind, so callers must check the
     * result.
     */
    public KGOAuth2PKCELoginProvider getKGOAuth2PKCELoginProvider() {
        if (hasPPAuthLoginProvider() && pugpigAuthorisation.loginProvider instanceof KGOAuth2PKCELoginProvider) {
            return (KGOAuth2PKCELoginProvider)pugpigAuthorisation.loginProvider;
        }
        return null;
    }

    /**
     * Counts active subscriptions rather than logins, so a signed-in user with a lapsed
     * third-party subscription has no access here unless a voucher or store grants it.
     */
    public boolean hasAccess() {
        return (pugpigAuthorisation.hasPurchasedSubscription() ||
            pugpigVoucherAuthorisation.hasPurchasedSubscription() ||
            isAuthorisedByStore());
    }

    public boolean hasRequiredAuthConfigured() {
        return App.getConfig().requiredAuth != null;
    }

    /**
     * Login is required only when the configured required name matches the main authorisation's
     * name and that user has not logged in. A name matching only the voucher provider never
     * requires login.
     */
    public boolean requiresLogin() {
        // The name of the thing we require
        String requiredAuth = App.getConfig().requiredAuth;

        return !TextUtils.isEmpty(requiredAuth)
            && requiredAuth.equals(pugpigAuthorisation.name)
            && !pugpigAuthorisation.hasLoggedIn();
    }

    /**
     * Unlike isAuthorisedByThirdParty this tests for a non-empty active token rather than
     * hasLoggedIn.
     */
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(pugpigAuthorisation.activeToken());
    }

    public String activeThirdPartyToken() {
        return pugpigAuthorisation.activeToken();
    }

    /**
     * Builds a multi-line text block for logs. The lambda shows a not-logged-in authorisation as
     * "uninitialised, none". Otherwise access is "some" when issue grants exist, else "all" with a
     * subscription, else "none". Example: logged in, subscribed, no grants gives "active, all,
     * <message>".
     */
    public String getLogAuthPreamble() {
        Function<PugpigAuthorisation, String> fn = (auth) -> {
            String subscriptionState = auth.hasLoggedIn() ? auth.hasPurchasedSubscription() ? "active" :
                "inactive" : "uninitialised";
            String accessState = auth.hasLoggedIn() ? auth.hasIssueGrants() ? "some" : auth.hasPurchasedSubscription() ? "all" : "none" : "none";
            String processedStateMessage = auth.subscriptionMessage();
            return String.format("%s, %s, %s", subscriptionState, accessState, processedStateMessage == null ? "" : processedStateMessage);
        };

        StringBuilder logPreambleBuilder = new StringBuilder();
        String processedSubscriptionMessage = subscriptionMessage();
        logPreambleBuilder.append(String.format("Authorisation (%s) %s\n", subscriberStatus(), processedSubscriptionMessage == null ? "" : processedSubscriptionMessage));

        if (isGoogleStoreAvailable()) {
            String subscriptionGoogleState = googlePlayAuthorisation.hasPurchasedSubscription() ? "active" : "inactive";
            // Any non-null allowed issue list, even an empty one, is reported as "some".
            String accessGoogleState = googlePlayAuthorisation.allowedIssues() != null ? "some" : googlePlayAuthorisation.hasPurchasedSubscription() ? "all" : "none";
            String processedGoogleMessage = googlePlayAuthorisation.subscriptionMessage();
            logPreambleBuilder.append(String.format("GooglePlay Authorisation %s, %s, %s\n", subscriptionGoogleState, accessGoogleState, processedGoogleMessage != null ? processedGoogleMessage : ""));
        }

        if (pugpigAuthorisation.isEnabled()) {
            logPreambleBuilder.append("3rd-party Authorisation ").append(fn.apply(pugpigAuthorisation)).append("\n");
        }

        if (pugpigVoucherAuthorisation.isEnabled()) {
            logPreambleBuilder.append("Voucher Authorisation ").append(fn.apply(pugpigVoucherAuthorisation)).append("\n");
        }

        return logPreambleBuilder.toString();
    }

    /**
     * Receipts are exported only for Google Play; Amazon or no store gives null, and so does
     * getReceiptsExportUri.
     */
    public File getReceiptsFile() {
        if (isGoogleStoreAvailable()) {
            return googlePlayAuthorisation.getReceiptsFile();
        } else {
            return null;
        }
    }

    public Uri getReceiptsExportUri() {
        File receiptsFile = getReceiptsFile();
        if (receiptsFile != null) {
            return App.getShare().externalUriForURL(FileUtils.fileURLWithPath(receiptsFile.getPath()));
        } else {
            return null;
        }
    }

    /**
     * Merges attributes in two passes with putIfAbsent, so the first value for a key wins.
     * Subscribed authorisations go first, so their values beat unsubscribed ones, and within a
     * pass the order is main login, voucher, Google, Amazon. Example: key K in an unsubscribed
     * main login and a subscribed voucher yields the voucher's value.
     */
    public Map<String, String> userInfo() {
        Map<String, String> userInfoMap = new HashMap<>();
        List<Authorisation> authorisations = new ArrayList<>();

        if (pugpigAuthorisation.isEnabled()) {
            authorisations.add(pugpigAuthorisation);
        }

        if (pugpigVoucherAuthorisation.isEnabled()) {
            authorisations.add(pugpigVoucherAuthorisation);
        }

        if (isGoogleStoreAvailable()) {
            authorisations.add(googlePlayAuthorisation);
        }

        if (isAmazonStoreAvailable()) {
            authorisations.add(amazonAuthorisation);
        }

        for (Authorisation authorisation: authorisations) {
            if(authorisation.hasPurchasedSubscription()) {
                Dictionary.toStringMap(authorisation.userInfo()).forEach(userInfoMap::putIfAbsent);
            }
        }
        for (Authorisation authorisation: authorisations) {
            Dictionary.toStringMap(authorisation.userInfo()).forEach(userInfoMap::putIfAbsent);
        }

        // Refreshes the public token field as a side effect, so every caller of userInfo also
        // updates it.
        collectionAccessToken = userInfoMap.get(CustomAttributeScheme + "collection_access_token");

        return userInfoMap;
    }

    /**
     * Returns null when the stored config is not the Pugpig subclass, so callers must handle null.
     */
    public BoltConfig.PugpigAuthConfig getPugpigAuthConfig() {
        return pugpigAuthorisation.getAuthConfig() instanceof BoltConfig.PugpigAuthConfig ? (BoltConfig.PugpigAuthConfig)pugpigAuthorisation.getAuthConfig() : null;
    }

    public BoltConfig.PugpigAuthConfig getPugpigVoucherAuthConfig() {
        return pugpigVoucherAuthorisation.getAuthConfig() instanceof BoltConfig.PugpigAuthConfig ? (BoltConfig.PugpigAuthConfig)pugpigVoucherAuthorisation.getAuthConfig() : null;
    }

    /**
     * Checked in order, so the first match wins: an active third-party subscription beats store
     * subscriptions, and a signed-in user without a subscription is InactiveSubscriber only when
     * no store subscription exists.
     */
    public VagueAuthState subscriberStatus() {
        if (isAuthorisedByThirdParty() && pugpigAuthorisation.hasPurchasedSubscription()) {
            return VagueAuthState.ExistingSubscriber;
        } else if (isGoogleStoreAvailable() && googlePlayAuthorisation.hasPurchasedSubscription()) {
            return VagueAuthState.GooglePlaySubscriber;
        } else if (isAmazonStoreAvailable() && amazonAuthorisation.hasPurchasedSubscription()) {
            return VagueAuthState.AmazonSubscriber;
        } else if (isAuthorisedByThirdParty() && !pugpigAuthorisation.hasPurchasedSubscription()) {
            return VagueAuthState.InactiveSubscriber;
        } else {
            return VagueAuthState.None;
        }
    }

    /**
     * Returns a string key and its format arguments for one subscription offer. The thereafter
     * type needs the first phase and returns null without it; other types fall back to the second
     * phase. The first phase's recurrence mode picks the template, with its values as the
     * introductory part and the second phase as the follow-on price. When the fallback is used,
     * both phases are the same object.
     */
    private Pair<String,String[]> googleOfferFromSubscription(ProductDetails.PricingPhase infinite, ProductDetails.PricingPhase finite, PricingType pricingType) {
        if (pricingType == PricingType.thereafter && infinite == null) {
            // We don't care about finite phase for thereafter
            return null;
        }

        if (infinite == null) {
            infinite = finite;
        }

        // The default label shares the infinite-recurring branch, so any mode not listed here is
        // shown as a plain recurring price.
        switch (infinite.getRecurrenceMode()) {
            case ProductDetails.RecurrenceMode.NON_RECURRING:
                if (infinite.getPriceAmountMicros() == 0) {
                    return introductoryFreeTrialSubscriptionString(pricingType, infinite, finite);
                } else {
                    return introductoryPayUpfrontSubscriptionString(pricingType, infinite, finite);
                }
            case ProductDetails.RecurrenceMode.INFINITE_RECURRING:
            default:
                return infiniteRecurringSubscriptionString(pricingType, infinite);
            case ProductDetails.RecurrenceMode.FINITE_RECURRING:
                // A finite recurring phase costing zero is a free trial; otherwise one billing
                // cycle is a single upfront payment, and more cycles are per-cycle introductory
                // pricing.
                if (infinite.getPriceAmountMicros() == 0) {
                    return introductoryFreeTrialSubscriptionString(pricingType, infinite, finite);
                } else if (infinite.getBillingCycleCount() == 1) {
                    return introductoryPayUpfrontSubscriptionString(pricingType, infinite, finite);
                } else {
                    return introductoryPayAsYouGoSubscriptionString(pricingType, infinite, finite);
                }
        }
    }

    /**
     * The key embeds the pricing type, for example "subscribe_subscribe_from_every" for subscribe,
     * with price then cycle. The order of the arguments must match the format specifiers in the
     * localised string.
     */
    private Pair<String, String[]> infiniteRecurringSubscriptionString(PricingType type, ProductDetails.PricingPhase infinite) {
        return new Pair<>(String.format("%s_subscribe_from_every", type),
            new String[]{infinite.getFormattedPrice(), PricingPhaseExtensionKt.getCycle(infinite)});
    }

    private Pair<String, String[]> introductoryFreeTrialSubscriptionString(PricingType type, ProductDetails.PricingPhase first, ProductDetails.PricingPhase second) {
        return new Pair<>(String.format("%s_subscribe_price_introductory_free_trial", type),
            new String[]{PricingPhaseExtensionKt.getDuration(first), second.getFormattedPrice(), PricingPhaseExtensionKt.getCycle(second)});
    }

    /**
     * The arguments are introductory price and duration, then regular price and cycle; the
     * pay-as-you-go variant below puts the introductory cycle before the duration.
     */
    private Pair<String, String[]> introductoryPayUpfrontSubscriptionString(PricingType type, ProductDetails.PricingPhase first, ProductDetails.PricingPhase second) {
        return new Pair<>(String.format("%s_subscribe_price_introductory_pay_up_front", type),
            new String[]{first.getFormattedPrice(), PricingPhaseExtensionKt.getDuration(first), second.getFormattedPrice(), PricingPhaseExtensionKt.getCycle(second)});
    }

    private Pair<String, String[]> introductoryPayAsYouGoSubscriptionString(PricingType type, ProductDetails.PricingPhase first, ProductDetails.PricingPhase second) {
        return new Pair<>(String.format("%s_subscribe_price_introductory_pay_as_you_go", type),
            new String[]{first.getFormattedPrice(), PricingPhaseExtensionKt.getCycle(first), PricingPhaseExtensionKt.getDuration(first), second.getFormattedPrice()});
    }

    /**
     * Returns false without a Google store; otherwise the result is whatever the deep-link handler
     * reports.
     */
    public boolean launchGooglePlayStoreSubscriptions(Context context) {
        if (isGoogleStoreAvailable()) {
            return App.handleDeepLink(context, Uri.parse("https://play.google.com/store/account/subscriptions"));
        } else {
            return false;
        }
    }

    public boolean hasActiveStoreSubscriptions() {
        return numberActiveStoreSubscriptions() > 0;
    }

    /**
     * Counts configured active subscription ids, not purchases; Google takes precedence when both
     * stores could answer.
     */
    private int numberActiveStoreSubscriptions() {
        if (isGoogleStoreAvailable()) {
            return activeGoogleSubscriptionBasePlans.size();
        } else if (isAmazonStoreAvailable()) {
            return activeAmazonSubscriptionIds.size();
        } else {
            return 0;
        }
    }

    public List<String> getActiveSubscriptionIds() {
        if (isGoogleStoreAvailable()) {
            return googlePlayAuthorisation.getActiveSubscriptionIds(activeGoogleSubscriptionBasePlans);
        } else if (isAmazonStoreAvailable()) {
            return amazonAuthorisation.getActiveSubscriptionIds(activeAmazonSubscriptionIds);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Looks up the feed synchronously in the catalog and reads the id for the active store's name.
     * It gives null when the feed is unknown, has no id for that store, or, as far as the map
     * allows, when no store is active.
     */
    public String storeProductId(String feedId) {
        String storeName = activeStoreName();

        FeedReference ref = App.getCatalogFeed().getFeedByFeedIdSynchronously(feedId);
        if (ref != null) {
            return ref.storeIdentifiers.get(storeName);
        }

        return null;
    }

    public String storePrice(String productId){
        StoreAuthorisation auth = activeStore();
        if (auth == null) return null;
        return auth.productPrice(productId);
    }

    /**
     * The source has the form "<pricingType>/<productId>", split at the first slash so a product
     * id may itself contain slashes. Example: "paywall/monthly" looks up pricing type paywall for
     * product monthly. A source with no slash yields null, and an offer that cannot be resolved
     * falls back to the generic "<type>_subscribe" string.
     */
    public ICallableWith<String, String> productPricingSubstitutions() {
        return (String source) -> {
            int firstIndex = source.indexOf("/");
            if (firstIndex == -1) return null;
            String pricingType = source.substring(0, firstIndex);
            String productId = source.substring(firstIndex + 1);
            Pair<String, String[]> namedOffer = localizableStringNameFor(productId, pricingType);
            if (namedOffer != null) {
                return String.format(StringUtils.getNamedLocalisableString(namedOffer.first), (Object[]) namedOffer.second);
            } else {
                return StringUtils.getNamedLocalisableString(String.format("%s_subscribe", pricingType));
            }
        };
    }

    private Pair<String, String[]> localizableStringNameFor(String productId, String pricingType) {
        if (isGoogleStoreAvailable()) {
            // A product without pricing phases yields null, which sends the caller to the generic
            // string.
            Pair<ProductDetails.PricingPhase, ProductDetails.PricingPhase> offers = googlePlayAuthorisation.getSubscriptionPricingPhasesForBasePlan(productId);
            if (offers == null) return null;
            try {
                // valueOf throws for a type not in PricingType; catching it turns an unknown type
                // into null so the generic string is used.
                return googleOfferFromSubscription(offers.first, offers.second, PricingType.valueOf(pricingType));
            } catch (IllegalArgumentException e) {
                return null;
            }
        } else if (isAmazonStoreAvailable()) {
            // Amazon has no phase data, so it gets a single "<type>_subscribe_from" key with the
            // product price, and the type is not checked against PricingType here.
            String productPrice = storePrice(productId);
            if (productPrice != null) {
                return new Pair<>(String.format("%s_subscribe_from", pricingType), new String[]{productPrice});
            }
        }

        return null;
    }

    /**
     * Asynchronous: the store receives its product ids only after the catalog feed next reports a
     * result.
     */
    public void storeRefreshProducts() {
        StoreAuthorisation auth = activeStore();
        if (auth != null) {
            getProductIdsForStore(auth.storeName(), auth::updateProducts);
        }
    }

    /**
     * Collects the non-empty product ids for one store from the catalog feed and hands the set to
     * on_completion once. A failed feed result gives an empty set rather than skipping the
     * callback.
     */
    private static void getProductIdsForStore(String store, IRunnableWith<Set<String>> on_completion) {
        LiveData<FeedResult> feedsResult = App.getCatalogFeed().getState();
        Observer<FeedResult> productIdSetObserver = new Observer<FeedResult>() {
            @Override
            public void onChanged(FeedResult feedResult) {
                on_completion.run(feedResult.fold((feeds) -> {
                    Set<String> productIds = new HashSet<>();

                    for (FeedReference feed : feeds) {
                        String productId = feed.storeIdentifiers.get(store);
                        if (!TextUtils.isEmpty(productId)) {
                            productIds.add(productId);
                        }
                    }

                    return productIds;
                }, (f) -> new HashSet<String>()));

                // Make sure we remove the observer
                feedsResult.removeObserver(this);
            }
        };

        // LiveData requires observeForever on the main thread, so calls from other threads post
        // the registration to the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> feedsResult.observeForever(productIdSetObserver));
        } else {
            feedsResult.observeForever(productIdSetObserver);
        }
    }

    /**
     * Does nothing without an active store or without an id for that store on the item.
     */
    public void storePurchase(Activity context, FeedReference item) {
        // Look up productIdentifier
        StoreAuthorisation auth = activeStore();
        if (auth == null) return;

        String identifier = item.storeIdentifiers.get(auth.storeName());
        if (!TextUtils.isEmpty(identifier)) {
            auth.purchaseProduct(context, identifier);
        }
    }

    public void storeSubscribe(Activity context, String productId) {
        if (isGoogleStoreAvailable()) {
            googlePlayAuthorisation.subscribe(context, productId);
            // Google product ids are parsed so that analytics records only the product part; an id
            // that fails to parse is purchased but not tracked. Amazon tracks the raw id.
            GooglePlayAuthorisation.Subscription subscription = GooglePlayAuthorisation.Subscription.parse(productId);
            if (subscription != null) {
                App.getAnalytics().trackSubscriptionChosen(subscription.getProductId());
            }
        } else if (isAmazonStoreAvailable()){
            amazonAuthorisation.subscribe(productId);
            App.getAnalytics().trackSubscriptionChosen(productId);
        }
    }

    public String subscriptionMessage() {
        return pugpigAuthorisation.subscriptionMessage();
    }

    public String voucherMessage() {
        return pugpigVoucherAuthorisation.subscriptionMessage();
    }

    /**
     * Amazon has no per-store message, so a fixed localised active-subscription string is
     * returned; no store gives an empty string.
     */
    public String storeMessage() {
        if (isGoogleStoreAvailable()) {
            return googlePlayAuthorisation.subscriptionMessage();
        } else if (isAmazonStoreAvailable()){
            return StringUtils.getLocalisableString(R.string.settings_subscribe_active);
        } else {
            return "";
        }
    }

    /**
     * Each view id may register once; a second registration under the same id throws instead of
     * silently replacing the first listener.
     */
    public void addOnAuthChanged(int viewId, IRunnableWith<String> onAuthChanged) throws IllegalArgumentException{
        if (this.onAuthChanged.containsKey(viewId)) {
            throw new IllegalArgumentException("repeated auth monitoring for key " + viewId);
        }

        this.onAuthChanged.put(viewId, onAuthChanged);
    }

    public void removeOnAuthChanged(int viewId) {
        this.onAuthChanged.remove(viewId);
    }

    public NavDirections getLoginNavDirections() {
        return getLoginNavDirections(PugpigAuthorisation.AuthSessionType.signIn);
    }

    /**
     * Defaults the completion handler to this object, so a finished login ends in run(AuthError)
     * below.
     */
    public NavDirections getLoginNavDirections(PugpigAuthorisation.AuthSessionType authSessionType) {
        return getLoginNavDirections(authSessionType, this);
    }

    /**
     * Returns null when the user is already logged in or the main login is not configured, so
     * callers must handle null.
     */
    private NavDirections getLoginNavDirections(PugpigAuthorisation.AuthSessionType authSessionType, PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler loginCompletionHandler) {
        if (isEligibleForThirdPartySignIn()) {
            return pugpigAuthorisation.loginNavDirection(authSessionType, loginCompletionHandler);
        } else {
            return null;
        }
    }

    public NavDirections getVoucherCodeNavDirections() {
        return getVoucherCodeNavDirections(null);
    }

    /**
     * A null handler is passed, so voucher navigation does not report back to this object.
     */
    public NavDirections getVoucherCodeNavDirections(String voucherCode) {
        return pugpigVoucherAuthorisation.loginNavDirection(voucherCode, PugpigAuthorisation.AuthSessionType.signIn, null );
    }

    /**
     * Converts the flat map into a Dictionary and logs in with this object as the completion
     * handler.
     */
    public void login(HashMap<String,String> data) {
        Dictionary dict = new Dictionary();
        for (String key: data.keySet()) {
            dict.setObject(data.get(key), key);
        }
        pugpigAuthorisation.loginWithSubscriberData(dict, this);
    }

    public void submitVoucherCodeRequest(HashMap<String,String> data, IRunnableWith<Boolean> onCompletion) {
        Dictionary dict = new Dictionary();
        for (String key: data.keySet()) {
            dict.setObject(data.get(key), key);
        }


        // The caller's callback runs first with a success flag, then run(e) turns the error into a
        // listener message and analytics.
        pugpigVoucherAuthorisation.loginWithSubscriberData(dict, (e) -> {
            onCompletion.run(e == null);
            run(e);
        });
    }

    public void logout() {
        App.getAnalytics().trackLogout();
        pugpigAuthorisation.logout();
        // Listeners receive an empty string rather than null after logout and after clearing
        // vouchers.
        callbackAuthChanges("");
    }

    public void clearVouchers() {
        pugpigVoucherAuthorisation.logout();
        callbackAuthChanges("");
    }

    /**
     * Linking needs a non-empty JSON array of store receipts, otherwise it logs and returns null.
     * A signed-in user is linked at once and gets null directions. Otherwise it returns register
     * directions whose handler links the receipts only after a successful login, then forwards to
     * run.
     */
    private NavDirections linkSubscription(Context context) {
        StoreAuthorisation activeStore = activeStore();
        final String receipts = activeStore == null ? null : activeStore.receipts();
        if (TextUtils.isEmpty(receipts) || JSONUtils.parseArray(receipts).length() == 0) {
            App.getLog().w("Link subscription failed: no receipt");
            return null;
        }

        // Results are shown as alerts on the context passed in, so that context must still be able
        // to show a dialog when the server responds.
        IRunnableWith<Exception> onComplete = (e) -> {
            if (e != null) {
                String message = e.getLocalizedMessage();
                AlertUtils.presentAuthErrorAlert(context, message == null? "" : message);
            }
            else {
                AlertUtils.presentSuccessAlert(context, R.string.link_subscription_success);
            }
        };

        if (!isAuthorisedByThirdParty()) {
            return getLoginNavDirections(PugpigAuthorisation.AuthSessionType.register, (e) -> {
                if (e == null && isAuthorisedByThirdParty()) {
                    pugpigAuthorisation.linkTokenAndReceiptWithServer(receipts, onComplete);
                }
                run(e);
            });
        } else {
            pugpigAuthorisation.linkTokenAndReceiptWithServer(receipts, onComplete);
            return null;
        }
    }

    private boolean hasRegisterReceiptEndpoint() {
        return !TextUtils.isEmpty(pugpigAuthorisation.registerReceiptEndpoint);
    }

    /**
     * All four must hold: a receipt endpoint, a web login provider, an active Google Play
     * subscription and eligibility by userInfo. Users not signed in always pass the last check.
     */
    public boolean canLinkSubscription() {
        return hasRegisterReceiptEndpoint() && pugpigAuthorisationIsWebLoginProvider() && isAuthorisedByGoogleStore() && isEligibleForLinkingReceipt();
    }

    /**
     * Tries receipt linking first; when that gives no directions, a user not signed in on a web
     * login provider gets plain register directions instead.
     */
    public NavDirections getAuthRegisterNavDirections(Context context) {

        if(context == null) {
            App.getLog().w("Link subscription failed: no context.");
            return null;
        }

        NavDirections loginNavDirections = getLinkSubscriptionNavDirections(context);

        if (loginNavDirections == null && !isAuthorisedByThirdParty() && pugpigAuthorisationIsWebLoginProvider()) {
            loginNavDirections = getLoginNavDirections(PugpigAuthorisation.AuthSessionType.register);
        }

        if (loginNavDirections == null) {
            App.getLog().w("Link subscription failed: unlinkable or user already signed in.");
        }

        return loginNavDirections;
    }

    public NavDirections getLinkSubscriptionNavDirections(Context context) {
        if (context != null && canLinkSubscription()) {
            return linkSubscription(context);
        } else {
            App.getLog().w("Link subscription failed: unlinkable or no context");
            return null;
        }
    }

    /**
     * Every listener receives the same message, null meaning no error. Callbacks must not add or
     * remove listeners while this loop runs, because HashMap iteration fails on structural
     * changes.
     */
    private void callbackAuthChanges(String errorMessage) {
        for (IRunnableWith<String> callup : onAuthChanged.values()) {
            callup.run(errorMessage);
        }
    }

    /**
     * Message precedence: the codes handled first map to fixed localised strings and override any
     * custom message. Otherwise the error's custom message is used, then the last two codes'
     * strings. Example: code -7 with custom message "X" gives "X", but code -2 with a custom
     * message still gives the network-failure string. A null error gives a null message.
     */
    @Override
    public void run(AuthError error) {
        String errorMessage = null;

        if (error != null) {
            if (error.code() == -2) {
                errorMessage = StringUtils.getLocalisableString(R.string.pugpig_autherror_networkfailure);
            } else if (error.code() == -9) {
                errorMessage = StringUtils.getLocalisableString(R.string.pugpig_error_no_internet_connection);
            } else if (error.code() == -1) {
                String localizedMessage = error.originalError() != null ? error.originalError().getLocalizedMessage() : null;
                // Code -1 includes the underlying error's localized message when one exists,
                // otherwise the generic unknown string.
                errorMessage = localizedMessage != null ? StringUtils.getLocalisableString(R.string.pugpig_autherror_unknown_detailed, localizedMessage) : StringUtils.getLocalisableString(R.string.pugpig_autherror_unknown);
            }
        }

        if (error != null && TextUtils.isEmpty(errorMessage)) {
            errorMessage = error.customMessage();
        }

        if (error != null && TextUtils.isEmpty(errorMessage)) {
            if (error.code() == -7) {
                errorMessage = StringUtils.getLocalisableString(R.string.pugpig_autherror_signin);
            } else if (error.code() == -4) {
                errorMessage = StringUtils.getLocalisableString(R.string.pugpig_autherror_subscriptionexpired);
            }
        }

        callbackAuthChanges(errorMessage);

        // Analytics follow the main login state, not the error. When the user is not logged in and
        // no error was given, a code -1 error is created so failure tracking always gets an
        // object, and a cancelled web login counts as dismissed rather than failed.
        if (pugpigAuthorisation.hasLoggedIn()) {
            App.getAnalytics().trackLogin();
        } else {
            if (error == null) {
                error = new AuthError(-1);
            }
            if (error.originalError() instanceof WebLoginProvider.CancelledException) {
                App.getAnalytics().trackLoginDismissed();
            } else {
                App.getAnalytics().trackLoginFailed(error);
            }
        }
    }

    public boolean isGoogleStoreAvailable() {
        return googlePlayAuthorisation != null && googlePlayAuthorisation.isStoreAvailable();
    }

    public boolean isAmazonStoreAvailable() {
        return amazonAuthorisation != null && amazonAuthorisation.isStoreAvailable();
    }

    /**
     * Google wins whenever both could answer; null means no store, and the store-facing methods
     * return early or answer false on it.
     */
    private StoreAuthorisation activeStore() {
        if (isGoogleStoreAvailable()) {
            return googlePlayAuthorisation;
        } else if (isAmazonStoreAvailable()) {
            return amazonAuthorisation;
        } else {
            return null;
        }
    }

    public String activeStoreName() {
        StoreAuthorisation auth = activeStore();
        return auth == null ? null : auth.storeName();
    }

    /**
     * Any exception while reading the installer name is swallowed and treated as not installed by
     * that store.
     */
    private boolean isInstallingStore(String storePackageName) {
        try {
            String installerPackageName = App.getContext().getPackageManager().getInstallerPackageName(App.getContext().getPackageName());
            return storePackageName.equals(installerPackageName);
        } catch (Exception e) {

        }

        return false;
    }

    /**
     * Requires an available store and configured subscriptions. Then an upgrade, a server-allowed
     * purchase, or a user with neither third-party nor store authorisation makes the user
     * eligible.
     */
    public boolean isEligibleForStoreSubscriptionPurchase() {
        if (!isStoreEnabled() || !hasActiveStoreSubscriptions()) {
            return false;
        }

        return isSubscriptionUpgradeAvailable() || isStoreSubscriptionPurchaseAvailable() || (!isAuthorisedByThirdParty() && !isAuthorisedByStore());
    }

    /**
     * Users not signed in are always eligible. Signed-in users need the attribute to be "1" or a
     * case-insensitive "true"; a missing attribute gives false.
     */
    public Boolean isEligibleForLinkingReceipt() {
        if (!isAuthorisedByThirdParty()) {
            return true;
        } else {
            String linkReceiptEligible = userInfo().get(AttributeLinkReceiptEligible);
            return linkReceiptEligible != null && ("1".equals(linkReceiptEligible) || Boolean.parseBoolean(linkReceiptEligible)) ? true : false;
        }
    }

    public String getPaywallUpgradeMessage() {
        return userInfo().get(AttributePaywallUpgradeMessage);
    }

    private boolean isStoreSubscriptionPurchaseAvailable() {
        String subsPurchaseEligibilty = userInfo().get(AttributeStoreSubsPurchaseEligible);
        // Accepts "1" or "true", but only while no store subscription is active.
        return subsPurchaseEligibilty != null && !isAuthorisedByStore() && ("1".equals(subsPurchaseEligibilty) || Boolean.parseBoolean(subsPurchaseEligibilty));
    }

    public boolean isSubscriptionUpgradeAvailable() {
        if (isGoogleStoreAvailable()) {
            // Only a case-insensitive "true" counts here, so "1" or a missing value gives false.
            return Boolean.parseBoolean(userInfo().get(AttributeGoogleSubscriptionUpgradeAvailable));
        }
        return false;
    }

    /**
     * The level attribute is read only for an active Google store subscription; Amazon gives null.
     */
    private String getStoreSubscriptionLevel() {
        if (isGoogleStoreAvailable() && isAuthorisedByStore()) {
            return userInfo().get(AttributeGoogleSubscribedLevel);
        } else {
            return null;
        }
    }

    public BoltConfig.SubscriptionLevelGroup getSubscriptionLevelGroup() {
        if (isGoogleStoreAvailable()) {
            return App.getConfig().googleSubscriptionLevelGroup;
        } else if (isAmazonStoreAvailable()) {
            return App.getConfig().amazonSubscriptionLevelGroup;
        } else {
            return null;
        }
    }

    /**
     * Returns the first configured level whose name matches the attribute, or null when there is
     * no group, no level, or no match.
     */
    public BoltConfig.SubscriptionLevel getCurrentlySubscribedLevel() {
        BoltConfig.SubscriptionLevelGroup group = getSubscriptionLevelGroup();
        if (group == null) return null;

        String level = getStoreSubscriptionLevel();
        if (level == null) return null;

        return group.subscriptionLevels
            .stream()
            .filter((subscription) -> level.equals(subscription.name))
            .findFirst().orElse(null);
    }

    public boolean isRedirectUrl(@NonNull Uri uri) {
        return pugpigAuthorisation.isRedirectUrl(uri);
    }

    /**
     * A matching redirect is passed to the web login activity and reported as consumed; other URIs
     * are left for the caller.
     */
    public boolean consumedWebAuthRedirectUrl(@NonNull Context context, @NonNull Uri uri) {
        if (isRedirectUrl(uri)) {
            Intent responseIntent = WebLoginProviderManagementActivity.createResponseHandlingIntent(context, uri);
            context.startActivity(responseIntent);
            return true;
        } else {
            return false;
        }
    }

    /**
     * With no available store, onComplete is never called, so callers must not wait on it in that
     * case.
     */
    public void updateSubscriptions(@Nullable Runnable onComplete) {
        if (isGoogleStoreAvailable()) {
            googlePlayAuthorisation.updateSubscriptions(onComplete);
        } else if (isAmazonStoreAvailable()) {
            amazonAuthorisation.updateProducts(new HashSet<>(amazonSubscriptionIds), onComplete);
        }
    }
}
