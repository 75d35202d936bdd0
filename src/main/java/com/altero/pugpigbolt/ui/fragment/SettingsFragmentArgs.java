/*
 * Holds the two navigation arguments for a settings screen: a required non-null name, and an
 * is_root flag that defaults to false. Both sit in a HashMap under their Bundle keys. fromBundle
 * and fromSavedStateHandle read and check them, and toBundle and toSavedStateHandle write them
 * back. The Builder makes an instance from a name or from a copy of an existing one.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class SettingsFragmentArgs implements NavArgs {
  /**
   * Raw map from key to value: "name" maps to a String and "is_root" to a Boolean. Every public
   * way of building an instance puts both keys.
   */
  private final HashMap arguments = new HashMap();

  private SettingsFragmentArgs() {
  }

  private SettingsFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  public static SettingsFragmentArgs fromBundle(@NonNull Bundle bundle) {
    SettingsFragmentArgs __result = new SettingsFragmentArgs();
    // Sets this class's loader on the Bundle before reading, so any parcelled values in it are
    // unparcelled with the app's classes.
    bundle.setClassLoader(SettingsFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("name")) {
      String name;
      name = bundle.getString("name");
      if (name == null) {
        throw new IllegalArgumentException("Argument \"name\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("name", name);
    } else {
      // A missing name is an error because it has no default, unlike is_root.
      throw new IllegalArgumentException("Required argument \"name\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("is_root")) {
      boolean isRoot;
      isRoot = bundle.getBoolean("is_root");
      __result.arguments.put("is_root", isRoot);
    } else {
      // A missing is_root falls back to false.
      __result.arguments.put("is_root", false);
    }
    return __result;
  }

  @NonNull
  public static SettingsFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    SettingsFragmentArgs __result = new SettingsFragmentArgs();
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
    if (savedStateHandle.contains("is_root")) {
      Boolean isRoot;
      isRoot = savedStateHandle.get("is_root");
      // Unboxing throws NullPointerException when the handle holds null for is_root, so a null is
      // never stored for getIsRoot to fail on later.
      isRoot.booleanValue();
      __result.arguments.put("is_root", isRoot);
    } else {
      __result.arguments.put("is_root", false);
    }
    return __result;
  }

  @NonNull
  public String getName() {
    return (String) arguments.get("name");
  }

  @SuppressWarnings("unchecked")
  public boolean getIsRoot() {
    // The cast unboxes, so this relies on is_root always being present, which every construction
    // path ensures.
    return (boolean) arguments.get("is_root");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("name")) {
      String name = (String) arguments.get("name");
      __result.putString("name", name);
    }
    if (arguments.containsKey("is_root")) {
      boolean isRoot = (boolean) arguments.get("is_root");
      __result.putBoolean("is_root", isRoot);
    } else {
      // Writes false when is_root is absent, so the Bundle always carries the key.
      __result.putBoolean("is_root", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("name")) {
      String name = (String) arguments.get("name");
      __result.set("name", name);
    }
    if (arguments.containsKey("is_root")) {
      boolean isRoot = (boolean) arguments.get("is_root");
      __result.set("is_root", isRoot);
    } else {
      __result.set("is_root", false);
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
    SettingsFragmentArgs that = (SettingsFragmentArgs) object;
    if (arguments.containsKey("name") != that.arguments.containsKey("name")) {
      return false;
    }
    // The comparison is null-safe, though name is never null in any instance built through the
    // public paths.
    if (getName() != null ? !getName().equals(that.getName()) : that.getName() != null) {
      return false;
    }
    if (arguments.containsKey("is_root") != that.arguments.containsKey("is_root")) {
      return false;
    }
    if (getIsRoot() != that.getIsRoot()) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    result = 31 * result + (getName() != null ? getName().hashCode() : 0);
    // Standard 31-multiplier combine: with a name hash h and isRoot true, the result is 31 * (31 +
    // h) + 1.
    result = 31 * result + (getIsRoot() ? 1 : 0);
    return result;
  }

  @Override
  public String toString() {
    return "SettingsFragmentArgs{"
        + "name=" + getName()
        + ", isRoot=" + getIsRoot()
        + "}";
  }

  public static final class Builder {
    private final HashMap arguments = new HashMap();

    public Builder(@NonNull SettingsFragmentArgs original) {
      // putAll copies the entries into this builder's own map, so setters here never change the
      // original instance.
      this.arguments.putAll(original.arguments);
    }

    public Builder(@NonNull String name) {
      if (name == null) {
        throw new IllegalArgumentException("Argument \"name\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("name", name);
      // A builder started from a name alone gets is_root false, matching the fromBundle default.
      this.arguments.put("is_root", false);
    }

    @NonNull
    public SettingsFragmentArgs build() {
      // The private constructor copies the map again, so later setter calls on this builder do not
      // change instances already built.
      SettingsFragmentArgs result = new SettingsFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setName(@NonNull String name) {
      if (name == null) {
        throw new IllegalArgumentException("Argument \"name\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("name", name);
      return this;
    }

    @NonNull
    public Builder setIsRoot(boolean isRoot) {
      // Stored autoboxed as a Boolean; the getters unbox it again.
      this.arguments.put("is_root", isRoot);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getName() {
      return (String) arguments.get("name");
    }

    @SuppressWarnings("unchecked")
    public boolean getIsRoot() {
      return (boolean) arguments.get("is_root");
    }
  }
}
