/*
 * Declares the typed handle to view_audio_controls: the track slider with its elapsed and length
 * texts, play/pause inside its own container with a buffering bar, previous, next, skip ahead and
 * skip behind, the playback rate and share buttons, and a download button in a container with
 * downloading and downloaded indicators. It also holds one bindable BoltTheme, which the concrete
 * subclass applies to these views. The inflate methods create the tree from the layout, and the
 * bind methods wrap an existing one. Both go through ViewDataBinding, which fills the final fields
 * through the protected constructor. Several of the buttons use the pugpigaudio view classes
 * rather than plain widgets.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigaudio.ui.views.AudioImageButton;
import com.altero.pugpigaudio.ui.views.AudioMaterialButton;
import com.altero.pugpigaudio.ui.views.AudioPlayPauseButton;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.google.android.material.slider.Slider;

/**
 * Binding for view_audio_controls: the playback controls of the full audio player.
 */
public abstract class ViewAudioControlsBinding extends ViewDataBinding {
  @NonNull
  public final ProgressBar buffering;

  @NonNull
  public final AudioImageButton download;

  @NonNull
  public final FrameLayout downloadContainer;

  @NonNull
  public final ImageView downloadedIndicator;

  @NonNull
  public final ImageView downloadingIndicator;

  @NonNull
  public final AudioImageButton nextTrack;

  @NonNull
  public final AudioPlayPauseButton playPause;

  @NonNull
  public final FrameLayout playPauseContainer;

  @NonNull
  public final AudioMaterialButton playbackRate;

  @NonNull
  public final AudioImageButton previousTrack;

  @NonNull
  public final AudioImageButton share;

  @NonNull
  public final AudioImageButton skipAhead;

  @NonNull
  public final AudioImageButton skipBehind;

  @NonNull
  public final Slider slider;

  @NonNull
  public final TextView timeElapsed;

  @NonNull
  public final TextView trackLength;

  @Bindable
  protected BoltTheme mTheme;

  /**
   * The subclass passes sixteen views it has already found, in the same order as the fields. A
   * swapped pair of arguments of the same type, such as two AudioImageButtons, would still compile
   * but would wire the wrong button.
   */
  protected ViewAudioControlsBinding(Object _bindingComponent, View _root, int _localFieldCount, ProgressBar buffering, AudioImageButton download, FrameLayout downloadContainer, ImageView downloadedIndicator, ImageView downloadingIndicator, AudioImageButton nextTrack, AudioPlayPauseButton playPause, FrameLayout playPauseContainer, AudioMaterialButton playbackRate, AudioImageButton previousTrack, AudioImageButton share, AudioImageButton skipAhead, AudioImageButton skipBehind, Slider slider, TextView timeElapsed, TextView trackLength) {
    super(_bindingComponent, _root, _localFieldCount);
    this.buffering = buffering;
    this.download = download;
    this.downloadContainer = downloadContainer;
    this.downloadedIndicator = downloadedIndicator;
    this.downloadingIndicator = downloadingIndicator;
    this.nextTrack = nextTrack;
    this.playPause = playPause;
    this.playPauseContainer = playPauseContainer;
    this.playbackRate = playbackRate;
    this.previousTrack = previousTrack;
    this.share = share;
    this.skipAhead = skipAhead;
    this.skipBehind = skipBehind;
    this.slider = slider;
    this.timeElapsed = timeElapsed;
    this.trackLength = trackLength;
  }

  /**
   * The subclass stores the theme, marks the binding dirty and schedules the views to be restyled.
   * Null is accepted.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static ViewAudioControlsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewAudioControlsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ViewAudioControlsBinding>inflateInternal(inflater, R.layout.view_audio_controls, root, attachToRoot, component);
  }

  @NonNull
  public static ViewAudioControlsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewAudioControlsBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    return ViewDataBinding.<ViewAudioControlsBinding>inflateInternal(inflater, R.layout.view_audio_controls, null, false, component);
  }

  /**
   * Wraps controls that were already inflated, for example as part of a larger layout, using the
   * default component.
   */
  public static ViewAudioControlsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ViewAudioControlsBinding bind(@NonNull View view, @Nullable Object component) {
    return (ViewAudioControlsBinding)bind(component, view, R.layout.view_audio_controls);
  }
}
