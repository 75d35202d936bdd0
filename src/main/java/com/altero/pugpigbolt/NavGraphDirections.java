/*
 * Provides the navigation requests for every global action in the app's navigation graph. Each
 * static factory returns either a plain ActionOnlyNavDirections holding just an action id, or a
 * builder object that records argument values in a private map. Required arguments are passed to
 * the factory and stored by the constructor. Optional ones are added through chained setters. When
 * the navigator asks for the arguments, getArguments copies the map into a new Bundle and fills
 * every optional key that was never set with its default, so the destination always finds each
 * key.
 */
package com.altero.pugpigbolt;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import java.util.HashMap;

/**
 * The global actions of nav_graph (res/navigation/nav_graph.xml), in the form Safe Args generates:
 * each action carries its destination's arguments; required ones are taken by the factory method.
 */
public class NavGraphDirections {
  /**
   * The constructor is private, so callers never instantiate the outer class and only reach the
   * actions through its static factories.
   */
  private NavGraphDirections() {
  }

  /**
   * Takes no arguments, but the returned builder still accepts a group. If setGroup is never
   * called, getArguments writes an empty string under "group".
   */
  @NonNull
  public static ActionGlobalTimelineGroup actionGlobalTimelineGroup() {
    return new ActionGlobalTimelineGroup();
  }

  @NonNull
  public static ActionGlobalSavedTimeline actionGlobalSavedTimeline() {
    return new ActionGlobalSavedTimeline();
  }

  /**
   * The group is required, so it goes through the constructor rather than a setter. A null group
   * throws IllegalArgumentException here, before any navigation happens.
   */
  @NonNull
  public static ActionGlobalStorefrontGroup actionGlobalStorefrontGroup(@NonNull String group) {
    return new ActionGlobalStorefrontGroup(group);
  }

  /**
   * All three values are required and are stored by the constructor in this order. A null name or
   * url throws, and isScrollable, being a primitive, can never be null.
   */
  @NonNull
  public static ActionGlobalWebView actionGlobalWebView(@NonNull String name, @NonNull String url, boolean isScrollable) {
    return new ActionGlobalWebView(name, url, isScrollable);
  }

  @NonNull
  public static ActionGlobalSettings actionGlobalSettings(@NonNull String name) {
    return new ActionGlobalSettings(name);
  }

  @NonNull
  public static ActionGlobalDynamicTimeline actionGlobalDynamicTimeline() {
    return new ActionGlobalDynamicTimeline();
  }

  @NonNull
  public static ActionGlobalContentGroup actionGlobalContentGroup() {
    return new ActionGlobalContentGroup();
  }

  /**
   * Both strings are required and checked for null in the constructor. The remaining web-content
   * values are optional setters with defaults applied in getArguments.
   */
  @NonNull
  public static ActionGlobalWebContent actionGlobalWebContent(@NonNull String targetUri, @NonNull String source) {
    return new ActionGlobalWebContent(targetUri, source);
  }

  @NonNull
  public static ActionGlobalTimelineSet actionGlobalTimelineSet(@NonNull String set) {
    return new ActionGlobalTimelineSet(set);
  }

  /**
   * Actions without arguments return ActionOnlyNavDirections, which carries only the action id and
   * yields no arguments. There is no builder type, so nothing can be added through setters.
   */
  @NonNull
  public static NavDirections actionGlobalEditTimelines() {
    return new ActionOnlyNavDirections(R.id.action_global_edit_timelines);
  }

  @NonNull
  public static NavDirections actionGlobalCustomSettings() {
    return new ActionOnlyNavDirections(R.id.action_global_custom_settings);
  }

  @NonNull
  public static NavDirections actionGlobalAudioPlayer() {
    return new ActionOnlyNavDirections(R.id.action_global_audio_player);
  }

