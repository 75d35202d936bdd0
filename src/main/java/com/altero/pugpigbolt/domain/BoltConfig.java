/*
 * Reads the bundle's config.json, plus two resource strings, into one object whose public fields
 * the rest of the app reads: URLs, auth providers, store subscriptions, tabs, help screens, font
 * sizes, domain rules, paywall, archive periods and third-party integration settings. The
 * constructor reads top-level values, builds configBaseUrl, then calls a fixed sequence of load
 * methods. Each load method clears one group of fields and refills it from one JSON key. Malformed
 * input is mostly signalled by IllegalArgumentException, which propagates out of the constructor,
 * so no partly loaded object is handed back. After construction, lookups such as tab, helpScreen,
 * applyRedirects and shouldOpenInternally read the loaded state, while TimelineSet also stores the
 * user's selection.
 */
package com.altero.pugpigbolt.domain;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.altero.pugpig.net.auth.ImplicitFlowWithRenewableAccessTokenWebLoginProvider;
import com.altero.pugpig.net.auth.KGOAuth2PKCELoginProvider;
import com.altero.pugpig.net.auth.LoginProvider;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.net.firebase.AppFirebase;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.DateComponents;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.TimeUtils;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Period;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are declared at the bottom. Collection fields are initialised where they are declared, so
 * they already exist when the constructor body calls the load methods that clear and refill them.
 */
public class BoltConfig {

    /**
     * Read from portrait_locking. A string that names no constant leaves the constructor with
     * none.
     */
    public enum LockingLevel {
        none, phoneOnly;
    }

    /**
     * Base for every per-provider settings class. Its only check is that the provider's JSON
     * object is non-null, so subclasses can read from json right after super(json).
     */
    abstract static public class ThirdPartyAnalyticsConfig {
        public ThirdPartyAnalyticsConfig (JSONObject json) throws IllegalArgumentException {
            if (json == null)
                throw new IllegalArgumentException("Json cannot be null");
        }
    }

    /**
     * Used for integrations that take no settings. It passes an empty object to the base check, so
     * the provider's own JSON content is never read.
     */
    static public class EmptyConfig extends ThirdPartyAnalyticsConfig {
        public EmptyConfig() throws IllegalArgumentException {
            super(new JSONObject());
        }
    }

    static public class DotmetricsConfig extends ThirdPartyAnalyticsConfig {
        public final boolean enableTCF;
        /**
         * Validity depends on the analytics_config_url named string from app resources, not on the
         * JSON. An empty or missing string rejects the whole provider, even though enableTCF
         * itself defaults to false.
         */
        public DotmetricsConfig(JSONObject json) throws IllegalArgumentException {
            super(json);
            // We have to check the url.
            if (TextUtils.isEmpty(StringUtils.getNamedString("analytics_config_url")))
                throw new IllegalArgumentException("DotmetricsConfig missing analytics configuration url");

            enableTCF = json.optBoolean("enableTCF", false);
        }
    }

    static public class FacebookConfig extends ThirdPartyAnalyticsConfig {
        public final String appID, displayName, clientToken;
        /**
         * All three keys are required. getString throws JSONException when one is missing, and
         * loadAnalyticsConfig rewraps that with the provider key.
         */
        public FacebookConfig(JSONObject json) throws IllegalArgumentException, JSONException {
            super(json);
            appID = json.getString("appID");
            displayName = json.getString("displayName");
            clientToken = json.getString("clientToken");
        }
    }

    static public class FirebaseConfig extends ThirdPartyAnalyticsConfig {
        public final boolean GA360;
        public FirebaseConfig(JSONObject json) throws IllegalArgumentException, JSONException {
            super(json);
            // True only when GA360 is present and reads as boolean true. An absent key gives
            // false, and a value that getBoolean cannot read as a boolean throws JSONException.
            GA360 = json.has("GA360") && json.getBoolean("GA360");
        }
    }

    static public class AdobeConfig extends ThirdPartyAnalyticsConfig {
        public final String appId;
        public AdobeConfig(JSONObject json) throws IllegalArgumentException, JSONException {
            super(json);
            // The JSON key is appID while the field is appId. A missing key throws JSONException.
            appId = json.getString("appID");
        }
    }

    static public class AmplitudeConfig extends ThirdPartyAnalyticsConfig {
        public final String apiKey, serverZone;
        public AmplitudeConfig(JSONObject json) throws IllegalArgumentException, JSONException {
            super(json);
            apiKey = json.getString("apiKey");
            serverZone = json.getString("serverZone");
            // The zone check is exact and case-sensitive: "EU" and "US" pass, while "eu" or ""
            // throw.
            if (!serverZone.equals("EU") && !serverZone.equals("US"))
                throw new IllegalArgumentException("Missing Amplitude ServerZone");
        }
    }

    static public class AppsFlyerConfig extends ThirdPartyAnalyticsConfig {
        public final String appsFlyerDevKey;
        public final boolean ROI360;
        public final boolean sandboxPurchases;
        public AppsFlyerConfig(JSONObject json) throws IllegalArgumentException, JSONException {
            super(json);
            appsFlyerDevKey = json.getString("appsFlyerDevKey");
            // ROI360 and sandboxPurchases default to false. Only appsFlyerDevKey is required.
            ROI360 = json.optBoolean("ROI360", false);
            sandboxPurchases = json.optBoolean("sandboxPurchases", false);
        }
    }

    static public class BrazeConfig extends ThirdPartyAnalyticsConfig {
        public final String apiKey;
        public final String endpoint;
        public BrazeConfig(JSONObject json) throws IllegalArgumentException, JSONException {
            super(json);
            apiKey = json.getString("apiKey");
            // endpoint is optional. optString yields an empty string when the key is absent, so an
            // unset endpoint reads as "", not null.
            endpoint = json.optString( "endpoint");
        }
    }

    static public class ChartbeatConfig extends ThirdPartyAnalyticsConfig {
        public final String accountId;
        public final String domain;
        public final ViewIdMode viewIdMode;
        public final String viewIdModeCustomDimension;

        public enum ViewIdMode {
            readable,
            url,
            custom // A custom dimension, e.g.: "custom:<name>".
        }

        public ChartbeatConfig(JSONObject json) throws IllegalArgumentException, JSONException {
            super(json);
            accountId = json.getString("accountId");
            domain = json.getString("domain");
            // viewIdMode defaults to readable. A value of the form custom:<dimension> selects
            // custom and keeps the text after the seven-character prefix "custom:", so
            // "custom:author" gives the dimension "author". Any other value must be an exact
            // constant name: "url" works, while "URL" makes valueOf throw.
            String mode = json.optString("viewIdMode", ViewIdMode.readable.name());
            if (mode.startsWith(ViewIdMode.custom.name() + ":")) {
                viewIdMode = ViewIdMode.custom;
                viewIdModeCustomDimension = mode.substring((ViewIdMode.custom.name()+":").length());
                // "custom:" with nothing after it is rejected, so this branch always leaves a
                // non-empty dimension.
                if (viewIdModeCustomDimension.isEmpty())
                    throw new IllegalArgumentException("invalid custom viewIdMode");
            }
            else {
                // A bare "custom" without the colon also lands here. valueOf accepts it, and
                // viewIdModeCustomDimension is left null.
                viewIdMode = ViewIdMode.valueOf(mode);
                viewIdModeCustomDimension = null;
            }
        }
    }

    static public class ComScoreConfig extends ThirdPartyAnalyticsConfig {
        public final String publisherId;
        public ComScoreConfig(JSONObject json) throws IllegalArgumentException, JSONException {
            super(json);
            publisherId = json.getString("publisherId");
        }
    }

    static public class MarigoldConfig extends ThirdPartyAnalyticsConfig {
        public final String sdkKey;
        public MarigoldConfig(JSONObject json) throws IllegalArgumentException, JSONException {
            super(json);
            sdkKey = json.getString("sdkKey");
        }
    }

    static public class MixPanelConfig extends ThirdPartyAnalyticsConfig {
        public final String token;
        public final String server;
        public MixPanelConfig(JSONObject json) throws IllegalArgumentException, JSONException {
            super(json);
            token = json.getString("token");
            server = json.optString("server");
        }
    }

    static public class NielsenConfig extends ThirdPartyAnalyticsConfig {
        public final String appid;
        public final String section;
        public final String segA;
        public NielsenConfig(JSONObject json) throws IllegalArgumentException, JSONException {
            super(json);
            appid = json.getString("appid");
            section = json.getString("section");
            segA = json.getString("segA");
        }
    }

    static public class OmnitureConfig extends ThirdPartyAnalyticsConfig {
        public final JSONArray mappedUserInfo;
        public OmnitureConfig(JSONObject json) throws IllegalArgumentException {
            super(json);
            // A missing mappedUserInfo array becomes an empty one, so the field is never null.
            JSONArray array = json.optJSONArray("mappedUserInfo");
            mappedUserInfo = (array == null) ? new JSONArray() : array;
        }
    }

    static public class OneSignalConfig extends ThirdPartyAnalyticsConfig {
        public final String appId;
        public OneSignalConfig(JSONObject json) throws IllegalArgumentException, JSONException {
            super(json);
            appId = json.getString("appId");
        }
    }

    static public class OneTrustConfig extends ThirdPartyAnalyticsConfig {
        public final String domainIdentifier;
        public final String location;
        public final String languageCode;
        public final OptInStyle optInStyle;
        public enum OptInStyle {
            banner,
            preferences
        };

        public OneTrustConfig(JSONObject json) throws IllegalArgumentException, JSONException {
            super(json);
            domainIdentifier = json.getString("domainIdentifier");
            location = json.getString("location");
            languageCode = json.getString("languageCode");
            // optInStyle defaults to preferences when the key is absent. A present value must
            // match banner or preferences exactly, or valueOf throws.
            if (json.has("optInStyle"))
                optInStyle = OptInStyle.valueOf(json.getString("optInStyle"));
            else
                optInStyle = OptInStyle.preferences;
        }
    }

    static public class PermutiveConfig extends ThirdPartyAnalyticsConfig {
        public final String apiKey;
        public final String workspaceId;
        public final boolean developerMode;
        public PermutiveConfig(JSONObject json) throws IllegalArgumentException, JSONException {
            super(json);
            apiKey = json.getString("apiKey");
            workspaceId = json.getString("workspaceId");
            // developerMode reads as false when the key is absent or holds no boolean.
            developerMode = json.optBoolean("developerMode");
        }
    }

    static public class PushlyConfig extends ThirdPartyAnalyticsConfig {
        public final String key;
        public PushlyConfig(JSONObject json) throws IllegalArgumentException, JSONException {
            super(json);
            key = json.getString("key");
        }
    }

