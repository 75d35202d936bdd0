/*
 * Gives typed access to the queue header layout: the check and download icons, the download
 * toggle, the clear-all button, the separator, the title and the subtitle, all as final fields.
 * Unlike the other audio bindings it declares no theme and no setter, so callers set text, icons
 * and click handlers on these fields directly. Every static inflate and bind factory resolves to
 * view_audio_header_queue and returns the concrete subclass, which supplies the views to the
 * constructor.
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
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.R;
import com.google.android.material.button.MaterialButton;

/**
 * Binding for view_audio_header_queue: the "up next" header of the audio queue.
 */
public abstract class ViewAudioHeaderQueueBinding extends ViewDataBinding {
  @NonNull
  public final ImageView checkIcon;

  @NonNull
  public final MaterialButton clearAllButton;

  @NonNull
  public final ImageView downloadIcon;

  @NonNull
  public final FrameLayout downloadToggle;

  @NonNull
  public final View separator;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  /**
   * Each argument is stored in the field of the same name. Callers must pass the views in this
   * order, and the concrete subclass does so by index from its mapped views array.
   */
  protected ViewAudioHeaderQueueBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageView checkIcon, MaterialButton clearAllButton, ImageView downloadIcon, FrameLayout downloadToggle, View separator, TextView subtitle, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.checkIcon = checkIcon;
    this.clearAllButton = clearAllButton;
    this.downloadIcon = downloadIcon;
    this.downloadToggle = downloadToggle;
    this.separator = separator;
    this.subtitle = subtitle;
    this.title = title;
  }

  @NonNull
  public static ViewAudioHeaderQueueBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // Passes the default binding component so callers do not have to supply one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewAudioHeaderQueueBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ViewAudioHeaderQueueBinding>inflateInternal(inflater, R.layout.view_audio_header_queue, root, attachToRoot, component);
  }

  @NonNull
  public static ViewAudioHeaderQueueBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewAudioHeaderQueueBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Has no parent and does not attach, so the caller must add the returned root to a container.
    return ViewDataBinding.<ViewAudioHeaderQueueBinding>inflateInternal(inflater, R.layout.view_audio_header_queue, null, false, component);
  }

  public static ViewAudioHeaderQueueBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ViewAudioHeaderQueueBinding bind(@NonNull View view, @Nullable Object component) {
    // Wraps a view already inflated from view_audio_header_queue instead of inflating a new one.
    return (ViewAudioHeaderQueueBinding)bind(component, view, R.layout.view_audio_header_queue);
  }
}
