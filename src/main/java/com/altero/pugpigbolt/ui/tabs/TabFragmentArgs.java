/*
 * Carries a tab's arguments in a map keyed by argument name and converts them to and from a
 * Bundle. fromBundle requires a non-null tabName and stores tabArgs even when absent, as null, and
 * toBundle writes both keys back, so a round trip keeps them. The Builder fills its own map,
 * requiring tabName in its constructor, and build copies that map into a new instance.
 */
package com.altero.pugpigbolt.ui.tabs;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavArgs;

import java.util.HashMap;

/**
 * Arguments of a tab's TabFragment: the tab's name and, for a deep link, the arguments that replace
 * those of the tab's root screen.
 */
public class TabFragmentArgs implements NavArgs {
  /**
   * The raw map holds a String under tabName and a Bundle or null under tabArgs; the getters cast
   * on read.
   */
  private final HashMap arguments = new HashMap();

  private TabFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private TabFragmentArgs(HashMap argumentsMap) {
    // Copies the builder's entries, so later setter calls on the same Builder do not change an
    // instance already built.
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static TabFragmentArgs fromBundle(@NonNull Bundle bundle) {
    TabFragmentArgs __result = new TabFragmentArgs();
    // Set before reading so the nested tabArgs Bundle is unparcelled with this app's class loader.
    bundle.setClassLoader(TabFragmentArgs.class.getClassLoader());
    // tabName is required and non-null: a missing key and a null value both throw
    // IllegalArgumentException.
    if (bundle.containsKey("tabName")) {
      String tabName;
      tabName = bundle.getString("tabName");
      if (tabName == null) {
        throw new IllegalArgumentException("Argument \"tabName\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("tabName", tabName);
    } else {
      throw new IllegalArgumentException("Required argument \"tabName\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("tabArgs")) {
      Bundle tabArgs;
      tabArgs = bundle.getBundle("tabArgs");
      __result.arguments.put("tabArgs", tabArgs);
    } else {
      // A missing tabArgs is stored as an explicit null, so getTabArgs and toBundle treat it like
      // a null value.
      __result.arguments.put("tabArgs", null);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getTabName() {
    // Non-null for instances from fromBundle or the Builder, both of which reject a null name.
    return (String) arguments.get("tabName");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public Bundle getTabArgs() {
    return (Bundle) arguments.get("tabArgs");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("tabName")) {
      String tabName = (String) arguments.get("tabName");
      __result.putString("tabName", tabName);
    }
    if (arguments.containsKey("tabArgs")) {
      Bundle tabArgs = (Bundle) arguments.get("tabArgs");
      __result.putBundle("tabArgs", tabArgs);
    } else {
      // Reached only for a map without tabArgs, such as from a Builder whose setTabArgs was never
      // called; the key is still written, holding null.
      __result.putBundle("tabArgs", null);
    }
    return __result;
  }

  public static final class Builder {
    private final HashMap arguments = new HashMap();

    /**
     * The name is required up front, so every built instance has one.
     */
    public Builder(@NonNull String tabName) {
      if (tabName == null) {
        throw new IllegalArgumentException("Argument \"tabName\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("tabName", tabName);
    }

    @NonNull
    public TabFragmentArgs build() {
      return new TabFragmentArgs(arguments);
    }

    @NonNull
    public Builder setTabName(@NonNull String tabName) {
      if (tabName == null) {
        throw new IllegalArgumentException("Argument \"tabName\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("tabName", tabName);
      return this;
    }

    @NonNull
    public Builder setTabArgs(@Nullable Bundle tabArgs) {
      // Null is allowed and stored as an explicit null.
      this.arguments.put("tabArgs", tabArgs);
      return this;
    }
  }
}
