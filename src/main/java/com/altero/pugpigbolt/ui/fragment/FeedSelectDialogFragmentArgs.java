/*
 * Holds the feed selection screen's navigation arguments in one map keyed by argument name: a
 * required "set" string and two boolean flags, "isOnboarding" and "isLastOnboarding", that default
 * to false. fromBundle and fromSavedStateHandle read and check the arguments, and toBundle and
 * toSavedStateHandle write them back under the same keys, so a round trip gives an equal instance.
 * Builder either starts from a set string or copies an existing instance, then build() returns a
 * new instance. equals and hashCode compare the three values.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class FeedSelectDialogFragmentArgs implements NavArgs {
  /**
   * Raw map of boxed values (String for "set", Boolean for the flags), so each getter casts what
   * it reads.
   */
  private final HashMap arguments = new HashMap();

  /**
   * Left empty on purpose; the static factories fill the map themselves.
   */
  private FeedSelectDialogFragmentArgs() {
  }

  private FeedSelectDialogFragmentArgs(HashMap argumentsMap) {
    // Copies the entries, so a Builder changed after build() does not alter instances it already
    // built.
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static FeedSelectDialogFragmentArgs fromBundle(@NonNull Bundle bundle) {
    FeedSelectDialogFragmentArgs __result = new FeedSelectDialogFragmentArgs();
    // Lets the bundle unparcel its stored values with this class's loader before any key is read.
    bundle.setClassLoader(FeedSelectDialogFragmentArgs.class.getClassLoader());
    // A missing key and a null value both throw, so an instance that is returned always holds a
    // non-null set.
    if (bundle.containsKey("set")) {
      String set;
      set = bundle.getString("set");
      if (set == null) {
        throw new IllegalArgumentException("Argument \"set\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("set", set);
    } else {
      throw new IllegalArgumentException("Required argument \"set\" is missing and does not have an android:defaultValue");
    }
    // A missing flag becomes false. If the key exists but holds no boolean, getBoolean also yields
    // false.
    if (bundle.containsKey("isOnboarding")) {
      boolean isOnboarding;
      isOnboarding = bundle.getBoolean("isOnboarding");
      __result.arguments.put("isOnboarding", isOnboarding);
    } else {
      __result.arguments.put("isOnboarding", false);
    }
    if (bundle.containsKey("isLastOnboarding")) {
      boolean isLastOnboarding;
      isLastOnboarding = bundle.getBoolean("isLastOnboarding");
      __result.arguments.put("isLastOnboarding", isLastOnboarding);
    } else {
      __result.arguments.put("isLastOnboarding", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static FeedSelectDialogFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    FeedSelectDialogFragmentArgs __result = new FeedSelectDialogFragmentArgs();
    // Same rules as fromBundle, read from a SavedStateHandle instead, with no class loader step.
    if (savedStateHandle.contains("set")) {
      String set;
      set = savedStateHandle.get("set");
      if (set == null) {
        throw new IllegalArgumentException("Argument \"set\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("set", set);
    } else {
      throw new IllegalArgumentException("Required argument \"set\" is missing and does not have an android:defaultValue");
    }
    if (savedStateHandle.contains("isOnboarding")) {
      boolean isOnboarding;
      // Unboxing here throws NullPointerException if the handle maps the key to null, unlike the
      // absent-key case, which falls back to false.
      isOnboarding = savedStateHandle.get("isOnboarding");
      __result.arguments.put("isOnboarding", isOnboarding);
    } else {
      __result.arguments.put("isOnboarding", false);
    }
    if (savedStateHandle.contains("isLastOnboarding")) {
      boolean isLastOnboarding;
      isLastOnboarding = savedStateHandle.get("isLastOnboarding");
      __result.arguments.put("isLastOnboarding", isLastOnboarding);
    } else {
      __result.arguments.put("isLastOnboarding", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getSet() {
    // Non-null for instances made by the factories or the string Builder, since both reject a null
    // set.
    return (String) arguments.get("set");
  }

  @SuppressWarnings("unchecked")
  public boolean getIsOnboarding() {
    // Unboxes the stored Boolean. Every Builder, fromBundle and fromSavedStateHandle put both
    // flags.
    return (boolean) arguments.get("isOnboarding");
  }

  @SuppressWarnings("unchecked")
  public boolean getIsLastOnboarding() {
    return (boolean) arguments.get("isLastOnboarding");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // "set" is written only when present. The flags are always written, with false filling in a
    // missing one.
    if (arguments.containsKey("set")) {
      String set = (String) arguments.get("set");
      __result.putString("set", set);
    }
    if (arguments.containsKey("isOnboarding")) {
      boolean isOnboarding = (boolean) arguments.get("isOnboarding");
      __result.putBoolean("isOnboarding", isOnboarding);
    } else {
      __result.putBoolean("isOnboarding", false);
    }
    if (arguments.containsKey("isLastOnboarding")) {
      boolean isLastOnboarding = (boolean) arguments.get("isLastOnboarding");
      __result.putBoolean("isLastOnboarding", isLastOnboarding);
    } else {
      __result.putBoolean("isLastOnboarding", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    // Mirrors toBundle, entry for entry, into a fresh SavedStateHandle.
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("set")) {
      String set = (String) arguments.get("set");
      __result.set("set", set);
    }
    if (arguments.containsKey("isOnboarding")) {
      boolean isOnboarding = (boolean) arguments.get("isOnboarding");
      __result.set("isOnboarding", isOnboarding);
    } else {
      __result.set("isOnboarding", false);
    }
    if (arguments.containsKey("isLastOnboarding")) {
      boolean isLastOnboarding = (boolean) arguments.get("isLastOnboarding");
      __result.set("isLastOnboarding", isLastOnboarding);
    } else {
      __result.set("isLastOnboarding", false);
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
    FeedSelectDialogFragmentArgs that = (FeedSelectDialogFragmentArgs) object;
    // For each argument, key presence is compared first and then the value.
    if (arguments.containsKey("set") != that.arguments.containsKey("set")) {
      return false;
    }
    if (getSet() != null ? !getSet().equals(that.getSet()) : that.getSet() != null) {
      return false;
    }
    if (arguments.containsKey("isOnboarding") != that.arguments.containsKey("isOnboarding")) {
      return false;
    }
    if (getIsOnboarding() != that.getIsOnboarding()) {
      return false;
    }
    if (arguments.containsKey("isLastOnboarding") != that.arguments.containsKey("isLastOnboarding")) {
      return false;
    }
    if (getIsLastOnboarding() != that.getIsLastOnboarding()) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Same fields as equals, so equal instances hash alike; for set hash h, isOnboarding true and
    // isLastOnboarding false the result is (31 * (31 + h) + 1) * 31.
    result = 31 * result + (getSet() != null ? getSet().hashCode() : 0);
    result = 31 * result + (getIsOnboarding() ? 1 : 0);
    result = 31 * result + (getIsLastOnboarding() ? 1 : 0);
    return result;
  }

  @Override
  public String toString() {
    return "FeedSelectDialogFragmentArgs{"
        + "set=" + getSet()
        + ", isOnboarding=" + getIsOnboarding()
        + ", isLastOnboarding=" + getIsLastOnboarding()
        + "}";
  }

  /**
   * Mutable staging map; nothing is checked at build(), so the set check happens in the
   * constructor and setSet.
   */
  public static final class Builder {
    private final HashMap arguments = new HashMap();

    public Builder(FeedSelectDialogFragmentArgs original) {
      // Takes every entry of the original, so a caller can change one flag and keep the rest.
      this.arguments.putAll(original.arguments);
    }

    public Builder(@NonNull String set) {
      if (set == null) {
        throw new IllegalArgumentException("Argument \"set\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("set", set);
      // Both flags are stored as explicit false, so the Builder getters and later bundles always
      // find them.
      this.arguments.put("isOnboarding", false);
      this.arguments.put("isLastOnboarding", false);
    }

    @NonNull
    public FeedSelectDialogFragmentArgs build() {
      // The constructor copies the map, so this Builder can keep changing and build again without
      // affecting earlier results.
      FeedSelectDialogFragmentArgs result = new FeedSelectDialogFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setSet(@NonNull String set) {
      if (set == null) {
        throw new IllegalArgumentException("Argument \"set\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("set", set);
      return this;
    }

    @NonNull
    public Builder setIsOnboarding(boolean isOnboarding) {
      this.arguments.put("isOnboarding", isOnboarding);
      return this;
    }

    @NonNull
    public Builder setIsLastOnboarding(boolean isLastOnboarding) {
      this.arguments.put("isLastOnboarding", isLastOnboarding);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getSet() {
      return (String) arguments.get("set");
    }

    @SuppressWarnings("unchecked")
    public boolean getIsOnboarding() {
      // Unboxes the stored flag; a Builder made from a set string starts with both flags false, so
      // the map always has an entry to unbox.
      return (boolean) arguments.get("isOnboarding");
    }

    @SuppressWarnings("unchecked")
    public boolean getIsLastOnboarding() {
      // Same unboxing as getIsOnboarding; a copied Builder carries over whatever flags the
      // original held.
      return (boolean) arguments.get("isLastOnboarding");
    }
  }
}
