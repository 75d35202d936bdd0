/*
 * Converts the reader's six navigation arguments between a Bundle and typed getters: five nullable
 * strings and the retainCarouselState flag, which defaults to false. fromBundle fills the private
 * map with every key. The Builder collects only the values set on it, and build copies them.
 * toBundle writes all six keys back with the same defaults, so toBundle followed by fromBundle
 * returns the same values.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavArgs;

import java.util.HashMap;

/**
 * Navigation arguments of the story reader (content_group_fragment): the story, feed or URL to
 * open. Every argument is optional.
 */
public class ContentGroupFragmentArgs implements NavArgs {
  /**
   * Maps each Bundle key to its value; the flag is stored boxed as a Boolean, which
   * getRetainCarouselState unboxes.
   */
  private final HashMap arguments = new HashMap();

  private ContentGroupFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private ContentGroupFragmentArgs(HashMap argumentsMap) {
    // putAll copies the Builder's entries, so a Builder reused after build does not change the
    // earlier result.
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static ContentGroupFragmentArgs fromBundle(@NonNull Bundle bundle) {
    ContentGroupFragmentArgs __result = new ContentGroupFragmentArgs();
    // Sets the class loader before reading, as Bundle expects before it unparcels values; every
    // value read here is a string or a boolean.
    bundle.setClassLoader(ContentGroupFragmentArgs.class.getClassLoader());
    // Each string key ends up in the map as its value or as null, whether the Bundle lacked the
    // key or held it with a null value.
    if (bundle.containsKey("json")) {
      String json;
      json = bundle.getString("json");
      __result.arguments.put("json", json);
    } else {
      __result.arguments.put("json", null);
    }
    if (bundle.containsKey("sourceScreen")) {
      String sourceScreen;
      sourceScreen = bundle.getString("sourceScreen");
      __result.arguments.put("sourceScreen", sourceScreen);
    } else {
      __result.arguments.put("sourceScreen", null);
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
    if (bundle.containsKey("feedReference")) {
      String feedReference;
      feedReference = bundle.getString("feedReference");
      __result.arguments.put("feedReference", feedReference);
    } else {
      __result.arguments.put("feedReference", null);
    }
    // Checked with containsKey so that an absent flag is stored as an explicit false, keeping the
    // key present for the unboxing getter.
    if (bundle.containsKey("retainCarouselState")) {
      boolean retainCarouselState;
      retainCarouselState = bundle.getBoolean("retainCarouselState");
      __result.arguments.put("retainCarouselState", retainCarouselState);
    } else {
      __result.arguments.put("retainCarouselState", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getJson() {
    return (String) arguments.get("json");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getSourceScreen() {
    return (String) arguments.get("sourceScreen");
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
  public String getFeedReference() {
    return (String) arguments.get("feedReference");
  }

  /**
   * Returns the stored Boolean unboxed; for Args from fromBundle the key is always present,
   * holding false when the Bundle had none.
   */
  @SuppressWarnings("unchecked")
  public boolean getRetainCarouselState() {
    return (Boolean) arguments.get("retainCarouselState");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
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

  /**
   * Collects only the values set on it; each setter returns this for chaining and replaces any
   * earlier value for its key.
   */
  public static final class Builder {
    private final HashMap arguments = new HashMap();

    public Builder() {
    }

    @NonNull
    public ContentGroupFragmentArgs build() {
      return new ContentGroupFragmentArgs(arguments);
    }

    @NonNull
    public Builder setJson(@Nullable String json) {
      this.arguments.put("json", json);
      return this;
    }

    @NonNull
    public Builder setSourceScreen(@Nullable String sourceScreen) {
      this.arguments.put("sourceScreen", sourceScreen);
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
    public Builder setFeedReference(@Nullable String feedReference) {
      this.arguments.put("feedReference", feedReference);
      return this;
    }

    @NonNull
    public Builder setRetainCarouselState(boolean retainCarouselState) {
      this.arguments.put("retainCarouselState", retainCarouselState);
      return this;
    }
  }
}
