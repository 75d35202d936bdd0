package com.altero.pugpigbolt.domain;

import android.text.TextUtils;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.CachePolicy;
import com.altero.pugpigbolt.net.DownloaderUtils;
import com.altero.pugpigbolt.net.ResponseKt;
import com.altero.pugpigbolt.net.Timeout;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.IRunnableWith2;
import com.altero.pugpigbolt.util.JSONUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import okhttp3.Headers;
import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * StoriesFeed -
 * <ul>
 *     <li>downloads JSON Stories Feeds from feed identifiers or {@link FeedReference}</li>
 *     <li>provides access to the contents of feeds</li>
 *     <li>maps urls to the stories that provide them via a 'lookup'</li>
 * </ul>
 *
 * The feed identifiers are resolved to {@link FeedReference}s via the {@link CatalogFeed}.
 */
public class StoriesFeed {

    private static final String TAG = "StoriesFeed";

    /**
     * Looks up the story for a url.
     *
     * @param url - the url to do a lookup on; the edition and page ids are read from the
     *            x-pugpig headers of its response
     *
     * @param callback - {@link Story, Response} invoked on completion, with a null story and
     *                 an empty response if the lookup failed
     */
    public static void lookUp(final String url, final IRunnableWith2<Story, Response> callback) {

        // Inject config query params and apply any configured redirects
        String redirectUrl= App.getConfig().applyRedirects(WebViewHelper.injectConfigQueryParamsForUrl(url));

        // download the url and read the edition and page ids from its headers
        App.getDownloader().download(redirectUrl, (response, error) -> {
            // A null response and a non-success status are treated the same: the callback gets a
            // null story and Response.EMPTY.
            if (response != null && response.isSuccessful()) {
                String feedId = response.header("x-pugpig-edition");
                String articleId = response.header("x-pugpig-page");
                // Both headers are needed, because the edition id picks the feed and the page id
                // picks the story inside it.
                if (!TextUtils.isEmpty(feedId) && !TextUtils.isEmpty(articleId)) {
                    // fetch the feed for details of this article and from it return the story we want
                    // else search for it remotely
                    fetch(feedId, feedResponse -> {
                        // A failed feed fetch falls through to the server search instead of
                        // reporting failure straight away.
                        Story story = feedResponse.isSuccessful ? feedResponse.findStory(articleId) : null;
                        if (story == null) {
                            // perform lookup on the server
                            fetch(feedId, App.getSearchUrl(feedId, articleId), null, CachePolicy.HTTP_STANDARD_STALE_FALLBACK, Timeout.distantFuture, searchResponse -> {
                                // Only the first search result with a non-empty url is used; the
                                // rest are ignored.
                                Story searchStory = searchResponse.getFirstArticle();

                                // return the first story returned
                                if (searchStory != null && !TextUtils.isEmpty(searchStory.getUrl())) {
                                    App.getLog().d("%s: lookup returned successfully for %s", TAG, url);
                                    callback.run(searchStory, searchResponse);
                                } else {
                                    callback.run(null, Response.EMPTY);
                                    App.getLog().d("%s: lookup returned nothing for %s", TAG, url);
                                }
                            });
                        } else {
                            // specified article was found in the fetched feed - return it
                            App.getLog().d("%s: lookup returned response from atom for %s", TAG, url);
                            callback.run(story, feedResponse);
                        }
                    });
                } else {
                    App.getLog().d("%s: lookup failed for %s - reponse is missing required headers", TAG, redirectUrl);
                    callback.run(null, Response.EMPTY);
                }
            } else {
                callback.run(null, Response.EMPTY);
                App.getLog().d("%s: lookup failed for %s - failed response", TAG, redirectUrl);
            }
        });
    }

