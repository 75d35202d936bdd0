/*
 * Exposes the mini audio player's views as typed fields: the buffering and progress bars, the
 * dismiss and artwork images, the play/pause and skip-behind buttons, and the track title. getRoot
 * narrows the root to MotionLayout, so callers can drive its transitions without a cast. The
 * static inflate and bind methods either supply DataBindingUtil's default component or take one
 * explicitly. All of them reach ViewDataBinding with the fragment_mini_audio_player layout id. The
 * theme is kept in a bindable field that the subclass writes.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigaudio.ui.views.AudioImageButton;
import com.altero.pugpigaudio.ui.views.AudioPlayPauseButton;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Binding for fragment_mini_audio_player: the swipeable mini player bar (a MotionLayout root).
 */
public abstract class FragmentMiniAudioPlayerBinding extends ViewDataBinding {
  @NonNull
  public final ProgressBar buffering;

  @NonNull
  public final ImageView dismiss;

  @NonNull
  public final ImageView image;

  @NonNull
  public final AudioPlayPauseButton playPause;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final AudioImageButton skipBehind;

  @NonNull
  public final TextView title;

  /**
   * Null until the subclass's setTheme stores a theme; getTheme returns it as is.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * Views are assigned in parameter order; swapping two of the same type, such as buffering and
   * progress, would still compile but would bind the wrong views.
   */
  protected FragmentMiniAudioPlayerBinding(Object _bindingComponent, View _root, int _localFieldCount, ProgressBar buffering, ImageView dismiss, ImageView image, AudioPlayPauseButton playPause, ProgressBar progress, AudioImageButton skipBehind, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.buffering = buffering;
    this.dismiss = dismiss;
    this.image = image;
    this.playPause = playPause;
    this.progress = progress;
    this.skipBehind = skipBehind;
    this.title = title;
  }

  /**
   * The cast holds because this binding's root is the layout's MotionLayout; a view from any other
   * layout would fail here with ClassCastException.
   */
  @NonNull
  @Override
  public MotionLayout getRoot() {
    return (MotionLayout) super.getRoot();
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static FragmentMiniAudioPlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentMiniAudioPlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, root only provides layout parameters, and the caller must add the
    // returned root itself.
    return ViewDataBinding.<FragmentMiniAudioPlayerBinding>inflateInternal(inflater, R.layout.fragment_mini_audio_player, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentMiniAudioPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentMiniAudioPlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Inflates with no parent, so the MotionLayout root gets no layout parameters until it is
    // added somewhere.
    return ViewDataBinding.<FragmentMiniAudioPlayerBinding>inflateInternal(inflater, R.layout.fragment_mini_audio_player, null, false, component);
  }

  public static FragmentMiniAudioPlayerBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentMiniAudioPlayerBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the view having been inflated from fragment_mini_audio_player, whose
    // layout id selects this binding type.
    return (FragmentMiniAudioPlayerBinding)bind(component, view, R.layout.fragment_mini_audio_player);
  }
}
