/*
 * Builds feed descriptors from catalogue JSON entries and keeps app-wide state about which feeds
 * the reader is actively using. The factories feedsFromJSON, feedFromString, feedsFromTaxonomies
 * and feedFromBundleString parse or build an entry and pass it to the private constructor; all but
 * feedFromBundleString keep only entries that pass isValid. Instances answer questions from the
 * stored raw entry: visibility for the current authorisation, filter matching, taxonomy, and the
 * light or dark theme. Two static maps are loaded lazily from two text stores on first use. They
 * record recent story reads per feed and mark a feed viewed once three stories are read within 72
 * hours. Other static helpers keep each timeline tab's stored feed order and enabled flags in user
 * defaults in step with the current catalogue.
 */
package com.altero.pugpigbolt.domain;

import android.text.TextUtils;
import android.util.Pair;

import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.io.TextStore;
import com.altero.pugpigbolt.util.BitmapUtils;
import com.altero.pugpigbolt.util.ColourUtils;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedReference {

    /**
     * Holds a JSON array of [feedId, millisecondsString] pairs, rewritten in full on every change.
     */
    private static final TextStore viewedTextStore = App.INSTANCE.getTextStore("viewed_feeds.json");
    /**
     * Null until first use; every static accessor calls initViewedFeeds when it is null, so the
     * map is never read before the file has been loaded and pruned.
     */
    private static HashMap<String, String> viewedFeedIds;
    private static final TextStore feedsActivityStore = App.INSTANCE.getTextStore("feeds_activity.json");
    /**
     * Per feed id, up to three (storyId, timestamp) pairs, oldest first. It is filled only by
     * loadFeedActivity, which runs from initViewedFeeds, so it is non-null once viewedFeedIds is.
     */
    private static HashMap<String, ArrayList<Pair<String,Long>>> viewedFeedStoryIds;

    /**
     * Null until taxonomy() first runs, then cached for the life of the instance.
     */
    private Map<String, String[]> taxonomy;
    public final Map<String, String> storeIdentifiers = new HashMap<>();
    /**
     * Null means the entry has no subscriptions list for the active store; an empty set means it
     * has one with no usable names.
     */
    private final Set<String> subscriptions;
    public final String identifier;
    public final String title;
    public final URL baseUrl;
    public URL url;
    public final URL imageURL;
    public final boolean isDraft;
    public final String cost;
    public final String dfpAdUnitId;
    public final String[] dfpAdContentUrls;
    public final String collectionType;
    public final List<Category> categories;
    private final FeedTheme lightTheme;
    private final FeedTheme darkTheme;
    public final JSONObject rawEntry;
    public final List<String> timelineGroups = new ArrayList<>();
    public final Set<String> timelineSets = new HashSet<>();
    public final Set<String> collectionParents = new HashSet<>();
    public final URLRewriter urlRewriter;

    /**
     * Reads every field once from the entry; relative URLs for feed and image are resolved against
     * baseUrl. The raw entry is kept, and later queries read extra keys from it.
     */
    private FeedReference(URL baseUrl, JSONObject rawEntry) {
        this.identifier = JSONUtils.string(rawEntry, "id", null);

        // Keys or identifiers that are empty are skipped, so storeIdentifiers holds only non-empty
        // pairs.
        JSONObject productidentifiers = rawEntry.optJSONObject("productidentifiers");
        if (productidentifiers != null) {
            for (Iterator<String> keyIter = productidentifiers.keys(); keyIter.hasNext(); ) {
                String key = keyIter.next();
                String identifier = productidentifiers.optString(key);

                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(identifier)) {
                    this.storeIdentifiers.put(key, identifier);
                }
            }
        }

        this.title = JSONUtils.string(rawEntry, "title", null);
        this.baseUrl = baseUrl;
        this.url = URLUtils.URLWithString(JSONUtils.string(rawEntry, "feed", null), baseUrl);
        this.imageURL = URLUtils.URLWithString(JSONUtils.string(rawEntry, "image", null), baseUrl);
        this.isDraft = rawEntry.optBoolean("draft");
        // Defaults to "Sample" when absent, which makes isPaid false for such feeds.
        this.cost = rawEntry.optString("cost", "Sample");
        this.dfpAdUnitId = JSONUtils.string(rawEntry, "dfpadunitid", null);
        JSONArray dfpAdContentUrlsArray = rawEntry.optJSONArray("dfpadcontenturls");
        this.dfpAdContentUrls = dfpAdContentUrlsArray == null ? null : JSONUtils.toStringArray(dfpAdContentUrlsArray);
        this.collectionType = rawEntry.optString("collection_type", "");
        this.categories = Category.fromJSONArray(rawEntry.optJSONArray("categories"));

        JSONObject themesObj = rawEntry.optJSONObject("themes");
        JSONObject lightthemeObj = null;
        if(themesObj != null) {
            lightthemeObj = themesObj.optJSONObject("light");
        }
        this.lightTheme = new FeedTheme(lightthemeObj, baseUrl);
        // A dark theme is read only when a light theme object exists; otherwise both themes are
        // built from null and fall back to app colours.
        this.darkTheme = new FeedTheme((lightthemeObj != null ? themesObj.optJSONObject("dark") : null), baseUrl);

        this.rawEntry = rawEntry;
        // Uses "/" as the feed path when the feed URL is missing or cannot be built.
        this.urlRewriter = new URLRewriter(App.INSTANCE.sourceBaseUrl, App.INSTANCE.localBaseUrl, this.url != null ? this.url.getPath() : "/");

        JSONArray timelineGroupsArray = rawEntry.optJSONArray("timeline_groups");
        if(timelineGroupsArray != null) {

            // Drops repeated group names but keeps first-seen order, e.g. ["a","b","a"] gives [a,
            // b].
            Set<String> seenIds = new HashSet<>();

            for(int i = 0; i < timelineGroupsArray.length(); ++i) {
                String group = timelineGroupsArray.optString(i);
                if(group != null && !seenIds.contains(group)) {
                    seenIds.add(group);
                    timelineGroups.add(group);
                }
            }
        }

        collectionParents.addAll(JSONUtils.getStringArrayList(rawEntry.optJSONArray("collection_parents")));

        JSONArray timelineSetsArray = rawEntry.optJSONArray("timeline_sets");
        if (timelineSetsArray != null) {
            for (int i = 0; i < timelineSetsArray.length(); ++i) {
                String group = timelineSetsArray.optString(i);
                if (!TextUtils.isEmpty(group)) {
                    timelineSets.add(group);
                }
            }
        }

        JSONObject storeObj = rawEntry.optJSONObject("subscriptions");

        if (storeObj != null) {
            // Only the array keyed by the active store's name counts; arrays for other stores are
            // ignored.
            JSONArray subscriptionsArray = storeObj.optJSONArray(App.getAuth().activeStoreName());
            if (subscriptionsArray != null) {
                // The set can end up empty if every element is an empty string, and
                // hasSubscriptions then reports false.
                subscriptions = new HashSet<>();
                for (int i = 0; i < subscriptionsArray.length(); ++i) {
                    String subscription = subscriptionsArray.optString(i);
                    if (!TextUtils.isEmpty(subscription)) {
                        subscriptions.add(subscription);
                    }
                }
            } else {
                subscriptions = null;
            }
        } else {
            subscriptions = null;
        }
    }

    public boolean hasSubscriptions() {
        if (subscriptions == null) {
            // No subscriptions object, so no entitlement restrictions
            return true;
        } else {
            // For example, a list holding one product gives true, while a present but empty list
            // gives false.
            return subscriptions.size() > 0;
        }
    }

    // Store of previously-viewed feeds (to reset views below a certain age).

    private static void initViewedFeeds()
    {
        // Assigned before anything else so that the later call to getViewedArrayString sees a
        // non-null map and does not re-enter this method.
        viewedFeedIds = new HashMap<>();

        String viewedText = viewedTextStore.read();
        JSONArray viewedArray;

        if (!TextUtils.isEmpty(viewedText)) {
            viewedArray = JSONUtils.parseArray(viewedText);
        } else {
            viewedArray = new JSONArray();   // never read the file before so no viewed ids
        }

        for (int i = 0; i < viewedArray.length(); ++i) {
            JSONArray viewedPair = JSONUtils.getJSONArray(viewedArray, i);
            if (viewedPair.length() == 2) {
                String identifier = JSONUtils.string(viewedPair, 0);
                String dateStr = JSONUtils.string(viewedPair, 1);

                try {
                    Date now = new Date();
                    // 259200000 ms is 72 hours; entries older than that are dropped, and
                    // timestamps that fail to parse are skipped by the catch below.
                    if (now.getTime() - Long.parseLong(dateStr) < 259200000)
                        viewedFeedIds.put(identifier, dateStr);
                } catch (NumberFormatException e) {
                    // intended
                }

            }
        }

        // Writes back the pruned set, so expired entries leave the file on the first load.
        viewedTextStore.write(getViewedArrayString());

        // Initialise the feed activity object for timestamping purposes:
        loadFeedActivity();
    }

    public static void setFeedViewed(String feedIdentifier)
    {
        App.getLog().i("Marking feed %s as active", feedIdentifier);

        if (viewedFeedIds == null)
            initViewedFeeds();

        // Stores the current time as a decimal string, the same form that initViewedFeeds parses
        // back with Long.parseLong.
        viewedFeedIds.put(feedIdentifier, String.valueOf( new Date().getTime()));

        // Persisted on every call, and an existing entry's timestamp is refreshed.
        viewedTextStore.write(getViewedArrayString());
    }

    public static boolean hasViewedFeed(String feedIdentifier)
    {
        if (viewedFeedIds == null)
            initViewedFeeds();

        return viewedFeedIds.containsKey(feedIdentifier);
    }

    public static void updateStoryViewedInFeed(Story story) {
        // Also loads viewedFeedStoryIds through loadFeedActivity, which the lookup a few lines
        // below depends on.
        if (viewedFeedIds == null)
            initViewedFeeds();
        String fid = story.getFeedId();
        if (!TextUtils.isEmpty(fid)) {
            Date now = new Date();
            long timeNow = now.getTime();
            ArrayList<Pair<String, Long>> idActivityPairs;
            idActivityPairs = viewedFeedStoryIds.get(fid);
            if (idActivityPairs == null) {
                idActivityPairs = new ArrayList<Pair<String, Long>>();
            }
            String sid = story.getId();
            // Keep the last 3 story IDs and timestamps for this Feed. Remove any previous instance
            // of the current story ID first, so that it's at the top of the list if we re-read it:
            idActivityPairs = idActivityPairs.stream().filter(p -> !p.first.equals(sid)).collect(Collectors.toCollection(ArrayList<Pair<String,Long>>::new));
            idActivityPairs.add(new Pair<String, Long>(sid, timeNow));
            // Trims from the front, the oldest reads, until at most three remain.
            while (idActivityPairs.size() > 3)
                idActivityPairs.remove(0);
            viewedFeedStoryIds.put(story.getFeedId(), idActivityPairs);

            // Overwrite the feed_activity config:
            saveFeedActivity();

            // If we've just added the third, then check the time of reading of the first one.
            // If read < 3 days ago then mark the feed as viewed:
            if (idActivityPairs.size() == 3) {
                // t1 is the oldest of the three reads; if it is within 72 hours, all three reads
                // fall in that window and the feed becomes viewed.
                Long t1 = idActivityPairs.get(0).second;
                if (timeNow - t1 < 259200000)
                    setFeedViewed(fid);
            }
        }
    }

    private static void loadFeedActivity() {
        // Replaced before parsing; if a JSONException stops the loop, the feeds read before the
        // error stay in the map.
        viewedFeedStoryIds = new HashMap<>();

        try {
            String feedsActivityText = feedsActivityStore.read();
            JSONArray feedActivity;
            if (!TextUtils.isEmpty(feedsActivityText)) {
                feedActivity = JSONUtils.parseArray(feedsActivityText);
            } else {
                // If there's no history to load then we'll be starting again with an empty array
                feedActivity = new JSONArray();
            }

            for (int i = 0; i < feedActivity.length(); ++i) {
                // The strict getters throw on any missing key or wrong type, which ends the whole
                // load at that point and logs a warning.
                JSONObject feedA = feedActivity.getJSONObject(i);
                String fid = feedA.getString("feedId");
                JSONArray activityArray = feedA.getJSONArray("activity");
                ArrayList<Pair<String, Long>> activity = new ArrayList<Pair<String, Long>>();
                for (int j = 0; j < activityArray.length(); ++j) {
                    JSONObject a = activityArray.getJSONObject(j);
                    String sid = a.getString("storyId");
                    long timestamp = a.getLong("timestamp");
                    activity.add(new Pair<String, Long>(sid, timestamp));
                }
                viewedFeedStoryIds.put(fid, activity);
            }
        }
        catch (JSONException ex) {
            App.getLog().w("Error reading feed activity store.");
        }
    }

    private static void saveFeedActivity() {
        try {
            // Write the activity timestamps to feeds_activity.json in App Files.
            Date now = new Date();
            long timeNow = now.getTime();
            JSONArray fa = new JSONArray();
            for (String fid : viewedFeedStoryIds.keySet()) {
                JSONObject feedA = new JSONObject();
                feedA.put("feedId", fid);
                JSONArray activityArray = new JSONArray();
                ArrayList<Pair<String, Long>> activity = viewedFeedStoryIds.get(fid);
                // After the loop this holds the last pair's timestamp, the newest given append
                // order. An empty list leaves timeNow, so such a feed is still written.
                Long latestActivity = timeNow;
                for (Pair<String, Long> p : activity) {
                    JSONObject a = new JSONObject();
                    a.put("storyId", p.first);
                    a.put("timestamp", p.second);
                    activityArray.put(a);
                    latestActivity = p.second;
                }
                // Only record feeds we've read in the last 3 days
                if (timeNow - latestActivity < 259200000) {
                    // Feeds whose newest read is 72 hours old or more are left out of the file
                    // only; they stay in the in-memory map until the next load.
                    feedA.put("activity", activityArray);
                    fa.put(feedA);
                }
            }
            feedsActivityStore.write(fa.toString());
        }
        catch (JSONException ex) {
            App.getLog().w("Error writing feed activity store.");
        }
    }

    private static String getViewedArrayString() {

        // Only takes effect when called from outside initViewedFeeds, which sets the map before
        // calling here.
        if (viewedFeedIds == null)
            initViewedFeeds();

        JSONArray viewedArray = new JSONArray();

        for (String identifier : viewedFeedIds.keySet()) {
            JSONArray viewedPair = new JSONArray();
            viewedPair.put(identifier);
            viewedPair.put(viewedFeedIds.get(identifier));
            viewedArray.put(viewedPair);
        }

        return viewedArray.toString();
    }

    public static Set<String> getViewedFeedIds() {
        if (viewedFeedIds == null)
            initViewedFeeds();

        // Returns the map's live key set, so later viewed marks show through it.
        return viewedFeedIds.keySet();
    }

    /**
     * Expects the entries under a "timelines" array; non-object elements and entries failing
     * isValid are skipped, and a null or shapeless object gives an empty list.
     */
    public static ArrayList<FeedReference> feedsFromJSON(URL baseUrl, JSONObject json) {
        ArrayList<FeedReference> feeds = new ArrayList<FeedReference>();
        if (json != null) {
            JSONArray array = json.optJSONArray("timelines");
            if (array != null) {
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject feedObj = array.optJSONObject(i);
                    if (feedObj != null) {
                        FeedReference feed = new FeedReference(baseUrl, feedObj);
                        if (feed.isValid()) {
                            feeds.add(feed);
                        }
                    }
                }
            }
        }
        return feeds;
    }

    public static ArrayList<FeedReference> feedFromString(URL baseUrl, String base64) {
        ArrayList<FeedReference> feeds = new ArrayList<FeedReference>();
        try {
            // Invalid Base64 throws IllegalArgumentException, caught below so that the result is
            // an empty list.
            byte[] data = android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
            String jsonString = new String(data, java.nio.charset.Charset.defaultCharset());

            JSONObject root = JSONUtils.parse(jsonString);

            FeedReference feed = new FeedReference(baseUrl, root);
            if (feed.isValid()) {
                feeds.add(feed);
            }

        }
        catch (IllegalArgumentException ex) {
            App.getLog().w("feedFromString failed: %s (%s...)", ex.getLocalizedMessage());
        }
        return feeds;
    }

    public static ArrayList<FeedReference> feedsFromTaxonomies(String[] taxonomies) {

        ArrayList<FeedReference> feeds = new ArrayList<>();
        // Relative feed URLs of the built entries are resolved against the live domain root.
        URL baseUrl = URLUtils.URLWithString("https://" + App.getLiveDomain() + "/");
        
        for (String taxonomy : taxonomies) {
            JSONObject feedObj = new JSONObject();
            
            // The saved-stories feed keeps its id unchanged and uses collection_type "saved";
            // every other taxonomy gets the id "my." plus the taxonomy and a following URL.
            if (TextUtils.equals(taxonomy, StoryManager.getSavedFeedId())) {

                JSONUtils.put(feedObj, "id", taxonomy);
                JSONUtils.put(feedObj, "title", StringUtils.getNamedLocalisableString("follow_taxonomy_" + taxonomy + "_name"));
                // The bare domain is resolved against baseUrl to give the feed URL.
                JSONUtils.put(feedObj, "feed", App.getLiveDomain());
                JSONUtils.put(feedObj, "collection_type", "saved");
                JSONUtils.put(feedObj, "cost", "Free");
            }
            else {

                JSONUtils.put(feedObj, "id", "my." + taxonomy);
                JSONUtils.put(feedObj, "title", StringUtils.getNamedLocalisableString("follow_taxonomy_" + taxonomy + "_name"));
                JSONUtils.put(feedObj, "feed", App.getFollowingUrl(taxonomy));
                JSONUtils.put(feedObj, "collection_type", "following");
                JSONUtils.put(feedObj, "cost", "Free");
            }

            FeedReference feed = new FeedReference(baseUrl, feedObj);
            if (feed.isValid()) {
                feeds.add(feed);
            }
        }
            
        return feeds;
    }

    public static FeedReference feedFromBundleString(String bundleString) {
        // format: <root URL>\0<Feed JSON>
        if (bundleString == null)   return null;
        try {
            // Splits on the NUL character written by toBundleString; anything other than exactly
            // two parts returns null.
            ArrayList<String> components = com.altero.pugpig.util.StringUtils.componentsSeparatedByString(bundleString,
                    "\0");
            if (components.size() == 2) {
                URL baseUrl = URLUtils.URLWithString(components.get(0));
                // Unlike the other factories, the result is not passed through isValid. Any
                // exception from parsing or construction also leads to null.
                return new FeedReference(baseUrl, JSONUtils.parse(components.get(1)));
            }
        }
        catch (Exception ex) {
            // Just return
        }

        return null;

    }

    /**
     * Produces the root URL, a NUL character, then the raw entry JSON, the form
     * feedFromBundleString reads back.
     */
    public String toBundleString() {
        // format: <root URL>\0<Feed JSON>
        return new StringBuilder(baseUrl.toExternalForm()).append("\0").append(rawEntry.toString()).toString();
    }

    public Category categoryWithScheme(String scheme) {
        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            // Returns the first category whose scheme matches, or null when none does.
            if (scheme.equals(category.scheme))
                return category;
        }
        return null;
    }

    /**
     * A feed needs a non-empty id, a non-empty title and a feed URL that resolved to a URL.
     */
    private boolean isValid() {
        return identifier != null && identifier.length() > 0 &&
        title != null && title.length() > 0 &&
        url != null;
    }

    public boolean isPaid()
    {
        // Case-insensitive, so "Paid" and "PAID" both count.
        return cost.equalsIgnoreCase("paid");
    }

    public boolean isVisibleForAuthorisationState() {

        // If we have the "private"  attribute AND this is a paid feed we need to check
        // active entitlements and see if this user can see it:

        boolean isPrivate = false;
        boolean isMarketing = false;

        // This looks first for feed['visibility'], then looks for an attributes category.
        // For example:

        // visibility: "marketing"

        // OR

        // {
        //  "scheme" : "http://schema.pugpig.com/attributes",
        //  "term" : "Attributes",
        //  "title" : "Attributes",
        //  "private" : "1"
        // }

        String visibility = rawEntry.optString("visibility");
        // A non-empty visibility field takes precedence, and the attributes category is then not
        // consulted.
        if (!TextUtils.isEmpty(visibility))
        {
            isPrivate = "private".equals(visibility);
            isMarketing = "marketing".equals(visibility);

        }
        else {
            Category attributes = categoryWithScheme("http://schema.pugpig.com/attributes");
            if (attributes != null) {
                // Only the presence of the key matters, whatever its value.
                isPrivate = attributes.fields().containsKey("private");
                isMarketing = attributes.fields().containsKey("marketing");
            }
        }

        boolean isHidden = false;

        // Private only hides paid feeds, and only when the user is not authorised for this feed's
        // id.
        if (isPrivate && isPaid()) {
            if (!App.getAuth().isAuthorisedForFeed(identifier)) {
                App.getLog().i("Suppressing private feed " + identifier);
                isHidden = true;
            }
        }

        // Marketing feeds are hidden once the user is authorised at all.
        if (isMarketing && App.getAuth().isAuthorised()) {
            App.getLog().i("Suppressing marketing feed " + identifier);
            isHidden = true;
        }

        return !isHidden;
    }

    public boolean isHidden()
    {
        // Looks only at the attributes category, independent of the visibility field used above.
        Category attributes = categoryWithScheme("http://schema.pugpig.com/attributes");
        return (attributes != null && attributes.fields().containsKey("hidden"));
    }

    public boolean allowNavigator() {
        return rawEntry.optBoolean("allow_navigator", false);
    }

    public Map<String, String[]> taxonomy() {

        // The cache is set before parsing, so an empty or partial map is also kept and never
        // rebuilt.
        if (taxonomy == null) {

            taxonomy = new HashMap<>();

            try {

                // A missing "taxonomy" object throws here and leaves the map empty; a bad value
                // under a later key keeps the keys already added.
                JSONObject allTaxonomyObject = rawEntry.getJSONObject("taxonomy");
                for (Iterator<String> iterator = allTaxonomyObject.keys(); iterator.hasNext(); ) {
                    String key = iterator.next();

                    ArrayList<String> entryArray = JSONUtils.getStringArrayList(allTaxonomyObject.getJSONArray(key));
                    taxonomy.put(key, entryArray.toArray(new String[]{}));
                }
            }
            catch (JSONException e) {
                // No taxonomy in this entry
            }
        }

        return taxonomy;
    }

    public boolean matchesFilter(Map<String, String> filter) {

        // Every key must match for true; an empty filter therefore matches any feed.
        for (Iterator<String> iterator = filter.keySet().iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            String expectedValue = filter.get(key);
            if (expectedValue != null) {
                // An array value in the entry matches if any element equals the expected value;
                // otherwise the entry's value is compared as a string.
                JSONArray thisFeedValues = rawEntry.optJSONArray(key);
                if (thisFeedValues != null) {
                    boolean found = false;
                    for (int i = 0; i < thisFeedValues.length(); ++i) {
                        if (expectedValue.equals(thisFeedValues.optString(i))) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        return false;
                    }

                } else if(expectedValue.equals(rawEntry.optString(key))) {
                    // ok
                    continue;
                } else {
                    return false;
                }
            } else {
                // A filter key with a null expected value always fails the match.
                return false;
            }
        }

        return true;
    }

    public FeedTheme getTheme() {
        // Dark mode is checked on every call, so the result follows the current app setting.
        if (AppUtils.isAppInDarkmode()) {
            return darkTheme;
        }
        return lightTheme;
    }

    /**
     * Returns stored ids whose flag is "Y", in stored order. For example, ids [a, b, c] with flags
     * [Y, N, Y] give [a, c]. If no flags are enabled, or the flag list's length differs, the
     * stored keys are removed and null is returned.
     */
    public static ArrayList<String> orderedFeedIdsFromSettings(String groupName) {

        UserDefaults userDefaults = new UserDefaults();

        ArrayList<String> allFeedIds = null;
        ArrayList<String> allEnabledFlags = null;

        allFeedIds = userDefaults.stringsForKey(App.getContext().getString(R.string.preference_key_feeds_ids) + groupName);
        if(allFeedIds != null) {

            allEnabledFlags = userDefaults.stringsForKey(App.getContext().getString(R.string.preference_key_feeds_enabled) + groupName);
            if (allEnabledFlags != null && allFeedIds.size() == allEnabledFlags.size()) {

                // For each flag that isn't 'Y' remove that ID from the list.
                ArrayList<String> enabledFeedIds = new ArrayList<>();
                for (int i = 0; i < allEnabledFlags.size(); ++i) {
                    if ("Y".equals(allEnabledFlags.get(i))) {
                        enabledFeedIds.add(allFeedIds.get(i));
                    }
                }

                if (!enabledFeedIds.isEmpty()) {
                    return enabledFeedIds;
                } else {
                    App.getLog().w("list of ordered, enabled feeds unexpectedly empty");
                    // Clearing the list routes it into the reset below.
                    allFeedIds.clear();
                }
            } else {
                // Faulty entry, therefore reset list:
                allFeedIds.clear();
            }
        }

        // Do a rescue of an empty list.
        if (allFeedIds != null && allFeedIds.isEmpty()) {
            App.getLog().w("list of ordered feeds is invalid, resetting to default");
            // Both keys are removed together so that ids and flags stay in step; the caller then
            // gets null.
            userDefaults.remove(App.getContext().getString(R.string.preference_key_feeds_ids) + groupName);
            userDefaults.remove(App.getContext().getString(R.string.preference_key_feeds_enabled) + groupName);
            userDefaults.synchronize();
            allFeedIds = null;
        }

        // Note this might be null.
        return allFeedIds;
    }

    /**
     * For each timeline tab, merges the authorised feed ids in the current catalogue into that
     * tab's stored order and flags. Nothing is done before the catalogue has a value, and a tab
     * with no stored order is left without one.
     */
    public static void refreshSettingsFeedOrder()
    {
        FeedResult feeds = App.getCatalogFeed().getState().getValue();
        if(feeds != null) {
            List<BoltConfig.CustomTab> tabs = App.getConfig().tabs;
            // Only tabs of type timeline have a stored feed order.
            for(BoltConfig.CustomTab tab : tabs.stream().filter(t -> t.type == BoltConfig.TabType.timeline).collect(Collectors.toList())) {

                String groupName = tab.name;

                // A failed filter result becomes an empty list, so that tab is skipped.
                List<FeedReference> feedGroup = feeds.filteredByAuthorisedFeedsForGroup(groupName).fold((feedList) -> (List<FeedReference>) feedList, (fail) -> new ArrayList<FeedReference>());
                if(!feedGroup.isEmpty()) {

                    ArrayList<String> allFeedIds = new ArrayList<>();
                    for (FeedReference f : feedGroup) {
                        allFeedIds.add(f.identifier);
                    }

                    UserDefaults userDefaults = new UserDefaults();

                    ArrayList<String> oldAllFeedIds;
                    ArrayList<String> oldAllEnabledFlags = null;

                    oldAllFeedIds = userDefaults.stringsForKey(App.getContext().getString(R.string.preference_key_feeds_ids) + groupName);
                    if (oldAllFeedIds != null) {

                        oldAllEnabledFlags = userDefaults.stringsForKey(App.getContext().getString(R.string.preference_key_feeds_enabled) + groupName);
                        // Flags that are missing or of the wrong length are rebuilt with every
                        // stored feed enabled.
                        if (oldAllEnabledFlags == null || oldAllEnabledFlags.size() != oldAllFeedIds.size()) {
                            // Faulty entry, therefore reset list and enable all feeds:
                            oldAllEnabledFlags = new ArrayList<String>();
                            for (String id : oldAllFeedIds) {
                                oldAllEnabledFlags.add("Y");
                            }
                        }
                    }

                    if (oldAllFeedIds != null) {
                        // Changes both old lists in place; they are what gets written back below.
                        mergeOrderFeeds(oldAllFeedIds, oldAllEnabledFlags, allFeedIds);

                        // If all the feeds are disabled then rescue this by enabling them all.

                        boolean hasAnEnabledFlag = false;
                        for(String enableThisFeed : oldAllEnabledFlags) {
                            if(enableThisFeed.equals("Y")) {
                                hasAnEnabledFlag = true;
                                break;
                            }
                        }

                        // Without this, orderedFeedIdsFromSettings would see no enabled feed and
                        // reset the stored order.
                        if(!hasAnEnabledFlag) {
                            // Enable all feeds.
                            for(int i = 0; i < oldAllEnabledFlags.size(); ++i) {
                                oldAllEnabledFlags.set(i, "Y");
                            }
                        }

                        // Ids and flags are written under their paired keys and then synchronized
                        // together.
                        userDefaults.setObject(oldAllFeedIds, App.getContext().getString(R.string.preference_key_feeds_ids) + groupName);
                        userDefaults.setObject(oldAllEnabledFlags, App.getContext().getString(R.string.preference_key_feeds_enabled) + groupName);
                        userDefaults.synchronize();
                    }
                }
            }
        }
    }

    /** Merges the current feed IDs into the stored order, keeping the enabled flags in step. */
    private static void mergeOrderFeeds(ArrayList<String> oldAllFeedIds, ArrayList<String> oldAllEnabledFlags, ArrayList<String> allFeedIds) {

        // An enabled flag is at the same index as the corresponding feed ID, so we need
        // to do this in lock step.

        // Take away IDs and enabled flags that are no longer present.
        for(int i = 0; i < oldAllFeedIds.size(); ++i) {
            // Removing shifts the next element into index i, so i is decremented to examine it.
            if(!allFeedIds.contains(oldAllFeedIds.get(i))) {
                oldAllFeedIds.remove(i);
                oldAllEnabledFlags.remove(i);
                --i;
            }
        }

        // Add new IDs and enabled flags. A new feed goes after its predecessor in allFeedIds,
        // or to the top if it is the first one.

        for(int i = 0; i < allFeedIds.size(); ++i) {
            String newFeed = allFeedIds.get(i);
            if(!oldAllFeedIds.contains(newFeed)) {
                // A new feed at the head of allFeedIds goes to the top of the stored order.
                if(i == 0) {
                    // First new item
                    oldAllFeedIds.add(0, newFeed);
                    oldAllEnabledFlags.add(0, "Y");
                }
                else {
                    // Insert right after the position of the previous feed in oldAllFeedIds,
                    // otherwise add the feed and its flag to the end.
                    String s = allFeedIds.get(i-1);
                    // The predecessor is either already stored or was inserted on an earlier pass,
                    // so it is found. For example, stored [b, c] and current [a, b, d, c]: a goes
                    // to the top, giving [a, b, c], then d goes after b, giving [a, b, d, c].
                    int index = oldAllFeedIds.indexOf(s);
                    // If the predecessor is the last stored feed there is no following slot, so
                    // the new feed is appended.
                    if(index + 1 < oldAllEnabledFlags.size()) {
                        oldAllFeedIds.add(index + 1, newFeed);
                        oldAllEnabledFlags.add(index + 1, "Y");
                    }
                    else {
                        // Last new item
                        oldAllFeedIds.add(newFeed);
                        oldAllEnabledFlags.add("Y");
                    }
                }
            }
        }
    }

    /**
     * Holds the toolbar and timeline picker colours and toolbar logo from one feed's theme object.
     * Each getter falls back to the app theme for any colour the feed leaves unset.
     */
    public static class FeedTheme {

        private final int timelinePickerFontColour;
        private final int timelinePickerSelectedFontColour;
        private int toolbarTintColour;
        private final int timelinePickerTintColour;
        private final int toolbarBackgroundColour;
        private final int timelinePickerBackgroundColour;
        public final URL toolbarLogoImageUrl;

        public FeedTheme(JSONObject theme, URL baseUrl) {
            // The theme object may be null here, as the constructor passes null when no theme is
            // present.
            this.toolbarBackgroundColour = ColourUtils.loadColour(theme, "timeline_toolbar_backgroundColour");
            this.toolbarTintColour = ColourUtils.loadColour(theme, "timeline_toolbar_tintColour");
            this.timelinePickerBackgroundColour = ColourUtils.loadColour(theme, "timelinepicker_backgroundColour");
            this.timelinePickerTintColour = ColourUtils.loadColour(theme, "timelinepicker_tintColour");
            this.timelinePickerFontColour = ColourUtils.loadColour(theme, "timelinepicker_font_colour");
            this.timelinePickerSelectedFontColour = ColourUtils.loadColour(theme, "timelinepicker_selected_font_colour");

            String toolbarLogoImage = JSONUtils.string(theme, "toolbar_logo_image", null);
            if (toolbarLogoImage != null) {

                // Chooses one image from the source-set string; an empty URL leaves the logo null.
                String url = BitmapUtils.sourceImageFromSourceSet(toolbarLogoImage).url;

                URL toolbarLogoImageURL = null;
                if(!TextUtils.isEmpty(url)) {
                    toolbarLogoImageURL = URLUtils.URLWithString(url, baseUrl);
                }

                this.toolbarLogoImageUrl = toolbarLogoImageURL;
            } else {
                this.toolbarLogoImageUrl = null;
            }

        }

        // NO_COLOUR marks a colour not set in the feed theme
        public int getToolbarBackgroundColour() {
            // Each colour falls back to the app theme on its own, so a feed may override just some
            // colours.
            if (toolbarBackgroundColour != ColourUtils.NO_COLOUR) {
                return toolbarBackgroundColour;
            }
            return App.getTheme().getTimeline_toolbar_backgroundColour();
        }

        public int getToolbarTintColour() {
            if (toolbarTintColour != ColourUtils.NO_COLOUR) {
                return this.toolbarTintColour;
            }
            return App.getTheme().getTimeline_toolbar_tintColour();
        }

        public int getTimelinePickerBackgroundColour() {
            if (timelinePickerBackgroundColour != ColourUtils.NO_COLOUR) {
                return timelinePickerBackgroundColour;
            }
            return App.getTheme().getTimelinepicker_backgroundColour();
        }

        public int getTimelinepicker_tintColour() {
            if (timelinePickerTintColour != ColourUtils.NO_COLOUR) {
                return timelinePickerTintColour;
            }
            return App.getTheme().getTimelinepicker_tintColour();
        }

        public int getTimelinepicker_font_colour() {
            if (timelinePickerFontColour != ColourUtils.NO_COLOUR) {
                return timelinePickerFontColour;
            }
            return App.getTheme().getTimelinepicker_font_colour();
        }

        public int getTimelinepicker_selected_font_colour() {
            if (timelinePickerSelectedFontColour != ColourUtils.NO_COLOUR) {
                return timelinePickerSelectedFontColour;
            }
            return App.getTheme().getTimelinepicker_selected_font_colour();
        }

    }
}
