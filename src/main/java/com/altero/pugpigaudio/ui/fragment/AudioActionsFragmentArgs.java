/*
 * Holds the one required string argument of the audio actions sheet under the key "payload", and
 * moves it between a Bundle and typed access. fromBundle reads and checks a Bundle passed in by
 * navigation. The Builder builds the same map in code, and toBundle writes it back out. Both paths
 * end in an instance whose payload is never null.
 */
package com.altero.pugpigaudio.ui.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

/**
 * Navigation arguments of the audio actions sheet (audio_actions_fragment): the media item payload.
 */
public class AudioActionsFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  private AudioActionsFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private AudioActionsFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static AudioActionsFragmentArgs fromBundle(@NonNull Bundle bundle) {
    AudioActionsFragmentArgs __result = new AudioActionsFragmentArgs();
    // The class loader is set before any read, so values the Bundle unparcels resolve against this
    // app's classes.
    bundle.setClassLoader(AudioActionsFragmentArgs.class.getClassLoader());
    // A missing key and a key holding null both throw IllegalArgumentException, so an instance
    // from here always has a non-null payload for getPayload.
    if (bundle.containsKey("payload")) {
      String payload;
      payload = bundle.getString("payload");
      if (payload == null) {
        throw new IllegalArgumentException("Argument \"payload\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("payload", payload);
    } else {
      throw new IllegalArgumentException("Required argument \"payload\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getPayload() {
    return (String) arguments.get("payload");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // The check only guards the cast: fromBundle and the Builder both always put the payload, so
    // it is always written.
    if (arguments.containsKey("payload")) {
      String payload = (String) arguments.get("payload");
      __result.putString("payload", payload);
    }
    return __result;
  }

  public static final class Builder {
    private final HashMap arguments = new HashMap();

    public Builder(@NonNull String payload) {
      if (payload == null) {
        throw new IllegalArgumentException("Argument \"payload\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("payload", payload);
    }

    @NonNull
    public AudioActionsFragmentArgs build() {
      // The private constructor copies this map with putAll, so a later setPayload on the same
      // Builder leaves instances already built unchanged.
      return new AudioActionsFragmentArgs(arguments);
    }

    @NonNull
    public Builder setPayload(@NonNull String payload) {
      if (payload == null) {
        throw new IllegalArgumentException("Argument \"payload\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("payload", payload);
      return this;
    }
  }
}
