/*
 * Holds the typed navigation arguments for the timeline group screen in one untyped map keyed by
 * the argument names, and converts them to and from a Bundle and a SavedStateHandle. fromBundle
 * and fromSavedStateHandle read each of the nine keys, rejecting a null "group" and filling any
 * absent key with its default. The getters read the map back with casts, and toBundle and
 * toSavedStateHandle write every key out again, using the same defaults when a key is missing. The
 * nested Builder edits its own map and hands a copy to the private map constructor, so built
 * instances are not changed by later builder calls.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.Arrays;
import java.util.HashMap;

public class TimelineGroupFragmentArgs implements NavArgs {
  /**
   * Single store for all argument values, keyed by the same strings used in the Bundle and
   * SavedStateHandle; instances made by the static factories always hold all nine keys, while
   * Builder-made ones hold only what was set.
   */
  private final HashMap arguments = new HashMap();

  /**
   * Used by the static factories, which then fill the map key by key.
   */
  private TimelineGroupFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private TimelineGroupFragmentArgs(HashMap argumentsMap) {
    // Copies the entries so the Builder's map and this instance's map stay separate after build().
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static TimelineGroupFragmentArgs fromBundle(@NonNull Bundle bundle) {
    // Each key below follows the same pattern: take the bundle value if the key is present,
    // otherwise store the declared default ("" for group, null for the nullable strings and the
    // array, false for the two flags).
    TimelineGroupFragmentArgs __result = new TimelineGroupFragmentArgs();
    // Sets the class loader the bundle uses when it unparcels its contents, before any value is
    // read.
    bundle.setClassLoader(TimelineGroupFragmentArgs.class.getClassLoader());
    // Presence is tested separately from the value, so a key stored with an explicit null still
    // takes the first branch and reaches the null check rather than the default.
    if (bundle.containsKey("group")) {
      String group;
      group = bundle.getString("group");
      if (group != null) {
        __result.arguments.put("group", group);
      } else {
        // Only "group" is non-null; every other string argument accepts null without complaint.
        throw new IllegalArgumentException("Argument \"group\" is marked as non-null but was passed a null value.");
      }
    } else {
      // A missing group becomes the empty string, so getGroup on a factory-made instance never
      // returns null.
      __result.arguments.put("group", "");
    }
    if (bundle.containsKey("taxonomies")) {
      String[] taxonomies;
      taxonomies = bundle.getStringArray("taxonomies");
      // getStringArray returns null if the stored value is not a String array, so a mistyped entry
      // ends up as null rather than failing.
      __result.arguments.put("taxonomies", taxonomies);
    } else {
      __result.arguments.put("taxonomies", null);
    }
    if (bundle.containsKey("selected_feed_id")) {
      String selectedFeedId;
      selectedFeedId = bundle.getString("selected_feed_id");
      __result.arguments.put("selected_feed_id", selectedFeedId);
    } else {
      __result.arguments.put("selected_feed_id", null);
    }
    if (bundle.containsKey("selected_story_id")) {
      String selectedStoryId;
      selectedStoryId = bundle.getString("selected_story_id");
      __result.arguments.put("selected_story_id", selectedStoryId);
    } else {
      __result.arguments.put("selected_story_id", null);
    }
    if (bundle.containsKey("analytics_screen_group")) {
      String analyticsScreenGroup;
      analyticsScreenGroup = bundle.getString("analytics_screen_group");
      __result.arguments.put("analytics_screen_group", analyticsScreenGroup);
    } else {
      __result.arguments.put("analytics_screen_group", null);
    }
    if (bundle.containsKey("analytics_tab_group")) {
      String analyticsTabGroup;
      analyticsTabGroup = bundle.getString("analytics_tab_group");
      __result.arguments.put("analytics_tab_group", analyticsTabGroup);
    } else {
      __result.arguments.put("analytics_tab_group", null);
    }
    if (bundle.containsKey("analytics_filter_group")) {
      String analyticsFilterGroup;
      analyticsFilterGroup = bundle.getString("analytics_filter_group");
      __result.arguments.put("analytics_filter_group", analyticsFilterGroup);
    } else {
      __result.arguments.put("analytics_filter_group", null);
    }
    if (bundle.containsKey("retain_carousel_state")) {
      boolean retainCarouselState;
      // getBoolean returns false when the stored value is not a boolean, matching the default used
      // in the else branch.
      retainCarouselState = bundle.getBoolean("retain_carousel_state");
      __result.arguments.put("retain_carousel_state", retainCarouselState);
    } else {
      __result.arguments.put("retain_carousel_state", false);
    }
    if (bundle.containsKey("is_root")) {
      boolean isRoot;
      isRoot = bundle.getBoolean("is_root");
      __result.arguments.put("is_root", isRoot);
    } else {
      __result.arguments.put("is_root", false);
    }
    // At this point all nine keys are present, which the flag getters rely on when they unbox.
    return __result;
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static TimelineGroupFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    // Mirrors fromBundle key for key with the same defaults, but reads through
    // SavedStateHandle.get, whose unchecked generic result is cast at each assignment.
    TimelineGroupFragmentArgs __result = new TimelineGroupFragmentArgs();
    if (savedStateHandle.contains("group")) {
      String group;
      // A value of another type passes get() unchecked and fails with ClassCastException on this
      // assignment.
      group = savedStateHandle.get("group");
      if (group != null) {
        __result.arguments.put("group", group);
      } else {
        throw new IllegalArgumentException("Argument \"group\" is marked as non-null but was passed a null value.");
      }
    } else {
      __result.arguments.put("group", "");
    }
    if (savedStateHandle.contains("taxonomies")) {
      String[] taxonomies;
      taxonomies = savedStateHandle.get("taxonomies");
      __result.arguments.put("taxonomies", taxonomies);
    } else {
      __result.arguments.put("taxonomies", null);
    }
    if (savedStateHandle.contains("selected_feed_id")) {
      String selectedFeedId;
      selectedFeedId = savedStateHandle.get("selected_feed_id");
      __result.arguments.put("selected_feed_id", selectedFeedId);
    } else {
      __result.arguments.put("selected_feed_id", null);
    }
    if (savedStateHandle.contains("selected_story_id")) {
      String selectedStoryId;
      selectedStoryId = savedStateHandle.get("selected_story_id");
      __result.arguments.put("selected_story_id", selectedStoryId);
    } else {
      __result.arguments.put("selected_story_id", null);
    }
    if (savedStateHandle.contains("analytics_screen_group")) {
      String analyticsScreenGroup;
      analyticsScreenGroup = savedStateHandle.get("analytics_screen_group");
      __result.arguments.put("analytics_screen_group", analyticsScreenGroup);
    } else {
      __result.arguments.put("analytics_screen_group", null);
    }
    if (savedStateHandle.contains("analytics_tab_group")) {
      String analyticsTabGroup;
      analyticsTabGroup = savedStateHandle.get("analytics_tab_group");
      __result.arguments.put("analytics_tab_group", analyticsTabGroup);
    } else {
      __result.arguments.put("analytics_tab_group", null);
    }
    if (savedStateHandle.contains("analytics_filter_group")) {
      String analyticsFilterGroup;
      analyticsFilterGroup = savedStateHandle.get("analytics_filter_group");
      __result.arguments.put("analytics_filter_group", analyticsFilterGroup);
    } else {
      __result.arguments.put("analytics_filter_group", null);
    }
    if (savedStateHandle.contains("retain_carousel_state")) {
      Boolean retainCarouselState;
      retainCarouselState = savedStateHandle.get("retain_carousel_state");
      // Unboxing here throws NullPointerException when the handle holds the key with a null value,
      // so a null flag is rejected instead of stored.
      retainCarouselState.booleanValue();
      __result.arguments.put("retain_carousel_state", retainCarouselState);
    } else {
      __result.arguments.put("retain_carousel_state", false);
    }
    if (savedStateHandle.contains("is_root")) {
      Boolean isRoot;
      isRoot = savedStateHandle.get("is_root");
      // Same null rejection as for retain_carousel_state.
      isRoot.booleanValue();
      __result.arguments.put("is_root", isRoot);
    } else {
      __result.arguments.put("is_root", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getGroup() {
    // Returns null only for a Builder-made instance whose group was never set.
    return (String) arguments.get("group");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String[] getTaxonomies() {
    // Returns the stored array itself, so changes to its elements show through this instance.
    return (String[]) arguments.get("taxonomies");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getSelectedFeedId() {
    return (String) arguments.get("selected_feed_id");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getSelectedStoryId() {
    return (String) arguments.get("selected_story_id");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getAnalyticsScreenGroup() {
    return (String) arguments.get("analytics_screen_group");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getAnalyticsTabGroup() {
    return (String) arguments.get("analytics_tab_group");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getAnalyticsFilterGroup() {
    return (String) arguments.get("analytics_filter_group");
  }

  @SuppressWarnings("unchecked")
  public boolean getRetainCarouselState() {
    // Every way of creating an instance stores both flags (the factories fill defaults, both
    // Builder constructors start from a map holding them), so this unboxing cast always finds a
    // Boolean.
    return (boolean) arguments.get("retain_carousel_state");
  }

  @SuppressWarnings("unchecked")
  public boolean getIsRoot() {
    return (boolean) arguments.get("is_root");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // The else branches only matter for Builder-made instances with unset keys; for example, an
    // instance built without setGroup returns null from getGroup, yet this writes "" so a later
    // fromBundle reads back "".
    if (arguments.containsKey("group")) {
      String group = (String) arguments.get("group");
      __result.putString("group", group);
    } else {
      __result.putString("group", "");
    }
    if (arguments.containsKey("taxonomies")) {
      String[] taxonomies = (String[]) arguments.get("taxonomies");
      // Writes the array reference as stored, including null.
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
      boolean retainCarouselState = (boolean) arguments.get("retain_carousel_state");
      __result.putBoolean("retain_carousel_state", retainCarouselState);
    } else {
      __result.putBoolean("retain_carousel_state", false);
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
    SavedStateHandle __result = new SavedStateHandle();
    // Same key set and defaults as toBundle, so either output can be read back by the matching
    // factory.
    if (arguments.containsKey("group")) {
      String group = (String) arguments.get("group");
      __result.set("group", group);
    } else {
      __result.set("group", "");
    }
    if (arguments.containsKey("taxonomies")) {
      String[] taxonomies = (String[]) arguments.get("taxonomies");
      __result.set("taxonomies", taxonomies);
    } else {
      __result.set("taxonomies", null);
    }
    if (arguments.containsKey("selected_feed_id")) {
      String selectedFeedId = (String) arguments.get("selected_feed_id");
      __result.set("selected_feed_id", selectedFeedId);
    } else {
      __result.set("selected_feed_id", null);
    }
    if (arguments.containsKey("selected_story_id")) {
      String selectedStoryId = (String) arguments.get("selected_story_id");
      __result.set("selected_story_id", selectedStoryId);
    } else {
      __result.set("selected_story_id", null);
    }
    if (arguments.containsKey("analytics_screen_group")) {
      String analyticsScreenGroup = (String) arguments.get("analytics_screen_group");
      __result.set("analytics_screen_group", analyticsScreenGroup);
    } else {
      __result.set("analytics_screen_group", null);
    }
    if (arguments.containsKey("analytics_tab_group")) {
      String analyticsTabGroup = (String) arguments.get("analytics_tab_group");
      __result.set("analytics_tab_group", analyticsTabGroup);
    } else {
      __result.set("analytics_tab_group", null);
    }
    if (arguments.containsKey("analytics_filter_group")) {
      String analyticsFilterGroup = (String) arguments.get("analytics_filter_group");
      __result.set("analytics_filter_group", analyticsFilterGroup);
    } else {
      __result.set("analytics_filter_group", null);
    }
    if (arguments.containsKey("retain_carousel_state")) {
      boolean retainCarouselState = (boolean) arguments.get("retain_carousel_state");
      __result.set("retain_carousel_state", retainCarouselState);
    } else {
      __result.set("retain_carousel_state", false);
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
    // getClass comparison rather than instanceof, so only objects of exactly this class can be
    // equal.
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    TimelineGroupFragmentArgs that = (TimelineGroupFragmentArgs) object;
    // Key presence is compared before values, so an absent key and a key stored as null are not
    // equal: a Builder-made instance that never set selected_feed_id differs from a fromBundle
    // instance whose selected_feed_id is null, although both getters return null.
    if (arguments.containsKey("group") != that.arguments.containsKey("group")) {
      return false;
    }
    if (getGroup() != null ? !getGroup().equals(that.getGroup()) : that.getGroup() != null) {
      return false;
    }
    if (arguments.containsKey("taxonomies") != that.arguments.containsKey("taxonomies")) {
      return false;
    }
    // Arrays use Object.equals, which compares references, so two instances are equal here only
    // when they share the same array object, not merely arrays with the same contents.
    if (getTaxonomies() != null ? !getTaxonomies().equals(that.getTaxonomies()) : that.getTaxonomies() != null) {
      return false;
    }
    if (arguments.containsKey("selected_feed_id") != that.arguments.containsKey("selected_feed_id")) {
      return false;
    }
    if (getSelectedFeedId() != null ? !getSelectedFeedId().equals(that.getSelectedFeedId()) : that.getSelectedFeedId() != null) {
      return false;
    }
    if (arguments.containsKey("selected_story_id") != that.arguments.containsKey("selected_story_id")) {
      return false;
    }
    if (getSelectedStoryId() != null ? !getSelectedStoryId().equals(that.getSelectedStoryId()) : that.getSelectedStoryId() != null) {
      return false;
    }
    if (arguments.containsKey("analytics_screen_group") != that.arguments.containsKey("analytics_screen_group")) {
      return false;
    }
    if (getAnalyticsScreenGroup() != null ? !getAnalyticsScreenGroup().equals(that.getAnalyticsScreenGroup()) : that.getAnalyticsScreenGroup() != null) {
      return false;
    }
    if (arguments.containsKey("analytics_tab_group") != that.arguments.containsKey("analytics_tab_group")) {
      return false;
    }
    if (getAnalyticsTabGroup() != null ? !getAnalyticsTabGroup().equals(that.getAnalyticsTabGroup()) : that.getAnalyticsTabGroup() != null) {
      return false;
    }
    if (arguments.containsKey("analytics_filter_group") != that.arguments.containsKey("analytics_filter_group")) {
      return false;
    }
    if (getAnalyticsFilterGroup() != null ? !getAnalyticsFilterGroup().equals(that.getAnalyticsFilterGroup()) : that.getAnalyticsFilterGroup() != null) {
      return false;
    }
    if (arguments.containsKey("retain_carousel_state") != that.arguments.containsKey("retain_carousel_state")) {
      return false;
    }
    // Safe to unbox because both flags are present on every instance.
    if (getRetainCarouselState() != that.getRetainCarouselState()) {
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
    // Standard 31-multiplier fold over the getter values in field order; key presence is ignored,
    // so instances that equals() tells apart by presence alone can share a hash.
    int result = 1;
    result = 31 * result + (getGroup() != null ? getGroup().hashCode() : 0);
    // Arrays.hashCode hashes by contents and returns 0 for a null array.
    result = 31 * result + Arrays.hashCode(getTaxonomies());
    result = 31 * result + (getSelectedFeedId() != null ? getSelectedFeedId().hashCode() : 0);
    result = 31 * result + (getSelectedStoryId() != null ? getSelectedStoryId().hashCode() : 0);
    result = 31 * result + (getAnalyticsScreenGroup() != null ? getAnalyticsScreenGroup().hashCode() : 0);
    result = 31 * result + (getAnalyticsTabGroup() != null ? getAnalyticsTabGroup().hashCode() : 0);
    result = 31 * result + (getAnalyticsFilterGroup() != null ? getAnalyticsFilterGroup().hashCode() : 0);
    result = 31 * result + (getRetainCarouselState() ? 1 : 0);
    result = 31 * result + (getIsRoot() ? 1 : 0);
    return result;
  }

  @Override
  public String toString() {
    // The taxonomies array is concatenated directly, so it prints as the array's default object
    // string, not its elements.
    return "TimelineGroupFragmentArgs{"
        + "group=" + getGroup()
        + ", taxonomies=" + getTaxonomies()
        + ", selectedFeedId=" + getSelectedFeedId()
        + ", selectedStoryId=" + getSelectedStoryId()
        + ", analyticsScreenGroup=" + getAnalyticsScreenGroup()
        + ", analyticsTabGroup=" + getAnalyticsTabGroup()
        + ", analyticsFilterGroup=" + getAnalyticsFilterGroup()
        + ", retainCarouselState=" + getRetainCarouselState()
        + ", isRoot=" + getIsRoot()
        + "}";
  }

  /**
   * Mutable builder over its own copy of the map. A builder created without an original starts
   * with both flags false and no other key.
   */
  public static final class Builder {
    /**
     * Builder's own map; it is copied into each built instance, so one builder can produce several
     * independent instances.
     */
    private final HashMap arguments = new HashMap();

    /**
     * Seeds only the two flags so their unboxing getters work; group stays unset until setGroup is
     * called.
     */
    public Builder() {
      this.arguments.put("retain_carousel_state", false);
      this.arguments.put("is_root", false);
    }

    @SuppressWarnings("unchecked")
    public Builder(@NonNull TimelineGroupFragmentArgs original) {
      // Starts from every key of the original, including any it lacks, so a copy keeps absent keys
      // absent.
      this.arguments.putAll(original.arguments);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public TimelineGroupFragmentArgs build() {
      // No default is filled in at this point. Any key never set stays absent, which makes that
      // getter return null.
      TimelineGroupFragmentArgs result = new TimelineGroupFragmentArgs(arguments);
      return result;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setGroup(@NonNull String group) {
      // The check repeats the runtime rule of the factories, because the NonNull annotation alone
      // does not stop a null argument.
      if (group != null) {
        this.arguments.put("group", group);
      } else {
        throw new IllegalArgumentException("Argument \"group\" is marked as non-null but was passed a null value.");
      }
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setTaxonomies(@Nullable String[] taxonomies) {
      // Storing null is different from never calling this setter: the key becomes present, which
      // changes the outcome of equals against an instance where it is absent.
      this.arguments.put("taxonomies", taxonomies);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setSelectedFeedId(@Nullable String selectedFeedId) {
      this.arguments.put("selected_feed_id", selectedFeedId);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setSelectedStoryId(@Nullable String selectedStoryId) {
      this.arguments.put("selected_story_id", selectedStoryId);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setAnalyticsScreenGroup(@Nullable String analyticsScreenGroup) {
      this.arguments.put("analytics_screen_group", analyticsScreenGroup);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setAnalyticsTabGroup(@Nullable String analyticsTabGroup) {
      this.arguments.put("analytics_tab_group", analyticsTabGroup);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setAnalyticsFilterGroup(@Nullable String analyticsFilterGroup) {
      this.arguments.put("analytics_filter_group", analyticsFilterGroup);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setRetainCarouselState(boolean retainCarouselState) {
      // Overwrites the false placed by the no-argument constructor.
      this.arguments.put("retain_carousel_state", retainCarouselState);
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
      // Returns null while group has not been set, despite the NonNull annotation on the return.
      return (String) arguments.get("group");
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String[] getTaxonomies() {
      return (String[]) arguments.get("taxonomies");
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getSelectedFeedId() {
      return (String) arguments.get("selected_feed_id");
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getSelectedStoryId() {
      return (String) arguments.get("selected_story_id");
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getAnalyticsScreenGroup() {
      return (String) arguments.get("analytics_screen_group");
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getAnalyticsTabGroup() {
      return (String) arguments.get("analytics_tab_group");
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getAnalyticsFilterGroup() {
      return (String) arguments.get("analytics_filter_group");
    }

    @SuppressWarnings("unchecked")
    public boolean getRetainCarouselState() {
      // Unboxing is safe since both constructors guarantee the flag key exists.
      return (boolean) arguments.get("retain_carousel_state");
    }

    @SuppressWarnings("unchecked")
    public boolean getIsRoot() {
      return (boolean) arguments.get("is_root");
    }
  }
}