  /**
   * The payload is the only argument this action carries, and it is mandatory.
   */
  @NonNull
  public static ActionGlobalAudioActions actionGlobalAudioActions(@NonNull String payload) {
    return new ActionGlobalAudioActions(payload);
  }

  @NonNull
  public static NavDirections actionGlobalSignIn() {
    return new ActionOnlyNavDirections(R.id.action_global_sign_in);
  }

  @NonNull
  public static ActionGlobalRedeemVoucher actionGlobalRedeemVoucher() {
    return new ActionGlobalRedeemVoucher();
  }

  @NonNull
  public static ActionGlobalOnboarding actionGlobalOnboarding() {
    return new ActionGlobalOnboarding();
  }

  @NonNull
  public static NavDirections actionGlobalConsentWall() {
    return new ActionOnlyNavDirections(R.id.action_global_consent_wall);
  }

  @NonNull
  public static NavDirections actionGlobalAnalyticsConsent() {
    return new ActionOnlyNavDirections(R.id.action_global_analytics_consent);
  }

  @NonNull
  public static NavDirections actionGlobalSubscribe() {
    return new ActionOnlyNavDirections(R.id.action_global_subscribe);
  }

  @NonNull
  public static NavDirections actionGlobalLog() {
    return new ActionOnlyNavDirections(R.id.action_global_log);
  }

  /**
   * Builder for the timeline-group action, where every argument is optional. Each setter returns
   * this so calls can be chained before the object is handed to the navigator.
   */
  public static class ActionGlobalTimelineGroup implements NavDirections {
    /**
     * The raw map is keyed by the exact Bundle key strings. A key that is present, even with a
     * null value, counts as set. A key that is absent means getArguments substitutes the default.
     * The map has no generic types, which is why the reads below are unchecked casts.
     */
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionGlobalTimelineGroup() {
    }

