/*
 * Holds the app-wide services in a one-constant enum, so that any code can reach them through
 * static accessors that read fields of INSTANCE. init builds these services in a fixed order. It
 * sets up preferences and the log, loads the configuration bundle (falling back to the stock
 * bundle), then builds analytics and consent, the ad provider, the paywall, the downloader and the
 * edition library. Last it starts the local web server and derives the base URLs. While init runs
 * it holds startupLock, so other threads can block in awaitReady until startup finishes, and an
 * AppIsReady broadcast follows. The rest of the file covers stored user settings, cache and file
 * locations, purchase and deep-link entry points, and the parcelable source record that deep links
 * carry.
 */
package com.altero.pugpigbolt;

import android.app.Activity;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigaudio.domain.AudioDownloadManager;
import com.altero.pugpigaudio.io.AudioPlayerCache;
import com.altero.pugpigaudio.util.AudioPreferences;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.android.Device;
import com.altero.pugpigbolt.android.ReviewManager;
import com.altero.pugpigbolt.android.SandboxReset;
import com.altero.pugpigbolt.android.Share;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.CatalogFeed;
import com.altero.pugpigbolt.domain.EditionLibrary;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.Session;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.URLRewriter;
import com.altero.pugpigbolt.io.Log;
import com.altero.pugpigbolt.io.TextStore;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.net.Cache;
import com.altero.pugpigbolt.net.NewDownloader;
import com.altero.pugpigbolt.net.ads.AdProvider;
import com.altero.pugpigbolt.net.analytics.AnalyticsDispatcher;
import com.altero.pugpigbolt.net.analytics.AnalyticsProvider;
import com.altero.pugpigbolt.net.analytics.Push;
import com.altero.pugpigbolt.net.consent.ConsentProvider;
import com.altero.pugpigbolt.net.firebase.AppFirebase;
import com.altero.pugpigbolt.net.firebase.AppFirebaseMessagingService;
import com.altero.pugpigbolt.net.noxy.WebServer;
import com.altero.pugpigbolt.net.paywall.MeteredPaywallManager;
import com.altero.pugpigbolt.net.paywall.PaywallManager;
import com.altero.pugpigbolt.net.paywall.StandardPaywallManager;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.ClassUtils;
import com.altero.pugpigbolt.util.FileUtils;
import com.altero.pugpigbolt.util.MatcherExtKt;
import com.altero.pugpigbolt.util.PersistentKVStore;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.viewmodel.ScrollPosition;
import com.altero.pugpigbolt.work.BoltWorker;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import okhttp3.Headers;
import okhttp3.HttpUrl;

/**
 * Stores core classes used by the app in a singleton which can be fetched on demand, avoiding
 * the need to use dependency injection or pass objects around everywhere.
 */
@SuppressWarnings("WeakerAccess")
public enum App {
    /**
     * The single constant is created once per process when the enum class loads, and every static
     * accessor below reads its fields through INSTANCE.
     */
    INSTANCE;

    //region Fields
    public final Executor backgroundExecutor = Executors.newFixedThreadPool(4, (Runnable runnable) -> new Thread(runnable, "com.altero.bolt.backgroundpool"));

    private BoltConfig config;
    private BoltTheme theme;
    /**
     * Stays null unless the active config has a "darkmode" settings item; getTheme falls back to
     * the light theme while it is null.
     */
    private BoltTheme darkTheme;
    private URLRewriter urlRewriter;
    private Device device;
    private Share share;
    private EditionLibrary editionLibrary;
    private Log log;
    private CatalogFeed catalogFeed;
    private NewDownloader downloader;
    private AudioPreferences audioPreferences;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver languageChangeReceiver;

    private Auth auth;

    /**
     * Stays false on every launch where a previously installed version string is already stored.
     */
    public boolean isFirstOpen;    // Set by sendInstalledVersionEvents().

    private PaywallManager paywallManager;

    private Session session;
    private AnalyticsDispatcher analytics;
    private AdProvider adProvider;
    public ConsentProvider consentProvider;

    /**
     * Both activity references are weak, so the singleton does not keep a finished Activity alive;
     * get() can return null once the Activity has been collected.
     */
    private WeakReference<Activity> foregroundActivity;
    private WeakReference<Activity> topmostActivity;
    /**
     * Static cache of the notification permission state, either "authorised", "denied" or
     * "unknown". init overwrites it, and getActiveNotificationState loads it lazily from
     * preferences if it is still null.
     */
    private static String activeNotificationState = null;

    private String noxyBaseUrl;

    public String localBaseUrl, sourceBaseUrl;
    private String boltTimelineHtmlUrl;
    private String boltStorefrontHtmlUrl;
    private String boltPropertiesUrl;

    private Context applicationContext;

    /**
     * Seeded after the auth providers are added and changed afterwards only by the auth listener,
     * when the authorised flag actually flips.
     */
    private boolean lastKnownIsAuthorisedState = false;

    /**
     * A fair lock held by init for nearly all of startup. awaitReady and isReady read its state to
     * tell whether startup has finished, and fairness lets waiting threads acquire it in arrival
     * order.
     */
    private final ReentrantLock startupLock = new ReentrantLock(true);

    /**
     * Backed by webstore.json in internal storage; getFollowingUrl reads per-following values from
     * it.
     */
    public PersistentKVStore kvStore;

    //endregion

