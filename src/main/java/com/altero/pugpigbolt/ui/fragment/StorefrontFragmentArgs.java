/*
 * Typed navigation arguments for StorefrontFragment, stored as a map under the keys "group",
 * "filter", "filter_name" and "params". fromBundle and fromSavedStateHandle read those keys. Both
 * require group to be present and non-null and params to be non-null, and both store null for a
 * missing filter or filter_name and "{}" for missing params. toBundle and toSavedStateHandle write
 * the keys back with the same defaults. New instances are assembled with Builder, starting either
 * from a required group or from a copy of an existing instance.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.io.Serializable;
import java.util.HashMap;

public class StorefrontFragmentArgs implements NavArgs {
  /**
   * A raw map whose values are typed per key only by the getters' unchecked casts.
   */
  private final HashMap arguments = new HashMap();

  /**
   * The constructors are private, so instances come only from fromBundle, fromSavedStateHandle and
   * Builder.build.
   */
  private StorefrontFragmentArgs() {
  }

  /**
   * Copies the entries, so later changes to the Builder's map do not alter an instance that was
   * already built.
   */
  private StorefrontFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static StorefrontFragmentArgs fromBundle(@NonNull Bundle bundle) {
    StorefrontFragmentArgs __result = new StorefrontFragmentArgs();
    // Sets the class loader so the nested filter Bundle can be read back from a parcelled bundle.
    bundle.setClassLoader(StorefrontFragmentArgs.class.getClassLoader());
    // group is mandatory: a missing key and a null value both throw IllegalArgumentException.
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
    if (bundle.containsKey("filter")) {
      Bundle filter;
      // Bundle implements Parcelable, so this test passes and the stored value is cast directly.
      if (Parcelable.class.isAssignableFrom(Bundle.class) || Serializable.class.isAssignableFrom(Bundle.class)) {
        filter = (Bundle) bundle.get("filter");
      } else {
        throw new UnsupportedOperationException(Bundle.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
      __result.arguments.put("filter", filter);
    } else {
      // A missing filter is stored as an explicit null, so the key is present when toBundle later
      // writes it.
      __result.arguments.put("filter", null);
    }
    if (bundle.containsKey("filter_name")) {
      String filterName;
      filterName = bundle.getString("filter_name");
      __result.arguments.put("filter_name", filterName);
    } else {
      __result.arguments.put("filter_name", null);
    }
    // params may be absent, in which case it becomes "{}", an empty JSON object. A key that is
    // present but holds null throws instead.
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
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static StorefrontFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    StorefrontFragmentArgs __result = new StorefrontFragmentArgs();
    // Applies the same rules and defaults as fromBundle, read from a SavedStateHandle without the
    // class-loader and type checks.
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
      Bundle filter;
      filter = savedStateHandle.get("filter");
      __result.arguments.put("filter", filter);
    } else {
      __result.arguments.put("filter", null);
    }
    if (savedStateHandle.contains("filter_name")) {
      String filterName;
      filterName = savedStateHandle.get("filter_name");
      __result.arguments.put("filter_name", filterName);
    } else {
      __result.arguments.put("filter_name", null);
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
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getGroup() {
    return (String) arguments.get("group");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public Bundle getFilter() {
    return (Bundle) arguments.get("filter");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getFilterName() {
    return (String) arguments.get("filter_name");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getParams() {
    return (String) arguments.get("params");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // group is written only when present; instances from fromBundle, fromSavedStateHandle and
    // either Builder constructor always have it.
    if (arguments.containsKey("group")) {
      String group = (String) arguments.get("group");
      __result.putString("group", group);
    }
    if (arguments.containsKey("filter")) {
      Bundle filter = (Bundle) arguments.get("filter");
      // A null filter also takes this branch, because casting null succeeds, so the key is written
      // with a null value.
      if (Parcelable.class.isAssignableFrom(Bundle.class) || filter == null) {
        __result.putParcelable("filter", (Parcelable) Parcelable.class.cast(filter));
      } else if (Serializable.class.isAssignableFrom(Bundle.class)) {
        __result.putSerializable("filter", (Serializable) Serializable.class.cast(filter));
      } else {
        throw new UnsupportedOperationException(Bundle.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    } else {
      // Reached for Builder-made instances where setFilter was never called; the key is still
      // written, holding null.
      __result.putSerializable("filter", null);
    }
    if (arguments.containsKey("filter_name")) {
      String filterName = (String) arguments.get("filter_name");
      __result.putString("filter_name", filterName);
    } else {
      __result.putString("filter_name", null);
    }
    if (arguments.containsKey("params")) {
      String params = (String) arguments.get("params");
      __result.putString("params", params);
    } else {
      __result.putString("params", "{}");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    // Mirrors toBundle, writing each key into a new SavedStateHandle with the same defaults.
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("group")) {
      String group = (String) arguments.get("group");
      __result.set("group", group);
    }
    if (arguments.containsKey("filter")) {
      Bundle filter = (Bundle) arguments.get("filter");
      if (Parcelable.class.isAssignableFrom(Bundle.class) || filter == null) {
        __result.set("filter", (Parcelable) Parcelable.class.cast(filter));
      } else if (Serializable.class.isAssignableFrom(Bundle.class)) {
        __result.set("filter", (Serializable) Serializable.class.cast(filter));
      } else {
        throw new UnsupportedOperationException(Bundle.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    } else {
      __result.set("filter", null);
    }
    if (arguments.containsKey("filter_name")) {
      String filterName = (String) arguments.get("filter_name");
      __result.set("filter_name", filterName);
    } else {
      __result.set("filter_name", null);
    }
    if (arguments.containsKey("params")) {
      String params = (String) arguments.get("params");
      __result.set("params", params);
    } else {
      __result.set("params", "{}");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    StorefrontFragmentArgs that = (StorefrontFragmentArgs) object;
    // Each key must match both in whether it is present and in its value. A missing key and a key
    // stored as null count as different.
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
    if (arguments.containsKey("filter_name") != that.arguments.containsKey("filter_name")) {
      return false;
    }
    if (getFilterName() != null ? !getFilterName().equals(that.getFilterName()) : that.getFilterName() != null) {
      return false;
    }
    if (arguments.containsKey("params") != that.arguments.containsKey("params")) {
      return false;
    }
    if (getParams() != null ? !getParams().equals(that.getParams()) : that.getParams() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Combines the four values with multiplier 31, with null counting as 0. Key presence is not
    // hashed, which still gives equal instances equal hashes.
    int result = 1;
    result = 31 * result + (getGroup() != null ? getGroup().hashCode() : 0);
    result = 31 * result + (getFilter() != null ? getFilter().hashCode() : 0);
    result = 31 * result + (getFilterName() != null ? getFilterName().hashCode() : 0);
    result = 31 * result + (getParams() != null ? getParams().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "StorefrontFragmentArgs{"
        + "group=" + getGroup()
        + ", filter=" + getFilter()
        + ", filterName=" + getFilterName()
        + ", params=" + getParams()
        + "}";
  }

  public static final class Builder {
    /**
     * The builder's own working map. build copies it, so the builder can be reused after building.
     */
    private final HashMap arguments = new HashMap();

    /**
     * Starts from every entry of an existing instance, including any explicit nulls.
     */
    public Builder(StorefrontFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    public Builder(@NonNull String group) {
      // Checked at runtime because callers can pass null despite the annotation.
      if (group == null) {
        throw new IllegalArgumentException("Argument \"group\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("group", group);
    }

    @NonNull
    public StorefrontFragmentArgs build() {
      StorefrontFragmentArgs result = new StorefrontFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setGroup(@NonNull String group) {
      if (group == null) {
        throw new IllegalArgumentException("Argument \"group\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("group", group);
      return this;
    }

    @NonNull
    public Builder setFilter(@Nullable Bundle filter) {
      this.arguments.put("filter", filter);
      return this;
    }

    @NonNull
    public Builder setFilterName(@Nullable String filterName) {
      this.arguments.put("filter_name", filterName);
      return this;
    }

    @NonNull
    public Builder setParams(@NonNull String params) {
      if (params == null) {
        throw new IllegalArgumentException("Argument \"params\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("params", params);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getGroup() {
      return (String) arguments.get("group");
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public Bundle getFilter() {
      return (Bundle) arguments.get("filter");
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getFilterName() {
      return (String) arguments.get("filter_name");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getParams() {
      return (String) arguments.get("params");
    }
  }
}
