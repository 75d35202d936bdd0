/*
 * Holds typed references to the fragment_audio_player layout: the container, toolbar, a separator
 * view, the RecyclerView for media items and two nested bindings for included layouts, plus the
 * theme variable. A subclass supplies the views and nested bindings through the protected
 * constructor and implements setTheme. Callers obtain an instance only from the static inflate and
 * bind methods, and the overloads without a component forward to DataBindingUtil's default
 * component.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * Binding for fragment_audio_player: toolbar, now-playing and controls includes and the queue list.
 */
public abstract class FragmentAudioPlayerBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout audioPlayerContainer;

  /**
   * This is a binding for an included layout rather than a view, so its own views are reached
   * through this object.
   */
  @NonNull
  public final ViewAudioControlsBinding controls;

  @NonNull
  public final View headerSeparatorBottom;

  @NonNull
  public final RecyclerView mediaItemList;

  /**
   * Also a nested binding for an included layout, not a plain view.
   */
  @NonNull
  public final ViewAudioNowPlayingBinding playingNow;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Set by the subclass's setTheme and returned by getTheme; it is null until a theme is set.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * All references are final and assigned only here.
   */
  protected FragmentAudioPlayerBinding(Object _bindingComponent, View _root, int _localFieldCount, ConstraintLayout audioPlayerContainer, ViewAudioControlsBinding controls, View headerSeparatorBottom, RecyclerView mediaItemList, ViewAudioNowPlayingBinding playingNow, MaterialToolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.audioPlayerContainer = audioPlayerContainer;
    this.controls = controls;
    this.headerSeparatorBottom = headerSeparatorBottom;
    this.mediaItemList = mediaItemList;
    this.playingNow = playingNow;
    this.toolbar = toolbar;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static FragmentAudioPlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentAudioPlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // root only supplies layout parameters unless attachToRoot is true.
    return ViewDataBinding.<FragmentAudioPlayerBinding>inflateInternal(inflater, R.layout.fragment_audio_player, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentAudioPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentAudioPlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // With no parent the root is inflated detached, and the caller has to attach it.
    return ViewDataBinding.<FragmentAudioPlayerBinding>inflateInternal(inflater, R.layout.fragment_audio_player, null, false, component);
  }

  public static FragmentAudioPlayerBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentAudioPlayerBinding bind(@NonNull View view, @Nullable Object component) {
    // Reuses an existing view tree, whose root must be a fragment_audio_player layout.
    return (FragmentAudioPlayerBinding)bind(component, view, R.layout.fragment_audio_player);
  }
}