    static public class SegmentConfig extends ThirdPartyAnalyticsConfig {
        public final String apiKey;
        /**
         * Declared to throw Exception. loadAnalyticsConfig catches every Exception from provider
         * constructors, so a failure here still surfaces as IllegalArgumentException.
         */
        public SegmentConfig(JSONObject json) throws Exception {
            super(json);
            apiKey = json.getString("apiKey");
        }
    }

    static public class SnowplowConfig extends ThirdPartyAnalyticsConfig {
        public final String namespace;
        public final String endpoint;
        public SnowplowConfig(JSONObject json) throws Exception {
            super(json);
            namespace = json.getString("namespace");
            endpoint = json.getString("endpoint");
        }
    }

    static public class UrbanAirshipConfig extends ThirdPartyAnalyticsConfig {
        public final String developmentAppKey;
        public final String developmentAppSecret;
        public final String productionAppKey;
        public final String productionAppSecret;
        public final String site;
        public final boolean analyticsEnabled;
        public final String[] whitelist;
        public UrbanAirshipConfig(JSONObject json) throws IllegalArgumentException, JSONException {
            super(json);
            developmentAppKey = json.optString("developmentAppKey");
            developmentAppSecret = json.optString("developmentAppSecret");
            productionAppKey = json.optString("productionAppKey");
            productionAppSecret = json.optString("productionAppSecret");
            site = json.optString("site");
            // The key, secret and site fields are optional and read as empty strings when absent,
            // and analytics defaults to enabled. whitelist is required: getJSONArray throws when
            // it is missing.
            analyticsEnabled = json.optBoolean("analyticsEnabled", true);
            whitelist = JSONUtils.toStringArray(json.getJSONArray("whitelist"), "Airship malformed URL whitelist");
            // Each key/secret pair must be both set or both empty. A development key with no
            // development secret throws, and so does a secret with no key.
            if (TextUtils.isEmpty(developmentAppKey) != TextUtils.isEmpty(developmentAppSecret))
                throw new IllegalArgumentException("Airship development key/secret mismatch");
            if (TextUtils.isEmpty(productionAppKey) != TextUtils.isEmpty(productionAppSecret))
                throw new IllegalArgumentException("Airship production key/secret mismatch");
            // At least one environment must be configured. Production credentials alone, or
            // development credentials alone, are enough.
            if (TextUtils.isEmpty(developmentAppKey) && TextUtils.isEmpty(productionAppKey))
                throw new IllegalArgumentException("Airship no app key defined");
        }
    }

    static public class ViafouraConfig extends ThirdPartyAnalyticsConfig {
        public final String siteUUID;
        public final String siteDomain;

        public ViafouraConfig(JSONObject json) throws IllegalArgumentException, JSONException {
            super(json);
            siteUUID = json.getString("siteUUID");
            siteDomain = json.getString("siteDomain");
            // getString already rejects missing keys. This check also rejects keys that are
            // present with empty values.
            if (TextUtils.isEmpty(siteUUID) || TextUtils.isEmpty(siteDomain))
                throw new IllegalArgumentException("Viafoura missing uuid or domain");
        }
    }

    static public class ZendeskConfig extends ThirdPartyAnalyticsConfig {
        public final String appId;
        public final String clientId;
        public final String url;

        public ZendeskConfig(JSONObject json) throws IllegalArgumentException, JSONException {
            super(json);
            appId = json.getString("appId");
            clientId = json.getString("clientId");
            url = json.getString("url");
        }
    }

    /**
     * Holds at most one parsed config per integration. Each field stays null unless its matching
     * Key appeared in the JSON with an object value.
     */
    static public class ThirdPartyIntegrationProvidersConfig {
        /**
         * Constant names must match the JSON keys exactly, because loadAnalyticsConfig resolves
         * keys with Key.valueOf. Any JSON key that names no constant is ignored.
         */
        public enum Key {
            AnalyticsAdobe,
            AnalyticsAmplitude,
            AnalyticsAppsFlyer,
            AnalyticsBraze,
            AnalyticsChartbeat,
            AnalyticsComScore,
            AnalyticsDotmetrics,
            AnalyticsFacebook,
            AnalyticsFirebase,
            AnalyticsGoogleTagManager,
            AnalyticsMarigold,
            AnalyticsMixPanel,
            AnalyticsNielsen,
            AnalyticsOmniture,
            AnalyticsOneSignal,
            AnalyticsOneTrust,
            AnalyticsPermutive,
            AnalyticsPushly,
            AnalyticsSegment,
            AnalyticsSnowplow,
            AnalyticsUrbanAirship,
            AnalyticsZendesk,
            GoogleUMP,
            Viafoura
        }

        public AdobeConfig adobe = null;
        public AmplitudeConfig amplitude = null;
        public AppsFlyerConfig appsFlyer = null;
        public BrazeConfig braze = null;
        public ChartbeatConfig chartbeat = null;
        public ComScoreConfig comScore = null;
        public DotmetricsConfig dotmetrics = null;
        public FacebookConfig facebook = null;
        /**
         * firebase, googleUMP and googleTagManager are typed as the base class. googleUMP and
         * googleTagManager always receive an EmptyConfig when their key is present.
         */
        public ThirdPartyAnalyticsConfig firebase = null;
        public ThirdPartyAnalyticsConfig googleUMP = null;
        public ThirdPartyAnalyticsConfig googleTagManager = null;
        public MarigoldConfig marigold = null;
        public MixPanelConfig mixpanel = null;
        public NielsenConfig nielsen = null;
        public OmnitureConfig omniture = null;
        public OneSignalConfig oneSignal = null;
        public OneTrustConfig oneTrust = null;
        public PermutiveConfig permutive = null;
        public PushlyConfig pushly = null;
        public SegmentConfig segment = null;
        public SnowplowConfig snowplow = null;
        public UrbanAirshipConfig urbanAirship = null;
        public ViafouraConfig viafoura = null;
        public ZendeskConfig zendesk = null;

    }

    static public class AppIdentifiersConfig {
        public final String publication_code;
        public final String publication_name;
        public final String account_code;
        public final String account_name;
        public final String publication_external_id;
        public final String account_external_id;
        public final String app_name;

