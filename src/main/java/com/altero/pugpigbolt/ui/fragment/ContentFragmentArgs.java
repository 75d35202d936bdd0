/*
 * Carries the reader page's four optional string arguments between a Bundle and typed getters.
 * fromBundle reads a Bundle into the private map. The Builder fills a map of its own, and build
 * copies that map. toBundle writes the map back out under the same keys, so a round trip through
 * toBundle and then fromBundle gives back the same values.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavArgs;

import java.util.HashMap;

/**
 * Arguments of one reader page (content_fragment): a story of a feed, or an external URL.
 */
public class ContentFragmentArgs implements NavArgs {
  /**
   * Holds each argument under its Bundle key. After fromBundle all four keys are present, with
   * null for any the Bundle lacked, so the getters cannot tell a missing argument from a null one.
   */
  private final HashMap arguments = new HashMap();

  private ContentFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private ContentFragmentArgs(HashMap argumentsMap) {
    // Copies the Builder's map rather than sharing it, so later setter calls on the same Builder
    // do not change Args that were already built.
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static ContentFragmentArgs fromBundle(@NonNull Bundle bundle) {
    ContentFragmentArgs __result = new ContentFragmentArgs();
    // Sets the class loader before any value is read, as Bundle expects before it unparcels
    // values; every value read here is a String.
    bundle.setClassLoader(ContentFragmentArgs.class.getClassLoader());
    // A key present with a null value and an absent key both end up as null. For example, a Bundle
    // holding only url leaves storyJson, feedId and sourceScreen null.
    if (bundle.containsKey("storyJson")) {
      String storyJson;
      storyJson = bundle.getString("storyJson");
      __result.arguments.put("storyJson", storyJson);
    } else {
      __result.arguments.put("storyJson", null);
    }
    if (bundle.containsKey("url")) {
      String url;
      url = bundle.getString("url");
      __result.arguments.put("url", url);
    } else {
      __result.arguments.put("url", null);
    }
    if (bundle.containsKey("feedId")) {
      String feedId;
      feedId = bundle.getString("feedId");
      __result.arguments.put("feedId", feedId);
    } else {
      __result.arguments.put("feedId", null);
    }
    if (bundle.containsKey("sourceScreen")) {
      String sourceScreen;
      sourceScreen = bundle.getString("sourceScreen");
      __result.arguments.put("sourceScreen", sourceScreen);
    } else {
      __result.arguments.put("sourceScreen", null);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getStoryJson() {
    return (String) arguments.get("storyJson");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getUrl() {
    return (String) arguments.get("url");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getFeedId() {
    return (String) arguments.get("feedId");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getSourceScreen() {
    return (String) arguments.get("sourceScreen");
  }

  /**
   * Writes every key, using null for any key a Builder never set, so the Bundle always holds all
   * four keys for fromBundle.
   */
  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("storyJson")) {
      String storyJson = (String) arguments.get("storyJson");
      __result.putString("storyJson", storyJson);
    } else {
      __result.putString("storyJson", null);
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
    if (arguments.containsKey("sourceScreen")) {
      String sourceScreen = (String) arguments.get("sourceScreen");
      __result.putString("sourceScreen", sourceScreen);
    } else {
      __result.putString("sourceScreen", null);
    }
    return __result;
  }

  /**
   * Starts empty; each setter returns the same Builder for chaining, and build may be called more
   * than once.
   */
  public static final class Builder {
    private final HashMap arguments = new HashMap();

    public Builder() {
    }

    @NonNull
    public ContentFragmentArgs build() {
      return new ContentFragmentArgs(arguments);
    }

    @NonNull
    public Builder setStoryJson(@Nullable String storyJson) {
      this.arguments.put("storyJson", storyJson);
      return this;
    }

    @NonNull
    public Builder setUrl(@Nullable String url) {
      this.arguments.put("url", url);
      return this;
    }

    @NonNull
    public Builder setFeedId(@Nullable String feedId) {
      this.arguments.put("feedId", feedId);
      return this;
    }

    @NonNull
    public Builder setSourceScreen(@Nullable String sourceScreen) {
      this.arguments.put("sourceScreen", sourceScreen);
      return this;
    }
  }
}
