/*
 * Holds the web view fragment's navigation arguments in one map and converts them to and from a
 * Bundle or a SavedStateHandle. Name, url and the scroll flag are required: reading them from
 * either source throws IllegalArgumentException when they are absent, or, for the two strings,
 * when they are null. The root and unmanaged flags default to false. The Builder starts from the
 * three required values or from an existing instance, and build copies its map, so later setter
 * calls leave instances already built unchanged. equals, hashCode and toString all read through
 * the getters.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

/**
 * No method changes the map after construction, and both constructors are private, so instances
 * come only from fromBundle, fromSavedStateHandle or Builder.build.
 */
public class WebViewFragmentArgs implements NavArgs {
  /**
   * Values are stored boxed; the boolean getters unbox them. Every Builder, fromBundle and
   * fromSavedStateHandle put all three flags.
   */
  private final HashMap arguments = new HashMap();

  /**
   * Used by the two factory methods, which fill the map themselves key by key.
   */
  private WebViewFragmentArgs() {
  }

  /**
   * Copies the builder's entries into this instance's own map, so later builder changes do not
   * reach it.
   */
  private WebViewFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  public static WebViewFragmentArgs fromBundle(Bundle bundle) {
    WebViewFragmentArgs __result = new WebViewFragmentArgs();
    // Sets the class loader before any read, so the bundle unparcels its contents with this
    // class's loader.
    bundle.setClassLoader(WebViewFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("name")) {
      String name;
      name = bundle.getString("name");
      // A key that is present with a null value is rejected just like a missing one, with a
      // different message.
      if (name == null) {
        throw new IllegalArgumentException("Argument \"name\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("name", name);
    } else {
      throw new IllegalArgumentException("Required argument \"name\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("url")) {
      String url;
      url = bundle.getString("url");
      if (url == null) {
        throw new IllegalArgumentException("Argument \"url\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("url", url);
    } else {
      throw new IllegalArgumentException("Required argument \"url\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("isScrollable")) {
      boolean isScrollable;
      // The key is known to exist here; getBoolean's false default would apply only if the stored
      // value were not a boolean.
      isScrollable = bundle.getBoolean("isScrollable");
      __result.arguments.put("isScrollable", isScrollable);
    } else {
      throw new IllegalArgumentException("Required argument \"isScrollable\" is missing and does not have an android:defaultValue");
    }
    // Optional flag: when absent it is stored as false, so callers that never set it still parse.
    if (bundle.containsKey("is_root")) {
      boolean isRoot;
      isRoot = bundle.getBoolean("is_root");
      __result.arguments.put("is_root", isRoot);
    } else {
      __result.arguments.put("is_root", false);
    }
    if (bundle.containsKey("is_unmanaged")) {
      boolean isUnmanaged;
      isUnmanaged = bundle.getBoolean("is_unmanaged");
      __result.arguments.put("is_unmanaged", isUnmanaged);
    } else {
      __result.arguments.put("is_unmanaged", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public static WebViewFragmentArgs fromSavedStateHandle(SavedStateHandle savedStateHandle) {
    WebViewFragmentArgs __result = new WebViewFragmentArgs();
    // Follows the same rules and order as fromBundle, reading from a SavedStateHandle instead.
    if (savedStateHandle.contains("name")) {
      String name;
      name = savedStateHandle.get("name");
      if (name == null) {
        throw new IllegalArgumentException("Argument \"name\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("name", name);
    } else {
      throw new IllegalArgumentException("Required argument \"name\" is missing and does not have an android:defaultValue");
    }
    if (savedStateHandle.contains("url")) {
      String url;
      url = savedStateHandle.get("url");
      if (url == null) {
        throw new IllegalArgumentException("Argument \"url\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("url", url);
    } else {
      throw new IllegalArgumentException("Required argument \"url\" is missing and does not have an android:defaultValue");
    }
    if (savedStateHandle.contains("isScrollable")) {
      boolean isScrollable;
      // The assignment unboxes the stored value, so a present key holding null throws
      // NullPointerException here rather than IllegalArgumentException.
      isScrollable = savedStateHandle.get("isScrollable");
      __result.arguments.put("isScrollable", isScrollable);
    } else {
      throw new IllegalArgumentException("Required argument \"isScrollable\" is missing and does not have an android:defaultValue");
    }
    if (savedStateHandle.contains("is_root")) {
      boolean isRoot;
      isRoot = savedStateHandle.get("is_root");
      __result.arguments.put("is_root", isRoot);
    } else {
      __result.arguments.put("is_root", false);
    }
    if (savedStateHandle.contains("is_unmanaged")) {
      boolean isUnmanaged;
      isUnmanaged = savedStateHandle.get("is_unmanaged");
      __result.arguments.put("is_unmanaged", isUnmanaged);
    } else {
      __result.arguments.put("is_unmanaged", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public String getName() {
    return (String) arguments.get("name");
  }

  @SuppressWarnings("unchecked")
  public String getUrl() {
    return (String) arguments.get("url");
  }

  @SuppressWarnings("unchecked")
  public boolean getIsScrollable() {
    // Every construction path stores this key, so the unboxing cast always finds a value.
    return (boolean) arguments.get("isScrollable");
  }

  @SuppressWarnings("unchecked")
  public boolean getIsRoot() {
    return (boolean) arguments.get("is_root");
  }

  @SuppressWarnings("unchecked")
  public boolean getIsUnmanaged() {
    return (boolean) arguments.get("is_unmanaged");
  }

  @SuppressWarnings("unchecked")
  public Bundle toBundle() {
    // Always writes both optional flags, using false when they are absent, so fromBundle on the
    // result finds every key it reads.
    Bundle __result = new Bundle();
    if (arguments.containsKey("name")) {
      String name = (String) arguments.get("name");
      __result.putString("name", name);
    }
    if (arguments.containsKey("url")) {
      String url = (String) arguments.get("url");
      __result.putString("url", url);
    }
    if (arguments.containsKey("isScrollable")) {
      boolean isScrollable = (boolean) arguments.get("isScrollable");
      __result.putBoolean("isScrollable", isScrollable);
    }
    if (arguments.containsKey("is_root")) {
      boolean isRoot = (boolean) arguments.get("is_root");
      __result.putBoolean("is_root", isRoot);
    } else {
      __result.putBoolean("is_root", false);
    }
    if (arguments.containsKey("is_unmanaged")) {
      boolean isUnmanaged = (boolean) arguments.get("is_unmanaged");
      __result.putBoolean("is_unmanaged", isUnmanaged);
    } else {
      __result.putBoolean("is_unmanaged", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public SavedStateHandle toSavedStateHandle() {
    // Mirrors toBundle key for key, giving a handle that fromSavedStateHandle can read back.
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("name")) {
      String name = (String) arguments.get("name");
      __result.set("name", name);
    }
    if (arguments.containsKey("url")) {
      String url = (String) arguments.get("url");
      __result.set("url", url);
    }
    if (arguments.containsKey("isScrollable")) {
      boolean isScrollable = (boolean) arguments.get("isScrollable");
      __result.set("isScrollable", isScrollable);
    }
    if (arguments.containsKey("is_root")) {
      boolean isRoot = (boolean) arguments.get("is_root");
      __result.set("is_root", isRoot);
    } else {
      __result.set("is_root", false);
    }
    if (arguments.containsKey("is_unmanaged")) {
      boolean isUnmanaged = (boolean) arguments.get("is_unmanaged");
      __result.set("is_unmanaged", isUnmanaged);
    } else {
      __result.set("is_unmanaged", false);
    }
    return __result;
  }

  @Override
  @SuppressWarnings("unchecked")
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    // Uses getClass rather than instanceof, so an instance of a subclass never equals one of this
    // class.
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    WebViewFragmentArgs that = (WebViewFragmentArgs) object;
    // Each of the five arguments is compared first on key presence and then on value, in a fixed
    // order; the first mismatch returns false.
    if (arguments.containsKey("name") != that.arguments.containsKey("name")) {
      return false;
    }
    if (getName() != null ? !getName().equals(that.getName()) : that.getName() != null) {
      return false;
    }
    if (arguments.containsKey("url") != that.arguments.containsKey("url")) {
      return false;
    }
    if (getUrl() != null ? !getUrl().equals(that.getUrl()) : that.getUrl() != null) {
      return false;
    }
    if (arguments.containsKey("isScrollable") != that.arguments.containsKey("isScrollable")) {
      return false;
    }
    if (getIsScrollable() != that.getIsScrollable()) {
      return false;
    }
    if (arguments.containsKey("is_root") != that.arguments.containsKey("is_root")) {
      return false;
    }
    if (getIsRoot() != that.getIsRoot()) {
      return false;
    }
    if (arguments.containsKey("is_unmanaged") != that.arguments.containsKey("is_unmanaged")) {
      return false;
    }
    if (getIsUnmanaged() != that.getIsUnmanaged()) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Folds the five values with multiplier 31 in the same order as equals, counting booleans as 1
    // or 0 and null strings as 0. Because isUnmanaged is folded last, two argument sets that
    // differ only in that flag have hashes exactly 1 apart.
    int result = 1;
    result = 31 * result + (getName() != null ? getName().hashCode() : 0);
    result = 31 * result + (getUrl() != null ? getUrl().hashCode() : 0);
    result = 31 * result + (getIsScrollable() ? 1 : 0);
    result = 31 * result + (getIsRoot() ? 1 : 0);
    result = 31 * result + (getIsUnmanaged() ? 1 : 0);
    return result;
  }

  @Override
  public String toString() {
    // Key names is_root and is_unmanaged appear here as isRoot and isUnmanaged.
    return "WebViewFragmentArgs{"
        + "name=" + getName()
        + ", url=" + getUrl()
        + ", isScrollable=" + getIsScrollable()
        + ", isRoot=" + getIsRoot()
        + ", isUnmanaged=" + getIsUnmanaged()
        + "}";
  }

  /**
   * Mutable staging map; each setter replaces the previous value for its key and returns the
   * builder for chaining.
   */
  public static final class Builder {
    private final HashMap arguments = new HashMap();

    /**
     * Copies the original's entries, so edits through the builder leave the original instance
     * unchanged.
     */
    public Builder(WebViewFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    /**
     * Stores the required values and sets both optional flags to false, so a built instance always
     * has all five keys. A null name throws before url is checked.
     */
    public Builder(String name, String url, boolean isScrollable) {
      if (name == null) {
        throw new IllegalArgumentException("Argument \"name\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("name", name);
      if (url == null) {
        throw new IllegalArgumentException("Argument \"url\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("url", url);
      this.arguments.put("isScrollable", isScrollable);
      this.arguments.put("is_root", false);
      this.arguments.put("is_unmanaged", false);
    }

    /**
     * Each call produces an independent instance, so one builder can build several variants in
     * turn.
     */
    public WebViewFragmentArgs build() {
      WebViewFragmentArgs result = new WebViewFragmentArgs(arguments);
      return result;
    }

    /**
     * Rejects null the same way as the constructor, keeping name non-null in every built instance.
     */
    public Builder setName(String name) {
      if (name == null) {
        throw new IllegalArgumentException("Argument \"name\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("name", name);
      return this;
    }

    /**
     * Same null rule as setName, applied to url.
     */
    public Builder setUrl(String url) {
      if (url == null) {
        throw new IllegalArgumentException("Argument \"url\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("url", url);
      return this;
    }

    public Builder setIsScrollable(boolean isScrollable) {
      this.arguments.put("isScrollable", isScrollable);
      return this;
    }

    /**
     * Primitive flags need no null check; the value is stored boxed, like the others.
     */
    public Builder setIsRoot(boolean isRoot) {
      this.arguments.put("is_root", isRoot);
      return this;
    }

    public Builder setIsUnmanaged(boolean isUnmanaged) {
      this.arguments.put("is_unmanaged", isUnmanaged);
      return this;
    }

    /**
     * Reads the builder's current staging values, including every setter called so far.
     */
    @SuppressWarnings("unchecked")
    public String getName() {
      return (String) arguments.get("name");
    }

    @SuppressWarnings("unchecked")
    public String getUrl() {
      return (String) arguments.get("url");
    }

    @SuppressWarnings("unchecked")
    public boolean getIsScrollable() {
      return (boolean) arguments.get("isScrollable");
    }

    @SuppressWarnings("unchecked")
    public boolean getIsRoot() {
      return (boolean) arguments.get("is_root");
    }

    @SuppressWarnings("unchecked")
    public boolean getIsUnmanaged() {
      return (boolean) arguments.get("is_unmanaged");
    }
  }
}