   /**
    * <p>Fetches the feed requested asynchronously.</p>
    *
    * @param reference - the feed id that identifies a specific feed
     * @param callback - {@link Response} invoked on response completion, empty if the feed
     *                   could not be found
    */
    public static void fetch(final String reference, IRunnableWith<Response> callback) {
        // if this reference is savedStories then return marked up stories
        if (reference.equals(StoryManager.getSavedFeedId())) {
            // Saved stories are built locally, but the callback still runs on the background
            // executor, so callers always get it asynchronously.
            final Response response = Response.saved();
            App.INSTANCE.backgroundExecutor.execute(() -> callback.run(response));
        } else {
            // Ids that the catalog does not know give Response.EMPTY, not an error response.
            App.getCatalogFeed().getFeedByFeedId(reference, feedReference -> {
                if (feedReference != null) {
                    fetch(feedReference, Timeout.distantFuture, callback);
                } else {
                    callback.run(Response.EMPTY);
                }
            });
        }
    }

    /**
     * As the fetch method above, with the ability to specify a timeout.
     *
     * @param reference the feed reference to fetch
     * @param timeout the Timeout value to specify a soft or hard timeout for this fetch.
     * @param callback
     */
    public static void fetch(FeedReference reference, Timeout timeout, IRunnableWith<Response> callback) {
        fetch(reference, CachePolicy.HTTP_STANDARD_STALE_FALLBACK, timeout, callback);
    }

    public static void fetch(FeedReference reference, CachePolicy cachePolicy, Timeout timeout, IRunnableWith<Response> callback) {
        if (reference == null) {
            callback.run(Response.EMPTY);
        } else {
            fetch(reference.identifier, reference.url.toString(), reference.urlRewriter, cachePolicy, timeout, callback);
        }
    }

    /**
     * Every path invokes the callback exactly once, with an error response, Response.EMPTY or a
     * parsed response.
     */
    private static void fetch(String reference, String url, URLRewriter urlRewriter, CachePolicy cachePolicy, Timeout timeout, IRunnableWith<Response> callback) {

        // Pass the reference name (feed Id) into the downloader api in a header
        Headers.Builder builder = new Headers.Builder()
                .add("x-pugpig-download-feed-initiator", reference);

        // Add the collection access token if there is one
        String collectionAccessToken = App.getAuth().collectionAccessToken;
        // The search token header is only sent when a collection access token is set.
        if (!TextUtils.isEmpty(collectionAccessToken)) {
            builder.add("x-pugpig-user-search-token", collectionAccessToken);
        }

        // Pass in the list of authorised storyset timelines if this is present.
        Set<String> timelines = App.getTimelineSets();
        // The timelines are joined with commas into one header value, for example {a, b} gives
        // "a,b"; an empty set sends no header.
        if (!timelines.isEmpty()) {
            builder.add("x-pugpig-user-timeline-set", String.join(",", timelines));
        }

        Headers headers = builder.build();

        App.getDownloader().download(url, headers, cachePolicy, timeout, (response, error) -> {
            if (error != null) {
                App.getLog().d("%s: failed to fetch story from %s, reason - %s", TAG, url, error.getLocalizedMessage());
                callback.run(Response.emptyWithError(error));
                return;
            }

            // A body that throws while being read is handled the same way as a missing body.
            String body = null;
            try {
                body = DownloaderUtils.getBodyFromResponse(response);
            } catch (Throwable e) {
                // treated as a missing body below
            }

            if (body == null) {
                App.getLog().d("%s: failed to fetch stories from %s, reason - no body in response", TAG, url);
                callback.run(Response.EMPTY);
                return;
            }

            JSONObject feed = JSONUtils.parse(body);
            JSONArray stories = feed.optJSONArray("stories");
            JSONObject metaData = feed.optJSONObject("metadata");
            // Missing metadata becomes an empty object, so getMetadata never returns null for a
            // parsed feed.
            if (metaData == null) {
                metaData = new JSONObject();
            }

            // A feed without a "stories" array counts as a failure even when the HTTP response
            // succeeded.
            if (stories == null) {
                App.getLog().d("%s: failed to fetch stories from %s, reason - empty body", TAG, url);
                callback.run(Response.EMPTY);
                return;
            }

            JSONArray annotatedStories = new JSONArray();
            for (int i = 0; i < stories.length(); i++) {
                JSONObject storyJson = stories.optJSONObject(i);
                // Each story is tagged with the feed id and url; entries for which annotate
                // returns null are dropped.
                storyJson = Story.annotate(storyJson, reference, url);
                if (storyJson != null) {
                    annotatedStories.put(storyJson);
                }
            }

            // A 304 still builds a full response from the cached body; hasChanged lets callers
            // tell that nothing changed.
            callback.run(new Response(HttpUrl.parse(url), urlRewriter, annotatedStories, metaData,
                    response.receivedResponseAtMillis(),
                    response.isSuccessful(),
                    ResponseKt.is304(response)));
            App.getLog().d("%s: successfully fetch stories from %s", TAG, url);
        });
    }