    @NonNull
    public ActionGlobalTimelineGroup setGroup(@NonNull String group) {
      // The @NonNull annotation is not enforced at runtime, so this explicit check is what rejects
      // null. It fails before the map changes, so an earlier group value stays in place.
      if (group == null) {
        throw new IllegalArgumentException("Argument \"group\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("group", group);
      return this;
    }

    @NonNull
    public ActionGlobalTimelineGroup setTaxonomies(@Nullable String[] taxonomies) {
      // A null array is stored as an explicit entry. getArguments then writes null, which matches
      // what the unset default would have produced.
      this.arguments.put("taxonomies", taxonomies);
      return this;
    }

    @NonNull
    public ActionGlobalTimelineGroup setSelectedFeedId(@Nullable String selectedFeedId) {
      this.arguments.put("selected_feed_id", selectedFeedId);
      return this;
    }

    @NonNull
    public ActionGlobalTimelineGroup setSelectedStoryId(@Nullable String selectedStoryId) {
      this.arguments.put("selected_story_id", selectedStoryId);
      return this;
    }

    @NonNull
    public ActionGlobalTimelineGroup setAnalyticsScreenGroup(@Nullable String analyticsScreenGroup) {
      this.arguments.put("analytics_screen_group", analyticsScreenGroup);
      return this;
    }

    @NonNull
    public ActionGlobalTimelineGroup setAnalyticsTabGroup(@Nullable String analyticsTabGroup) {
      this.arguments.put("analytics_tab_group", analyticsTabGroup);
      return this;
    }

    @NonNull
    public ActionGlobalTimelineGroup setAnalyticsFilterGroup(@Nullable String analyticsFilterGroup) {
      this.arguments.put("analytics_filter_group", analyticsFilterGroup);
      return this;
    }

    @NonNull
    public ActionGlobalTimelineGroup setRetainCarouselState(boolean retainCarouselState) {
      // The primitive is autoboxed to Boolean on the way into the map. getArguments unboxes it
      // again with a (Boolean) cast.
      this.arguments.put("retain_carousel_state", retainCarouselState);
      return this;
    }

    @NonNull
    public ActionGlobalTimelineGroup setIsRoot(boolean isRoot) {
      this.arguments.put("is_root", isRoot);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      // A fresh Bundle is built on every call, so later setter calls affect only later calls to
      // this method. Every key is always written. For example, with only setIsRoot(true) called,
      // the result holds group "", is_root true, retain_carousel_state false, and null for the
      // four strings and the array.
      Bundle __result = new Bundle();
      if (arguments.containsKey("group")) {
        String group = (String) arguments.get("group");
        __result.putString("group", group);
      } else {
        __result.putString("group", "");
      }
      if (arguments.containsKey("taxonomies")) {
        String[] taxonomies = (String[]) arguments.get("taxonomies");
        __result.putStringArray("taxonomies", taxonomies);
      } else {
        __result.putStringArray("taxonomies", null);
      }
      if (arguments.containsKey("selected_feed_id")) {
        String selectedFeedId = (String) arguments.get("selected_feed_id");
        __result.putString("selected_feed_id", selectedFeedId);
      } else {
        __result.putString("selected_feed_id", null);
      }
      if (arguments.containsKey("selected_story_id")) {
        String selectedStoryId = (String) arguments.get("selected_story_id");
        __result.putString("selected_story_id", selectedStoryId);
      } else {
        __result.putString("selected_story_id", null);
      }
      if (arguments.containsKey("analytics_screen_group")) {
        String analyticsScreenGroup = (String) arguments.get("analytics_screen_group");
        __result.putString("analytics_screen_group", analyticsScreenGroup);
      } else {
        __result.putString("analytics_screen_group", null);
      }
      if (arguments.containsKey("analytics_tab_group")) {
        String analyticsTabGroup = (String) arguments.get("analytics_tab_group");
        __result.putString("analytics_tab_group", analyticsTabGroup);
      } else {
        __result.putString("analytics_tab_group", null);
      }
      if (arguments.containsKey("analytics_filter_group")) {
        String analyticsFilterGroup = (String) arguments.get("analytics_filter_group");
        __result.putString("analytics_filter_group", analyticsFilterGroup);
      } else {
        __result.putString("analytics_filter_group", null);
      }
      if (arguments.containsKey("retain_carousel_state")) {
        // This cast cannot fail or unbox null, because only setRetainCarouselState writes this key
        // and it always writes a boxed primitive.
        boolean retainCarouselState = (Boolean) arguments.get("retain_carousel_state");
        __result.putBoolean("retain_carousel_state", retainCarouselState);
      } else {
        __result.putBoolean("retain_carousel_state", false);
      }
      if (arguments.containsKey("is_root")) {
        boolean isRoot = (Boolean) arguments.get("is_root");
        __result.putBoolean("is_root", isRoot);
      } else {
        __result.putBoolean("is_root", false);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      // The id ties these arguments to the global action, and the navigator resolves the
      // destination from it.
      return R.id.action_global_timeline_group;
    }
  }

  /**
   * Builder for the saved-timeline action, with group, sub_group and is_root all optional.
   */
  public static class ActionGlobalSavedTimeline implements NavDirections {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionGlobalSavedTimeline() {
    }

    @NonNull
    public ActionGlobalSavedTimeline setGroup(@NonNull String group) {
      if (group == null) {
        throw new IllegalArgumentException("Argument \"group\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("group", group);
      return this;
    }

    @NonNull
    public ActionGlobalSavedTimeline setSubGroup(@Nullable String subGroup) {
      this.arguments.put("sub_group", subGroup);
      return this;
    }

    @NonNull
    public ActionGlobalSavedTimeline setIsRoot(boolean isRoot) {
      this.arguments.put("is_root", isRoot);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("group")) {
        String group = (String) arguments.get("group");
        __result.putString("group", group);
      } else {
        // An unset group here defaults to the literal "UNKNOWN", unlike the timeline-group action,
        // which uses an empty string.
        __result.putString("group", "UNKNOWN");
      }
      if (arguments.containsKey("sub_group")) {
        String subGroup = (String) arguments.get("sub_group");
        __result.putString("sub_group", subGroup);
      } else {
        __result.putString("sub_group", null);
      }
      if (arguments.containsKey("is_root")) {
        boolean isRoot = (Boolean) arguments.get("is_root");
        __result.putBoolean("is_root", isRoot);
      } else {
        __result.putBoolean("is_root", false);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_global_saved_timeline;
    }
  }

  /**
   * Builder for the storefront-group action. The group is fixed at construction, while filter,
   * params and is_root can be added afterwards.
   */
  public static class ActionGlobalStorefrontGroup implements NavDirections {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionGlobalStorefrontGroup(@NonNull String group) {
      if (group == null) {
        throw new IllegalArgumentException("Argument \"group\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("group", group);
    }

    @NonNull
    public ActionGlobalStorefrontGroup setFilter(@Nullable String filter) {
      this.arguments.put("filter", filter);
      return this;
    }

    @NonNull
    public ActionGlobalStorefrontGroup setParams(@NonNull String params) {
      if (params == null) {
        throw new IllegalArgumentException("Argument \"params\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("params", params);
      return this;
    }

    @NonNull
    public ActionGlobalStorefrontGroup setIsRoot(boolean isRoot) {
      this.arguments.put("is_root", isRoot);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // There is no else branch because the constructor always stores "group". This branch
      // therefore always runs, and the key is always present in the Bundle.
      if (arguments.containsKey("group")) {
        String group = (String) arguments.get("group");
        __result.putString("group", group);
      }
      if (arguments.containsKey("filter")) {
        String filter = (String) arguments.get("filter");
        __result.putString("filter", filter);
      } else {
        __result.putString("filter", null);
      }
      // Params cannot be null because of the setter's check. When the setter is never called, the
      // destination receives the literal "{}".
      if (arguments.containsKey("params")) {
        String params = (String) arguments.get("params");
        __result.putString("params", params);
      } else {
        __result.putString("params", "{}");
      }
      if (arguments.containsKey("is_root")) {
        boolean isRoot = (Boolean) arguments.get("is_root");
        __result.putBoolean("is_root", isRoot);
      } else {
        __result.putBoolean("is_root", false);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_global_storefront_group;
    }
  }

  /**
   * Builder for the web-view action. It holds three required values from the constructor and two
   * optional booleans.
   */
  public static class ActionGlobalWebView implements NavDirections {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionGlobalWebView(@NonNull String name, @NonNull String url, boolean isScrollable) {
      if (name == null) {
        throw new IllegalArgumentException("Argument \"name\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("name", name);
      if (url == null) {
        throw new IllegalArgumentException("Argument \"url\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("url", url);
      // The key is camelCase "isScrollable", while the optional flags use snake_case. getArguments
      // must look up exactly the same string, or the value would be silently dropped.
      this.arguments.put("isScrollable", isScrollable);
    }

    @NonNull
    public ActionGlobalWebView setIsRoot(boolean isRoot) {
      this.arguments.put("is_root", isRoot);
      return this;
    }

    @NonNull
    public ActionGlobalWebView setIsUnmanaged(boolean isUnmanaged) {
      this.arguments.put("is_unmanaged", isUnmanaged);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("name")) {
        String name = (String) arguments.get("name");
        __result.putString("name", name);
      }
      if (arguments.containsKey("url")) {
        String url = (String) arguments.get("url");
        __result.putString("url", url);
      }
      // These three branches have no else because the constructor has already put name, url and
      // isScrollable. Each is therefore always copied.
      if (arguments.containsKey("isScrollable")) {
        boolean isScrollable = (Boolean) arguments.get("isScrollable");
        __result.putBoolean("isScrollable", isScrollable);
      }
      if (arguments.containsKey("is_root")) {
        boolean isRoot = (Boolean) arguments.get("is_root");
        __result.putBoolean("is_root", isRoot);
      } else {
        __result.putBoolean("is_root", false);
      }
      if (arguments.containsKey("is_unmanaged")) {
        boolean isUnmanaged = (Boolean) arguments.get("is_unmanaged");
        __result.putBoolean("is_unmanaged", isUnmanaged);
      } else {
        __result.putBoolean("is_unmanaged", false);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_global_web_view;
    }
  }

  /**
   * Builder for the settings action. It always has a name and has an optional is_root that
   * defaults to false.
   */
  public static class ActionGlobalSettings implements NavDirections {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionGlobalSettings(@NonNull String name) {
      if (name == null) {
        throw new IllegalArgumentException("Argument \"name\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("name", name);
    }

    @NonNull
    public ActionGlobalSettings setIsRoot(boolean isRoot) {
      this.arguments.put("is_root", isRoot);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("name")) {
        String name = (String) arguments.get("name");
        __result.putString("name", name);
      }
      if (arguments.containsKey("is_root")) {
        boolean isRoot = (Boolean) arguments.get("is_root");
        __result.putBoolean("is_root", isRoot);
      } else {
        __result.putBoolean("is_root", false);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_global_settings;
    }
  }

  /**
   * Builder for the dynamic-timeline action, where every argument is optional.
   */
  public static class ActionGlobalDynamicTimeline implements NavDirections {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionGlobalDynamicTimeline() {
    }

    @NonNull
    public ActionGlobalDynamicTimeline setFeedId(@Nullable String feedId) {
      this.arguments.put("feed_id", feedId);
      return this;
    }

    @NonNull
    public ActionGlobalDynamicTimeline setStoryAnchorId(@Nullable String storyAnchorId) {
      this.arguments.put("story_anchor_id", storyAnchorId);
      return this;
    }

    @NonNull
    public ActionGlobalDynamicTimeline setDynamicFeed(@Nullable String dynamicFeed) {
      this.arguments.put("dynamic_feed", dynamicFeed);
      return this;
    }

    /**
     * Unlike the timeline-group setter of the same name, this one rejects null. If it is never
     * called, getArguments writes an empty string rather than null.
     */
    @NonNull
    public ActionGlobalDynamicTimeline setAnalyticsScreenGroup(@NonNull String analyticsScreenGroup) {
      if (analyticsScreenGroup == null) {
        throw new IllegalArgumentException("Argument \"analytics_screen_group\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("analytics_screen_group", analyticsScreenGroup);
      return this;
    }

    @NonNull
    public ActionGlobalDynamicTimeline setAnalyticsTabGroup(@Nullable String analyticsTabGroup) {
      this.arguments.put("analytics_tab_group", analyticsTabGroup);
      return this;
    }

    /**
     * This is also a null-rejecting setter. Its default, when unset, is an empty string.
     */
    @NonNull
    public ActionGlobalDynamicTimeline setAnalyticsFilterGroup(@NonNull String analyticsFilterGroup) {
      if (analyticsFilterGroup == null) {
        throw new IllegalArgumentException("Argument \"analytics_filter_group\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("analytics_filter_group", analyticsFilterGroup);
      return this;
    }

    @NonNull
    public ActionGlobalDynamicTimeline setRetainCarouselState(boolean retainCarouselState) {
      this.arguments.put("retain_carousel_state", retainCarouselState);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("feed_id")) {
        String feedId = (String) arguments.get("feed_id");
        __result.putString("feed_id", feedId);
      } else {
        __result.putString("feed_id", null);
      }
      if (arguments.containsKey("story_anchor_id")) {
        String storyAnchorId = (String) arguments.get("story_anchor_id");
        __result.putString("story_anchor_id", storyAnchorId);
      } else {
        __result.putString("story_anchor_id", null);
      }
      if (arguments.containsKey("dynamic_feed")) {
        String dynamicFeed = (String) arguments.get("dynamic_feed");
        __result.putString("dynamic_feed", dynamicFeed);
      } else {
        __result.putString("dynamic_feed", null);
      }
      if (arguments.containsKey("analytics_screen_group")) {
        String analyticsScreenGroup = (String) arguments.get("analytics_screen_group");
        __result.putString("analytics_screen_group", analyticsScreenGroup);
      } else {
        __result.putString("analytics_screen_group", "");
      }
      if (arguments.containsKey("analytics_tab_group")) {
        String analyticsTabGroup = (String) arguments.get("analytics_tab_group");
        __result.putString("analytics_tab_group", analyticsTabGroup);
      } else {
        __result.putString("analytics_tab_group", null);
      }
      if (arguments.containsKey("analytics_filter_group")) {
        String analyticsFilterGroup = (String) arguments.get("analytics_filter_group");
        __result.putString("analytics_filter_group", analyticsFilterGroup);
      } else {
        __result.putString("analytics_filter_group", "");
      }
      if (arguments.containsKey("retain_carousel_state")) {
        boolean retainCarouselState = (Boolean) arguments.get("retain_carousel_state");
        __result.putBoolean("retain_carousel_state", retainCarouselState);
      } else {
        __result.putBoolean("retain_carousel_state", false);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_global_dynamic_timeline;
    }
  }

  /**
   * Builder for the content-group action. All its keys are camelCase strings, including
   * "retainCarouselState", which the timeline builders spell as "retain_carousel_state". All
   * values are optional, with null or false defaults.
   */
  public static class ActionGlobalContentGroup implements NavDirections {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionGlobalContentGroup() {
    }

    @NonNull
    public ActionGlobalContentGroup setJson(@Nullable String json) {
      this.arguments.put("json", json);
      return this;
    }

    @NonNull
    public ActionGlobalContentGroup setSourceScreen(@Nullable String sourceScreen) {
      this.arguments.put("sourceScreen", sourceScreen);
      return this;
    }

    @NonNull
    public ActionGlobalContentGroup setUrl(@Nullable String url) {
      this.arguments.put("url", url);
      return this;
    }

    @NonNull
    public ActionGlobalContentGroup setFeedId(@Nullable String feedId) {
      this.arguments.put("feedId", feedId);
      return this;
    }

    @NonNull
    public ActionGlobalContentGroup setFeedReference(@Nullable String feedReference) {
      this.arguments.put("feedReference", feedReference);
      return this;
    }

    @NonNull
    public ActionGlobalContentGroup setRetainCarouselState(boolean retainCarouselState) {
      this.arguments.put("retainCarouselState", retainCarouselState);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("json")) {
        String json = (String) arguments.get("json");
        __result.putString("json", json);
      } else {
        __result.putString("json", null);
      }
      if (arguments.containsKey("sourceScreen")) {
        String sourceScreen = (String) arguments.get("sourceScreen");
        __result.putString("sourceScreen", sourceScreen);
      } else {
        __result.putString("sourceScreen", null);
      }
      if (arguments.containsKey("url")) {
        String url = (String) arguments.get("url");
        __result.putString("url", url);
      } else {
        __result.putString("url", null);
      }
      if (arguments.containsKey("feedId")) {
        String feedId = (String) arguments.get("feedId");
        __result.putString("feedId", feedId);
      } else {
        __result.putString("feedId", null);
      }
      if (arguments.containsKey("feedReference")) {
        String feedReference = (String) arguments.get("feedReference");
        __result.putString("feedReference", feedReference);
      } else {
        __result.putString("feedReference", null);
      }
      if (arguments.containsKey("retainCarouselState")) {
        boolean retainCarouselState = (Boolean) arguments.get("retainCarouselState");
        __result.putBoolean("retainCarouselState", retainCarouselState);
      } else {
        __result.putBoolean("retainCarouselState", false);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_global_content_group;
    }
  }

  /**
   * Builder for the web-content action. It takes a required targetUri and source, and optional
   * title, font, three ints, a screen name and an unmanaged flag.
   */
  public static class ActionGlobalWebContent implements NavDirections {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionGlobalWebContent(@NonNull String targetUri, @NonNull String source) {
      if (targetUri == null) {
        throw new IllegalArgumentException("Argument \"targetUri\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("targetUri", targetUri);
      if (source == null) {
        throw new IllegalArgumentException("Argument \"source\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("source", source);
    }

    @NonNull
    public ActionGlobalWebContent setTitle(@Nullable String title) {
      this.arguments.put("title", title);
      return this;
    }

    @NonNull
    public ActionGlobalWebContent setToolbarFont(@Nullable String toolbarFont) {
      this.arguments.put("toolbarFont", toolbarFont);
      return this;
    }

    /**
     * The int is boxed to Integer in the map and unboxed with an (Integer) cast in getArguments. A
     * value explicitly set to 0 is therefore kept as 0 and not replaced by the default.
     */
    @NonNull
    public ActionGlobalWebContent setToolbarTintColour(int toolbarTintColour) {
      this.arguments.put("toolbarTintColour", toolbarTintColour);
      return this;
    }

    @NonNull
    public ActionGlobalWebContent setToolbarBackgroundColour(int toolbarBackgroundColour) {
      this.arguments.put("toolbarBackgroundColour", toolbarBackgroundColour);
      return this;
    }

    @NonNull
    public ActionGlobalWebContent setBackgroundColour(int backgroundColour) {
      this.arguments.put("backgroundColour", backgroundColour);
      return this;
    }

    @NonNull
    public ActionGlobalWebContent setAnalyticsScreenName(@Nullable String analyticsScreenName) {
      this.arguments.put("analyticsScreenName", analyticsScreenName);
      return this;
    }

    @NonNull
    public ActionGlobalWebContent setIsUnmanaged(boolean isUnmanaged) {
      this.arguments.put("is_unmanaged", isUnmanaged);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      // Keys are written in a fixed order, with source near the end even though it is required.
      // Bundle lookup is by key, so this order has no effect on the destination.
      Bundle __result = new Bundle();
      if (arguments.containsKey("targetUri")) {
        String targetUri = (String) arguments.get("targetUri");
        __result.putString("targetUri", targetUri);
      }
      if (arguments.containsKey("title")) {
        String title = (String) arguments.get("title");
        __result.putString("title", title);
      } else {
        __result.putString("title", null);
      }
      if (arguments.containsKey("toolbarFont")) {
        String toolbarFont = (String) arguments.get("toolbarFont");
        __result.putString("toolbarFont", toolbarFont);
      } else {
        __result.putString("toolbarFont", null);
      }
      if (arguments.containsKey("toolbarTintColour")) {
        int toolbarTintColour = (Integer) arguments.get("toolbarTintColour");
        __result.putInt("toolbarTintColour", toolbarTintColour);
      } else {
        // All three int keys share the fixed default 65793 when their setters are not called. For
        // example, calling only setBackgroundColour(0) yields 65793, 65793 and 0.
        __result.putInt("toolbarTintColour", 65793);
      }
      if (arguments.containsKey("toolbarBackgroundColour")) {
        int toolbarBackgroundColour = (Integer) arguments.get("toolbarBackgroundColour");
        __result.putInt("toolbarBackgroundColour", toolbarBackgroundColour);
      } else {
        __result.putInt("toolbarBackgroundColour", 65793);
      }
      if (arguments.containsKey("backgroundColour")) {
        int backgroundColour = (Integer) arguments.get("backgroundColour");
        __result.putInt("backgroundColour", backgroundColour);
      } else {
        __result.putInt("backgroundColour", 65793);
      }
      if (arguments.containsKey("analyticsScreenName")) {
        String analyticsScreenName = (String) arguments.get("analyticsScreenName");
        __result.putString("analyticsScreenName", analyticsScreenName);
      } else {
        __result.putString("analyticsScreenName", null);
      }
      // There is no else branch because the constructor always stores source. This copy therefore
      // always happens.
      if (arguments.containsKey("source")) {
        String source = (String) arguments.get("source");
        __result.putString("source", source);
      }
      if (arguments.containsKey("is_unmanaged")) {
        boolean isUnmanaged = (Boolean) arguments.get("is_unmanaged");
        __result.putBoolean("is_unmanaged", isUnmanaged);
      } else {
        __result.putBoolean("is_unmanaged", false);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_global_web_content;
    }
  }

  /**
   * Builder for the timeline-set action. It takes a required set string and two onboarding flags
   * that default to false.
   */
  public static class ActionGlobalTimelineSet implements NavDirections {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionGlobalTimelineSet(@NonNull String set) {
      if (set == null) {
        throw new IllegalArgumentException("Argument \"set\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("set", set);
    }

    @NonNull
    public ActionGlobalTimelineSet setIsOnboarding(boolean isOnboarding) {
      this.arguments.put("isOnboarding", isOnboarding);
      return this;
    }

    @NonNull
    public ActionGlobalTimelineSet setIsLastOnboarding(boolean isLastOnboarding) {
      this.arguments.put("isLastOnboarding", isLastOnboarding);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("set")) {
        String set = (String) arguments.get("set");
        __result.putString("set", set);
      }
      if (arguments.containsKey("isOnboarding")) {
        boolean isOnboarding = (Boolean) arguments.get("isOnboarding");
        __result.putBoolean("isOnboarding", isOnboarding);
      } else {
        __result.putBoolean("isOnboarding", false);
      }
      if (arguments.containsKey("isLastOnboarding")) {
        boolean isLastOnboarding = (Boolean) arguments.get("isLastOnboarding");
        __result.putBoolean("isLastOnboarding", isLastOnboarding);
      } else {
        __result.putBoolean("isLastOnboarding", false);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_global_timeline_set;
    }
  }

  /**
   * Builder for the audio-actions action. It has no setters, so its Bundle always holds exactly
   * the one payload key given to the factory.
   */
  public static class ActionGlobalAudioActions implements NavDirections {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionGlobalAudioActions(@NonNull String payload) {
      if (payload == null) {
        throw new IllegalArgumentException("Argument \"payload\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("payload", payload);
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // The condition is always true, because the constructor either stores the payload or throws
      // before the object exists.
      if (arguments.containsKey("payload")) {
        String payload = (String) arguments.get("payload");
        __result.putString("payload", payload);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_global_audio_actions;
    }
  }

  /**
   * Builder for the voucher action. An optional code defaults to null when setCode is not called.
   */
  public static class ActionGlobalRedeemVoucher implements NavDirections {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionGlobalRedeemVoucher() {
    }

    @NonNull
    public ActionGlobalRedeemVoucher setCode(@Nullable String code) {
      this.arguments.put("code", code);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("code")) {
        String code = (String) arguments.get("code");
        __result.putString("code", code);
      } else {
        __result.putString("code", null);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_global_redeem_voucher;
    }
  }

  /**
   * Builder for the onboarding action. Its single optional flag, slideIn, is written as false
   * unless the setter stores a value.
   */
  public static class ActionGlobalOnboarding implements NavDirections {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionGlobalOnboarding() {
    }

    @NonNull
    public ActionGlobalOnboarding setSlideIn(boolean slideIn) {
      this.arguments.put("slideIn", slideIn);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // As in every builder, a stored boolean always wins over the default. That includes an
      // explicit false, which produces the same Bundle as never calling the setter.
      if (arguments.containsKey("slideIn")) {
        boolean slideIn = (Boolean) arguments.get("slideIn");
        __result.putBoolean("slideIn", slideIn);
      } else {
        __result.putBoolean("slideIn", false);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_global_onboarding;
    }
  }
}
