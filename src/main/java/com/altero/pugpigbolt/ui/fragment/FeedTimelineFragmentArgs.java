/*
 * Converts the timeline's seven navigation arguments between a Bundle and typed getters, using
 * snake_case Bundle keys such as feed_id and story_anchor_id. Four strings are nullable, the
 * screen and filter analytics groups default to "", and retain_carousel_state defaults to false.
 * fromBundle and the Builder setters both reject a null for those two groups with
 * IllegalArgumentException. toBundle writes every key with the same defaults, so a Bundle made by
 * toBundle always passes fromBundle.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavArgs;

import java.util.HashMap;

/**
 * Navigation arguments of one feed's timeline (dynamic_timeline_fragment): a feed id or a dynamic
 * feed, with the analytics groups it is reported under (the screen and filter groups default to
 * "" because the view model takes them non-null).
 */
public class FeedTimelineFragmentArgs implements NavArgs {
  /**
   * Keyed by the snake_case Bundle names, not the getter names, so code that fills a Bundle by
   * hand must use feed_id, dynamic_feed and so on.
   */
  private final HashMap arguments = new HashMap();

  private FeedTimelineFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private FeedTimelineFragmentArgs(HashMap argumentsMap) {
    // Copies the Builder's entries, so the built Args are not changed by later calls on that
    // Builder.
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static FeedTimelineFragmentArgs fromBundle(@NonNull Bundle bundle) {
    FeedTimelineFragmentArgs __result = new FeedTimelineFragmentArgs();
    // Sets the class loader before the first read, as Bundle expects before unparcelling; every
    // value read here is a string or a boolean.
    bundle.setClassLoader(FeedTimelineFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("feed_id")) {
      String feedId;
      feedId = bundle.getString("feed_id");
      __result.arguments.put("feed_id", feedId);
    } else {
      __result.arguments.put("feed_id", null);
    }
    if (bundle.containsKey("story_anchor_id")) {
      String storyAnchorId;
      storyAnchorId = bundle.getString("story_anchor_id");
      __result.arguments.put("story_anchor_id", storyAnchorId);
    } else {
      __result.arguments.put("story_anchor_id", null);
    }
    if (bundle.containsKey("dynamic_feed")) {
      String dynamicFeed;
      dynamicFeed = bundle.getString("dynamic_feed");
      __result.arguments.put("dynamic_feed", dynamicFeed);
    } else {
      __result.arguments.put("dynamic_feed", null);
    }
    // Absent and null are handled differently here. A Bundle without analytics_screen_group yields
    // "", but one holding the key with a null value throws, so Args from fromBundle never carry a
    // null screen group.
    if (bundle.containsKey("analytics_screen_group")) {
      String analyticsScreenGroup;
      analyticsScreenGroup = bundle.getString("analytics_screen_group");
      if (analyticsScreenGroup == null) {
        throw new IllegalArgumentException("Argument \"analytics_screen_group\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("analytics_screen_group", analyticsScreenGroup);
    } else {
      __result.arguments.put("analytics_screen_group", "");
    }
    // Unlike the screen and filter groups, the tab group stays nullable, and a missing key gives
    // null.
    if (bundle.containsKey("analytics_tab_group")) {
      String analyticsTabGroup;
      analyticsTabGroup = bundle.getString("analytics_tab_group");
      __result.arguments.put("analytics_tab_group", analyticsTabGroup);
    } else {
      __result.arguments.put("analytics_tab_group", null);
    }
    // Same rule as analytics_screen_group: a missing key gives "", while a present key with a null
    // value throws IllegalArgumentException.
    if (bundle.containsKey("analytics_filter_group")) {
      String analyticsFilterGroup;
      analyticsFilterGroup = bundle.getString("analytics_filter_group");
      if (analyticsFilterGroup == null) {
        throw new IllegalArgumentException("Argument \"analytics_filter_group\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("analytics_filter_group", analyticsFilterGroup);
    } else {
      __result.arguments.put("analytics_filter_group", "");
    }
    // An absent flag is stored as an explicit false, so the unboxing in getRetainCarouselState
    // finds a value.
    if (bundle.containsKey("retain_carousel_state")) {
      boolean retainCarouselState;
      retainCarouselState = bundle.getBoolean("retain_carousel_state");
      __result.arguments.put("retain_carousel_state", retainCarouselState);
    } else {
      __result.arguments.put("retain_carousel_state", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getFeedId() {
    return (String) arguments.get("feed_id");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getStoryAnchorId() {
    return (String) arguments.get("story_anchor_id");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getDynamicFeed() {
    return (String) arguments.get("dynamic_feed");
  }

  /**
   * The non-null promise holds whenever the value came from fromBundle or from
   * setAnalyticsScreenGroup, since both reject null.
   */
  @SuppressWarnings("unchecked")
  @NonNull
  public String getAnalyticsScreenGroup() {
    return (String) arguments.get("analytics_screen_group");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getAnalyticsTabGroup() {
    return (String) arguments.get("analytics_tab_group");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getAnalyticsFilterGroup() {
    return (String) arguments.get("analytics_filter_group");
  }

  @SuppressWarnings("unchecked")
  public boolean getRetainCarouselState() {
    // Unboxes the stored Boolean; fromBundle always stores one, using false when the Bundle had no
    // retain_carousel_state.
    return (Boolean) arguments.get("retain_carousel_state");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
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

  /**
   * Holds only the values set on it; build copies them and may be called again after further
   * setters.
   */
  public static final class Builder {
    private final HashMap arguments = new HashMap();

    public Builder() {
    }

    @NonNull
    public FeedTimelineFragmentArgs build() {
      return new FeedTimelineFragmentArgs(arguments);
    }

    @NonNull
    public Builder setFeedId(@Nullable String feedId) {
      this.arguments.put("feed_id", feedId);
      return this;
    }

    @NonNull
    public Builder setStoryAnchorId(@Nullable String storyAnchorId) {
      this.arguments.put("story_anchor_id", storyAnchorId);
      return this;
    }

    @NonNull
    public Builder setDynamicFeed(@Nullable String dynamicFeed) {
      this.arguments.put("dynamic_feed", dynamicFeed);
      return this;
    }

    @NonNull
    public Builder setAnalyticsScreenGroup(@NonNull String analyticsScreenGroup) {
      // Fails at the call rather than later when the Args are read, matching the check fromBundle
      // makes on a Bundle value.
      if (analyticsScreenGroup == null) {
        throw new IllegalArgumentException("Argument \"analytics_screen_group\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("analytics_screen_group", analyticsScreenGroup);
      return this;
    }

    @NonNull
    public Builder setAnalyticsTabGroup(@Nullable String analyticsTabGroup) {
      this.arguments.put("analytics_tab_group", analyticsTabGroup);
      return this;
    }

    @NonNull
    public Builder setAnalyticsFilterGroup(@NonNull String analyticsFilterGroup) {
      // Same early null check as setAnalyticsScreenGroup, applied to the filter group.
      if (analyticsFilterGroup == null) {
        throw new IllegalArgumentException("Argument \"analytics_filter_group\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("analytics_filter_group", analyticsFilterGroup);
      return this;
    }

    @NonNull
    public Builder setRetainCarouselState(boolean retainCarouselState) {
      this.arguments.put("retain_carousel_state", retainCarouselState);
      return this;
    }
  }
}
