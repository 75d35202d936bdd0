/*
 * Gives typed access to the now-playing header layout: the artwork image, a heading, and the
 * current track's title, subtitle and link, all as final fields. A BoltTheme kept in mTheme drives
 * their styling. The subclass's setTheme stores that theme and schedules a rebind. Every static
 * inflate and bind factory targets view_audio_now_playing and returns that subclass.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Binding for view_audio_now_playing: the artwork, title, subtitle and link of the playing track.
 */
public abstract class ViewAudioNowPlayingBinding extends ViewDataBinding {
  @NonNull
  public final ImageView image;

  @NonNull
  public final TextView nowPlayingTitle;

  @NonNull
  public final TextView trackSubtitle;

  @NonNull
  public final TextView trackTitle;

  @NonNull
  public final TextView trackUrl;

  /**
   * Null until setTheme is called; the annotation lets observers hear of changes through
   * notifyPropertyChanged.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * The concrete subclass supplies these views from its mapped array in exactly this order. Here
   * trackSubtitle comes before trackTitle.
   */
  protected ViewAudioNowPlayingBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageView image, TextView nowPlayingTitle, TextView trackSubtitle, TextView trackTitle, TextView trackUrl) {
    super(_bindingComponent, _root, _localFieldCount);
    this.image = image;
    this.nowPlayingTitle = nowPlayingTitle;
    this.trackSubtitle = trackSubtitle;
    this.trackTitle = trackTitle;
    this.trackUrl = trackUrl;
  }

  /**
   * Implementations must write mTheme and request a rebind. With null, text styling falls back to
   * zero values and the artwork to a built-in drawable.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static ViewAudioNowPlayingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // Supplies the default binding component to the four-argument overload.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewAudioNowPlayingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ViewAudioNowPlayingBinding>inflateInternal(inflater, R.layout.view_audio_now_playing, root, attachToRoot, component);
  }

  @NonNull
  public static ViewAudioNowPlayingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewAudioNowPlayingBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Has no parent and does not attach, so the caller must add the returned root to its
    // container.
    return ViewDataBinding.<ViewAudioNowPlayingBinding>inflateInternal(inflater, R.layout.view_audio_now_playing, null, false, component);
  }

  public static ViewAudioNowPlayingBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ViewAudioNowPlayingBinding bind(@NonNull View view, @Nullable Object component) {
    // Wraps a view already inflated from view_audio_now_playing.
    return (ViewAudioNowPlayingBinding)bind(component, view, R.layout.view_audio_now_playing);
  }
}