    //region Lifecycle
    public void initForTesting(Context context) {
        // Sets only the context, the preferences and a 512 KB non-debug log, so accessors for
        // every other service return null after this call.
        applicationContext = context;

        UserDefaults.settings = context.getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE);

        log = new Log(context, "PugpigBolt", 512 * 1024, false);
    }
    public void init(Context context, String shareKey) {
        // Any later call returns at once because applicationContext is already set. This makes
        // repeated calls from several entry points harmless.
        if (applicationContext != null) {
            return;
        }

        // Taken before any service is built, so threads calling awaitReady block until the unlock
        // near the end of this method.
        startupLock.lock();

        applicationContext = context;
        localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext);
        // When the system locale changes, the bundle re-checks its locales and the localized
        // string overrides are reloaded. The receiver is registered on the application context, so
        // it stays active for the life of the process.
        languageChangeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                BoltBundle.activeBundle.revalidateLocales();
                StringUtils.localizedOverrides = BoltBundle.activeBundle.loadLocalizedStringBundle(); // clear, and reload for new culture
            }
        };
        applicationContext.registerReceiver(languageChangeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

        UserDefaults.settings = context.getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE);
        // Log size limit is 512 × 1024 = 524,288 bytes in debug builds and 4 × 1024 × 1024 =
        // 4,194,304 bytes otherwise.
        log = new Log(context, "PugpigBolt", AppUtils.isDebugMode() ? 512 * 1024 : 4 * 1024 * 1024, AppUtils.isDebugMode());

        device = new Device(context);
        session = new Session(context, localBroadcastManager);
        share = new Share(context, shareKey);

        if (AppUtils.isDebugMode()) {
            log.i("debug mode");

            // Lets WebView content be inspected from a desktop debugger, but only in debug builds.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        AppFirebase.initialise();
        initAudio();

        SandboxReset.sharedInstance().onApplicationCreate(context);

        try {
            // For example, with app version code 120 and a stored config version of 115, 120 >
            // 115, so the stored version is reset to 0 and the stock bundle loads. With a stored
            // version of 130 it is kept, and it is used only when allowConfigUpdates permits;
            // otherwise bundle 0 loads and the stored number is left as it is.
            int configVersion = activeConfigurationVersion();
            if(getVersionCode() > configVersion) {
                // Remove highest config if it's older than the version of the app being deployed.
                log.d("WARNING: Reverting to stock bundle " + getVersionCode() + " because active dynamic bundle " + configVersion + " is older.");
                setActiveConfigurationVersion(0);
                configVersion = 0;
            }
            setActiveBundle(AppUtils.allowConfigUpdates() ? configVersion : 0);
        } catch (Exception e) {
            // A stored version of 0 means the stock bundle itself failed, so the exception
            // propagates and init stops. Otherwise the stored version is reset to 0 and the stock
            // bundle is tried once; a failure there also propagates.
            if (activeConfigurationVersion() == 0) {
                // The stock bundle failed; there is nothing to fall back to.
                throw e;
            }

            log.d("ERROR: failed to load dynamic bundle " + activeConfigurationVersion() + " at startup. Reverting to stock bundle.\n" + e);
            setActiveConfigurationVersion(0);
            setActiveBundle(activeConfigurationVersion());
        }

        ReviewManager.trackLaunch();

        auth = new Auth();

        // Must run before the consent check below, because the provider loops are what assign
        // consentProvider, and before any analytics.track call later in init.
        addAnalyticsProviders();

        // With no consent provider configured, ads load straight away. With one, they load only
        // when consent is obtained or not required; otherwise adProvider stays null until
        // loadAdProviderIfNeeded is called again.
        if (consentProvider == null) {
            loadAdProviderIfNeeded();
        } else {
            ConsentProvider.Status status = consentProvider.getConsentStatus();
            if (status == ConsentProvider.Status.obtained || status == ConsentProvider.Status.not_required) {
                loadAdProviderIfNeeded();
            }
        }

        // pushDispatcher is set only if a provider matching the configured push provider name
        // implements Push.
        if (analytics.pushDispatcher != null) {
            // Generate FCM Token if not done
            AppFirebaseMessagingService.getFCMToken();
        }

        BoltConfig config = getConfig();

        // Only the standard and metered types create a manager; any other type leaves
        // paywallManager null, and getPaywallManager then returns null.
        switch (config.paywall.type) {
            case standard:
                this.paywallManager = new StandardPaywallManager(config.paywall);
                break;

            case metered:
                this.paywallManager = new MeteredPaywallManager(config.paywall);
                break;
        }

        // Set dark theme preference if available
        if (config.darkModeIsAvailable()) {
            // The user value defaults to MODE_NIGHT_FOLLOW_SYSTEM when nothing is stored.
            AppCompatDelegate.setDefaultNightMode(userDarkmodeSetting());
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        log.d("Starting downloader service...");
        // getCacheFile prefers external cache storage, falls back to internal cache, and returns
        // null if neither directory can be created.
        Cache cache = new Cache(getCacheFile("/bolt_cache/"));
        Headers.Builder headers = new Headers.Builder()
                .set("User-Agent", WebViewHelper.getUserAgent())
                .set("X-Pugpig-Bolt-Reader", "true");

        String adminCode = getAdminModeCode();

        // The stored admin code defaults to "", so the header is added only after setAdminModeCode
        // has saved a non-empty value. Because the headers are fixed here, a new code takes effect
        // on the next process start.
        if (!TextUtils.isEmpty(adminCode)) {
            log.d("Running in admin mode; setting x-pugpig-admin-code");
            headers.set("x-pugpig-admin-code", adminCode);
        }

        // The catalog feed and the edition library share one downloader and therefore one cache.
        downloader = new NewDownloader(cache, headers.build());
        editionLibrary = new EditionLibrary(getInternalFilesDir("library.json"), getInternalFilesDir("editionUserState.json"), downloader);
        // HttpUrl.get throws IllegalArgumentException for a malformed timelines URL. The set is
        // passed in before runGarbageCollection runs further down.
        editionLibrary.setForceKeepList(Set.of(Objects.requireNonNull(HttpUrl.get(config.timeLinesURL))));
        this.catalogFeed = new CatalogFeed(config.timeLinesURL, downloader);
        this.kvStore = new PersistentKVStore(App.getInternalFilesDir("webstore.json"));

        // Placed after addAnalyticsProviders because a changed permission state is reported
        // through analytics.
        updateNotificationStatus();

        auth.addProviders();
        lastKnownIsAuthorisedState = auth.isAuthorised();

        // Sent with type userinfo once the providers are added, so listeners read the auth state
        // as it stands at startup.
        Bundle bundle = new Bundle();
        bundle.putSerializable("type", Authorisation.ChangeType.userinfo);
        AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.AuthorisationUpdated, bundle);

        sourceBaseUrl = "https://" + config.liveDomain;
        final int configPort = config.internalServerPort;
        // The port saved in preferences wins over the config port. For example, if the config says
        // 8080, that port is busy and the server binds 8081, then 8081 is saved and requested on
        // the next launch.
        final int requestedServerPort = UserDefaults.settings.getInt("com.altero.pugpigbolt.webserver.port", configPort);
        WebServer webServer = new WebServer(requestedServerPort, sourceBaseUrl).startServer();

        if (webServer.port != requestedServerPort) {
            // The port requested was not available. We should save the port number actually used.
            UserDefaults.settings.edit().putInt("com.altero.pugpigbolt.webserver.port", webServer.port).apply();
        }

        localBaseUrl = webServer.getLocalBaseURL();
        // Both base URLs come from the same server call and hold the same value.
        noxyBaseUrl = webServer.getLocalBaseURL();
        boltTimelineHtmlUrl = sourceBaseUrl + "/bolt_timeline.html";
        boltStorefrontHtmlUrl = sourceBaseUrl + "/bolt_storefront.html";
        boltPropertiesUrl = "https://" + context.getString(R.string.config_domain) + "/bolt_properties.json";
        urlRewriter = new URLRewriter(sourceBaseUrl, localBaseUrl, "/");

        // Keyed by this instance's hashCode. The listener only records the new authorised flag
        // when it differs from the last one seen.
        auth.addOnAuthChanged(this.hashCode(), (authChange) -> {
            if (lastKnownIsAuthorisedState == auth.isAuthorised()) {
                return;
            }

            lastKnownIsAuthorisedState = auth.isAuthorised();
        });

        // Needs analytics to exist, since it reports first-open and update events.
        sendInstalledVersionEvents();

        editionLibrary.runGarbageCollection();
        clearExpiredScrollPositions();

        BoltWorker.startBackgroundUpdate();
        log.d("App initialised");

        log.i("User-agent: %s", WebViewHelper.getDefaultUserAgent());
        // Released before AppIsReady is broadcast, so receivers that call awaitReady do not block,
        // and isReady returns true from here on.
        startupLock.unlock();

        log.d("App ready");

        AppBroadcastReceiver.sendBroadcast(localBroadcastManager, AppBroadcastReceiver.Action.AppIsReady, null);
    }

    private void clearExpiredScrollPositions() {
        // The key set is copied on the calling thread, so the background loop walks a snapshot
        // rather than the live preference map.
        final var keys = new HashSet<>(UserDefaults.settings.getAll().keySet());

        backgroundExecutor.execute(() -> {
            SharedPreferences.Editor editor = UserDefaults.settings.edit();

            for (String key : keys) {
                if (!key.startsWith(ScrollPosition.getUserDefaultsKeyPrefix())) {
                    continue;
                }

                // A missing value falls back to "{}", which is handed to ScrollPosition in place
                // of a stored entry.
                var scrollPosition = new ScrollPosition(UserDefaults.settings.getString(key, "{}"));

                if (scrollPosition.getHasExpired()) {
                    editor.remove(key);
                }
            }

            // All expired keys are removed in one batched asynchronous write.
            editor.apply();
        });
    }

    private void initAudio() {
        // Audio preferences are created before the audio cache and download manager are
        // initialised.
        this.audioPreferences = new AudioPreferences(getContext());
        AudioPlayerCache.initialise();
        AudioDownloadManager.initialise();
    }

    private void sendInstalledVersionEvents() {
        String appVersion = App.getContext().getString(R.string.app_version_name);
        // There are three cases. If no stored version exists, this is a first open: it is tracked
        // and the version is stored. If the stored version differs, for example "3.1" stored and
        // "3.2" running, an update is tracked and "3.2" is stored. An equal version does nothing.
        String value = UserDefaults.settings.getString("com.altero.bolt.lastknowninstalledversion", null);

        if (value != null) {
            if (!value.equals(appVersion)) {
                analytics.trackAppUpdated();

                UserDefaults.settings.edit().putString("com.altero.bolt.lastknowninstalledversion", appVersion).apply();
            }
        } else {
            this.isFirstOpen = true;

            analytics.trackAppFirstOpen();

            UserDefaults.settings.edit().putString("com.altero.bolt.lastknowninstalledversion", appVersion).apply();
        }
    }

    public static String getAppId() {
        return App.getContext().getString(R.string.app_id);
    }

    private void setActiveBundle(int newConfigVersion) {
        // Replaces the process-wide bundle first, because the strings, config and themes that
        // follow are all read from it.
        BoltBundle.activeBundle = new BoltBundle(newConfigVersion);
        StringUtils.localizedOverrides = BoltBundle.activeBundle.loadLocalizedStringBundle();
        config = new BoltConfig(BoltBundle.activeBundle);
        theme = new BoltTheme(BoltBundle.activeBundle, config, "theme.json");

        // If the new config lacks the darkmode item, darkTheme is not reassigned here.
        if (config.hasSettingsItem("darkmode")) {
            darkTheme = new BoltTheme(BoltBundle.activeBundle, config, "darkTheme.json");
        }
    }

    public static void setLocaleForActivity(Activity activity) {
        // Updates both the new Activity and the application context, so strings fetched through
        // App.getContext() use the same preferred locale as the screen.
        if (BoltBundle.activeBundle.preferredLocale != null) {
            // Set locale for new Activity
            App.setLocale(activity, BoltBundle.activeBundle.preferredLocale);

            // Update Context
            App.setLocale(App.INSTANCE.applicationContext, BoltBundle.activeBundle.preferredLocale);
        }
    }

    public static void setLocale(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        // Setting the layout direction from the locale makes right-to-left locales lay views out
        // from the right.
        configuration.setLayoutDirection(locale);

        // Updating configuration
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    private File getInternalFile(Context context, String file) {
        // Resolves the name under the app's private files directory; the file is not created.
        return new File(FileUtils.appendPath(context.getFilesDir().getAbsolutePath(), file));
    }

    public TextStore getTextStore(String filename) {
        return new TextStore(getInternalFile(applicationContext, filename));
    }

    private void addConsentProvider(BoltConfig.ThirdPartyAnalyticsConfig config) {
        // The first consent provider found wins; a second one is reported as a non-fatal exception
        // and ignored.
        if (consentProvider != null) {
            // Only one consent provider can be applied; report the malformed configuration.
            App.trackNonFatalException(new IllegalArgumentException("Malformed configuration - multiple consent providers."));
            return;
        }

        // The class name comes from the config's consentProvider field, whichever config block
        // triggered the call; that block is only passed to the constructor.
        String providerName = App.getConfig().consentProvider;

        if (!TextUtils.isEmpty(providerName)) {
            // Looks the class up under the modules package and returns null when it is
            // unavailable, which is logged below.
            consentProvider = ClassUtils.instanceFromName(providerName, "com.altero.pugpigbolt.modules", ConsentProvider.class, config);

            if (consentProvider == null) {
                getLog().d("Couldn't initialise consent provider %s: not available", providerName);
            }
        }
    }

    public void loadAdProviderIfNeeded() {
        // Creates the provider at most once; later calls do nothing once adProvider is set. An
        // empty ad_provider string resource means no ads.
        if (adProvider == null) {
            String className = getContext().getResources().getString(R.string.ad_provider);

            if (!TextUtils.isEmpty(className)) {
                adProvider = ClassUtils.instanceFromName(className, "com.altero.pugpigbolt.modules", AdProvider.class);
            }
        }
    }

    private void addAnalyticsProviders() {
        // A fresh dispatcher is built, then filled in two passes: per-edition providers with
        // isForAggregateFeed false, and aggregate-feed providers with true.
        analytics = new AnalyticsDispatcher();

        addAnalyticsProviders(getConfig().thirdPartyConfig, false);
        addAnalyticsProviders(getConfig().thirdPartyAggregateConfig, true);
    }

    /**
     * Each non-null config entry adds its matching provider, except the two consent entries, which
     * go to addConsentProvider instead of the analytics dispatcher.
     */
    private void addAnalyticsProviders(BoltConfig.ThirdPartyIntegrationProvidersConfig config, boolean isForAggregateFeed) {
        if (config.adobe != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsAdobe, config.adobe, this.config.pushProvider, isForAggregateFeed);
        }

        if (config.amplitude != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsAmplitude, config.amplitude, this.config.pushProvider, isForAggregateFeed);
        }

        if (config.appsFlyer != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsAppsFlyer, config.appsFlyer, this.config.pushProvider, isForAggregateFeed);
        }

        if (config.braze != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsBraze, config.braze, this.config.pushProvider, isForAggregateFeed);
        }

        if (config.chartbeat != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsChartbeat, config.chartbeat, this.config.pushProvider, isForAggregateFeed);
        }

        if (config.comScore != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsComScore, config.comScore, this.config.pushProvider, isForAggregateFeed);
        }

        if (config.dotmetrics != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsDotmetrics, config.dotmetrics, this.config.pushProvider, isForAggregateFeed);
        }

        if (config.facebook != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsFacebook, config.facebook, this.config.pushProvider, isForAggregateFeed);
        }

        if (config.firebase != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsFirebase, config.firebase, this.config.pushProvider, isForAggregateFeed);
        }

        if (config.googleTagManager != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsGoogleTagManager, config.googleTagManager, this.config.pushProvider, isForAggregateFeed);
        }

        if (config.googleUMP != null) {
            addConsentProvider(config.googleUMP);
        }

        if (config.marigold != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsMarigold, config.marigold, this.config.pushProvider, isForAggregateFeed);
        }

        if (config.mixpanel != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsMixPanel, config.mixpanel, this.config.pushProvider, isForAggregateFeed);
        }

        if (config.nielsen != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsNielsen, config.nielsen, this.config.pushProvider, isForAggregateFeed);
        }

        if (config.omniture != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsOmniture, config.omniture, this.config.pushProvider, isForAggregateFeed);
        }

        if (config.oneSignal != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsOneSignal, config.oneSignal, this.config.pushProvider, isForAggregateFeed);
        }

        if (config.oneTrust != null) {
            addConsentProvider(config.oneTrust);
        }

        if (config.permutive != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsPermutive, config.permutive, this.config.pushProvider, isForAggregateFeed);
        }

        if (config.pushly != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsPushly, config.pushly, this.config.pushProvider, isForAggregateFeed);
        }

        if (config.segment != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsSegment, config.segment, this.config.pushProvider, isForAggregateFeed);
        }

        if (config.snowplow != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsSnowplow, config.snowplow, this.config.pushProvider, isForAggregateFeed);
        }

        if (config.urbanAirship != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsUrbanAirship, config.urbanAirship, this.config.pushProvider, isForAggregateFeed);
        }

        if (config.viafoura != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.Viafoura, config.viafoura, this.config.pushProvider, isForAggregateFeed);
        }

        if (config.zendesk != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsZendesk, config.zendesk, this.config.pushProvider, isForAggregateFeed);
        }
    }

    private void addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key providerKey, BoltConfig.ThirdPartyAnalyticsConfig config, String pushProviderName, boolean isForAggregateFeed) {
        String providerName = providerKey.name();

        // A provider is built only if the config lists it by key name; otherwise it is logged and
        // skipped.
        if (getConfig().hasProvider(providerName)) {
            AnalyticsProvider provider = ClassUtils.instanceFromName(providerName, "com.altero.pugpigbolt.modules", AnalyticsProvider.class, config, isForAggregateFeed);

            if (provider != null) {
                analytics.addProvider(providerName, provider);

                // Only the first provider that matches the push provider name and implements Push
                // becomes the dispatcher; later matches, including the aggregate pass, do not
                // replace it.
                if (analytics.pushDispatcher == null && providerName.equals(pushProviderName) && provider instanceof Push) {
                    analytics.pushDispatcher = (Push) provider; // Setting up the pushDispatcher for notifications use
                }
            }
        } else {
            getLog().d("Couldn't initialise analytics provider %s: not available", providerName);
        }
    }

    public static String getActiveNotificationState() {
        // Reads the persisted state only while the static cache is empty, falling back to
        // "unknown"; init normally fills the cache first.
        if (activeNotificationState == null) {
            activeNotificationState = getSharedPreferences().getString("com.altero.bolt.notificationAllowedStatus", "unknown");
        }

        return activeNotificationState;
    }

    private void updateNotificationStatus() {
        // The live state comes from NotificationManagerCompat and is compared with the persisted
        // one. For example, if "authorised" is persisted and notifications are now off, "denied"
        // is saved and a change event is sent. On first launch the stored "unknown" always
        // differs, so an event is sent.
        activeNotificationState = NotificationManagerCompat.from(getContext()).areNotificationsEnabled() ? "authorised" : "denied";

        // Check tracked status
        String trackedStatus = getSharedPreferences().getString("com.altero.bolt.notificationAllowedStatus", "unknown");

        if (!activeNotificationState.equals(trackedStatus)) {
            // Save status
            getSharedPreferences().edit().putString("com.altero.bolt.notificationAllowedStatus", activeNotificationState).commit();

            // Update event
            analytics.trackNotificationStatusChange(activeNotificationState);
        }
    }
    //endregion

    //region Accessors
    public static int getVersionCode() {
        // Read from an integer resource, so it matches the build and not any stored value.
        return INSTANCE.applicationContext.getResources().getInteger(R.integer.app_version_code);
    }
    public static Context getContext() {
        return INSTANCE.applicationContext;
    }

    public static void setForegroundActivity(Activity activity) {
        // A null argument clears the reference, so foregroundActivity() returns null until an
        // Activity registers again.
        if (activity == null) {
            INSTANCE.foregroundActivity = null;
            return;
        }

        INSTANCE.foregroundActivity = new WeakReference<>(activity);
    }

    public static Activity foregroundActivity() {
        return (INSTANCE.foregroundActivity != null) ? INSTANCE.foregroundActivity.get() : null;
    }

    public static void setTopmostActivity(Activity activity) {
        // As with the foreground activity, null clears the reference instead of wrapping null.
        if (activity == null) {
            INSTANCE.topmostActivity = null;
            return;
        }

        INSTANCE.topmostActivity = new WeakReference<>(activity);
    }

    public static Activity topmostActivity() {
        return (INSTANCE.topmostActivity != null) ? INSTANCE.topmostActivity.get() : null;
    }

    public static void runOnMainThread(Runnable runnable) {
        // Runs inline when already on the main thread, so callers there cannot rely on the
        // runnable being deferred.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static void runDelayedOnMainThread(Runnable runnable, int delay) {
        // The delay is in milliseconds, and the runnable is always posted, even when called from
        // the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delay);
    }

    public static SharedPreferences getSharedPreferences() {
        return UserDefaults.settings;
    }

    public static AudioPreferences getAudioPreferences() {
        return INSTANCE.audioPreferences;
    }
    public static Log getLog() {
        return INSTANCE.log;
    }
    public static LocalBroadcastManager getBroadcastManager() {
        return INSTANCE.localBroadcastManager;
    }

    public static URLRewriter getURLWriter() {
        return INSTANCE.urlRewriter;
    }
    public static CatalogFeed getCatalogFeed() {
        return INSTANCE.catalogFeed;
    }
    public static BoltConfig getConfig() {
        return INSTANCE.config;
    }
    public static Share getShare() {
        return INSTANCE.share;
    }
    public static NewDownloader getDownloader() {
        return INSTANCE.downloader;
    }
    public static EditionLibrary getEditionLibrary() {
        return INSTANCE.editionLibrary;
    }
    public static AnalyticsDispatcher getAnalytics() {
        return INSTANCE.analytics;
    }
    public static AdProvider getAdProvider() {
        return INSTANCE.adProvider;
    }
    public static Device getDevice() {
        return INSTANCE.device;
    }
    public static BoltTheme getTheme() {
        // The dark theme is used only when one was loaded and the app is currently in dark mode.
        return (INSTANCE.darkTheme != null && AppUtils.isAppInDarkmode()) ? INSTANCE.darkTheme : INSTANCE.theme;
    }
    public static Auth getAuth() {
        return INSTANCE.auth;
    }
    public static PaywallManager getPaywallManager() {
        return INSTANCE.paywallManager;
    }
    public static String getNoxyBaseUrl() {
        return INSTANCE.noxyBaseUrl;
    }
    /**
     * These match the paths appended to sourceBaseUrl in init.
     */
    public static final String BOLT_TIMELINE_PATH = "/bolt_timeline.html";
    public static final String BOLT_STOREFRONT_PATH = "/bolt_storefront.html";

    public static String getBoltTimelineHtmlUrl() {
        return INSTANCE.boltTimelineHtmlUrl;
    }
    public static String getBoltStorefrontHtmlUrl() {
        return INSTANCE.boltStorefrontHtmlUrl;
    }

    public static String getBoltPropertiesUrl() {
        return INSTANCE.boltPropertiesUrl;
    }

    /**
     * Group 1 captures the dotted version and group 2 an optional suffix after an underscore. For
     * example, "Bolt Timeline Version: 5.2.0_beta" gives group 1 "5.2.0" and group 2 "beta"; only
     * group 1 is used.
     */
    private static final Pattern boltTimelineVersionRegex = Pattern.compile("Bolt Timeline Version: (\\d*\\.\\d*\\.\\d*)_?([a-zA-Z]*)");
    private static String memoizedBoltTimelineOrStorefrontVersion = null;

    /**
     * Only the cached copy on disk is read, and nothing is downloaded.
     */
    private static Optional<String> extractBoltTimelineVersionFrom(String url) {
        // Scans the cached copy of the page for a marker like "Bolt Timeline Version: 4.15.2".
        var boltTimelineUrl = HttpUrl.parse(url);
        // Maps the URL to its file in the downloader's cache. If the page has not been downloaded,
        // opening the file fails and the method returns empty.
        var cacheFile = INSTANCE.downloader.getCache().cacheFileFor(boltTimelineUrl);

        // try-with-resources closes the file. UncheckedIOException is caught too, because the
        // stream reads lines lazily inside flatMap.
        try (var lines = Files.lines(cacheFile.toPath())) {
            // findFirst stops reading at the first line that contains the marker.
            return lines.flatMap(line -> {
                var matcher = boltTimelineVersionRegex.matcher(line);

                if (MatcherExtKt.findSafely(matcher)) {
                    var version = MatcherExtKt.groupSafely(matcher, 1);
                    return Optional.of(version).stream();
                } else {
                    return Stream.empty();
                }
            }).findFirst();
        } catch (IOException | UncheckedIOException e) {
            return Optional.empty();
        }
    }

    public static String getBoltTimelineOrStorefrontVersion() {
        Optional<String> boltTimelineVersion = extractBoltTimelineVersionFrom(getBoltTimelineHtmlUrl());
        Optional<String> bsfVersion = extractBoltTimelineVersionFrom(getBoltStorefrontHtmlUrl());

        // If the cached pages give, say, 4.15.2 and 4.16.0, versionCompare picks 4.16.0. If
        // neither page has a marker, the memo becomes null, replacing any earlier value.
        memoizedBoltTimelineOrStorefrontVersion
                = Stream.of(boltTimelineVersion, bsfVersion)
                .flatMap(Optional::stream) // nonempty values only
                .max(StringUtils::versionCompare) // highest version
                .orElse(null);

        return getMemoizedBoltTimelineOrStorefrontVersion(); // see the new memoized value
    }

    public static String getMemoizedBoltTimelineOrStorefrontVersion() {
        // "???" is returned until a version has been found.
        return memoizedBoltTimelineOrStorefrontVersion != null
                ? memoizedBoltTimelineOrStorefrontVersion
                : "???";
    }

    public static String getConfigurationUrlForVersion(int version) {
        return "https://" + INSTANCE.applicationContext.getString(R.string.config_domain)
                + "/bolt/config/"
                + version
                + "/"
                + App.getContext().getString(R.string.platform)
                + "/bundle.zip";
    }

    public static String getSearchUrl(String typeCode, String itemCode) {
        // For example, typeCode "t" and itemCode "42" give sourceBaseUrl +
        // "/search/item/t/42.json". Neither part is URL-encoded.
        return INSTANCE.sourceBaseUrl + "/search/item/" + typeCode +
                "/" + itemCode + ".json";
    }

    /**
     * Generates the correct noxy URL for the given following id, including the cached info.
     *
     * @param followingId The id of the following.
     * @return Returns the correct noxy URL to both retrieve the following and its params.
     */
    public static String getFollowingUrl(String followingId) {
        App app = App.INSTANCE;

        // The store key is "/my/" plus the raw id. When no value is stored, a fixed default is
        // used instead.
        String value = app.kvStore.get("/my/" + followingId);
        // Characters in the second argument are left unescaped, so the stored value keeps its
        // $&+,;'=/ while spaces and other reserved characters are percent-encoded.
        value = Uri.encode(value != null ? value : "e30K", "$&+,;'=/");

        // The id is fully encoded, so "a b" becomes "a%20b" in the path.
        return app.sourceBaseUrl + "/search/my/" + Uri.encode(followingId) + "/" + value + "/-ALL_POSTS_THAT_MATCH.json";
    }

    public static String getLiveDomain() {
        return INSTANCE.config.liveDomain;
    }

    public static void awaitReady() {
        try {
            // Blocks while init holds the lock and releases it at once after acquiring it. On the
            // thread running init, the reentrant lock is granted immediately.
            INSTANCE.startupLock.lock();
        } finally {
            INSTANCE.startupLock.unlock();
        }
    }

    public static boolean isReady() {
        // isLocked reports true while any thread, including a waiter that has just acquired the
        // lock in awaitReady, holds it.
        return !INSTANCE.startupLock.isLocked();
    }

    public static HashSet<String> getTimelineSets() {
        HashSet<String> timelineSets = new HashSet<>();

        for (BoltConfig.TimelineSet timelineSet : App.getConfig().timelineSets.values()) {
            // Merges the selected timelines of every set into one collection, so a timeline
            // selected in two sets appears once.
            timelineSets.addAll(timelineSet.getSelected());
        }

        return timelineSets;
    }
    //endregion

    //region User settings / defaults
    public static void setAdminModeCode(String code) {
        // The downloader reads this code only in init, so a new value is used from the next start.
        UserDefaults.settings.edit().putString("com.altero.pugpigbolt.adminmodecode", code).apply();
    }

    public static String getAdminModeCode() {
        return UserDefaults.settings.getString("com.altero.pugpigbolt.adminmodecode", "");
    }

    public static boolean isConfigurationModeActive() {
        return UserDefaults.settings.getBoolean("com.altero.pugpigbolt.configurationmode", false);
    }
    public static void setConfigurationModeActive(boolean newMode) {
        UserDefaults.settings.edit().putBoolean("com.altero.pugpigbolt.configurationmode", newMode).apply();
    }

    public static int activeConfigurationVersion() {
        // 0 denotes the stock bundle built into the app; init compares any other value with the
        // app version code before using it.
        return UserDefaults.settings.getInt("com.altero.pugpigbolt.activeConfigurationVersion", 0);
    }
    public static void setActiveConfigurationVersion(int version) {
        UserDefaults.settings.edit().putInt("com.altero.pugpigbolt.activeConfigurationVersion", version).apply();
    }


    public static double activeFontSize() {
        // Stored as a float and widened to double, with 1.0 as the default scale.
        return UserDefaults.settings.getFloat("com.altero.pugpigbolt.fontsize", 1.0f);
    }
    public static void setActiveFontSize(double fontSize) {
        UserDefaults.settings.edit().putFloat("com.altero.pugpigbolt.fontsize", (float)fontSize).apply();

        // Broadcast after the value is saved, so receivers that read activeFontSize get the new
        // size.
        AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.TextSizeChanged, null);
    }


    public static int userDarkmodeSetting() {
        // Values are AppCompatDelegate night-mode constants. init passes the stored value to
        // setDefaultNightMode; the setter below only saves it.
        return UserDefaults.settings.getInt("com.altero.pugpigbolt.darkmode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    public static void setUserDarkmodeSetting(int value) {
        UserDefaults.settings.edit().putInt("com.altero.pugpigbolt.darkmode", value).apply();
    }

    public static boolean userAllowSpreadsSetting() {
        return UserDefaults.settings.getBoolean("com.altero.pugpigbolt.settings.allowspreads", true);
    }

    public static void setUserAllowSpreadsSetting(boolean value) {
        UserDefaults.settings.edit().putBoolean("com.altero.pugpigbolt.settings.allowspreads", value).apply();
    }

    public static void trackNonFatalException(Exception e) {
        // When Firebase is unavailable, the exception is dropped without being logged.
        if (AppFirebase.isFirebaseAvailable()) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    //endregion

    //region Files
    public static File getCacheFile(String dir) {
        Context context = INSTANCE.applicationContext;
        File cacheDirectory = null;

        // The external cache is tried first. mkdirs is followed by an exists check because mkdirs
        // also returns false when the directory already exists.
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir != null) {
            cacheDirectory = new File(FileUtils.appendPath(externalCacheDir.getAbsolutePath(), dir));
            cacheDirectory.mkdirs();

            if (!cacheDirectory.exists()) {
                cacheDirectory = null;
            }
        }

        if (cacheDirectory == null) {
            getLog().w("External Cache directory unavailable");

            // Falls back to internal cache storage; if that also fails, null is returned and the
            // caller must handle it.
            File cacheDir = context.getCacheDir();
            if (cacheDir != null) {
                File internal = new File(FileUtils.appendPath(cacheDir.getAbsolutePath(), dir));
                internal.mkdirs();

                if (internal.exists()) {
                    cacheDirectory = internal;
                }
            }
        }

        if (cacheDirectory == null) {
            getLog().w("Cache directory unavailable");
        }

        return cacheDirectory;
    }
    public static File getInternalFilesDir(String file) {
        return INSTANCE.getInternalFile(INSTANCE.applicationContext, file);
    }
    //endregion

    //region External links
    public static void buyFeedId(final String feedId, boolean retry) {
        // An empty store product id means the feed cannot be bought, so nothing happens.
        final String productId = getAuth().storeProductId(feedId);

        if (TextUtils.isEmpty(productId)) {
            return;
        }

        // The feed is looked up asynchronously; a null entitlement ends the attempt silently.
        getCatalogFeed().getFeedByFeedId(feedId, (FeedReference entitlement) -> {
            if (entitlement != null) {
                Activity activity = App.foregroundActivity();
                if (activity == null) {
                    // We may not return to the Tab container activity in time during the app lifecycle
                    // So try making a purchase attempt again

                    if (retry) {
                        // With no foreground Activity, one more attempt runs 500 ms later with
                        // retry set to false, so there is at most one retry.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            buyFeedId(feedId, false);
                        }, 500);
                    }
                } else {
                    getAnalytics().trackSinglePurchaseSelected(productId, null); // No entitlement
                    // The purchase needs an Activity to present on, which is why a missing
                    // foreground Activity defers the attempt.
                    getAuth().storePurchase(activity, entitlement); // The entitlement needs to be the purchasable object
                }
            }
        });
    }

    public static boolean handleDeepLink(Context context, Uri uri) {
        // With no source given, the deep link is tagged "DeepLink" further down.
        return handleDeepLink(context, uri, null);
    }

    public static boolean handleDeepLink(Context context, Uri uri, DeepLinkSource source) {
        return handleDeepLink(context, uri, source, false);
    }

    public static boolean isInternalNonContent(Uri uri) {
        var path = uri.getPath();
        // For example, "/t/news" and "/following/x" count as internal non-content, while
        // "/article/1" does not.
        return path.startsWith("/c/") || path.startsWith("/d/") || path.startsWith("/following/") || path.startsWith("/t/");
    }

    public static boolean handleDeepLink(Context context, Uri uri, DeepLinkSource source, boolean clearStack) {
        // Returns false only for a null URI; every other URI is handed off and true is returned.
        if (uri == null) {
            return false;
        }

        Intent intent = new Intent(context, TabContainerActivity.class);

        intent.setData(uri);
        intent.putExtra("com.altero.pugpigbolt.navigation.EXTRA_DEEP_LINK_SOURCE", source != null ? source : new DeepLinkSource("DeepLink"));

        if (!clearStack) {
            Activity activity = App.foregroundActivity();

            // A foreground tab container handles the intent itself, so no new Activity is started;
            // otherwise the intent starts the container.
            if (activity instanceof TabContainerActivity) {
                ((TabContainerActivity) activity).handleDeepLink(intent);
            } else {
                context.startActivity(intent);
            }
        } else {
            // TaskStackBuilder launches the intent in a new task that replaces the existing one,
            // so back navigation does not return to earlier screens.
            TaskStackBuilder.create(context).addNextIntent(intent).startActivities();
        }

        return true;
    }

    /**
     * Parcelable record of where a deep link came from, carried as an intent extra. It holds a
     * name, an optional story, and optional tab and filter groups.
     */
    public static class DeepLinkSource implements Parcelable {

        public final String name;
        public final Story story;

        public final String tabGroup;

        public final String filterGroup;

        public DeepLinkSource(String name) {
            this(name, null, null, null);
        }

        public DeepLinkSource(String name, Story story) {
            this(name, story, null, null);
        }

        public DeepLinkSource(String name, Story story, String tabGroup, String filterGroup) {
            this.name = name;
            this.story = story;
            this.tabGroup = tabGroup;
            this.filterGroup = filterGroup;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(this.name);
            // The story is written as its string form, with "" standing for null; the reading
            // constructor turns an empty string back into null. Fields must be read in the same
            // order they are written.
            parcel.writeString((this.story != null) ? this.story.toString() : "");
            parcel.writeString(this.tabGroup);
            parcel.writeString(this.filterGroup);
        }

        protected DeepLinkSource(Parcel parcel) {
            String nameString = parcel.readString();
            // A null name read from the parcel becomes "", while the tab and filter groups may
            // stay null.
            this.name = (nameString != null) ? nameString : "";

            String storyString = parcel.readString();

            this.story = (!TextUtils.isEmpty(storyString)) ? new Story(storyString) : null;
            this.tabGroup = parcel.readString();
            this.filterGroup = parcel.readString();
        }

        /**
         * Android uses this field to rebuild DeepLinkSource instances and arrays when the extra is
         * unparcelled.
         */
        public static final Creator<DeepLinkSource> CREATOR = new Creator<DeepLinkSource>() {
            @Override
            public DeepLinkSource createFromParcel(Parcel source) {
                return new DeepLinkSource(source);
            }

            @Override
            public DeepLinkSource[] newArray(int size) {
                return new DeepLinkSource[size];
            }
        };
    }

    //endregion
}
