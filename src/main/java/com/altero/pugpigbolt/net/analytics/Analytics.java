/*
 * Defines the contract an analytics backend implements (enabling, screen views, events and user
 * info), together with the shared string vocabulary passed through it. Categories, Dimension,
 * UserDimension and EventName are enums with no constants, used only as namespaces for string
 * constants and static helpers. Dimension keys may carry a '#' suffix, which the Dimension helpers
 * strip before comparing, so tagged variants of one key match each other. AnalyticsParamsMap
 * builds parameter maps that silently drop null values.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface Analytics {

    /**
     * Interface fields are implicitly public static final, so this is a constant even though it
     * has no final modifier.
     */
    public static String CustomTagScheme = "http://schema.pugpig.com/custom_tags/";

    public void setEnabled(boolean enabled);
    void setScreen(Activity activity, String screenName, Map<String, String> customTags);
    void sendEvent(String action, String category, String label, Map<String, String> customTags);

    /**
     * Unlike the other methods, tags maps each key to a list of strings, so a single tag can hold
     * several values.
     */
    void setUserInfo(Map<String, String> aboutUser, Map<String, List<String>> tags);

    enum Categories {
        /**
         * The lone semicolon declares zero enum constants, so Categories can never be instantiated
         * and serves only to group its static strings.
         */
        ;

        public static final String BoltApp = "App";
        public static final String BoltInternal = "Internal";
        public static final String BoltPush = "PushNotification";
    }

    /**
     * Each constant's value is identical to its field name, except customAnalyticsDimensionPrefix,
     * which is a namespace prefix that shortDimensionFor strips.
     */
    enum Dimension {
        ;

        public static final String pugpigEditionID = "pugpigEditionID";
        public static final String pugpigEditionName = "pugpigEditionName";
        public static final String pugpigEditionCost = "pugpigEditionCost";
        public static final String pugpigStoryCost = "pugpigStoryCost";
        public static final String pugpigSection = "pugpigSection";
        public static final String pugpigDownloadSize = "pugpigDownloadSize";
        public static final String pugpigDownloadAssetsCount = "pugpigDownloadAssetsCount";
        public static final String pugpigDownloadAssetsDownloaded = "pugpigDownloadAssetsDownloaded";
        public static final String pugpigDownloadAssetsNotModified = "pugpigDownloadAssetsNotModified";
        public static final String pugpigAuthor = "pugpigAuthor";
        public static final String pugpigPageType = "pugpigPageType";
        public static final String pugpigPageNumber = "pugpigPageNumber";
        public static final String pugpigPageName = "pugpigPageName";
        public static final String pugpigTrackName = "pugpigTrackName";
        public static final String pugpigAudioSpeed = "pugpigAudioSpeed";
        public static final String pugpigTabGroup = "pugpigTabGroup";
        public static final String pugpigFilterGroup = "pugpigFilterGroup";
        public static final String pugpigScreenName = "pugpigScreenName";
        public static final String pugpigTriggerMethod = "pugpigTriggerMethod";
        public static final String pugpigURL = "pugpigURL";
        public static final String pugpigDestinationURL = "pugpigDestinationURL";
        public static final String pugpigAppearance = "pugpigAppearance";
        public static final String pugpigOrientation = "pugpigOrientation";
        public static final String pugpigToggleState = "pugpigToggleState";
        public static final String pugpigConnectivity = "pugpigConnectivity";
        public static final String pugpigVideoTotalSeconds = "pugpigVideoTotalSeconds";
        public static final String pugpigVideoElapsedSeconds = "pugpigVideoElapsedSeconds";
        public static final String pugpigAudioTotalSeconds = "pugpigAudioTotalSeconds";
        public static final String pugpigAudioElapsedSeconds = "pugpigAudioElapsedSeconds";
        public static final String pugpigNotificationsAllowedStatus = "pugpigNotificationsAllowedStatus";
        public static final String pugpigError = "pugpigError";
        public static final String pugpigID = "pugpigID";
        public static final String pugpigSubscriptionID = "pugpigSubscriptionID";
        public static final String pugpigHasSingleIssuePurchases = "pugpigHasSingleIssuePurchases";
        public static final String pugpigProductSKU = "pugpigProductSKU";
        public static final String pugpigSubscriberStatus = "pugpigSubscriberStatus";
        public static final String pugpigCollectionSet = "pugpigCollectionSet";
        public static final String pugpigCollectionType = "pugpigCollectionType";

        public static final String internalTransactionId = "internalTransactionId";
        public static final String internalPriceAmount = "internalPriceAmount";
        public static final String internalPriceCurrency = "internalPriceCurrency";
        public static final String internalStoreProvider = "internalStoreProvider";
        public static final String customAnalyticsDimensionPrefix = "http://schema.pugpig.com/custom_analytics/";

        /**
         * Returns the part before the first '#', or the whole string when there is no '#':
         * pugpigSection#2 gives pugpigSection, and a#b#c gives a. A null argument throws
         * NullPointerException. The other Dimension helpers route through this method, so every
         * comparison ignores the suffix.
         */
        public static String stringDimensionFor(String dimension) {
            int loc = dimension.indexOf("#");
            if (loc != -1) {
                return dimension.substring(0, loc);
            } else {
                return dimension;
            }
        }

        /**
         * Strips any '#' suffix first, then removes customAnalyticsDimensionPrefix if the result
         * starts with it: that prefix followed by region#1 becomes region, while pugpigAuthor#1
         * becomes pugpigAuthor. Only a leading prefix is removed.
         */
        public static String shortDimensionFor(String dimension) {
            String stringDimension = stringDimensionFor(dimension);
            if (stringDimension.startsWith(customAnalyticsDimensionPrefix)) {
                return stringDimension.substring(customAnalyticsDimensionPrefix.length());
            }
            return stringDimension;
        }

        /**
         * This is a static two-argument overload, not an override of Object.equals.
         * pugpigSection#1 and pugpigSection#2 are equal because both reduce to pugpigSection,
         * while pugpigSection and pugpigSectionX are not equal.
         */
        public static boolean equals(String d1, String d2) {
            return stringDimensionFor(d1).equals(stringDimensionFor(d2));
        }

        /**
         * Scans every key instead of calling get, because stored keys may carry '#' suffixes that
         * the lookup key lacks: with pugpigAuthor#1 mapped to A, a lookup for pugpigAuthor returns
         * A. If several keys reduce to the same name, the map's key iteration order decides which
         * value wins. Returns null when nothing matches or when the stored value is null. A null
         * map throws NullPointerException.
         */
        public static String stringValue(String dimension, Map<String, String> dimensions) {
            for (String key : dimensions.keySet()) {
                if (Analytics.Dimension.equals(key, dimension)) {
                    return dimensions.get(key);
                }
            }
            return null;
        }

        /**
         * Matches keys the same way as stringValue, then parses each match with Double.valueOf,
         * which also accepts surrounding whitespace such as " 3 ". An unparsable value is skipped
         * and the scan continues, so {x#1=abc, x#2=2.5} yields 2.5 for x. Returns null when no
         * matching value parses.
         */
        public static Double doubleValue(String dimension, Map<String, String> dimensions) {
            for (String key : dimensions.keySet()) {
                if (Analytics.Dimension.equals(key, dimension)) {
                    try {
                        return Double.valueOf(dimensions.get(key));
                    } catch (NumberFormatException ignored) {

                    }
                }
            }
            return null;
        }
    }

    /**
     * Unlike in Dimension, stringDimensionFor here returns its input unchanged, so user keys are
     * matched exactly, except for the second argument of equals.
     */
    enum UserDimension {
        ;

        public static final String name = "http://schema.pugpig.com/user/name";
        /**
         * Still usable; the annotation only makes the compiler warn wherever the field is
         * referenced.
         */
        @Deprecated
        public static final String firstName = "http://schema.pugpig.com/user/first_name";
        @Deprecated
        public static final String lastName = "http://schema.pugpig.com/user/last_name";
        public static final String email = "http://schema.pugpig.com/user/email";
        public static final String ID = "http://schema.pugpig.com/user/id";

        public static final String customPrefix = "http://schema.pugpig.com/user/";

        static String stringDimensionFor(String dimension) {
            return dimension;
        }

        /**
         * Removes customPrefix when present, so the email constant gives "email" and ID gives
         * "id". A key outside that prefix is returned whole, and no '#' suffix is ever removed.
         */
        public static String shortDimensionFor(String dimension) {
            String stringDimension = stringDimensionFor(dimension);
            if (stringDimension.startsWith(customPrefix)) {
                return stringDimension.substring(customPrefix.length());
            }
            return stringDimension;
        }

        /**
         * Not symmetric: d1 is compared as given, while d2 has any '#' suffix stripped. With the
         * name constant N, equals(N, N + "#1") is true but equals(N + "#1", N) is false.
         */
        public static boolean equals(String d1, String d2) {
            return stringDimensionFor(d1).equals(Dimension.stringDimensionFor(d2));
        }

        /**
         * A plain exact-key get, so a key stored with a '#' suffix is not found, in contrast to
         * Dimension.stringValue.
         */
        public static String stringValue(String dimension, Map<String, String> dimensions) {
            return dimensions.get(dimension);
        }

        /**
         * Returns the value stored under the ID key, or null when that key is absent.
         */
        public static String userID(Map<String, String> dimensions) {
            return UserDimension.stringValue(UserDimension.ID, dimensions);
        }
    }

    /**
     * Each value is identical to its field name.
     */
    enum EventName {
        ;

        public static final String BoltScrubberOpen = "BoltScrubberOpen";
        public static final String BoltScrubberClose = "BoltScrubberClose";
        public static final String BoltScrubberSectionSelected = "BoltScrubberSectionSelected";
        public static final String BoltScrubberItemSelected = "BoltScrubberItemSelected";
        public static final String BoltShareOpened = "BoltShareOpened";
        public static final String BoltSettingsSelected = "BoltSettingsSelected";
        public static final String BoltLoginSelected = "BoltLoginSelected";
        public static final String BoltLoginDismissed = "BoltLoginDismissed";
        public static final String BoltLoginFailed = "BoltLoginFailed";
        public static final String BoltSwipeForward = "BoltSwipeForward";
        public static final String BoltSwipeBackward = "BoltSwipeBackward";
        public static final String BoltLaunchedWithURL = "BoltLaunchedWithURL";
        public static final String BoltAppFirstOpen = "BoltAppFirstOpen";
        public static final String BoltAppUpdated = "BoltAppUpdated";
        public static final String BoltDownloadStarted = "BoltDownloadStarted";
        public static final String BoltDownloadCompleted = "BoltDownloadCompleted";
        public static final String BoltDownloadFailed = "BoltDownloadFailed";
        public static final String BoltSubscriptionLinked = "BoltSubscriptionLinked";
        public static final String BoltStorefrontFilterTapped = "BoltStorefrontFilterTapped";
        public static final String BoltSpreadModeToggle = "BoltSpreadModeToggle";                 //Toggled Spread Mode
        public static final String BoltOnboardingActionTapped = "BoltOnboardingActionTapped";
        public static final String BoltTextResize = "BoltTextResize";                             //Apply Text Resize
        public static final String BoltDarkModeToggle = "BoltDarkModeToggle";                     //Toggled Dark Mode
        public static final String BoltNotificationOpen = "BoltNotificationOpen";
        public static final String BoltPaywallDisplayed = "BoltPaywallDisplayed";
        public static final String BoltPaywallDismissed = "BoltPaywallDismissed";
        public static final String BoltLogin = "BoltLogin";
        public static final String BoltLogout = "BoltLogout";
        public static final String BoltTrackingToggled = "BoltTrackingToggled";
        public static final String BoltOnboardingCompleted = "BoltOnboardingCompleted";
        public static final String BoltOnboardingSkipped = "BoltOnboardingSkipped";
        public static final String BoltToolbarIconTapped = "BoltToolbarIconTapped";
        public static final String BoltSubscriptionPurchase = "BoltSubscriptionPurchase";
        public static final String BoltSubscriptionClicked = "BoltSubscriptionClicked";
        public static final String BoltSubscriptionChosen = "BoltSubscriptionChosen";
        public static final String BoltSubscriptionDismissed = "BoltSubscriptionDismissed";
        public static final String BoltRenewStarted = "BoltRenewStarted";
        public static final String BoltRenewCompleted = "BoltRenewCompleted";
        public static final String BoltRenewFailed = "BoltRenewFailed";
        public static final String BoltEditionAutoArchived = "BoltEditionAutoArchived";
        public static final String BoltEditionDeleted = "BoltEditionDeleted";
        public static final String BoltEditionDownloadCancelled = "BoltEditionDownloadCancelled";
        public static final String BoltSinglePurchase = "BoltSinglePurchase";
        public static final String BoltVoucherRedemptionSuccess = "BoltVoucherRedemptionSuccess";
        public static final String BoltVoucherRedemptionFail = "BoltVoucherRedemptionFail";
        public static final String BoltSinglePurchaseSelected = "BoltSinglePurchaseSelected";
        public static final String BoltDeleteAllEditions = "BoltDeleteAllEditions";
        public static final String BoltPDFThumbnailTapped = "BoltPDFThumbnailTapped";
        public static final String BoltTimelineSetChosen = "BoltTimelineSetChosen";
        public static final String BoltTimelinePickerTapped = "BoltTimelinePickerTapped";
        public static final String BoltTimelinePullToRefresh = "BoltTimelinePullToRefresh";
        public static final String BoltExternalLinkOpened = "BoltExternalLinkOpened";
        public static final String BoltTabTapped = "BoltTabTapped";
        public static final String BoltVideoPlay = "BoltVideoPlay";
        public static final String BoltVideoPause = "BoltVideoPause";
        public static final String BoltVideoBuffer = "BoltVideoBuffer";
        public static final String BoltVideoComplete = "BoltVideoComplete";
        public static final String BoltAudioPlay = "BoltAudioPlay";
        public static final String BoltAudioPause = "BoltAudioPause";
        public static final String BoltAudioStartedPlaying = "BoltAudioStartedPlaying";
        public static final String BoltAudioTrackComplete = "BoltAudioTrackComplete";
        public static final String BoltAudioSeekForward15 = "BoltAudioSeekForward15";
        public static final String BoltAudioSeekBack15 = "BoltAudioSeekBack15";
        public static final String BoltAudioSkipForward = "BoltAudioSkipForward";
        public static final String BoltAudioSkipBack = "BoltAudioSkipBack";
        public static final String BoltAudioClear = "BoltAudioClear";
        public static final String BoltAudioAddToQueue = "BoltAudioAddToQueue";
        public static final String BoltAudioSpeedChanged = "BoltAudioSpeedChanged";
        public static final String BoltAudioOfflineToggle = "BoltAudioOfflineToggle";
        public static final String BoltScroll = "BoltScroll";
        public static final String BoltMeterDisplayShown = "BoltMeterDisplayShown";
        public static final String BoltMeterDisplayTapped = "BoltMeterDisplayTapped";
        public static final String BoltNotificationStatusChange = "BoltNotificationStatusChange";
        public static final String BoltShare = "BoltShare";
        public static final String BoltSave = "BoltSave";
        public static final String BoltUnsave = "BoltUnsave";
    }

    enum Cost {
        Paid, Free, Sample
    }

    /**
     * A final HashMap whose of factories insert a pair only when its value is non-null, so absent
     * values never create keys: of("a", null, "b", "x") gives {b=x}. Overloads exist for one, two,
     * five and six pairs. A repeated key keeps the last non-null value given for it. The factories
     * have no access modifier, so only code in this package can call them.
     */
    final class AnalyticsParamsMap extends HashMap<String, String> {
        /**
         * Returns an empty map when value1 is null.
         */
        static AnalyticsParamsMap of(String key1, String value1) {
            AnalyticsParamsMap result = new AnalyticsParamsMap();

            if (value1 != null)
                result.put(key1, value1);

            return result;
        }

        static AnalyticsParamsMap of(String key1, String value1,
                                     String key2, String value2) {
            AnalyticsParamsMap result = new AnalyticsParamsMap();

            if (value1 != null)
                result.put(key1, value1);

            if (value2 != null)
                result.put(key2, value2);

            return result;
        }

        static AnalyticsParamsMap of(String key1, String value1,
                                     String key2, String value2,
                                     String key3, String value3,
                                     String key4, String value4,
                                     String key5, String value5
                                     ) {
            AnalyticsParamsMap result = new AnalyticsParamsMap();

            if (value1 != null)
                result.put(key1, value1);

            if (value2 != null)
                result.put(key2, value2);

            if (value3 != null)
                result.put(key3, value3);

            if (value4 != null)
                result.put(key4, value4);

            if (value5 != null)
                result.put(key5, value5);

            return result;
        }

        static AnalyticsParamsMap of(String key1, String value1,
                                     String key2, String value2,
                                     String key3, String value3,
                                     String key4, String value4,
                                     String key5, String value5,
                                     String key6, String value6) {
            AnalyticsParamsMap result = new AnalyticsParamsMap();

            if (value1 != null)
                result.put(key1, value1);

            if (value2 != null)
                result.put(key2, value2);

            if (value3 != null)
                result.put(key3, value3);

            if (value4 != null)
                result.put(key4, value4);

            if (value5 != null)
                result.put(key5, value5);

            if (value6 != null)
                result.put(key6, value6);

            return result;
        }
    }
}
