/*
 * Holds the navigation arguments for a web-content screen in one string-keyed map and converts
 * them to and from a Bundle and a SavedStateHandle. fromBundle and fromSavedStateHandle read the
 * same nine keys in the same order. Each rejects a missing or null targetUri or source, and fills
 * absent optional keys with null, 65793 or false. toBundle and toSavedStateHandle write the map
 * back under those keys. The Builder starts either from the two required values or from an
 * existing instance. Getters, equals, hashCode and toString all read through the shared map.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class WebContentFragmentArgs implements NavArgs {
  /**
   * Every value lives here under its argument key, so equals, hashCode, the getters and both
   * writers all see the same state. Values are String, Integer, Boolean or null, and whether a key
   * is present at all matters to equals and the writers, not only its value.
   */
  private final HashMap arguments = new HashMap();

  /**
   * Starts with an empty map for the two factory methods to fill key by key.
   */
  @SuppressWarnings("unchecked")
  private WebContentFragmentArgs() {
  }

  /**
   * Used only by Builder.build. putAll copies the entries into this instance's own map, so later
   * setter calls on the Builder do not change an instance already built.
   */
  @SuppressWarnings("unchecked")
  private WebContentFragmentArgs(@NonNull HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  /**
   * Required keys throw IllegalArgumentException when absent or mapped to null. Every optional key
   * ends up in the map, either with the stored value or with its default. Example: a bundle
   * holding only targetUri and source gives title, toolbarFont and analyticsScreenName as null,
   * the three colour entries as 65793 and is_unmanaged as false.
   */
  @SuppressWarnings({"unchecked", "CatchMayIgnoreException"})
  @NonNull
  public static WebContentFragmentArgs fromBundle(@NonNull Bundle bundle) {
    WebContentFragmentArgs __result = new WebContentFragmentArgs();
    // Sets the loader the Bundle uses if it has to unparcel its contents, so that this app's
    // classes can be resolved while reading.
    bundle.setClassLoader(WebContentFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("targetUri")) {
      String targetUri;
      targetUri = bundle.getString("targetUri");
      // getString also yields null when the key holds a value of another type, so a wrongly typed
      // targetUri is rejected here as well.
      if (targetUri == null) {
        throw new IllegalArgumentException("Argument \"targetUri\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("targetUri", targetUri);
    } else {
      throw new IllegalArgumentException("Required argument \"targetUri\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("title")) {
      String title;
      title = bundle.getString("title");
      // Stored as is, null included, so the title key is present in the map on both branches.
      __result.arguments.put("title", title);
    } else {
      __result.arguments.put("title", null);
    }
    if (bundle.containsKey("toolbarFont")) {
      String toolbarFont;
      toolbarFont = bundle.getString("toolbarFont");
      __result.arguments.put("toolbarFont", toolbarFont);
    } else {
      __result.arguments.put("toolbarFont", null);
    }
    if (bundle.containsKey("toolbarTintColour")) {
      int toolbarTintColour;
      // A present key holding a non-int value reads as 0 from getInt, not as the 65793 default.
      toolbarTintColour = bundle.getInt("toolbarTintColour");
      __result.arguments.put("toolbarTintColour", toolbarTintColour);
    } else {
      // An absent key gets the default 65793, the same value the Builder constructor and toBundle
      // use, so every path agrees.
      __result.arguments.put("toolbarTintColour", 65793);
    }
    if (bundle.containsKey("toolbarBackgroundColour")) {
      int toolbarBackgroundColour;
      toolbarBackgroundColour = bundle.getInt("toolbarBackgroundColour");
      __result.arguments.put("toolbarBackgroundColour", toolbarBackgroundColour);
    } else {
      __result.arguments.put("toolbarBackgroundColour", 65793);
    }
    if (bundle.containsKey("backgroundColour")) {
      int backgroundColour;
      backgroundColour = bundle.getInt("backgroundColour");
      __result.arguments.put("backgroundColour", backgroundColour);
    } else {
      __result.arguments.put("backgroundColour", 65793);
    }
    if (bundle.containsKey("analyticsScreenName")) {
      String analyticsScreenName;
      analyticsScreenName = bundle.getString("analyticsScreenName");
      __result.arguments.put("analyticsScreenName", analyticsScreenName);
    } else {
      __result.arguments.put("analyticsScreenName", null);
    }
    if (bundle.containsKey("source")) {
      String source;
      source = bundle.getString("source");
      // Same rule as targetUri: present-but-null and wrongly typed values both fail here.
      if (source == null) {
        throw new IllegalArgumentException("Argument \"source\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("source", source);
    } else {
      throw new IllegalArgumentException("Required argument \"source\" is missing and does not have an android:defaultValue");
    }
    // The key is spelled with an underscore, unlike the accessor names, so a bundle built by hand
    // must use this exact string.
    if (bundle.containsKey("is_unmanaged")) {
      boolean isUnmanaged;
      isUnmanaged = bundle.getBoolean("is_unmanaged");
      __result.arguments.put("is_unmanaged", isUnmanaged);
    } else {
      __result.arguments.put("is_unmanaged", false);
    }
    return __result;
  }

  /**
   * Applies the same checks and defaults as fromBundle, in the same order, but reads from a
   * SavedStateHandle whose get casts to the declared type without checking it.
   */
  @SuppressWarnings({"unchecked", "CatchMayIgnoreException"})
  @NonNull
  public static WebContentFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    WebContentFragmentArgs __result = new WebContentFragmentArgs();
    if (savedStateHandle.contains("targetUri")) {
      String targetUri;
      targetUri = savedStateHandle.get("targetUri");
      if (targetUri == null) {
        throw new IllegalArgumentException("Argument \"targetUri\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("targetUri", targetUri);
    } else {
      throw new IllegalArgumentException("Required argument \"targetUri\" is missing and does not have an android:defaultValue");
    }
    if (savedStateHandle.contains("title")) {
      String title;
      title = savedStateHandle.get("title");
      __result.arguments.put("title", title);
    } else {
      __result.arguments.put("title", null);
    }
    if (savedStateHandle.contains("toolbarFont")) {
      String toolbarFont;
      toolbarFont = savedStateHandle.get("toolbarFont");
      __result.arguments.put("toolbarFont", toolbarFont);
    } else {
      __result.arguments.put("toolbarFont", null);
    }
    if (savedStateHandle.contains("toolbarTintColour")) {
      int toolbarTintColour;
      // The result of get is unboxed into an int here. A stored null therefore throws
      // NullPointerException and a non-Integer throws ClassCastException, rather than falling back
      // to 65793.
      toolbarTintColour = savedStateHandle.get("toolbarTintColour");
      __result.arguments.put("toolbarTintColour", toolbarTintColour);
    } else {
      __result.arguments.put("toolbarTintColour", 65793);
    }
    if (savedStateHandle.contains("toolbarBackgroundColour")) {
      int toolbarBackgroundColour;
      toolbarBackgroundColour = savedStateHandle.get("toolbarBackgroundColour");
      __result.arguments.put("toolbarBackgroundColour", toolbarBackgroundColour);
    } else {
      __result.arguments.put("toolbarBackgroundColour", 65793);
    }
    if (savedStateHandle.contains("backgroundColour")) {
      int backgroundColour;
      backgroundColour = savedStateHandle.get("backgroundColour");
      __result.arguments.put("backgroundColour", backgroundColour);
    } else {
      __result.arguments.put("backgroundColour", 65793);
    }
    if (savedStateHandle.contains("analyticsScreenName")) {
      String analyticsScreenName;
      analyticsScreenName = savedStateHandle.get("analyticsScreenName");
      __result.arguments.put("analyticsScreenName", analyticsScreenName);
    } else {
      __result.arguments.put("analyticsScreenName", null);
    }
    if (savedStateHandle.contains("source")) {
      String source;
      source = savedStateHandle.get("source");
      if (source == null) {
        throw new IllegalArgumentException("Argument \"source\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("source", source);
    } else {
      throw new IllegalArgumentException("Required argument \"source\" is missing and does not have an android:defaultValue");
    }
    if (savedStateHandle.contains("is_unmanaged")) {
      boolean isUnmanaged;
      // Unboxed like the colours, so a stored null or non-Boolean fails instead of becoming false.
      isUnmanaged = savedStateHandle.get("is_unmanaged");
      __result.arguments.put("is_unmanaged", isUnmanaged);
    } else {
      __result.arguments.put("is_unmanaged", false);
    }
    return __result;
  }

  /**
   * This getter only casts. The non-null guarantee comes from the factories and the Builder
   * rejecting null.
   */
  @SuppressWarnings({"unchecked", "GetterOnBuilder"})
  @NonNull
  public String getTargetUri() {
    return (String) arguments.get("targetUri");
  }

  /**
   * Returns null both when the title was passed as null and when the key is absent, as in an
   * instance built without setTitle.
   */
  @SuppressWarnings({"unchecked", "GetterOnBuilder"})
  @Nullable
  public String getTitle() {
    return (String) arguments.get("title");
  }

  @SuppressWarnings({"unchecked", "GetterOnBuilder"})
  @Nullable
  public String getToolbarFont() {
    return (String) arguments.get("toolbarFont");
  }

  @SuppressWarnings({"unchecked", "GetterOnBuilder"})
  public int getToolbarTintColour() {
    // The int and boolean getters cast straight from the map. They need the key present with a
    // non-null value, which fromBundle, fromSavedStateHandle and the Builder always provide.
    return (int) arguments.get("toolbarTintColour");
  }

  @SuppressWarnings({"unchecked", "GetterOnBuilder"})
  public int getToolbarBackgroundColour() {
    return (int) arguments.get("toolbarBackgroundColour");
  }

  @SuppressWarnings({"unchecked", "GetterOnBuilder"})
  public int getBackgroundColour() {
    return (int) arguments.get("backgroundColour");
  }

  @SuppressWarnings({"unchecked", "GetterOnBuilder"})
  @Nullable
  public String getAnalyticsScreenName() {
    return (String) arguments.get("analyticsScreenName");
  }

  @SuppressWarnings({"unchecked", "GetterOnBuilder"})
  @NonNull
  public String getSource() {
    return (String) arguments.get("source");
  }

  @SuppressWarnings({"unchecked", "GetterOnBuilder"})
  public boolean getIsUnmanaged() {
    return (boolean) arguments.get("is_unmanaged");
  }

  /**
   * Writes each key in a form fromBundle accepts. Optional keys missing from the map are written
   * with their defaults, so a title never set through the Builder still appears in the bundle as a
   * null string.
   */
  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // Written only if present. Every factory and Builder path always stores this key, so in
    // practice it is always written.
    if (arguments.containsKey("targetUri")) {
      String targetUri = (String) arguments.get("targetUri");
      __result.putString("targetUri", targetUri);
    }
    if (arguments.containsKey("title")) {
      String title = (String) arguments.get("title");
      __result.putString("title", title);
    } else {
      __result.putString("title", null);
    }
    if (arguments.containsKey("toolbarFont")) {
      String toolbarFont = (String) arguments.get("toolbarFont");
      __result.putString("toolbarFont", toolbarFont);
    } else {
      __result.putString("toolbarFont", null);
    }
    if (arguments.containsKey("toolbarTintColour")) {
      int toolbarTintColour = (int) arguments.get("toolbarTintColour");
      __result.putInt("toolbarTintColour", toolbarTintColour);
    } else {
      __result.putInt("toolbarTintColour", 65793);
    }
    if (arguments.containsKey("toolbarBackgroundColour")) {
      int toolbarBackgroundColour = (int) arguments.get("toolbarBackgroundColour");
      __result.putInt("toolbarBackgroundColour", toolbarBackgroundColour);
    } else {
      __result.putInt("toolbarBackgroundColour", 65793);
    }
    if (arguments.containsKey("backgroundColour")) {
      int backgroundColour = (int) arguments.get("backgroundColour");
      __result.putInt("backgroundColour", backgroundColour);
    } else {
      __result.putInt("backgroundColour", 65793);
    }
    if (arguments.containsKey("analyticsScreenName")) {
      String analyticsScreenName = (String) arguments.get("analyticsScreenName");
      __result.putString("analyticsScreenName", analyticsScreenName);
    } else {
      __result.putString("analyticsScreenName", null);
    }
    // Skipped when absent, which would leave the bundle without source, and fromBundle would then
    // reject it.
    if (arguments.containsKey("source")) {
      String source = (String) arguments.get("source");
      __result.putString("source", source);
    }
    if (arguments.containsKey("is_unmanaged")) {
      boolean isUnmanaged = (boolean) arguments.get("is_unmanaged");
      __result.putBoolean("is_unmanaged", isUnmanaged);
    } else {
      __result.putBoolean("is_unmanaged", false);
    }
    return __result;
  }

  /**
   * Uses the same layout as toBundle but goes through set, so fromSavedStateHandle can read the
   * result back. The int and boolean values are stored boxed.
   */
  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("targetUri")) {
      String targetUri = (String) arguments.get("targetUri");
      __result.set("targetUri", targetUri);
    }
    if (arguments.containsKey("title")) {
      String title = (String) arguments.get("title");
      __result.set("title", title);
    } else {
      __result.set("title", null);
    }
    if (arguments.containsKey("toolbarFont")) {
      String toolbarFont = (String) arguments.get("toolbarFont");
      __result.set("toolbarFont", toolbarFont);
    } else {
      __result.set("toolbarFont", null);
    }
    if (arguments.containsKey("toolbarTintColour")) {
      int toolbarTintColour = (int) arguments.get("toolbarTintColour");
      __result.set("toolbarTintColour", toolbarTintColour);
    } else {
      __result.set("toolbarTintColour", 65793);
    }
    if (arguments.containsKey("toolbarBackgroundColour")) {
      int toolbarBackgroundColour = (int) arguments.get("toolbarBackgroundColour");
      __result.set("toolbarBackgroundColour", toolbarBackgroundColour);
    } else {
      __result.set("toolbarBackgroundColour", 65793);
    }
    if (arguments.containsKey("backgroundColour")) {
      int backgroundColour = (int) arguments.get("backgroundColour");
      __result.set("backgroundColour", backgroundColour);
    } else {
      __result.set("backgroundColour", 65793);
    }
    if (arguments.containsKey("analyticsScreenName")) {
      String analyticsScreenName = (String) arguments.get("analyticsScreenName");
      __result.set("analyticsScreenName", analyticsScreenName);
    } else {
      __result.set("analyticsScreenName", null);
    }
    if (arguments.containsKey("source")) {
      String source = (String) arguments.get("source");
      __result.set("source", source);
    }
    if (arguments.containsKey("is_unmanaged")) {
      boolean isUnmanaged = (boolean) arguments.get("is_unmanaged");
      __result.set("is_unmanaged", isUnmanaged);
    } else {
      __result.set("is_unmanaged", false);
    }
    return __result;
  }

  /**
   * For each argument in declaration order, compares key presence first and then the value,
   * returning false at the first difference. Presence counts: a Builder instance never given a
   * title has no title key, while fromBundle always stores one, so the two differ even when both
   * getTitle calls return null.
   */
  @SuppressWarnings("unchecked")
  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    @SuppressWarnings("unchecked")
    WebContentFragmentArgs that = (WebContentFragmentArgs) object;
    if (arguments.containsKey("targetUri") != that.arguments.containsKey("targetUri")) {
      return false;
    }
    // Null-safe string comparison: two nulls match, while null against any string does not.
    if (getTargetUri() != null ? !getTargetUri().equals(that.getTargetUri()) : that.getTargetUri() != null) {
      return false;
    }
    if (arguments.containsKey("title") != that.arguments.containsKey("title")) {
      return false;
    }
    if (getTitle() != null ? !getTitle().equals(that.getTitle()) : that.getTitle() != null) {
      return false;
    }
    if (arguments.containsKey("toolbarFont") != that.arguments.containsKey("toolbarFont")) {
      return false;
    }
    if (getToolbarFont() != null ? !getToolbarFont().equals(that.getToolbarFont()) : that.getToolbarFont() != null) {
      return false;
    }
    if (arguments.containsKey("toolbarTintColour") != that.arguments.containsKey("toolbarTintColour")) {
      return false;
    }
    // Compares plain ints after the getters unbox them, so both sides need the key present with a
    // value.
    if (getToolbarTintColour() != that.getToolbarTintColour()) {
      return false;
    }
    if (arguments.containsKey("toolbarBackgroundColour") != that.arguments.containsKey("toolbarBackgroundColour")) {
      return false;
    }
    if (getToolbarBackgroundColour() != that.getToolbarBackgroundColour()) {
      return false;
    }
    if (arguments.containsKey("backgroundColour") != that.arguments.containsKey("backgroundColour")) {
      return false;
    }
    if (getBackgroundColour() != that.getBackgroundColour()) {
      return false;
    }
    if (arguments.containsKey("analyticsScreenName") != that.arguments.containsKey("analyticsScreenName")) {
      return false;
    }
    if (getAnalyticsScreenName() != null ? !getAnalyticsScreenName().equals(that.getAnalyticsScreenName()) : that.getAnalyticsScreenName() != null) {
      return false;
    }
    if (arguments.containsKey("source") != that.arguments.containsKey("source")) {
      return false;
    }
    if (getSource() != null ? !getSource().equals(that.getSource()) : that.getSource() != null) {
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

  /**
   * Folds each argument into the running value as 31 * result + h, starting from 1. A null string
   * contributes 0, and the boolean contributes 1 or 0. Key presence is ignored, so two instances
   * that are equal under equals always hash alike. Example of one step: a start of 1 and a null
   * targetUri give 31 * 1 + 0 = 31, which the next step multiplies by 31 again. Overflow simply
   * wraps.
   */
  @Override
  public int hashCode() {
    int result = 1;
    result = 31 * result + (getTargetUri() != null ? getTargetUri().hashCode() : 0);
    result = 31 * result + (getTitle() != null ? getTitle().hashCode() : 0);
    result = 31 * result + (getToolbarFont() != null ? getToolbarFont().hashCode() : 0);
    result = 31 * result + getToolbarTintColour();
    result = 31 * result + getToolbarBackgroundColour();
    result = 31 * result + getBackgroundColour();
    result = 31 * result + (getAnalyticsScreenName() != null ? getAnalyticsScreenName().hashCode() : 0);
    result = 31 * result + (getSource() != null ? getSource().hashCode() : 0);
    result = 31 * result + (getIsUnmanaged() ? 1 : 0);
    return result;
  }

  /**
   * Calls the int and boolean getters, so it shares their need for those keys. Null strings print
   * as "null".
   */
  @Override
  public String toString() {
    return "WebContentFragmentArgs{"
        + "targetUri=" + getTargetUri()
        + ", title=" + getTitle()
        + ", toolbarFont=" + getToolbarFont()
        + ", toolbarTintColour=" + getToolbarTintColour()
        + ", toolbarBackgroundColour=" + getToolbarBackgroundColour()
        + ", backgroundColour=" + getBackgroundColour()
        + ", analyticsScreenName=" + getAnalyticsScreenName()
        + ", source=" + getSource()
        + ", isUnmanaged=" + getIsUnmanaged()
        + "}";
  }

  /**
   * Mutable counterpart for creating arguments in code. It holds its own map, which build copies
   * into a new instance.
   */
  public static final class Builder {
    @SuppressWarnings("unchecked")
    private final HashMap arguments = new HashMap();

    /**
     * Copies every entry, key presence included. An instance read from a bundle therefore keeps
     * its null title key and stays equal to the result of build.
     */
    @SuppressWarnings("unchecked")
    public Builder(@NonNull WebContentFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    /**
     * Puts the two required values plus the int and boolean defaults. The three optional string
     * keys are left absent rather than set to null.
     */
    @SuppressWarnings({"unchecked", "CatchMayIgnoreException"})
    public Builder(@NonNull String targetUri, @NonNull String source) {
      if (targetUri == null) {
        throw new IllegalArgumentException("Argument \"targetUri\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("targetUri", targetUri);
      if (source == null) {
        throw new IllegalArgumentException("Argument \"source\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("source", source);
      this.arguments.put("toolbarTintColour", 65793);
      this.arguments.put("toolbarBackgroundColour", 65793);
      this.arguments.put("backgroundColour", 65793);
      this.arguments.put("is_unmanaged", false);
    }

    /**
     * Each call yields a fresh instance with its own copy of the map, so the Builder can keep
     * being changed and built again.
     */
    @NonNull
    public WebContentFragmentArgs build() {
      WebContentFragmentArgs result = new WebContentFragmentArgs(arguments);
      return result;
    }

    /**
     * Rejects null just as the constructor and setSource do, so a Builder never holds a null
     * targetUri or source.
     */
    @NonNull
    public Builder setTargetUri(@NonNull String targetUri) {
      if (targetUri == null) {
        throw new IllegalArgumentException("Argument \"targetUri\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("targetUri", targetUri);
      return this;
    }

    /**
     * Passing null still adds the key, which makes the built instance match, under equals, one
     * read by fromBundle with a null or absent title.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public Builder setTitle(@Nullable String title) {
      this.arguments.put("title", title);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Builder setToolbarFont(@Nullable String toolbarFont) {
      this.arguments.put("toolbarFont", toolbarFont);
      return this;
    }

    /**
     * Any int is accepted; nothing checks the value against a range.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public Builder setToolbarTintColour(int toolbarTintColour) {
      this.arguments.put("toolbarTintColour", toolbarTintColour);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Builder setToolbarBackgroundColour(int toolbarBackgroundColour) {
      this.arguments.put("toolbarBackgroundColour", toolbarBackgroundColour);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Builder setBackgroundColour(int backgroundColour) {
      this.arguments.put("backgroundColour", backgroundColour);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Builder setAnalyticsScreenName(@Nullable String analyticsScreenName) {
      this.arguments.put("analyticsScreenName", analyticsScreenName);
      return this;
    }

    @SuppressWarnings({"unchecked", "CatchMayIgnoreException"})
    @NonNull
    public Builder setSource(@NonNull String source) {
      if (source == null) {
        throw new IllegalArgumentException("Argument \"source\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("source", source);
      return this;
    }

    /**
     * Writes under the same "is_unmanaged" key that every reader and writer uses.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public Builder setIsUnmanaged(boolean isUnmanaged) {
      this.arguments.put("is_unmanaged", isUnmanaged);
      return this;
    }

    /**
     * The Builder getters read its current map. String getters return null for keys never set, and
     * the int and boolean getters rely on the defaults that both constructors put in.
     */
    @SuppressWarnings({"unchecked", "GetterOnBuilder"})
    @NonNull
    public String getTargetUri() {
      return (String) arguments.get("targetUri");
    }

    @SuppressWarnings({"unchecked", "GetterOnBuilder"})
    @Nullable
    public String getTitle() {
      return (String) arguments.get("title");
    }

    @SuppressWarnings({"unchecked", "GetterOnBuilder"})
    @Nullable
    public String getToolbarFont() {
      return (String) arguments.get("toolbarFont");
    }

    @SuppressWarnings({"unchecked", "GetterOnBuilder"})
    public int getToolbarTintColour() {
      return (int) arguments.get("toolbarTintColour");
    }

    @SuppressWarnings({"unchecked", "GetterOnBuilder"})
    public int getToolbarBackgroundColour() {
      return (int) arguments.get("toolbarBackgroundColour");
    }

    @SuppressWarnings({"unchecked", "GetterOnBuilder"})
    public int getBackgroundColour() {
      return (int) arguments.get("backgroundColour");
    }

    @SuppressWarnings({"unchecked", "GetterOnBuilder"})
    @Nullable
    public String getAnalyticsScreenName() {
      return (String) arguments.get("analyticsScreenName");
    }

    /**
     * Non-null because both constructors and setSource keep a non-null source in the map.
     */
    @SuppressWarnings({"unchecked", "GetterOnBuilder"})
    @NonNull
    public String getSource() {
      return (String) arguments.get("source");
    }

    @SuppressWarnings({"unchecked", "GetterOnBuilder"})
    public boolean getIsUnmanaged() {
      return (boolean) arguments.get("is_unmanaged");
    }
  }
}