    public static class Response {

        public final HttpUrl url;
        public final /*non-null*/ URLRewriter urlRewriter;

        private final JSONArray stories;
        private final JSONObject metadata;

        private final long responseTimestamp;
        private final boolean isSuccessful;
        private final boolean is304;
        public final Exception error;

        private Response(HttpUrl url, URLRewriter urlRewriter, JSONArray stories, JSONObject metadata, long responseTimestamp, boolean isSuccessful, boolean is304, Exception error) {
            this.url = url;
            // Null rewriters fall back to the app-wide rewriter, which keeps this field non-null.
            this.urlRewriter = urlRewriter != null ? urlRewriter : App.getURLWriter();
            this.stories = stories;
            this.metadata = metadata;
            this.responseTimestamp = responseTimestamp;
            this.isSuccessful = isSuccessful;
            this.is304 = is304;
            this.error = error;
        }

        private Response(HttpUrl url, URLRewriter urlRewriter, JSONArray stories, JSONObject metadata, long responseTimestamp, boolean isSuccessful, boolean is304) {
            this(url, urlRewriter, stories, metadata, responseTimestamp, isSuccessful, is304, null);
        }

        /**
         * Entries without a url are skipped; null is returned when none has one.
         */
        public Story getFirstArticle() {

            // return the first story that has a non-empty url
            for (int i = 0; i < stories.length(); i++) {
                Story story = new Story(stories.optJSONObject(i));

                if (!TextUtils.isEmpty(story.getUrl())) {
                    return story;
                }
            }

            return null;
        }

        public List<Story> getArticles() {

            List<Story> stories = new ArrayList<>();

            // return all stories that have a non-empty url
            for (int i = 0; i < this.stories.length(); i++) {
                Story story = new Story(this.stories.optJSONObject(i));

                if (!TextUtils.isEmpty(story.getUrl())) {
                    stories.add(story);
                }
            }

            return stories;
        }

        public Story findStory(String storyId) {
            for (int i = 0; i < stories.length(); i++) {
                Story story = new Story(stories.optJSONObject(i));
                // Stories are matched by id, not url; storyId must be non-null.
                if (storyId.equals(story.getId())) {
                    return story;
                }
            }

            return null;
        }

        public JSONArray getStories() {
            return stories;
        }

        public Iterator<Story> getStoryList() {
            return new Iterator<Story>() {
                int index = 0;
                @Override
                public boolean hasNext() {
                    return index < stories.length();
                }

                @Override
                public Story next() {
                    // Past the end this returns null rather than throwing NoSuchElementException.
                    if (hasNext()) {
                        Story story = new Story(stories.optJSONObject(index));
                        index++;
                        return story;
                    }

                    return null;
                }
            };
        }

        public JSONObject getMetadata() {
            return metadata;
        }

        public long getResponseTimestamp() {
            return responseTimestamp;
        }

        public boolean isSuccessful() {
            return isSuccessful;
        }

        /**
         * True unless the server answered 304 Not Modified; empty responses also report true.
         */
        public boolean hasChanged() {
            return !is304;
        }

        public static Response emptyWithError(Exception error) {
            // Failed downloads use this so callers can read the cause; it otherwise matches EMPTY.
            return new Response(null, null, new JSONArray(), new JSONObject(), 0, false, false, error);
        }

        /**
         * Shared single instance: its stories array and metadata object are mutable, so callers
         * must not modify them.
         */
        public static final Response EMPTY = new Response(null, null, new JSONArray(), new JSONObject(), 0, false, false);

        public static Response saved() {
             return new Response(null, null, StoryManager.getMarkedUpSavedStories(), new JSONObject(), 0, true, false);
        }
    }
}
