/*
 * Wraps one story's JSON from a feed and exposes its fields, its resolved URLs, its header and
 * navigator styling, and its access rules. Construction accepts three input shapes and normalises
 * them into jsonStory, which holds the entry fields, and jsonAugmentedStory, the surrounding
 * object that carries feedid and originalBaseURL. The three shapes are an object with a "story"
 * wrapper, an object with an "entry" key, and an object whose "stories" array has exactly one
 * element. Relative links are resolved against originalBaseURL through URLUtils. Header and
 * navigator styles are parsed on first request and cached. Access checks combine the entitlements
 * read once at construction with App.getAuth(); annotate builds the wrapped shape that the
 * constructor accepts.
 */
package com.altero.pugpigbolt.domain;

import android.text.TextUtils;

import com.altero.pugpig.util.URLUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.ColourUtils;
import com.altero.pugpigbolt.util.JSONUtils;

import java.net.URL;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Story {
    /**
     * Holds the entry whose fields the getters read; init never leaves it null, because it finally
     * falls back to the input object itself.
     */
    public JSONObject jsonStory;
    /**
     * Holds the wrapper that carries feedid and originalBaseURL; for a bare entry with no wrapper
     * it is a new empty object, so lookups on it find neither key.
     */
    public JSONObject jsonAugmentedStory;

    /**
     * Stays null unless the input carries an "index" other than -1; StoryManager.addToSaved uses
     * it when no index is passed.
     */
    public Integer indexInTimeline;

	public enum SpreadAffinity {none, auto, left, right}

    private HeaderStyle headerStyle;
    private NavigatorStyle navigatorStyle;

    /**
     * Parses a comma-separated settings string; only the key "skip_page_number" is recognised, and
     * any value after '=' is ignored, so "a=1,skip_page_number=0" still sets the flag.
     */
    public static class NavigatorStyle {
        public final boolean skipPageNumber;

        private NavigatorStyle(String navigator) {
            boolean skipPageNumber = false;

            if (!TextUtils.isEmpty(navigator)) {
                String[] settings = navigator.split(",");

                for (String setting : settings) {
                    String[] keyValuePair = setting.split("=");

                    // With no '=', split returns the whole setting as element 0, so a bare
                    // "skip_page_number" also counts.
                    if ("skip_page_number".equals(keyValuePair[0])) {
                        skipPageNumber = true;
                    }
                }
            }
            this.skipPageNumber = skipPageNumber;
        }
    }

    /**
     * Parses a category term of semicolon-separated "property:value" pairs into an optional
     * display text and two colours, and falls back to the app theme for any colour that is left
     * unset.
     */
    public static class HeaderStyle {
        private final String   display;
        private final int tintColour;
        private final int backgroundColour;

        // http://schema.pugpig.com/header_style:collection@en-NZ;tintcolor:#fff;backgroundcolor:#000
        private HeaderStyle(String header_style) {
            JSONObject styles = new JSONObject();
            if (!TextUtils.isEmpty(header_style)) {
                for (String propertyAssignment : header_style.split(";")) {
                    // Splitting on every colon keeps only the text between the first and second
                    // colon, so "display:text(a:b)" yields "text(a", which fails the ")" check
                    // below and leaves display null.
                    String[] propertyAndValue = propertyAssignment.split(":");
                    // Pieces without a colon are dropped.
                    if (propertyAndValue.length>1) {
                        JSONUtils.put(styles, propertyAndValue[0], propertyAndValue[1]);
                    }
                }
            }

            // optString yields "" for a missing key, so trim never sees null.
            String display = styles.optString("display").trim();
            if (!TextUtils.isEmpty(display) && display.startsWith("text(") && display.endsWith(")")) {
                // Strips the five-character "text(" prefix and the closing parenthesis:
                // "text(Sport)" gives "Sport"; any other form leaves display null.
                this.display = display.substring(5,display.length()-1);
            }
            else {
                this.display = null;
            }

            // Colours absent from the style come back as ColourUtils.NO_COLOUR and are resolved
            // against the theme only when a getter is called.
            tintColour       = ColourUtils.loadColour(styles, "tintcolor");
            backgroundColour = ColourUtils.loadColour(styles, "backgroundcolor");


        }

        public String getDisplay() {
            return display;
        }

        public int getTintColour() {
            int colour = tintColour;
            // NO_COLOUR marks a colour that was not set in the header style
            if (colour == ColourUtils.NO_COLOUR) {
                colour = App.getTheme().getContent_toolbar_tintColour();
            }
            return colour;
        }

        public int getBackgroundColour() {
            int colour = backgroundColour;
            if (colour == ColourUtils.NO_COLOUR) {
                colour = App.getTheme().getContent_toolbar_backgroundColour();
            }
            return colour;
        }
    }

    /**
     * Read once in init from jsonStory's "entitlements", keeping feed-id order; isProtected and
     * isEntitled use this copy rather than re-reading the JSON.
     */
    private Set<String> cachedEntitlements;

    public Story(String jsonString) {
        this(JSONUtils.parse(jsonString));
    }

    public Story(JSONObject json) { init(json); }

    private void init(JSONObject json) {
        // Tries the shapes in order: a "story" wrapper holding "entry", then a top-level "entry",
        // then a single-element "stories" array, and finally the input itself as the entry.
        jsonAugmentedStory = json.optJSONObject("story");
        if (jsonAugmentedStory != null) {
            jsonStory = jsonAugmentedStory.optJSONObject("entry");
        }
        else {
            jsonStory = json.optJSONObject("entry");
            // The input serves as the wrapper only when it really contained an entry.
            jsonAugmentedStory = jsonStory!=null?json:new JSONObject();
        }

        if (null == jsonStory) {
            JSONArray innerStories = json.optJSONArray("stories");
            // Only an array of exactly one story is unwrapped; empty or longer arrays fall through
            // to treating the input as the entry.
            if (null != innerStories && 1 == innerStories.length()) {
                jsonStory = (JSONObject) innerStories.opt(0);
                // Here the story element doubles as its own wrapper, so feedid and originalBaseURL
                // are read from the entry itself.
                jsonAugmentedStory = (null != jsonStory) ? jsonStory : new JSONObject();
            }
        }

        if (null == jsonStory) {
            jsonStory = json;
        }

        // -1 is the absence marker, so an explicit index of -1 is treated as missing.
        int i = json.optInt("index", -1);
        if (-1 != i) {
            indexInTimeline = i;
        }

        cachedEntitlements = JSONUtils.toLinkedHashSet(jsonStory.optJSONArray("entitlements"));
    }

    public String getFeedId() {
        return JSONUtils.string(jsonAugmentedStory, "feedid");
    }

    private String getOriginalBaseUrl() {
        return JSONUtils.string(jsonAugmentedStory, "originalBaseURL");
    }

    public String getId() {
        return JSONUtils.string(jsonStory, "id");
    }

    public String getTitle() {
        return JSONUtils.string(jsonStory, "title");
    }

    public String getShortTitle() {
        // Passes an explicit null default, unlike the neighbouring getters.
        return JSONUtils.string(jsonStory, "short_title", null);
    }

    public String getType() {
        return JSONUtils.string(jsonStory, "type");
    }

    public String getSection() {
        return JSONUtils.string(jsonStory, "section");
    }

    public String getAuthor() {
        return JSONUtils.string(jsonStory, "author");
    }

    public String getLayout() {
        return JSONUtils.string(jsonStory, "layout");
    }

    public String getOriginId() {
        return JSONUtils.string(jsonStory, "originid");
    }

    public String getLocation() {
        return JSONUtils.string(jsonStory, "location");
    }

    public String getDescription() {
        return JSONUtils.string(jsonStory, "description");
    }

    public String getSource() {
        return JSONUtils.string(jsonStory, "source");
    }

    /**
     * Returns "" rather than null both when the field is absent and when it cannot be resolved
     * against originalBaseURL.
     */
    public String getThumbnailUrl() {
        String thumbnailUrl = JSONUtils.string(jsonStory, "thumbnailurl");
        if (TextUtils.isEmpty(thumbnailUrl)) {
            return "";
        }
        URL url = URLUtils.URLWithString(thumbnailUrl, URLUtils.URLWithString(getOriginalBaseUrl()));
        if (null == url) {
            return "";
        }
        return url.toString();
    }

    public String getAlternateThumbnailUrl() {
        String alternateUrlString = JSONUtils.string(jsonStory, "alt_thumbnail_url");
        if (TextUtils.isEmpty(alternateUrlString)) {
            return "";
        }
        URL url = URLUtils.URLWithString(alternateUrlString, URLUtils.URLWithString(getOriginalBaseUrl()));
        if (null == url) {
            return "";
        }
        return url.toString();
    }

    /**
     * An explicit "dfpadunitid" field wins; otherwise the term of the first category with the
     * ad-unit scheme is used, and null results when neither exists.
     */
    public String getAdUnitId() {
        String adUnitId = JSONUtils.string(jsonStory, "dfpadunitid");
        if (!TextUtils.isEmpty(adUnitId)) {
            return adUnitId;
        }

        for (Category c : getCategories()) {
            if (c.scheme.equals("http://schema.pugpig.com/dfpadunitid")) {
                return c.term;
            }
        }

        return null;
    }

    /**
     * Returns null, not an empty array, when the field is absent.
     */
    public String[] getAdContentUrls() {
        JSONArray array = jsonStory.optJSONArray("dfpadcontenturls");
        if (array == null) {
            return null;
        }
        return JSONUtils.toStringArray(array);
    }

    /**
     * optBoolean yields false for a missing key, so the boxed result is never null.
     */
    public Boolean isResourceIntensive() {
        return jsonStory.optBoolean("resource_intensive");
    }

    /**
     * An empty visibility is visible; "private" is hidden unless isEntitled passes; "marketing" is
     * hidden from authorised users; any other value is visible.
     */
    public boolean isVisibleForAuthorisationState() {
        String visibility = jsonStory.optString("visibility");
        if (TextUtils.isEmpty(visibility)) return true;
        if ("private".equals(visibility) && !isEntitled()) return false;
        if ("marketing".equals(visibility) && App.getAuth().isAuthorised()) return false;

        return true;
    }

    /**
     * Each key maps to its JSON array of strings; the HashMap does not keep the feed's key order.
     */
    public Map<String, String[]> getTaxonomy() {
        Map<String, String[]> taxonomy = new HashMap<String, String[]>();
        try {
            JSONObject jsonTaxonomy = jsonStory.getJSONObject("taxonomy");

            Iterator<String> iterator = jsonTaxonomy.keys();
            while(iterator.hasNext()) {
                String key = iterator.next();
                ArrayList<String> value = JSONUtils.getStringArrayList(jsonTaxonomy.getJSONArray(key));
                taxonomy.put(key, value.toArray(new String[0]));
            }
        }
        catch (JSONException e) {
            // A missing or malformed taxonomy yields whatever was read so far
        }

		return taxonomy;
    }

    public NavigatorStyle getNavigatorStyle() {
        // Built on first call from the "navigator" string and reused afterwards.
        return navigatorStyle==null?navigatorStyle = new NavigatorStyle(jsonStory.optString("navigator")):navigatorStyle;
    }

	/**
	 * Matching ignores case; a missing or unrecognised value maps to none.
	 */
	public SpreadAffinity getSpreadAffinity() {

		String spread_affinity = JSONUtils.string(jsonStory, "spread_affinity");
		if (spread_affinity == null) {
			return SpreadAffinity.none;
		}

		switch (spread_affinity.toLowerCase()) {
			case "auto":
				return SpreadAffinity.auto;
			case "left":
				return SpreadAffinity.left;
			case "right":
				return SpreadAffinity.right;
			default:
				return SpreadAffinity.none;
		}
	}

    /**
     * Uses the term of the first category with the header-style scheme; with none, HeaderStyle
     * gets null, so it has no display text and uses theme colours. The result is cached.
     */
    public HeaderStyle getHeaderStyle() {
        if (headerStyle==null) {
            String styleScheme = null;
            for (Category category:getCategories()) {
                if (category.scheme.equals("http://schema.pugpig.com/header_style")) {
                    styleScheme = category.term;
                    break;
                }
            }
            headerStyle = new HeaderStyle(styleScheme);
        }

        return headerStyle;
    }

    /**
     * Parses a new list on every call, so getAdUnitId and getHeaderStyle each parse the categories
     * again.
     */
    public List<Category> getCategories() {
        return Category.fromJSONArray(jsonStory.optJSONArray("categories"));
    }

    public String getUrl() {
        return JSONUtils.string(jsonStory, "url");
    }

    /**
     * Unlike the other URL getters, it reports a non-fatal exception when resolution fails, then
     * returns "".
     */
    public String getAbsoluteUrl() {
        URL url = URLUtils.URLWithString(getUrl(), URLUtils.URLWithString(getOriginalBaseUrl()));
        if (null == url) {
            App.trackNonFatalException(new IllegalStateException(String.format("Story missing Url %s on base %s", getUrl(), getOriginalBaseUrl())));
            return "";
        }
        return url.toString();
    }

    public String getAlternateUrl() {
        String alternateUrlString = JSONUtils.string(jsonStory, "alt_url");
        if (TextUtils.isEmpty(alternateUrlString)) {
            return "";
        }
        URL url = URLUtils.URLWithString(alternateUrlString, URLUtils.URLWithString(getOriginalBaseUrl()));
        if (null == url) {
            return "";
        }
        return url.toString();
    }

    public String getPdfUrl() {
        String pdfUrlString = JSONUtils.string(jsonStory, "pdf_url");
        if (TextUtils.isEmpty(pdfUrlString)) {
            return "";
        }
        return resolveRelativeUrl(pdfUrlString);
    }

    /**
     * Returns the array held inside jsonStory when it is present, so changes to it change the
     * story; otherwise it returns a new empty array.
     */
    public JSONArray pdfHotspots() {
        JSONArray hotspots = jsonStory.optJSONArray("pdf_hotspots");
        return hotspots == null ? new JSONArray() : hotspots;
    }

    /**
     * Resolves the given URL against originalBaseURL; getPdfUrl calls it only after ruling out an
     * empty value.
     */
    public String resolveRelativeUrl(String terminatingUrl) {
        // URLUtils.URLWithString() correctly handles both http://example.com
        // and /directory/file.html. This just makes things a little clearer.
        return URLUtils.URLWithString(terminatingUrl, URLUtils.URLWithString(getOriginalBaseUrl())).toString();
    }

    public String getShareUrl() {
        return JSONUtils.string(jsonStory, "shareurl");
    }

    boolean isAllDay() { return jsonStory.optBoolean("allday"); }

    /**
     * Gives epoch milliseconds, or 0 when the field is missing or unparseable; isCalendarEvent
     * relies on that 0.
     */
    long getStartDate() { return parseDate(JSONUtils.string(jsonStory, "startdate")); }

    long getEndDate() {
        return parseDate(JSONUtils.string(jsonStory, "enddate"));
    }

    public JSONObject getAugmentedStoryJsonObject() {
        return jsonAugmentedStory;
    }

    public String meter() {
        // Falls back to "default" when the story names no meter.
        return jsonStory.optString("meter", "default");
    }

    /**
     * Reflects only whether the story is gated, not whether this user may open it; isLocked
     * answers that.
     */
    public boolean isProtected() {
        return !cachedEntitlements.isEmpty()   // Entitlements available
            || jsonStory.optBoolean("paywall_locked");  // Uses paywall
    }

    /**
     * When auth is disabled everything is entitled. With entitlements, one authorised feed
     * suffices: for ["a","b"] and a user authorised only for "b", the result is true. Without
     * entitlements, only a paywall-locked story is checked, against its own feed id.
     */
    private boolean isEntitled() {
        if (App.getAuth().isEnabled()) {
            if (!cachedEntitlements.isEmpty()) {
                for (String feedId : cachedEntitlements) {
                    if (App.getAuth().isAuthorisedForFeed(feedId)) {
                        return true;
                    }
                }
                return false;
            } else {
                // Without entitlements, fall back to the paywall flag and the story's own feed
                if (jsonStory.optBoolean("paywall_locked")) {
                    return App.getAuth().isAuthorisedForFeed(this.getFeedId());
                }
            }
        }
        return true;
    }

    public boolean isLocked() { return !isEntitled(); }

    public String getPartition() { return JSONUtils.string(jsonStory, "partition"); }

    public boolean isShareable() {
        return !TextUtils.isEmpty(getShareUrl());
    }

    /**
     * Requires a non-empty title and positive start and end times; an unparseable date becomes 0
     * and so disqualifies the story.
     */
    public boolean isCalendarEvent() {
        return !(TextUtils.isEmpty(getTitle()) || (getStartDate() <= 0) || (getEndDate() <= 0));
    }

    /**
     * Keeps first-seen order, drops duplicates and skips empty entries.
     */
    public Set<String> getPrefetchURLs(){
        Set<String> prefetchUrls = new LinkedHashSet<>();
        JSONArray prefetch = jsonStory.optJSONArray("prefetch");
        if (prefetch!=null) {
            for (int i=0;i<prefetch.length();i++) {
                String url = JSONUtils.string(prefetch,i);
                if (!TextUtils.isEmpty(url)) {
                    prefetchUrls.add(url);
                }
            }
        }

        return prefetchUrls;
    }

    @Override
    public String toString() {
        // Serialises the wrapper, so a story built from a bare entry prints as "{}".
        return jsonAugmentedStory.toString();
    }

    private long parseDate(String string) {
        long time = 0;

        if (string != null && !string.isEmpty()) {
            try {
                // ISO_DATE_TIME allows the offset to be omitted, but ZonedDateTime needs a zone,
                // so a value without an offset or zone throws here, is logged, and yields 0.
                Instant instant = ZonedDateTime.parse(string, DateTimeFormatter.ISO_DATE_TIME).toInstant();
                time = instant.toEpochMilli();
            }
            catch (Exception e) {
                App.getLog().w("Invalid date format: %s %s", e.getLocalizedMessage(), string);
            }
        }

        return time;
    }

    /**
     * Builds the wrapped shape {entry, feedid, originalBaseURL, baseURL} that the constructor
     * reads. A non-empty feedId or baseUrl argument overrides the values already stored, and a
     * null story gives null.
     */
    public static JSONObject annotate(JSONObject story, String feedId, String baseUrl) {
        if (story != null) {
            JSONObject result = new JSONObject();

            JSONObject entry = story.optJSONObject("entry");
            // A story that is already a bare entry becomes the entry itself.
            JSONUtils.put(result, "entry", entry == null ? story : entry);

            if (TextUtils.isEmpty(feedId)) feedId = story.optString("feedid");
            JSONUtils.put(result, "feedid", feedId);

            String originalBaseUrl = !TextUtils.isEmpty(baseUrl) ? baseUrl : story.optString("originalBaseURL");
            JSONUtils.put(result, "originalBaseURL", originalBaseUrl);

            // A supplied baseUrl is rewritten through the URL writer's noxyURL; otherwise the
            // stored baseURL is copied unchanged.
            String noxyBaseUrl = !TextUtils.isEmpty(baseUrl) ? App.getURLWriter().noxyURL(baseUrl) : story.optString("baseURL");
            JSONUtils.put(result, "baseURL", noxyBaseUrl);

            return result;
        }

        return null;
    }

}
