/*
 * Holds the arguments for a storefront group screen in one string-keyed map, filled from a Bundle,
 * from a SavedStateHandle or by the Builder, and written back out by toBundle or
 * toSavedStateHandle. Every path that builds an instance requires a non-null "group" and stores
 * "is_root", which defaults to false. The factory methods also store "filter", which may be null,
 * and "params", which defaults to "{}". Getters cast the stored map values, and equals and
 * hashCode are based on those values plus which keys are present.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class StorefrontGroupFragmentArgs implements NavArgs {
  /**
   * Keys are the argument names and values are Strings or Booleans, so every getter casts; a key
   * can be absent, which is not the same as being present with a null value.
   */
  private final HashMap arguments = new HashMap();

  private StorefrontGroupFragmentArgs() {
  }

  /**
   * Copies the entries, so later changes to the Builder's map do not reach an instance that has
   * already been built.
   */
  private StorefrontGroupFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static StorefrontGroupFragmentArgs fromBundle(@NonNull Bundle bundle) {
    StorefrontGroupFragmentArgs __result = new StorefrontGroupFragmentArgs();
    // Sets the loader the Bundle uses when it unparcels its values, before any of them are read.
    bundle.setClassLoader(StorefrontGroupFragmentArgs.class.getClassLoader());
    // A missing or null "group" throws IllegalArgumentException, so fromBundle never returns an
    // instance without a group.
    if (bundle.containsKey("group")) {
      String group;
      group = bundle.getString("group");
      if (group == null) {
        throw new IllegalArgumentException("Argument \"group\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("group", group);
    } else {
      throw new IllegalArgumentException("Required argument \"group\" is missing and does not have an android:defaultValue");
    }
    // Both an absent "filter" and one present with a null value end up stored as null under the
    // key, so the key is always present after this method.
    if (bundle.containsKey("filter")) {
      String filter;
      filter = bundle.getString("filter");
      __result.arguments.put("filter", filter);
    } else {
      __result.arguments.put("filter", null);
    }
    // An absent "params" becomes "{}", but one present with a null value throws; for example, a
    // bundle holding only group "x" yields filter null, params "{}" and is_root false.
    if (bundle.containsKey("params")) {
      String params;
      params = bundle.getString("params");
      if (params == null) {
        throw new IllegalArgumentException("Argument \"params\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("params", params);
    } else {
      __result.arguments.put("params", "{}");
    }
    if (bundle.containsKey("is_root")) {
      boolean isRoot;
      // Bundle.getBoolean falls back to false if the stored value is not a boolean.
      isRoot = bundle.getBoolean("is_root");
      __result.arguments.put("is_root", isRoot);
    } else {
      __result.arguments.put("is_root", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static StorefrontGroupFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    StorefrontGroupFragmentArgs __result = new StorefrontGroupFragmentArgs();
    // Follows the same rules as fromBundle, but reads from the handle without setting a class
    // loader.
    if (savedStateHandle.contains("group")) {
      String group;
      group = savedStateHandle.get("group");
      if (group == null) {
        throw new IllegalArgumentException("Argument \"group\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("group", group);
    } else {
      throw new IllegalArgumentException("Required argument \"group\" is missing and does not have an android:defaultValue");
    }
    if (savedStateHandle.contains("filter")) {
      String filter;
      filter = savedStateHandle.get("filter");
      __result.arguments.put("filter", filter);
    } else {
      __result.arguments.put("filter", null);
    }
    if (savedStateHandle.contains("params")) {
      String params;
      params = savedStateHandle.get("params");
      if (params == null) {
        throw new IllegalArgumentException("Argument \"params\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("params", params);
    } else {
      __result.arguments.put("params", "{}");
    }
    if (savedStateHandle.contains("is_root")) {
      Boolean isRoot;
      isRoot = savedStateHandle.get("is_root");
      __result.arguments.put("is_root", isRoot.booleanValue());
    } else {
      __result.arguments.put("is_root", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getGroup() {
    return (String) arguments.get("group");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getFilter() {
    return (String) arguments.get("filter");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getParams() {
    return (String) arguments.get("params");
  }

  @SuppressWarnings("unchecked")
  public boolean getIsRoot() {
    // The cast unboxes the stored Boolean; every construction path shown puts "is_root" into the
    // map.
    return (boolean) arguments.get("is_root");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // "group" is written only when present, and every instance has it because both factories and
    // both Builder constructors set it.
    if (arguments.containsKey("group")) {
      String group = (String) arguments.get("group");
      __result.putString("group", group);
    }
    // The else branches write defaults for keys a Builder-made instance may lack; for example, new
    // Builder("g").build().toBundle() holds filter null, params "{}" and is_root false.
    if (arguments.containsKey("filter")) {
      String filter = (String) arguments.get("filter");
      __result.putString("filter", filter);
    } else {
      __result.putString("filter", null);
    }
    if (arguments.containsKey("params")) {
      String params = (String) arguments.get("params");
      __result.putString("params", params);
    } else {
      __result.putString("params", "{}");
    }
    if (arguments.containsKey("is_root")) {
      boolean isRoot = (boolean) arguments.get("is_root");
      __result.putBoolean("is_root", isRoot);
    } else {
      __result.putBoolean("is_root", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    // Writes the same keys and defaults as toBundle, but into a new SavedStateHandle.
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("group")) {
      String group = (String) arguments.get("group");
      __result.set("group", group);
    }
    if (arguments.containsKey("filter")) {
      String filter = (String) arguments.get("filter");
      __result.set("filter", filter);
    } else {
      __result.set("filter", null);
    }
    if (arguments.containsKey("params")) {
      String params = (String) arguments.get("params");
      __result.set("params", params);
    } else {
      __result.set("params", "{}");
    }
    if (arguments.containsKey("is_root")) {
      boolean isRoot = (boolean) arguments.get("is_root");
      __result.set("is_root", isRoot);
    } else {
      __result.set("is_root", false);
    }
    return __result;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    StorefrontGroupFragmentArgs that = (StorefrontGroupFragmentArgs) object;
    // Key presence is compared as well as values, so an instance built with Builder("g") and no
    // filter is not equal to one from fromBundle whose filter key holds null, even though both
    // getFilter calls return null.
    if (arguments.containsKey("group") != that.arguments.containsKey("group")) {
      return false;
    }
    if (getGroup() != null ? !getGroup().equals(that.getGroup()) : that.getGroup() != null) {
      return false;
    }
    if (arguments.containsKey("filter") != that.arguments.containsKey("filter")) {
      return false;
    }
    if (getFilter() != null ? !getFilter().equals(that.getFilter()) : that.getFilter() != null) {
      return false;
    }
    if (arguments.containsKey("params") != that.arguments.containsKey("params")) {
      return false;
    }
    if (getParams() != null ? !getParams().equals(that.getParams()) : that.getParams() != null) {
      return false;
    }
    if (arguments.containsKey("is_root") != that.arguments.containsKey("is_root")) {
      return false;
    }
    // Compares the unboxed booleans directly.
    if (getIsRoot() != that.getIsRoot()) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Uses a 31-multiplier hash over the getter values, with null adding 0 and is_root adding 1 or
    // 0. Objects that are equal have equal getter values, so they hash the same.
    int result = 1;
    result = 31 * result + (getGroup() != null ? getGroup().hashCode() : 0);
    result = 31 * result + (getFilter() != null ? getFilter().hashCode() : 0);
    result = 31 * result + (getParams() != null ? getParams().hashCode() : 0);
    result = 31 * result + (getIsRoot() ? 1 : 0);
    return result;
  }

  @Override
  public String toString() {
    return "StorefrontGroupFragmentArgs{"
        + "group=" + getGroup()
        + ", filter=" + getFilter()
        + ", params=" + getParams()
        + ", isRoot=" + getIsRoot()
        + "}";
  }

  /**
   * Builds instances in steps. Builder(String) stores only "group" and "is_root", and "filter" and
   * "params" stay absent until their setters run.
   */
  public static final class Builder {
    private final HashMap arguments = new HashMap();

    /**
     * Copies the original's map, so setters on this Builder leave the original unchanged.
     */
    public Builder(StorefrontGroupFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    public Builder(@NonNull String group) {
      // Rejects null at runtime, because the @NonNull annotation does not stop callers from
      // passing one.
      if (group == null) {
        throw new IllegalArgumentException("Argument \"group\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("group", group);
      // Seeds the same is_root default that the factory methods use when the key is absent.
      this.arguments.put("is_root", false);
    }

    @NonNull
    public StorefrontGroupFragmentArgs build() {
      // The private constructor copies the map, so the Builder can keep being changed and reused
      // after build.
      StorefrontGroupFragmentArgs result = new StorefrontGroupFragmentArgs(arguments);
      return result;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setGroup(@NonNull String group) {
      if (group == null) {
        throw new IllegalArgumentException("Argument \"group\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("group", group);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setFilter(@Nullable String filter) {
      // Null is accepted and stored under the key, which makes the key present for the presence
      // checks in equals.
      this.arguments.put("filter", filter);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setParams(@NonNull String params) {
      // Unlike filter, a null params value is rejected here, matching the rule in the factory
      // methods.
      if (params == null) {
        throw new IllegalArgumentException("Argument \"params\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("params", params);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setIsRoot(boolean isRoot) {
      this.arguments.put("is_root", isRoot);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getGroup() {
      // Reads the Builder's own map, so it reflects any setters called so far.
      return (String) arguments.get("group");
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getFilter() {
      return (String) arguments.get("filter");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getParams() {
      return (String) arguments.get("params");
    }

    @SuppressWarnings("unchecked")
    public boolean getIsRoot() {
      // "is_root" is always present in the Builder's map, because both constructors put or copy
      // it.
      return (boolean) arguments.get("is_root");
    }
  }
}
