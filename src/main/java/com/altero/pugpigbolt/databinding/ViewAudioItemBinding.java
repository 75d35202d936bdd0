/*
 * Gives typed access to one row of the audio queue. Final fields expose the artwork, title,
 * subtitle, duration, download icon and its frame, downloading indicator, drag handle and its
 * spacer, and the row separator. Row styling comes from a BoltTheme held in mTheme. The subclass's
 * setTheme stores that theme and triggers a rebind that copies its colours, fonts, sizes and icons
 * onto these views. Every static factory targets view_audio_item and either inflates a fresh row
 * or wraps an existing one.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
 * Binding for view_audio_item: one track of the audio queue.
 */
public abstract class ViewAudioItemBinding extends ViewDataBinding {
  @NonNull
  public final ImageView download;

  @NonNull
  public final FrameLayout downloadFrame;

  @NonNull
  public final ImageView downloading;

  @NonNull
  public final TextView duration;

  @NonNull
  public final ImageView handle;

  @NonNull
  public final View handleSpace;

  @NonNull
  public final ImageView image;

  @NonNull
  public final View separator;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  /**
   * Null until setTheme runs; the annotation lets observers be told of changes through
   * notifyPropertyChanged.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * The concrete subclass passes the views from its mapped array in exactly this parameter order.
   * A mismatch would put the wrong view in a field or fail the cast.
   */
  protected ViewAudioItemBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageView download, FrameLayout downloadFrame, ImageView downloading, TextView duration, ImageView handle, View handleSpace, ImageView image, View separator, TextView subtitle, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.download = download;
    this.downloadFrame = downloadFrame;
    this.downloading = downloading;
    this.duration = duration;
    this.handle = handle;
    this.handleSpace = handleSpace;
    this.image = image;
    this.separator = separator;
    this.subtitle = subtitle;
    this.title = title;
  }

  /**
   * Implementations must store the theme and request a rebind. Passing null leaves colours and
   * sizes at zero and switches the icons to built-in drawables.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static ViewAudioItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewAudioItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ViewAudioItemBinding>inflateInternal(inflater, R.layout.view_audio_item, root, attachToRoot, component);
  }

  @NonNull
  public static ViewAudioItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewAudioItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Creates a row with no parent, so the caller is responsible for attaching it.
    return ViewDataBinding.<ViewAudioItemBinding>inflateInternal(inflater, R.layout.view_audio_item, null, false, component);
  }

  public static ViewAudioItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ViewAudioItemBinding bind(@NonNull View view, @Nullable Object component) {
    // Wraps a view already inflated from view_audio_item instead of inflating a new one.
    return (ViewAudioItemBinding)bind(component, view, R.layout.view_audio_item);
  }
}