        /**
         * All seven identifiers are required strings. A null object throws directly, and a missing
         * key becomes an IllegalArgumentException carrying the JSONException's message.
         */
        public AppIdentifiersConfig(JSONObject identifiersDict) throws IllegalArgumentException {
            if (identifiersDict == null)
                throw new IllegalArgumentException("Missing application identifiers:");

            try {
                publication_code = identifiersDict.getString("publication_code");
                publication_name = identifiersDict.getString("publication_name");
                account_code = identifiersDict.getString("account_code");
                account_name = identifiersDict.getString("account_name");
                publication_external_id = identifiersDict.getString("publication_external_id");
                account_external_id = identifiersDict.getString("account_external_id");
                app_name = identifiersDict.getString("app_name");
            }
            catch (JSONException e) {
                throw new IllegalArgumentException("Malformed application identifiers: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Parsed from each tab's type string. loadTabs drops tabs whose type maps to unknown.
     */
    public enum TabType {
        unknown,
        timeline,
        saved_timeline,
        settings,
        webview,
        unmanaged_webview,
        storefront,
        following;

        /**
         * The JSON spelling custom_webview maps to webview. The literal "webview", and any other
         * unlisted string, map to unknown. loadTabs passes the result of optString here, which
         * gives an empty string rather than null for a missing type.
         */
        static TabType fromString(String type) {
            switch (type) {
                case "timeline":
                    return timeline;
                case "unmanaged_webview":
                    return unmanaged_webview;
                case "saved_timeline":
                    return saved_timeline;
                case "custom_webview":
                    return webview;
                case "following":
                    return following;
                case "storefront":
                    return storefront;
                case "settings":
                    return settings;
                default:
                    return unknown;
            }
        }
    }

    static public class CustomTab {
        /**
         * parameters defaults to an empty object, so readers need not null-check it. A toolbar
         * icon is kept only when both its name and type are non-empty. An icon whose type is not a
         * ToolbarIcon.Type name makes valueOf throw, which aborts loadTabs and the whole config
         * load.
         */
        private CustomTab(String name, TabType type, boolean hidden, boolean toolbarHidden, JSONObject parameters, JSONArray toolbarIcons) {
            this.name = name;
            this.type = type;
            this.hidden = hidden;
            this.toolbarHidden = toolbarHidden;
            this.parameters = (parameters == null) ? new JSONObject() : parameters;

            if (toolbarIcons != null) {
                for (int i = 0; i < toolbarIcons.length(); i++) {
                    JSONObject iconConfig = toolbarIcons.optJSONObject(i);
                    String iconName = iconConfig.optString("name");
                    String iconType = iconConfig.optString("type");

                    if (!TextUtils.isEmpty(iconName) && !TextUtils.isEmpty(iconType))
                        this.toolbarIcons.add(new ToolbarIcon(iconName, iconType));
                }
            }
        }

        static public class ToolbarIcon {
            public final String name;
            public final Type type;
            public enum Type {
                url, // Open a URL
                viafoura_notification_bell
            };

            public ToolbarIcon(String name, String type) {
                this.name = name;
                // valueOf is exact and case-sensitive: "url" passes and "URL" throws
                // IllegalArgumentException.
                this.type = Type.valueOf(type);
            }
        }

        public String name;
        public TabType type;
        public final boolean hidden;
        public boolean toolbarHidden;
        public JSONObject parameters;
        public ArrayList<ToolbarIcon> toolbarIcons = new ArrayList<>();

        /**
         * Each tab gets a fresh view id when it is constructed. Ids therefore differ between tabs,
         * and a reloaded config builds new tabs with new ids.
         */
        public int id = View.generateViewId();

        /**
         * The URL is not stored in the tab. It is looked up by name in the active bundle, so a tab
         * named news reads custom_tab_news_url.
         */
        public String getUrl(){
            return BoltBundle.activeBundle.getNamedLocalisableUrl("custom_tab_" + name + "_url");
        }
    }

    static public class HelpScreen {
        public enum Type {
            help_screen,
            timeline_select
        };

        /**
         * conditions lists the auth states in which the screen applies. loadHelpScreens fills it
         * with every state when the JSON gives no conditions array.
         */
        HelpScreen(String name, Type type, boolean hasAction, boolean hasSkip, HashSet<Auth.VagueAuthState> conditions) {
            this.name = name;
            this.type = type;
            this.hasAction = hasAction;
            this.hasSkip = hasSkip;
            this.conditions = conditions;
        }

        public final String name;
        public final Type type;
        public final boolean hasAction;
        public final boolean hasSkip;
        public final Set<Auth.VagueAuthState> conditions;
    }

    public enum AuthConfigParamType {
        text,
        password,
        email,
        unknown;

        /**
         * Anything other than text, email or password maps to unknown, including an empty string.
         */
        static AuthConfigParamType fromString(String type) {
            switch (type) {
                case "text":
                    return text;
                case "email":
                    return email;
                case "password":
                    return password;
                default:
                    return unknown;
            }
        }
    }

    /**
     * Built for the Pugpig and PugpigVoucher provider types. params is a flat list of alternating
     * parameter names and types, produced by authParamsFromJsonArray.
     */
    static public class PugpigAuthConfig extends AuthConfig {
        PugpigAuthConfig(String key, String type, URL url, ArrayList<String> params, boolean showHelpLink, boolean showForgottenPasswordLink, boolean allowRegistration) {
            super(key, type, url, allowRegistration);
            this.params = params;
            this.showHelpLink = showHelpLink;
            this.showForgottenPasswordLink = showForgottenPasswordLink;
        }

        /**
         * Parameter i's name sits at position 2i and its type at 2i+1. For params
         * ["user","email","pin","password"], nameForParameter(1) is "pin" and typeForParameter(1)
         * is password.
         */
        public String nameForParameter(int index) {
            return params.get(index*2);
        }
        public AuthConfigParamType typeForParameter(int index) {
            return AuthConfigParamType.fromString(params.get(index*2+1));
        }
        /**
         * Halves the flat list size using integer division, so the four-entry example gives two
         * parameters.
         */
        public int numberOfParameters() {
            return params.size()/2;
        }

        final public ArrayList<String> params;
        final public boolean showHelpLink;
        final public boolean showForgottenPasswordLink;

        @Override
        public LoginProvider getLoginProvider() {
            // This type builds no login provider, and callers receive null. The web-based
            // subclasses create a new provider on each call.
            return null;
        }
    }

    /**
     * Fields shared by every auth provider. key is the configured provider name;
     * getAuthConfigForKey and the required_auth check match on it. url is the provider's base_url,
     * resolved with configBaseUrl as base.
     */
    abstract static public class AuthConfig {
        AuthConfig(String key, String type, URL url, boolean allowRegistration) {
            this.key = key;
            this.type = type;
            this.url = url;
            this.allowRegistration = allowRegistration;
        }

        /**
         * Each subclass decides which login flow object to return.
         */
        public abstract LoginProvider getLoginProvider ();

        final public String key;
        public String type;
        final public URL url;
        final public boolean allowRegistration;
    }

    static public class WebAuthConfig extends AuthConfig {
        /**
         * Used directly for ImplicitFlowWithRenewableAccessToken providers, which pass a null
         * registerURL, and as the base of PKCEAuthConfig.
         */
        WebAuthConfig(String key, String type, URL url, URL requiredAuthURL, URL registerURL, URL signInURL, String callbackScheme, String callbackHost, String callbackPath, String callbackParamName, boolean allowRegistration) {
            super(key, type, url, allowRegistration);
            this.requiredAuthURL = requiredAuthURL;
            this.registerURL = registerURL;
            this.signInURL = signInURL;
            this.callbackScheme = callbackScheme;
            this.callbackHost = callbackHost;
            this.callbackPath = callbackPath;
            this.callbackParamName = callbackParamName;
        }

        final public URL requiredAuthURL;
        final public URL registerURL;
        final public URL signInURL;
        final public String callbackScheme;
        final public String callbackHost;
        final public String callbackPath;
        final public String callbackParamName;

        @Override
        public LoginProvider getLoginProvider() {
            // The provider is given this config object, so it can read the sign-in URL and
            // callback fields from it.
            return new ImplicitFlowWithRenewableAccessTokenWebLoginProvider(this);
        }
    }

    // KGOAuth2PKCELoginProvider requires this.
    static public class PKCEAuthConfig extends WebAuthConfig {
        /**
         * callbackParamName is fixed to "code" rather than read from JSON. The token exchange
         * endpoint and the extra POST parameters are stored alongside the inherited web fields.
         */
        PKCEAuthConfig(String key, String type, URL url, URL requiredAuthURL, URL registerURL, URL signInURL, String callbackScheme, String callbackHost, String callbackPath, URL tokenExchangeEndpoint, boolean allowRegistration, Map<String, String>tokenExchangePostParams) {
            super(key, type, url, requiredAuthURL, registerURL, signInURL, callbackScheme, callbackHost, callbackPath, "code", allowRegistration);
            this.tokenExchangeEndpoint = tokenExchangeEndpoint;
            this.tokenExchangePostParams = tokenExchangePostParams;
        }

        final public URL tokenExchangeEndpoint;
        final public Map<String, String> tokenExchangePostParams;

        @Override
        public LoginProvider getLoginProvider() {
            return new KGOAuth2PKCELoginProvider(this);
        }
    }

    static public class AliasDomainFeatures {
        private AliasDomainFeatures(String redirectDomain) {
            this.redirectDomain = redirectDomain;
        }

        // we store OUR own field name here, but deserialise the field name from the liveEdge json
        public String redirectDomain;
    }

    /**
     * Only standard and metered paywalls exist. The constructor rejects any other type, and
     * loadPaywall makes the paywall object itself mandatory.
     */
    static public class Paywall {

        public enum PaywallType {
            standard,
            metered
        };

        public static class PaywallParameters {
            public JSONObject parameters;

            /**
             * Every paywall type needs a parameters object. A missing one throws before any
             * type-specific parsing.
             */
            public PaywallParameters(JSONObject parametersObject) throws IllegalArgumentException {
                if (parametersObject == null) {
                    throw new IllegalArgumentException("Missing 'parameters' key for paywall object");
                }
                else
                    parameters = parametersObject;
            }
        }

        public static class StandardPaywallParameters extends PaywallParameters {
            public StandardPaywallParameters(JSONObject countriesAndParametersJSONObject) throws IllegalArgumentException {
                super(countriesAndParametersJSONObject);
            }
        }

        public static class MeteredPaywallParameters extends PaywallParameters {
            public MeteredPaywallParameters(JSONObject countriesAndParametersJSONObject) throws IllegalArgumentException {
                super(countriesAndParametersJSONObject);

                // A metered paywall needs a meter object whose total was parsed as an Integer:
                // {"total": 5} passes, while 2.5 or the string "5" throws. resetPeriod becomes an
                // empty string when absent, and display_time defaults to 0.0.
                JSONObject meterObject = parameters.optJSONObject("meter");
                if (meterObject != null) {
                    Object total = meterObject.opt("total");
                    if (total instanceof Integer)
                        totalMeter = (int)total;
                    else
                        throw new IllegalArgumentException ("Malformed/missing 'total' key in 'meter' object paywall parameters");
                    resetPeriod = meterObject.optString("resetPeriod");
                    displayTime = meterObject.optDouble("display_time", 0.0);
                }
                else {
                    throw new IllegalArgumentException ("Missing 'meter' object key in paywall parameters");
                }
            }
            public int    totalMeter;
            public String resetPeriod;
            public double displayTime;
        }

        /**
         * type comes from optString, so a missing key arrives as an empty string. It is then
         * rejected by the default branch, not by this null check.
         */
        Paywall(String type, JSONObject parametersObject) throws IllegalArgumentException {
            if (type == null)
                throw new IllegalArgumentException("Missing 'type' key in paywall object");

            switch (type) {
                case "standard":
                    this.type = PaywallType.standard;
                    parameters = new StandardPaywallParameters(parametersObject);
                    break;
                case "metered":
                    this.type = PaywallType.metered;
                    parameters = new MeteredPaywallParameters(parametersObject);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid paywall type: " + type);
            }
        }

        public PaywallType type;
        public PaywallParameters parameters;
    }

    static public class TimelineSet {
        /**
         * The stored key is built from CACHE_KEY_FMT, so a set named region is saved under
         * com.altero.pugpigbolt.selectedTimelineSet_region. The saved selection is read
         * immediately, falling back to defaults when nothing is stored.
         */
        public TimelineSet(String key, Set<String> defaults, LinkedHashSet<String> options, SelectionType type) {
            this.key = String.format(CACHE_KEY_FMT, key);
            this.options = options;
            this.selected = UserDefaults.settings.getStringSet(this.key, defaults);
            this.selectionType = type;
        }

        /**
         * A selection containing any value outside options is ignored without an error. An empty
         * set passes containsAll and is accepted. An accepted set replaces the in-memory selection
         * and is written back under the same key.
         */
        public void setSelected(Set<String> selected) {
            if (options.containsAll(selected)) {
                this.selected = selected;
                UserDefaults.settings.edit().putStringSet(key, selected).apply();
            }
        }

        /**
         * Returns the stored set object itself.
         */
        public Set<String> getSelected() {
            return this.selected;
        }

        public enum SelectionType {
            single,
            multiple
        }

        // public final properties
        public final LinkedHashSet<String> options;
        public final SelectionType selectionType;

        // private properties
        private final String key;
        private Set<String> selected;

        private static final String CACHE_KEY_FMT = "com.altero.pugpigbolt.selectedTimelineSet_%s";
    }

    static public class AutoArchiveConfig {
        /**
         * No validation happens here. loadAutoArchivePeriods is what ensures defaultOption is one
         * of options.
         */
        public AutoArchiveConfig(TemporalAmount defaultArchive, ArrayList<TemporalAmount> archivePeriodOptions) throws IllegalArgumentException {
            defaultOption = defaultArchive;
            options = archivePeriodOptions;
        }

        // Public final fields
        final public TemporalAmount defaultOption;
        final public ArrayList<TemporalAmount> options;
    }

    static public class ScrollDepthBucket {
        public float percentage;
        public String label;
        /**
         * percentage and label are both required. getDouble throws for a missing or non-numeric
         * percentage, and loadScrollDepthTracking turns that into an error naming the bucket
         * index.
         */
        ScrollDepthBucket(JSONObject bucket) throws JSONException {
            this.percentage = (float)bucket.getDouble("percentage");
            this.label = bucket.getString("label");

        }
    }

    /**
     * For Amazon levels, subs holds SKUs. For Google Play it holds subscriptionId/basePlanId
     * strings. loadSubscriptions ensures that no entry appears twice across all levels.
     */
    static public class SubscriptionLevel {
        private SubscriptionLevel (String name, ArrayList<String> grantedFeatures, ArrayList<String> subs) {
            this.name = name;
            this.grantedFeatures = grantedFeatures;
            this.subs = subs;
        }

        final public String name;
        final public ArrayList<String> grantedFeatures;
        final public ArrayList<String> subs;
    }

    /**
     * initialLevel is always one of subscriptionLevels: the level named by the config, or the
     * first level when that name is not found.
     */
    static public class SubscriptionLevelGroup {
        private SubscriptionLevelGroup(SubscriptionLevel initialLevel, ArrayList<SubscriptionLevel> subscriptionLevels) {
            this.initialLevel = initialLevel;
            this.subscriptionLevels = subscriptionLevels;
        }
        final public SubscriptionLevel initialLevel;
        final public ArrayList<SubscriptionLevel> subscriptionLevels;
    }

    /**
     * Holds settings pages with both a non-empty key and a non-empty url. loadSettings skips any
     * page missing either.
     */
    public static class SettingsConfig {
        SettingsConfig(String key, String url) {
            this.key = key;
            this.url = url;
        }

        public final String key;
        public final String url;
    }

    // MARK: - Constructors and factories

    public BoltConfig(BoltBundle bundle) throws IllegalArgumentException {
        // Every value below comes from this parsed config.json, and it is kept in the json field
        // for later reads.
        json = JSONUtils.parse(bundle.getFileAsString("config.json"));

        // analytics_modules is a semicolon-separated resource string with no trimming. "a;b" gives
        // ["a","b"], while "a; b" keeps the leading space in " b". An empty string leaves the list
        // empty.
        String modules = App.getContext().getResources().getString(R.string.analytics_modules);
        if (!TextUtils.isEmpty(modules))
            analyticsModules.addAll(Arrays.asList(modules.split(";")));

        // Same splitting as analytics_modules, filling customModules.
        String customModules = App.getContext().getResources().getString(R.string.custom_native_modules);
        if (!TextUtils.isEmpty(customModules))
            this.customModules.addAll(Arrays.asList(customModules.split(";")));

        // The port depends only on the app id, so it is the same on every launch of the same app.
        internalServerPort = hashedInternalPortFromAppId();

        // Consent defaults to off and tracking to on. The consent_provider check further down
        // relies on analyticsConsentEnabled being set first.
        analyticsConsentEnabled = json.optBoolean("enable_analytics_consent", false);
        analyticsTrackingDefault = json.optBoolean("analytics_tracking_default", true);

        enableBackgroundFetch = json.optBoolean("enable_background_fetch", true);

        // live_domain is required, because it becomes the host of configBaseUrl below.
        liveDomain = JSONUtils.string(json, "live_domain");
        if (TextUtils.isEmpty(liveDomain)) {
            throw new IllegalArgumentException("Bad live_domain");
        }

        // version defaults to 0 when absent, and 0 is treated as invalid. The key must therefore
        // be present and non-zero.
        version = JSONUtils.integer(json, "version", 0);
        if (version == 0) {
            throw new IllegalArgumentException("Bad version");
        }

        configBaseUrl = URLUtils.URLWithString("https://" + liveDomain + "/bolt/config/" + version + "/" + App.getContext().getString(R.string.platform) + "/config.json");
        if (configBaseUrl == null) {
            throw new IllegalArgumentException("Malformed configuration base URL");
        }

        // timelines has no default and is parsed without a base URL. A missing or unparsable value
        // ends in the Malformed timeline URL error.
        String timelinesURLString = JSONUtils.string(json, "timelines", null);

        timeLinesURL = URLUtils.URLWithString(timelinesURLString);

        if (timeLinesURL == null) {
            throw new IllegalArgumentException("Malformed timeline URL");
        }

        // Tags crash reports with the config version only when Firebase is available, so the call
        // is skipped otherwise.
        if (AppFirebase.isFirebaseAvailable()) {
            FirebaseCrashlytics.getInstance().setCustomKey("BoltConfigVersion", Integer.toString(version));
        }

        // Load order matters. Auth providers, timeline CSS and the Google store resolve URLs
        // against configBaseUrl. Alias domains must load before alias_domain_features checks its
        // keys against them. Auth providers must load before required_auth is validated.
        loadForcedExternalExtensions(json.optJSONArray("externally_opened_file_extensions"));
        loadTimelineCSS(json.optJSONArray("timeline_css"));
        loadTimelineSets(json.optJSONObject("timeline_sets"));
        loadAuthProviders(json.optJSONArray("auth"));
        loadAmazonStore(json.optJSONObject("amazon_store"));
        loadGoogleStore(json.optJSONObject("google_store"));
        loadTabs(json.optJSONArray("custom_tabs"));
        loadSettings(json.optJSONObject("settings"));
        loadHelpScreens(json.optJSONArray("help_screens"));
        loadFontSizes(json.optJSONArray("font_sizes"));
        loadExternalDomains(json.optJSONObject("external_domains"));
        loadAliasDomains(json.optJSONArray("alias_domains"));
        loadSecureDomains(json.optJSONArray("secure_domains"));
        loadAliasDomainFeatures(json.optJSONObject("alias_domain_features"));
        loadSupportEmails(json.optJSONArray("support_emails"));
        loadPaywall(json.optJSONObject("paywall"));
        loadAutoArchivePeriods(json.optJSONObject("auto_archive_periods"));
        // identifiers is mandatory: AppIdentifiersConfig throws when the object is absent.
        this.appIdentifiers = new AppIdentifiersConfig(json.optJSONObject("identifiers"));
        loadAnalyticsSettings(json.optJSONObject("analytics_settings"));
        loadAnalytics(json.optJSONObject("analytics"), json.optJSONObject("aggregate_analytics"));
        loadScrollDepthTracking(json.optJSONObject("scrollDepthTracking"));

        // An empty required_auth means no provider is required. A non-empty value must name a
        // provider loaded above.
        String reqAuth = JSONUtils.string(json, "required_auth");

        if (!TextUtils.isEmpty(reqAuth) && !authProviderExists(reqAuth)) {
            throw new IllegalArgumentException("Invalid required auth provider - " + reqAuth);
        }

        this.requiredAuth = reqAuth;

        // Starts at none, so a portrait_locking value that names no LockingLevel constant keeps
        // that default.
        LockingLevel level = LockingLevel.none;
        try {
            level = LockingLevel.valueOf(JSONUtils.string(json, "portrait_locking"));
        }
        catch (IllegalArgumentException ignored) {
            // Deliberately empty
        }
        portraitLocking = level;

        pushProvider = JSONUtils.string(json, "push_provider");

        consentProvider = JSONUtils.string(json, "consent_provider");

        // Basic analytics consent and a separate consent provider exclude each other. Enabling
        // both rejects the config.
        if (analyticsConsentEnabled && !consentProvider.isEmpty())
            throw new IllegalArgumentException ("Can't have a consent provider if you have basic consent enabled");

        allowUnmanagedGestures = json.optBoolean("allow_unmanaged_gestures", false);

        // The flag is the inverse of enable_tabbar, so an absent enable_tabbar makes
        // hidesBottomBarWhenPushed true.
        hidesBottomBarWhenPushed = !json.optBoolean("enable_tabbar", false);
    }


    // MARK: - Accessors

    public AuthConfig getAuthConfigForKey(String key) {
        // Returns the first provider, in list order, whose key equals the given name. Returns null
        // for a null key or when nothing matches.
        if (key == null)
            return null;

        for (AuthConfig ap : authProviders) {
            if (key.equals(ap.key)) {
                return ap;
            }
        }
        return null;
    }

    /**
     * Needs both a darkmode entry in some settings tab's menu and a positive result from
     * WebViewHelper's feasibility check.
     */
    public boolean darkModeIsAvailable() {
        return hasSettingsItem("darkmode") && WebViewHelper.darkModeIsFeasible();
    }

    /**
     * Scans the menu array in the parameters of every settings tab for an entry whose type equals
     * menuType. An entry without a readable type string is skipped, because its JSONException is
     * swallowed and type stays null.
     */
    public boolean hasSettingsItem(String menuType) {
        for (CustomTab tab : tabs) {
            if (tab.type.equals(TabType.settings) && tab.parameters != null) {
                JSONArray menu = tab.parameters.optJSONArray("menu");
                if (menu != null) {
                    for (int i = 0; i < menu.length(); i++) {
                        String type = null;
                        try {
                            type = menu.optJSONObject(i).getString("type");
                        }
                        catch (JSONException ex) {}

                        if (type != null && type.equals(menuType))
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Linear search by exact name that returns the first match or null.
     */
    public HelpScreen helpScreen(String name) {
        for (HelpScreen hs : helpScreens) {
            if (hs.name.equals(name)) {
                return hs;
            }
        }
        return null;
    }

    /**
     * Matches exact names from the analytics_modules resource list, not from the JSON analytics
     * section.
     */
    public boolean hasProvider(String name) {
        return  analyticsModules.contains(name);
    }

    /**
     * Returns the first tab with an exactly equal name, or null. The list holds only tabs whose
     * type is known.
     */
    public CustomTab tab(String name) {
        for (CustomTab tab : tabs) {
            if (tab.name.equals(name))
                return tab;
        }
        return null;
    }

    // MARK: - Internal
    public boolean isForcedExternalUrl(String url) {
        url = url.toLowerCase();
        for (String ext : this.forceExternalOpenExtensions) {
            if (url.endsWith(ext))
                return true;
        }
        return false;
    }

    // MARK: - private

    private int hashedInternalPortFromAppId() {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(App.getAppId().getBytes(StandardCharsets.UTF_8));
            // Keeps the low 14 bits of the first two hash bytes and sets the top two bits, so the
            // result always lies between 49152 and 65535. With hash bytes 1 and 2, 1*256+2 = 258,
            // and 258 | 0xc000 = 49410. Negative bytes still land in range because the mask
            // discards the sign bits.
            return 0xc000 | (((hash[0] * 256) + hash[1]) & 0x3fff);
        }
        catch (NoSuchAlgorithmException ex) {
            // Returns 0 instead of a port when SHA-256 is unavailable.
            return 0;
        }
    }

    /**
     * Clears and rebuilds authProviders. The auth key is mandatory, and every entry must be an
     * object with a name and a base_url that resolves with configBaseUrl as base.
     */
    private void loadAuthProviders(JSONArray providersJSON) {
        authProviders.clear();
        if (providersJSON == null)
            throw new IllegalArgumentException("Missing auth providers");

        for (int i=0; i<providersJSON.length();i++) {
            JSONObject provider = providersJSON.optJSONObject(i);
            if (provider == null)
                throw new IllegalArgumentException("Malformed auth providers");

            String key = provider.optString("name");
            if (TextUtils.isEmpty(key))
                throw new IllegalArgumentException("Malformed auth provider with no name");

            URL urlForBundle = URLUtils.URLWithString(provider.optString("base_url"), configBaseUrl);
            if (urlForBundle == null)
                throw new IllegalArgumentException("Malformed auth provider " + key + " base URL");

            // An absent or empty type defaults to Pugpig.
            String type = provider.optString("type");
            if (TextUtils.isEmpty(type))
                type = "Pugpig";

            URL requiredAuthURL;

            // allows_registration defaults to false.
            boolean allowRegistration = provider.optBoolean("allows_registration");
            switch (type) {
                case "Pugpig":
                // Pugpig and PugpigVoucher share this parsing and both become PugpigAuthConfig;
                // only the stored type string differs.
                case "PugpigVoucher": {
                    JSONArray params = provider.optJSONArray("params");
                    if (params == null)
                        throw new IllegalArgumentException("Malformed auth provider " + key + " missing params");

                    boolean showHelpLink = provider.optBoolean("show_help_link");
                    boolean showForgottenPasswordLink = provider.optBoolean("show_forgotten_password_link");

                    // If no usable parameter entries remain, the provider is left out of
                    // authProviders instead of failing the load.
                    ArrayList<String> paramsJSON = authParamsFromJsonArray(key, params);
                    if (paramsJSON.size() > 0) {
                        authProviders.add(new PugpigAuthConfig(key, type, urlForBundle, paramsJSON, showHelpLink, showForgottenPasswordLink, allowRegistration));
                    }

                    break;
                }
                case "ImplicitFlowWithRenewableAccessToken": {
                    JSONObject paramsJSON = provider.optJSONObject("params");
                    if (paramsJSON == null)
                        throw new IllegalArgumentException("Malformed auth provider " + key + " missing params");

                    // required_auth_url is optional. An empty value leaves requiredAuthURL null.
                    String requiredAuthUrlString = paramsJSON.optString("required_auth_url");
                    if (!TextUtils.isEmpty(requiredAuthUrlString)) {
                        requiredAuthURL = URLUtils.URLWithString(requiredAuthUrlString, configBaseUrl);
                    } else {
                        requiredAuthURL = null;
                    }

                    // sign_in_url, callback_scheme and callback_param_name are required.
                    // callback_host and callback_path may be empty strings.
                    URL signInURL = URLUtils.URLWithString(paramsJSON.optString("sign_in_url"), configBaseUrl);
                    if (signInURL == null) {
                        throw new IllegalArgumentException("Malformed auth provider " + key + " sign in URL");
                    }

                    String callbackScheme = paramsJSON.optString("callback_scheme");
                    if (TextUtils.isEmpty(callbackScheme)) {
                        throw new IllegalArgumentException("Malformed auth provider " + key + " callback scheme");
                    }

                    String callbackHost = paramsJSON.optString("callback_host");
                    String callbackPath = paramsJSON.optString("callback_path");
                    String callbackParamName = paramsJSON.optString("callback_param_name");
                    if (TextUtils.isEmpty(callbackParamName)) {
                        throw new IllegalArgumentException("Malformed auth provider " + key + " callback param name");
                    }

                    // registerURL is null for this flow, because only PKCE providers read
                    // register_url.
                    authProviders.add(new WebAuthConfig(key, type, urlForBundle, requiredAuthURL, null, signInURL, callbackScheme, callbackHost, callbackPath, callbackParamName, allowRegistration));

                    break;
                }
                case "PKCE": {
                    JSONObject paramsJSON = provider.optJSONObject("params");
                    if (paramsJSON == null)
                        throw new IllegalArgumentException("Malformed auth provider " + key + " missing params");

                    // register_url is optional and stays null when absent.
                    URL registerURL = null;
                    String registerString = paramsJSON.optString("register_url");
                    if (!TextUtils.isEmpty(registerString)) {
                        registerURL = URLUtils.URLWithString(registerString, configBaseUrl);
                    }

                    String requiredAuthUrlString = paramsJSON.optString("required_auth_url");
                    if (!TextUtils.isEmpty(requiredAuthUrlString)) {
                        requiredAuthURL = URLUtils.URLWithString(requiredAuthUrlString, configBaseUrl);
                    } else {
                        requiredAuthURL = null;
                    }

                    URL signInURL = URLUtils.URLWithString(paramsJSON.optString("sign_in_url"), configBaseUrl);
                    if (signInURL == null)
                        throw new IllegalArgumentException("Malformed auth provider " + key + " sign in URL");

                    String callbackScheme = paramsJSON.optString("callback_scheme");
                    if (TextUtils.isEmpty(callbackScheme))
                        throw new IllegalArgumentException("Malformed auth provider " + key + " callback scheme");

                    String callbackHost = paramsJSON.optString("callback_host");
                    String callbackPath = paramsJSON.optString("callback_path");

                    // Unlike the other URLs here, token_exchange_url is parsed without
                    // configBaseUrl as base.
                    URL tokenExchangeEndpoint = URLUtils.URLWithString(paramsJSON.optString("token_exchange_url"));
                    if (tokenExchangeEndpoint == null)
                        throw new IllegalArgumentException("Malformed auth provider " + key + " token exchange url");

                    // Every key in token_exchange_post_params is copied, with its value read as a
                    // string. An absent object gives an empty map.
                    HashMap<String, String> tokenExchangePostParams = new HashMap<>();
                    JSONObject tokenExchangePostParamsJSON = paramsJSON.optJSONObject("token_exchange_post_params");
                    if (tokenExchangePostParamsJSON != null) {
                        for (Iterator<String> it = tokenExchangePostParamsJSON.keys(); it.hasNext(); ) {
                            String paramName = it.next();
                            String paramValue = tokenExchangePostParamsJSON.optString(paramName);
                            tokenExchangePostParams.put(paramName, paramValue);
                        }
                    }

                    authProviders.add(new PKCEAuthConfig(key, type, urlForBundle, requiredAuthURL, registerURL, signInURL, callbackScheme, callbackHost, callbackPath, tokenExchangeEndpoint, allowRegistration,
                            tokenExchangePostParams));

                    break;
                }
                default:
                    // Any type other than Pugpig, PugpigVoucher,
                    // ImplicitFlowWithRenewableAccessToken or PKCE rejects the whole config.
                    throw new IllegalArgumentException("Unexpected auth type: " + type);
            }
        }
    }

    /**
     * Flattens params into alternating name and type strings in array order, the layout
     * PugpigAuthConfig indexes by 2i and 2i+1. A non-object entry is skipped, but an object
     * missing its name or type throws.
     */
    private ArrayList<String> authParamsFromJsonArray(String key, JSONArray jsonArray) {

        ArrayList<String> params = new ArrayList<>();

        for (int i=0; i<jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            if (jsonObject == null)
                continue;

            String paramName = jsonObject.optString("name");
            String paramType = jsonObject.optString("type");

            if (TextUtils.isEmpty(paramName) || TextUtils.isEmpty(paramType))
                throw new IllegalArgumentException("Malformed auth provider " + key + " with bad parameters");

            params.add(paramName);
            params.add(paramType);
        }

        return params;
    }

    /**
     * Matches by exact key. Its only caller is the required_auth check in the constructor.
     */
    private boolean authProviderExists(String name) {
        for (AuthConfig ap : authProviders) {
            if (name.equals(ap.key))
                return true;
        }
        return false;
    }

    /**
     * Each configured extension is lowercased and prefixed with a dot, so "PDF" becomes ".pdf". An
     * empty entry throws. When the key is absent, only .pdf is forced to open externally.
     */
    private void loadForcedExternalExtensions(JSONArray jsonArray) throws IllegalArgumentException {
        forceExternalOpenExtensions.clear();
        if (jsonArray!=null) {
            for (int index=0; index < jsonArray.length(); index++) {
                String type = jsonArray.optString(index);
                if (TextUtils.isEmpty(type))
                    throw new IllegalArgumentException("Malformed external open extension array");
                forceExternalOpenExtensions.add("." + type.toLowerCase());
            }
        }
        else {
            forceExternalOpenExtensions.add(".pdf");
        }
    }

    /**
     * Each entry is resolved with configBaseUrl as base, and any entry that yields no URL aborts
     * the load. An absent array leaves the list empty.
     */
    private void loadTimelineCSS(JSONArray jsonArray) throws IllegalArgumentException {
        timelineCSSURLs.clear();
        if (jsonArray != null) {
            for (int i=0; i<jsonArray.length(); i++) {
                String urlString = jsonArray.optString(i, "");
                URL url = URLUtils.URLWithString(urlString, configBaseUrl);
                if (url != null)
                    timelineCSSURLs.add(url);
                else
                    throw new IllegalArgumentException("Malformed custom timeline CSS reference");
            }
        }
    }

    private void loadTimelineSets(JSONObject timelineSetsDict) throws IllegalArgumentException {
        this.timelineSets.clear();
        if (timelineSetsDict != null) {
            for (Iterator<String> it = timelineSetsDict.keys(); it.hasNext(); ) {
                String setKey = it.next();
                JSONObject setDict = timelineSetsDict.optJSONObject(setKey);
                if (setDict != null) {
                    JSONArray defaultArray = setDict.optJSONArray("default");
                    JSONArray optionsArray = setDict.optJSONArray("options");
                    String selectionTypeString = setDict.optString("selection_type");

                    // selection_type must be exactly single or multiple, otherwise valueOf throws.
                    // A missing value reads as an empty string and also throws.
                    TimelineSet.SelectionType selectionType = TimelineSet.SelectionType.valueOf(selectionTypeString);

                    if (defaultArray == null)
                        defaultArray = new JSONArray();

                    if (optionsArray == null)
                        throw new IllegalArgumentException(String.format("Options don't exist for set '%s'.", setKey));

                    Set<String> defaults = JSONUtils.toStringSet(defaultArray);
                    LinkedHashSet<String> options = JSONUtils.toLinkedHashSet(optionsArray);

                    // default may be absent, but every listed default must appear in options.
                    // Default ["uk"] with options ["uk","us"] passes, while default ["fr"] throws.
                    if (!defaults.isEmpty() && !options.containsAll(defaults))
                        throw new IllegalArgumentException(String.format("Options don't contain the default value for timeline set '%s'.", setKey));

                    this.timelineSets.put(setKey, new TimelineSet(setKey, defaults, options, selectionType));
                }
            }
        }
    }

    /**
     * Accepts two layouts. With a non-empty subs_list, each item ties a parent sku to its offers.
     * Otherwise the flat subs_parent, subs and subs_notforsale keys describe a single parent. In
     * both layouts amazonChildSubscriptionSkus collects every SKU listed, for sale or not, while
     * the active lists keep only those for sale.
     */
    private void loadAmazonStore(JSONObject amazonDict) throws IllegalArgumentException {
        activeAmazonSubscriptions.clear();
        activeAmazonChildSubscriptionSkus.clear();
        amazonChildSubscriptionSkus.clear();
        // hasAmazonConfig is true whenever the object exists, even if it lists no SKUs.
        hasAmazonConfig = amazonDict != null;
        if (!hasAmazonConfig)
            return;

        JSONArray subsList = amazonDict.optJSONArray("subs_list");
        if (subsList != null && subsList.length() > 0) {
            for (int subsListIx = 0; subsListIx < subsList.length(); subsListIx++) {
                JSONObject listItem = subsList.optJSONObject(subsListIx);
                if (listItem != null) {
                    String parentSku = listItem.optString("sku");
                    JSONArray offers = listItem.optJSONArray("offers");

                    // Items without a sku or an offers array are skipped without an error.
                    if (!TextUtils.isEmpty(parentSku) && offers != null) {
                        ArrayList<String> offerSkus = new ArrayList<>();

                        for (int offersIx = 0; offersIx < offers.length(); offersIx++) {
                            String offer = offers.optString(offersIx);
                            if (!TextUtils.isEmpty(offer)) {
                                amazonChildSubscriptionSkus.add(offer);
                                offerSkus.add(offer);
                            }
                        }

                        // For sku P with offers [a,b] and offers_notforsale [b], the offer list
                        // ends as [a], so activeAmazonSubscriptions maps P to [a].
                        JSONArray offersNotForSale = listItem.optJSONArray("offers_notforsale");

                        if (offersNotForSale != null) {
                            for (int offerNotForSaleIx = 0; offerNotForSaleIx < offersNotForSale.length(); offerNotForSaleIx++) {
                                String offerNotForSale = offersNotForSale.optString(offerNotForSaleIx);

                                if (!TextUtils.isEmpty(offerNotForSale)) {
                                    amazonChildSubscriptionSkus.add(offerNotForSale);
                                    offerSkus.remove(offerNotForSale);
                                }
                            }
                        }

                        activeAmazonChildSubscriptionSkus.addAll(offerSkus);
                        activeAmazonSubscriptions.put(parentSku, offerSkus);
                    }
                }
            }
        }
        else {
            String parentSku = amazonDict.optString("subs_parent");

            JSONArray subs = amazonDict.optJSONArray("subs");
            if (subs != null) {
                for (int subsIx = 0; subsIx < subs.length(); subsIx++) {
                    String sub = subs.optString(subsIx);
                    if (!TextUtils.isEmpty(sub)){
                        amazonChildSubscriptionSkus.add(sub);
                        activeAmazonChildSubscriptionSkus.add(sub);
                    }
                }
            }

            JSONArray subsNotForSale = amazonDict.optJSONArray("subs_notforsale");
            if (subsNotForSale != null) {
                for (int subsNotForSaleIx = 0; subsNotForSaleIx < subsNotForSale.length(); subsNotForSaleIx++) {
                    String sub = subsNotForSale.optString(subsNotForSaleIx);
                    if (!TextUtils.isEmpty(sub)){
                        this.amazonChildSubscriptionSkus.add(sub);
                        activeAmazonChildSubscriptionSkus.remove(sub);
                    }
                }
                // This parent check is reached only when subs_notforsale is present. It then
                // requires subs_parent whenever any SKU was listed.
                if (this.amazonChildSubscriptionSkus.size() > 0 && TextUtils.isEmpty(parentSku))
                    throw new IllegalArgumentException("Amazon store has subscriptions, but missing subs_parent");
            }

            // The map value is the activeAmazonChildSubscriptionSkus list itself, so the map entry
            // and the field share one list.
            if (!TextUtils.isEmpty(parentSku) && activeAmazonChildSubscriptionSkus.size() > 0)
                activeAmazonSubscriptions.put(parentSku, activeAmazonChildSubscriptionSkus);
        }

        // Amazon levels read their SKUs from each level's subs key.
        amazonSubscriptionLevelGroup = loadSubscriptions(amazonDict.optString("initial_subscription_level"), amazonDict.optJSONArray("subscriptions"), false);
    }

    /**
     * The Google config counts only when base_url is present and resolves with configBaseUrl as
     * base. Otherwise hasGoogleConfig stays false, and the levels and not-for-sale entries are not
     * read.
     */
    private void loadGoogleStore(JSONObject googleSubscriptionDict) {
        this.googleSubscriptionIds.clear();
        this.hasGoogleConfig = false;
        this.googleStoreBaseUrl = null;

        if (googleSubscriptionDict != null) {
            if (googleSubscriptionDict.has("base_url"))
                this.googleStoreBaseUrl = URLUtils.URLWithString(googleSubscriptionDict.optString("base_url"), configBaseUrl);

            if (this.googleStoreBaseUrl != null)
                hasGoogleConfig = true;
            else
                return;

            this.googleSubscriptionLevelGroup = loadSubscriptions(googleSubscriptionDict.optString("initial_subscription_level"), googleSubscriptionDict.optJSONArray("subscriptions"), true);

            if (this.googleSubscriptionLevelGroup != null) {
                // Each base plan has the form subscriptionId/basePlanId. The text before the first
                // slash becomes a subscription id, so premium/monthly and premium/annual
                // contribute premium once per level. The full strings are added to the active base
                // plans.
                for (BoltConfig.SubscriptionLevel level : this.googleSubscriptionLevelGroup.subscriptionLevels) {
                    //all the subscription IDs
                    List<String> subscriptionIds = level.subs.stream().
                            map(basePlanId -> {
                                String[] ids = basePlanId.split("/");
                                return ids.length > 0 ? ids[0] : null;
                            }).filter(Objects::nonNull).distinct().collect(Collectors.toList());

                    this.googleSubscriptionIds.addAll(subscriptionIds);

                    this.activeGoogleSubscriptionBasePlans.addAll(level.subs);
                }
            }

            // A not-for-sale id is still recorded in googleSubscriptionIds, but every active base
            // plan whose segment before the first slash equals it is dropped. With subs_notforsale
            // ["premium"], premium/monthly leaves the active list.
            JSONArray subsNotForSale = googleSubscriptionDict.optJSONArray("subs_notforsale");
            if (subsNotForSale != null) {
                for (int subsNotForSaleIx = 0; subsNotForSaleIx < subsNotForSale.length(); subsNotForSaleIx++) {
                    String subId = subsNotForSale.optString(subsNotForSaleIx);
                    if (!TextUtils.isEmpty(subId)) {
                        this.googleSubscriptionIds.add(subId);
                        // Disabling a subscription id removes all of its base plans
                        this.activeGoogleSubscriptionBasePlans.removeAll(this.activeGoogleSubscriptionBasePlans.stream().filter(basePlanId -> {
                            String[] ids = basePlanId.split("/");
                            return subId.equals(ids.length > 0 ? ids[0] : null);
                        }).collect(Collectors.toList()));
                    }
                }
            }
        }
    }
    
    /**
     * Returns null when there are no levels. Each level needs a subs array, or base_plans for
     * Google Play, and Google entries must be non-empty and contain a slash. A duplicate entry in
     * the same level or in another level throws, because workSubs is checked before each add.
     * grantedFeatures is optional.
     */
    private SubscriptionLevelGroup loadSubscriptions(String initialSubscriptionLevelName, JSONArray subscriptionLevelsArray, boolean fromGooglePlay) throws IllegalArgumentException {
        if (subscriptionLevelsArray == null || subscriptionLevelsArray.length() == 0)
            return null;

        ArrayList<SubscriptionLevel> levels = new ArrayList<>();

        // Used to check for duplicates
        ArrayList<String> workSubs = new ArrayList<>();

        for (int i = 0; i < subscriptionLevelsArray.length(); i++) {
            JSONObject levelObject = subscriptionLevelsArray.optJSONObject(i);
            String levelName = levelObject.optString("name");
            ArrayList<String> grantedFeatures = new ArrayList<>();

            JSONArray grantedFeaturesArray = levelObject.optJSONArray("grantedFeatures");
            if (grantedFeaturesArray != null) {
                for (int j = 0; j < grantedFeaturesArray.length(); j++)
                    grantedFeatures.add(grantedFeaturesArray.optString(j));
            }
            String subKey = "subs";
            if (fromGooglePlay)
                subKey = "base_plans";
            JSONArray subsListArray = levelObject.optJSONArray(subKey);

            if (subsListArray == null)
                throw new IllegalArgumentException(String.format("Missing '%s' from subscription levels", subKey));

            ArrayList<String> subs = new ArrayList<>();
            for (int j = 0; j < subsListArray.length(); j++) {
                String subscription = subsListArray.optString(j);

                if (fromGooglePlay) {
                    if (TextUtils.isEmpty(subscription) || !subscription.contains("/"))
                        throw new IllegalArgumentException(String.format("Malformed base plan '%s' for sub level '%s'", subscription, levelName));
                }

                if (workSubs.contains(subscription))
                    throw new IllegalArgumentException(String.format("Subscription '%s' exists in multiple subscription levels.", subscription));

                subs.add(subscription);
                workSubs.add(subscription);
            }

            levels.add(new SubscriptionLevel(levelName, grantedFeatures, subs));
        }

        // Picks the first level whose name equals the configured initial level, otherwise the
        // first level. With levels [basic, gold] and initial_subscription_level "platinum", basic
        // is chosen. A missing initial level reads as an empty string and also falls back, unless
        // some level's own name is empty too.
        SubscriptionLevel levelWithInitialName = levels.stream().filter(subscriptionLevel -> subscriptionLevel.name.equals(initialSubscriptionLevelName)).findFirst().orElse(levels.get(0));

        return new SubscriptionLevelGroup(levelWithInitialName, levels);
    }

    /**
     * Entries that are not objects, or whose type is unknown, are skipped, but an object with no
     * name throws. At least one tab of a known type must remain, so an absent custom_tabs array,
     * or one holding only unknown types, rejects the config.
     */
    private void loadTabs(JSONArray array) throws IllegalArgumentException
    {
        tabs.clear();

        if (array != null) {
            for (int i=0; i<array.length(); i++) {
                JSONObject tab = array.optJSONObject(i);
                if (tab != null) {
                    String name = tab.optString("name");
                    if (TextUtils.isEmpty(name))
                        throw new IllegalArgumentException ("Malformed tabs");

                    TabType type = TabType.fromString(tab.optString("type"));

                    if (type != TabType.unknown) {
                        tabs.add(new CustomTab(name, type, tab.optBoolean("hidden"), tab.optBoolean("toolbar_hidden"), tab.optJSONObject("parameters"), tab.optJSONArray("trailing_toolbar_buttons")));
                    }
                }
            }
        }

        if (tabs.isEmpty())
            throw new IllegalArgumentException ("Malformed tabs");
    }

    /**
     * settings is optional. Pages missing a key or url are dropped rather than failing the load.
     */
    private void loadSettings(JSONObject settings) {
        this.settings.clear();

        if (settings == null)
            return;

        JSONArray settingsPages = settings.optJSONArray("settings_pages");
        if (settingsPages != null) {
            for (int i=0; i<settingsPages.length(); i++) {
                JSONObject settingPage = settingsPages.optJSONObject(i);
                if (settingPage != null) {
                    String key = settingPage.optString("key");
                    String url = settingPage.optString("url");

                    if (TextUtils.isEmpty(key) || TextUtils.isEmpty(url))
                        continue;

                    this.settings.add(new SettingsConfig(key, url));
                }
            }
        }
    }

    /**
     * Help screens are optional and parsed leniently: an unknown type or an empty name skips the
     * entry. has_action defaults to false and has_skip to true.
     */
    private void loadHelpScreens(JSONArray helpScreens) {

        this.helpScreens.clear();

        if (helpScreens != null) {
            for (int i=0; i<helpScreens.length(); i++) {
                JSONObject helpScreen = helpScreens.optJSONObject(i);
                if (helpScreen != null) {
                    String name = helpScreen.optString("name");

                    HelpScreen.Type type;
                    try {
                        type = HelpScreen.Type.valueOf(helpScreen.optString("type"));
                    }
                    catch (IllegalArgumentException iae) {
                        continue;
                    }

                    if (TextUtils.isEmpty(name))
                        continue;

                    HashSet<Auth.VagueAuthState> conditions = new HashSet<>();
                    // Condition names that match no VagueAuthState are ignored, so a list of only
                    // unknown names gives an empty set. An absent conditions array instead means
                    // every state.
                    JSONArray conditionObjects = helpScreen.optJSONArray("conditions");
                    if (conditionObjects != null) {
                        for (int c=0; c<conditionObjects.length(); c++) {
                            String condition = conditionObjects.optString(c);
                            if (condition != null) {
                                for (Auth.VagueAuthState possibleCondition : Auth.VagueAuthState.values()) {
                                    if (condition.equals(possibleCondition.name())) {
                                        conditions.add(possibleCondition);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    else {
                        conditions.addAll(Arrays.asList(Auth.VagueAuthState.values()));
                    }


                    this.helpScreens.add(new HelpScreen(name, type, helpScreen.optBoolean("has_action", false), helpScreen.optBoolean("has_skip", true), conditions));
                }
            }
        }
    }

    // Note: the 1x font scale MUST appear in the configuration for this to succeed
    private void loadFontSizes(JSONArray fontSizes) throws IllegalArgumentException {
        this.fontSizes.clear();

        if (fontSizes == null)
            throw new IllegalArgumentException("Missing content font sizes");

        // Sizes must be strictly increasing and positive, because lastSize starts at 0 and a
        // non-number reads as -1. [0.85, 1.0, 1.25] passes. [1.0, 1.0] fails on order, and [0.8,
        // 1.2] fails the 1x check, as does an empty array.
        double lastSize = 0;
        boolean oneX = false;
        for (int i = 0; i < fontSizes.length(); i++) {
            double size = fontSizes.optDouble(i, -1);

            if (size <= lastSize)
                throw new IllegalArgumentException("Malformed content font sizes");

            lastSize = size;
            if (size == 1.0)
                oneX = true;

            this.fontSizes.add(size);
        }

        if (!oneX)
            throw new IllegalArgumentException("Malformed content font sizes - missing size 1x");
    }

    /**
     * Maps each configured host to the query parameters to inject for it. A host with no
     * injected_query_params still gets an empty map, and parameters with an empty name are
     * skipped. A missing value reads as an empty string.
     */
    private void loadExternalDomains(JSONObject    confDictExternalDomains) {
        externalDomainQueryParams.clear();

        if (confDictExternalDomains != null) {
            for (Iterator<String> it = confDictExternalDomains.keys(); it.hasNext(); ) {

                String extDomain = it.next();
                JSONObject extDomainVal = confDictExternalDomains.optJSONObject(extDomain);

                JSONArray extDomainValQueryParams = (extDomainVal!=null) ? extDomainVal.optJSONArray("injected_query_params") : null;

                HashMap<String,String> extDomainParams = new HashMap<>();

                if (extDomainValQueryParams != null) {

                    for (int i = 0; i < extDomainValQueryParams.length(); i++) {
                        JSONObject extDomainKeyValue = extDomainValQueryParams.optJSONObject(i);

                        String paramName = extDomainKeyValue.optString("name");

                        if (!TextUtils.isEmpty(paramName))
                            extDomainParams.put(paramName, extDomainKeyValue.optString("value"));
                    }
                }

                externalDomainQueryParams.put(extDomain,extDomainParams);
            }
        }
    }

    /**
     * Empty entries are skipped, and because aliasDomains is a set, repeated domains collapse.
     */
    private void loadAliasDomains(JSONArray    jsonArrayAliasDomains) {
        aliasDomains.clear();

        if (jsonArrayAliasDomains != null) {
            for (int i = 0; i < jsonArrayAliasDomains.length(); i++) {
                String domain = JSONUtils.string(jsonArrayAliasDomains, i);

                if (!TextUtils.isEmpty(domain))
                    aliasDomains.add(domain);
            }
        }
    }

    /**
     * Every key must already be an alias domain, so loadAliasDomains has to run first. Only
     * entries with a redirect_domain key are stored. That value may be empty, in which case
     * applyRedirects ignores it.
     */
    private void loadAliasDomainFeatures(final JSONObject aliasDomainFeatures) {

        this.aliasDomainFeatures.clear();
        if (aliasDomainFeatures != null) {
            for (Iterator<String> it = aliasDomainFeatures.keys(); it.hasNext() ;) {
                String aliasDomain = it.next();
                if(!this.aliasDomains.contains(aliasDomain))
                    throw new IllegalArgumentException(String.format("alias_domain_features has unknown alias domain %s",aliasDomain ));
                final JSONObject features = aliasDomainFeatures.optJSONObject(aliasDomain);
                if(features != null && features.has("redirect_domain")) {
                    String redirectDomain = features.optString("redirect_domain");
                    this.aliasDomainFeatures.put(aliasDomain, new AliasDomainFeatures(redirectDomain));
                }
            }
        }
    }

    /**
     * Same filtering as alias domains, filling secureDomains.
     */
    private void loadSecureDomains(JSONArray    jsonArraySecureDomains) {
        secureDomains.clear();

        if (jsonArraySecureDomains != null) {
            for (int i = 0; i < jsonArraySecureDomains.length(); i++) {
                String domain = JSONUtils.string(jsonArraySecureDomains, i);

                if (!TextUtils.isEmpty(domain))
                    secureDomains.add(domain);
            }
        }
    }

    /**
     * Keeps non-empty entries in order. Duplicates stay, because the target is a list.
     */
    private void loadSupportEmails(JSONArray          jsonArraySupportEmails) {
        supportEmails.clear();

        if (jsonArraySupportEmails != null) {
            for (int i = 0; i < jsonArraySupportEmails.length(); i++) {
                String email = JSONUtils.string(jsonArraySupportEmails, i);

                if (!TextUtils.isEmpty(email))
                    supportEmails.add(email);
            }
        }
    }

    /**
     * Without the object, the default and the only option are both Period.ZERO.
     */
    private void loadAutoArchivePeriods(JSONObject archiveDict) throws IllegalArgumentException {
        if (archiveDict == null) {
            // default
            autoArchive = new AutoArchiveConfig(Period.ZERO, new ArrayList<>(Collections.singleton(Period.ZERO)));
        }
        else {
            // An absent or unparsable default becomes DateComponents.ZERO, while any unparsable
            // option throws. An absent options array holds just DateComponents.ZERO.
            TemporalAmount defaultPeriod = TimeUtils.temporalAmountFromString(archiveDict.optString("default"));
            if (defaultPeriod == null)
                defaultPeriod = DateComponents.ZERO;

            ArrayList<TemporalAmount> options = new ArrayList<>();

            JSONArray jsonOptions = archiveDict.optJSONArray("options");
            if (jsonOptions != null) {
                for (int i=0; i < jsonOptions.length(); i++) {
                    String periodString = jsonOptions.optString(i);
                    TemporalAmount period = TimeUtils.temporalAmountFromString(periodString);
                    if (period != null) {
                        options.add(period);
                    }
                    else {
                        throw new IllegalArgumentException(String.format("Malformed option '%s' in auto archive period config", periodString));
                    }
                }
            }
            else {
                options.add(DateComponents.ZERO);
            }

            // Membership uses equals, so the default must equal one of the parsed options. The
            // error message lists every option's toString.
            if (!options.contains(defaultPeriod))
                throw new IllegalArgumentException(String.format("Default period '%s' doesn't exist in auto archive period options [%s]",
                        defaultPeriod, options.stream().map(Object::toString).collect(Collectors.joining(", "))));

            autoArchive = new AutoArchiveConfig(defaultPeriod, options);
        }
    }

    /**
     * filtered_events is optional. When present it must be an array, and every entry must read as
     * a non-empty string.
     */
    private void loadAnalyticsSettings(JSONObject analyticsSettings) throws IllegalArgumentException {
        this.filteredAnalyticsEvents.clear();

        if (analyticsSettings == null || !analyticsSettings.has("filtered_events"))
            return;

        JSONArray filter = analyticsSettings.optJSONArray("filtered_events");
        if (filter == null)
            throw new IllegalArgumentException("Malformed analytics_settings/filtered_events - expected array");

        for (int index = 0; index < filter.length(); index++) {
            String filterString = filter.optString(index, "");
            if (TextUtils.isEmpty(filterString))
                throw new IllegalArgumentException("Malformed analytics_settings/filtered_events - bad filter");
            this.filteredAnalyticsEvents.add(filterString);
        }
    }

    /**
     * analytics and aggregate_analytics are parsed independently with the same rules, so a
     * provider can appear in either, both or neither.
     */
    private void loadAnalytics(JSONObject analyticsConfig, JSONObject aggregateAnalyticsConfig) throws IllegalArgumentException {
        thirdPartyConfig = loadAnalyticsConfig(analyticsConfig, false);
        thirdPartyAggregateConfig = loadAnalyticsConfig(aggregateAnalyticsConfig, true);
    }

    /**
     * Keys that are not Key constants, and values that are not objects, are skipped. Any exception
     * from a provider constructor is rethrown as IllegalArgumentException prefixed with the key.
     * For example, AnalyticsAmplitude with serverZone "APAC" fails with "AnalyticsAmplitude:
     * Missing Amplitude ServerZone". A fresh holder is returned even when conf is null.
     */
    private ThirdPartyIntegrationProvidersConfig loadAnalyticsConfig(JSONObject conf, boolean aggregate) throws IllegalArgumentException {
        ThirdPartyIntegrationProvidersConfig config = new ThirdPartyIntegrationProvidersConfig();

        if (conf != null) {
            for (Iterator<String> it = conf.keys(); it.hasNext() ;) {
                String key = it.next();
                JSONObject json = conf.optJSONObject(key);

                ThirdPartyIntegrationProvidersConfig.Key enumKey = null;
                try {
                    enumKey = ThirdPartyIntegrationProvidersConfig.Key.valueOf(key);
                }
                catch (Exception ignored) {}

                if (json != null && enumKey != null) {
                    try {
                        switch (enumKey) {
                            case AnalyticsAdobe:
                                config.adobe = new AdobeConfig(json);
                                break;
                            case AnalyticsAmplitude:
                                config.amplitude = new AmplitudeConfig(json);
                                break;
                            case AnalyticsAppsFlyer:
                                config.appsFlyer = new AppsFlyerConfig(json);
                                break;
                            case AnalyticsBraze:
                                config.braze = new BrazeConfig(json);
                                break;
                            case AnalyticsChartbeat:
                                config.chartbeat = new ChartbeatConfig(json);
                                break;
                            case AnalyticsComScore:
                                config.comScore = new ComScoreConfig(json);
                                break;
                            case AnalyticsDotmetrics:
                                config.dotmetrics = new DotmetricsConfig(json);
                                break;
                            case AnalyticsFacebook:
                                config.facebook = new FacebookConfig(json);
                                break;
                            case AnalyticsFirebase:
                                config.firebase = new FirebaseConfig(json);
                                break;
                            case AnalyticsGoogleTagManager:
                                config.googleTagManager = new EmptyConfig();
                                break;
                            case AnalyticsMarigold:
                                config.marigold = new MarigoldConfig(json);
                                break;
                            case AnalyticsMixPanel:
                                config.mixpanel = new MixPanelConfig(json);
                                break;
                            case AnalyticsNielsen:
                                config.nielsen = new NielsenConfig(json);
                                break;
                            case AnalyticsOmniture:
                                config.omniture = new OmnitureConfig(json);
                                break;
                            case AnalyticsOneSignal:
                                config.oneSignal = new OneSignalConfig(json);
                                break;
                            case AnalyticsOneTrust:
                                config.oneTrust = new OneTrustConfig(json);
                                break;
                            case AnalyticsPermutive:
                                config.permutive = new PermutiveConfig(json);
                                break;
                            case AnalyticsPushly:
                                config.pushly = new PushlyConfig(json);
                                break;
                            case AnalyticsSegment:
                                config.segment = new SegmentConfig(json);
                                break;
                            case AnalyticsSnowplow:
                                config.snowplow = new SnowplowConfig(json);
                                break;
                            case AnalyticsUrbanAirship:
                                config.urbanAirship = new UrbanAirshipConfig(json);
                                break;
                            case AnalyticsZendesk:
                                config.zendesk = new ZendeskConfig(json);
                                break;
                            case GoogleUMP:
                                config.googleUMP = new EmptyConfig();
                                break;
                            case Viafoura:
                                config.viafoura = new ViafouraConfig(json);
                                break;
                            default:
                                throw new IllegalArgumentException("Unknown analytics key '" + key + "'");
                        }
                    }
                    catch (Exception ex) {
                        throw new IllegalArgumentException(String.format("%s: %s", key, ex.getMessage()));
                    }
                }
            }
        }

        return config;
    }

    public String applyRedirects(String url){
        final Uri uri = Uri.parse(url);
        final AliasDomainFeatures aliasDomainRules = aliasDomainFeatures.get(uri.getHost());
        if(aliasDomainRules != null && !TextUtils.isEmpty(aliasDomainRules.redirectDomain)) {
            final Uri.Builder builder = uri.buildUpon();
            builder.authority(aliasDomainRules.redirectDomain);
            url = builder.build().toString();
        }
        return url;
    }

    /**
     * Only https URLs whose host equals App.getLiveDomain() or is an alias domain open internally.
     * http on the same host returns false.
     */
    public boolean shouldOpenInternally(final Uri uri) {
        if("https".equals(uri.getScheme())) {
            final String host = uri.getHost();
            if(!TextUtils.isEmpty(host) && (App.getLiveDomain().equals(host) || this.aliasDomains.contains(host))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first index whose size is at least the requested one, or the last index when the
     * request exceeds every size. With [0.85, 1.0, 1.25], 0.9 gives 1, 1.0 gives 1 and 2.0 gives
     * 2. loadFontSizes leaves a non-empty list after a successful load, so the fallback is then a
     * valid index.
     */
    public int fontSizeIndexForSize(double size) {
        int index;
        for (index = 0; index < fontSizes.size(); index++) {
            if (size <= fontSizes.get(index))
                return index;
        }
        return index-1;
    }

    /**
     * A null URI, or a host with no entry, gives a new empty map. A known host returns the stored
     * map itself, so changes to it alter this config.
     */
    public HashMap<String, String> getInjectedQueryParamsForUri(Uri url) {
        if (url == null) {
            return new HashMap<>();
        }

        HashMap<String, String> injectedQueryParams = externalDomainQueryParams.get(url.getHost());

        return injectedQueryParams != null ? injectedQueryParams : new HashMap<>();
    }

    /**
     * paywall is mandatory. Validation of its type and parameters happens in the Paywall
     * constructor.
     */
    private void loadPaywall(JSONObject jsonObject) throws IllegalArgumentException {
        if (jsonObject == null)
            throw new IllegalArgumentException("Missing paywall config object");

        this.paywall = new Paywall(jsonObject.optString("type"), jsonObject.optJSONObject("parameters"));
    }

    /**
     * scrollDepthTracking is optional. When present it needs a buckets array, and each element
     * must be an object with a numeric percentage and a label; otherwise the error names the
     * failing index. Buckets are appended in array order.
     */
    private void loadScrollDepthTracking(JSONObject jsonObject) throws IllegalArgumentException {
        if (jsonObject != null) {
            JSONArray buckets = jsonObject.optJSONArray("buckets");
            if (buckets == null)
                throw new IllegalArgumentException("invalid 'buckets' in 'scrollDepthTracking' config object");

            for (int i=0; i < buckets.length(); ++i) {
                try {
                    JSONObject bucket = buckets.getJSONObject(i);
                    ScrollDepthBucket d = new ScrollDepthBucket(bucket);
                    this.scrollDepthBuckets.add(d);
                } catch (JSONException e) {
                    throw new IllegalArgumentException("bucket at index '" + i + "' in 'scrollDepthTracking.buckets' is invalid");
                }
            }
        }

    }

    public final boolean analyticsConsentEnabled;
    public final boolean analyticsTrackingDefault;

    public final boolean enableBackgroundFetch;

    /**
     * The whole parsed config.json is kept, so values not mapped to fields remain readable.
     */
    public final JSONObject json;
    public final URL configBaseUrl;
    public final URL timeLinesURL;
    /**
     * A SHA-256-derived value between 49152 and 65535, or 0 when hashing is unavailable.
     */
    public final int internalServerPort;

    public final String liveDomain;
    public final int version;

    public final ArrayList<URL> timelineCSSURLs = new ArrayList<>();
    public final HashMap<String, TimelineSet> timelineSets = new HashMap<>();
    public final Set<String> filteredAnalyticsEvents = new HashSet<>();

    public final ArrayList<SettingsConfig> settings = new ArrayList<>();
    /**
     * Kept in configuration order, and getAuthConfigForKey returns the first match.
     */
    public final ArrayList<AuthConfig> authProviders = new ArrayList<>();

    /**
     * When non-empty, it names a provider in authProviders.
     */
    public final String requiredAuth;
    public final LockingLevel portraitLocking;
    public final String pushProvider;
    public final String consentProvider;
    public final boolean allowUnmanagedGestures;
    public final boolean hidesBottomBarWhenPushed;

    public final LinkedHashMap<String, List<String>> activeAmazonSubscriptions = new LinkedHashMap<>(); //Map to hold entries for parent subscription id and related child sku ids
    public final ArrayList<String> amazonChildSubscriptionSkus = new ArrayList<>();
    /**
     * Holds only for-sale Amazon child SKUs, whereas amazonChildSubscriptionSkus also includes
     * not-for-sale ones.
     */
    public final ArrayList<String> activeAmazonChildSubscriptionSkus = new ArrayList<>();
    public SubscriptionLevelGroup amazonSubscriptionLevelGroup;

    /**
     * Holds subscription ids taken from Google base plans, plus every not-for-sale id.
     * activeGoogleSubscriptionBasePlans holds the full id/basePlan strings that are still for
     * sale.
     */
    public final ArrayList<String> googleSubscriptionIds = new ArrayList<>();
    public final ArrayList<String> activeGoogleSubscriptionBasePlans = new ArrayList<>();
    public SubscriptionLevelGroup googleSubscriptionLevelGroup;

    public final ArrayList<String> analyticsModules = new ArrayList<>();
    public final ArrayList<String> customModules = new ArrayList<>();

    /**
     * thirdPartyConfig is built from the analytics key and thirdPartyAggregateConfig from
     * aggregate_analytics. After construction neither holder is null, though their provider fields
     * may be.
     */
    public ThirdPartyIntegrationProvidersConfig thirdPartyConfig = null;
    public ThirdPartyIntegrationProvidersConfig thirdPartyAggregateConfig = null;

    /**
     * Never empty after a successful load, and holds only tabs of known types.
     */
    public final ArrayList<CustomTab> tabs = new ArrayList<>();
    public final ArrayList<HelpScreen> helpScreens = new ArrayList<>();

    public final ArrayList<String> forceExternalOpenExtensions = new ArrayList<>();

    /**
     * Strictly increasing, and containing 1.0, after a successful load.
     */
    public final ArrayList<Double> fontSizes = new ArrayList<>();

    public AutoArchiveConfig autoArchive;


    /**
     * Maps each host to its injected query parameters. Read through getInjectedQueryParamsForUri.
     */
    private final HashMap<String,HashMap<String,String>> externalDomainQueryParams = new HashMap<>();

    // alias domains - opened internally alongside the live domain
    public final Set<String> aliasDomains = new HashSet<>();

    /**
     * Keyed by alias domain, and every key is also in aliasDomains.
     */
    public final Map<String, BoltConfig.AliasDomainFeatures > aliasDomainFeatures = new HashMap<>();

    // A set of domains that are known to support https secure content.
    public final Set<String> secureDomains = new HashSet<>();
    /**
     * Set only when the google_store base_url resolved, and hasGoogleConfig is true exactly in
     * that case.
     */
    public URL googleStoreBaseUrl;
    public boolean hasGoogleConfig;
    public boolean hasAmazonConfig;
    public final ArrayList<String> supportEmails = new ArrayList<>();
    public Paywall paywall;

    /**
     * Filled only when scrollDepthTracking is configured, otherwise empty.
     */
    public final ArrayList<ScrollDepthBucket> scrollDepthBuckets = new ArrayList<>();
    public AppIdentifiersConfig appIdentifiers;
}
