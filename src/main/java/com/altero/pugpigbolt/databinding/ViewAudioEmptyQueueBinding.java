/*
 * Gives typed access to the empty-queue layout. Each static factory either inflates
 * view_audio_empty_queue or attaches to a view that already exists, and returns a subclass
 * instance that holds the message TextView and the theme. The theme is stored here but applied by
 * the subclass's setTheme, which is the only way to change it. getTheme reads back the last value
 * and returns null until one is set.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Binding for view_audio_empty_queue: the message shown when the audio queue is empty.
 */
public abstract class ViewAudioEmptyQueueBinding extends ViewDataBinding {
  @NonNull
  public final TextView emptyQueueMessage;

  @Bindable
  protected BoltTheme mTheme;

  /**
   * The concrete subclass calls this after it has found the views. The TextView passed in becomes
   * the final field, so it never changes for the life of the binding.
   */
  protected ViewAudioEmptyQueueBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView emptyQueueMessage) {
    super(_bindingComponent, _root, _localFieldCount);
    this.emptyQueueMessage = emptyQueueMessage;
  }

  /**
   * Subclasses must store the theme in mTheme and schedule a rebind so the view picks up the new
   * styling.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static ViewAudioEmptyQueueBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the app-wide default binding component; the four-argument overload does the actual
    // inflation.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewAudioEmptyQueueBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ViewAudioEmptyQueueBinding>inflateInternal(inflater, R.layout.view_audio_empty_queue, root, attachToRoot, component);
  }

  @NonNull
  public static ViewAudioEmptyQueueBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewAudioEmptyQueueBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Inflates without a parent, so no parent layout params are applied and the caller must add
    // the root to a container itself.
    return ViewDataBinding.<ViewAudioEmptyQueueBinding>inflateInternal(inflater, R.layout.view_audio_empty_queue, null, false, component);
  }

  public static ViewAudioEmptyQueueBinding bind(@NonNull View view) {
    // Wraps a view already inflated from view_audio_empty_queue instead of inflating a new one.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ViewAudioEmptyQueueBinding bind(@NonNull View view, @Nullable Object component) {
    return (ViewAudioEmptyQueueBinding)bind(component, view, R.layout.view_audio_empty_queue);
  }
}
