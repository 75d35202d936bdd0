/*
 * Holds the saved-timeline screen's three navigation arguments, "group" (non-null string),
 * "sub_group" (nullable string) and "is_root" (boolean), in an untyped map keyed by the same names
 * used in a Bundle or SavedStateHandle. fromBundle and fromSavedStateHandle read these keys,
 * filling any that are missing with "UNKNOWN", null and false, so instances they create contain
 * all three keys. Builder makes instances for outgoing navigation, and toBundle and
 * toSavedStateHandle write them back out with the same defaults for absent keys. equals and
 * hashCode compare the three values, with equals also comparing which keys are present.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class SavedTimelineFragmentArgs implements NavArgs {
  /**
   * Values are stored as plain Objects, and each getter casts back to the expected type.
   */
  private final HashMap arguments = new HashMap();

  private SavedTimelineFragmentArgs() {
  }

  /**
   * Copies the entries, so later setter calls on the Builder do not change an instance that was
   * already built.
   */
  private SavedTimelineFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static SavedTimelineFragmentArgs fromBundle(@NonNull Bundle bundle) {
    SavedTimelineFragmentArgs __result = new SavedTimelineFragmentArgs();
    // Sets this class's loader on the bundle before any value is read from it.
    bundle.setClassLoader(SavedTimelineFragmentArgs.class.getClassLoader());
    // A "group" key that is present but null throws, while an absent key quietly becomes
    // "UNKNOWN".
    if (bundle.containsKey("group")) {
      String group;
      group = bundle.getString("group");
      if (group == null) {
        throw new IllegalArgumentException("Argument \"group\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("group", group);
    } else {
      __result.arguments.put("group", "UNKNOWN");
    }
    // A null sub-group is accepted whether the key is present or absent.
    if (bundle.containsKey("sub_group")) {
      String subGroup;
      subGroup = bundle.getString("sub_group");
      __result.arguments.put("sub_group", subGroup);
    } else {
      __result.arguments.put("sub_group", null);
    }
    if (bundle.containsKey("is_root")) {
      boolean isRoot;
      isRoot = bundle.getBoolean("is_root");
      __result.arguments.put("is_root", isRoot);
    } else {
      // Parses the literal "false", so a missing root flag defaults to false.
      __result.arguments.put("is_root", Boolean.parseBoolean("false"));
    }
    return __result;
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static SavedTimelineFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    SavedTimelineFragmentArgs __result = new SavedTimelineFragmentArgs();
    // Applies the same key rules as fromBundle, reading from a SavedStateHandle instead of a
    // Bundle.
    if (savedStateHandle.contains("group")) {
      String group;
      group = savedStateHandle.get("group");
      if (group == null) {
        throw new IllegalArgumentException("Argument \"group\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("group", group);
    } else {
      __result.arguments.put("group", "UNKNOWN");
    }
    if (savedStateHandle.contains("sub_group")) {
      String subGroup;
      subGroup = savedStateHandle.get("sub_group");
      __result.arguments.put("sub_group", subGroup);
    } else {
      __result.arguments.put("sub_group", null);
    }
    if (savedStateHandle.contains("is_root")) {
      boolean isRoot;
      isRoot = savedStateHandle.get("is_root");
      __result.arguments.put("is_root", isRoot);
    } else {
      __result.arguments.put("is_root", Boolean.parseBoolean("false"));
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getGroup() {
    return (String) arguments.get("group");
  }

  @SuppressWarnings("unchecked")
  public String getSubGroup() {
    return (String) arguments.get("sub_group");
  }

  @SuppressWarnings("unchecked")
  public boolean getIsRoot() {
    // Every Builder, fromBundle and fromSavedStateHandle hold the "is_root" key.
    return (boolean) arguments.get("is_root");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // Absent keys are written with defaults, so for example
    // Builder().setIsRoot(true).build().toBundle() gives group "UNKNOWN", sub_group null and
    // is_root true.
    if (arguments.containsKey("group")) {
      String group = (String) arguments.get("group");
      __result.putString("group", group);
    } else {
      __result.putString("group", "UNKNOWN");
    }
    if (arguments.containsKey("sub_group")) {
      String subGroup = (String) arguments.get("sub_group");
      // The key is always written, even with a null value, so fromBundle later sees it as present
      // and reads null.
      __result.putString("sub_group", subGroup);
    } else {
      __result.putString("sub_group", null);
    }
    if (arguments.containsKey("is_root")) {
      boolean isRoot = (boolean) arguments.get("is_root");
      __result.putBoolean("is_root", isRoot);
    } else {
      __result.putBoolean("is_root", Boolean.parseBoolean("false"));
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    // Uses the same defaults as toBundle, so both outputs carry all three keys.
    if (arguments.containsKey("group")) {
      String group = (String) arguments.get("group");
      __result.set("group", group);
    } else {
      __result.set("group", "UNKNOWN");
    }
    if (arguments.containsKey("sub_group")) {
      String subGroup = (String) arguments.get("sub_group");
      __result.set("sub_group", subGroup);
    } else {
      __result.set("sub_group", null);
    }
    if (arguments.containsKey("is_root")) {
      boolean isRoot = (boolean) arguments.get("is_root");
      __result.set("is_root", isRoot);
    } else {
      __result.set("is_root", Boolean.parseBoolean("false"));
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
    SavedTimelineFragmentArgs that = (SavedTimelineFragmentArgs) object;
    // Key presence is compared before values, so an instance with no "group" key is not equal to
    // one that stores null under it, though getGroup returns null for both.
    if (arguments.containsKey("group") != that.arguments.containsKey("group")) {
      return false;
    }
    if (getGroup() != null ? !getGroup().equals(that.getGroup()) : that.getGroup() != null) {
      return false;
    }
    if (arguments.containsKey("sub_group") != that.arguments.containsKey("sub_group")) {
      return false;
    }
    if (getSubGroup() != null ? !getSubGroup().equals(that.getSubGroup()) : that.getSubGroup() != null) {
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
    // Combines the three values in a 31-based hash, with 0 for null strings and 1 or 0 for the
    // flag; instances that equals treats as equal always give the same result.
    result = 31 * result + (getGroup() != null ? getGroup().hashCode() : 0);
    result = 31 * result + (getSubGroup() != null ? getSubGroup().hashCode() : 0);
    result = 31 * result + (getIsRoot() ? 1 : 0);
    return result;
  }

  @Override
  public String toString() {
    return "SavedTimelineFragmentArgs{"
        + "group=" + getGroup()
        + ", subGroup=" + getSubGroup()
        + ", isRoot=" + getIsRoot()
        + "}";
  }

  /**
   * Builds arguments for navigation calls. "is_root" starts false; other keys that are never set
   * stay absent, and the getters below cast whatever the map holds.
   */
  public static final class Builder {
    private final HashMap arguments = new HashMap();

    public Builder() {
      this.arguments.put("is_root", false);
    }

    /**
     * Copies the original's entries, so editing the Builder leaves the original unchanged.
     */
    public Builder(@NonNull SavedTimelineFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public SavedTimelineFragmentArgs build() {
      SavedTimelineFragmentArgs result = new SavedTimelineFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setGroup(@NonNull String group) {
      // The null check runs at run time regardless of the annotation, throwing
      // IllegalArgumentException just as fromBundle does for a null group.
      if (group == null) {
        throw new IllegalArgumentException("Argument \"group\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("group", group);
      return this;
    }

    @NonNull
    public Builder setSubGroup(String subGroup) {
      this.arguments.put("sub_group", subGroup);
      return this;
    }

    @NonNull
    public Builder setIsRoot(boolean isRoot) {
      this.arguments.put("is_root", isRoot);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getGroup() {
      return (String) arguments.get("group");
    }

    @SuppressWarnings("unchecked")
    public String getSubGroup() {
      return (String) arguments.get("sub_group");
    }

    @SuppressWarnings("unchecked")
    public boolean getIsRoot() {
      return (boolean) arguments.get("is_root");
    }
  }
}
