/*
 * Holds typed references to the views of the fragment_audio_actions layout, which has an audio
 * item header (title, subtitle, duration and icon) and a row of action buttons, together with the
 * theme variable. A concrete subclass passes the views found in the inflated layout to the
 * protected constructor and implements setTheme. Callers obtain an instance only through the
 * static inflate and bind methods. Each overload without a component argument forwards to a
 * deprecated overload that uses DataBindingUtil's default component.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.google.android.material.button.MaterialButton;

/**
 * Binding for fragment_audio_actions: the header of an audio item and its action buttons.
 */
public abstract class FragmentAudioActionsBinding extends ViewDataBinding {
  @NonNull
  public final MaterialButton addToQueue;

  @NonNull
  public final LinearLayout audioActions;

  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final MaterialButton goToParent;

  @NonNull
  public final MaterialButton goToQueue;

  @NonNull
  public final ConstraintLayout headerContainer;

  @NonNull
  public final TextView headerDuration;

  @NonNull
  public final ImageView headerIcon;

  @NonNull
  public final FrameLayout headerIconFrame;

  @NonNull
  public final TextView headerSubtitle;

  @NonNull
  public final TextView headerTitle;

  @NonNull
  public final MaterialButton playNext;

  @NonNull
  public final MaterialButton playNow;

  @NonNull
  public final MaterialButton share;

  @Bindable
  protected BoltTheme mTheme;

  /**
   * Each view is assigned once to a final field, so a binding always refers to the views of one
   * inflated layout. _localFieldCount is handed to the base class for whatever fields the subclass
   * observes.
   */
  protected FragmentAudioActionsBinding(Object _bindingComponent, View _root, int _localFieldCount, MaterialButton addToQueue, LinearLayout audioActions, LinearLayout buttonLayout, MaterialButton goToParent, MaterialButton goToQueue, ConstraintLayout headerContainer, TextView headerDuration, ImageView headerIcon, FrameLayout headerIconFrame, TextView headerSubtitle, TextView headerTitle, MaterialButton playNext, MaterialButton playNow, MaterialButton share) {
    super(_bindingComponent, _root, _localFieldCount);
    this.addToQueue = addToQueue;
    this.audioActions = audioActions;
    this.buttonLayout = buttonLayout;
    this.goToParent = goToParent;
    this.goToQueue = goToQueue;
    this.headerContainer = headerContainer;
    this.headerDuration = headerDuration;
    this.headerIcon = headerIcon;
    this.headerIconFrame = headerIconFrame;
    this.headerSubtitle = headerSubtitle;
    this.headerTitle = headerTitle;
    this.playNext = playNext;
    this.playNow = playNow;
    this.share = share;
  }

  /**
   * Left to the subclass; getTheme only returns whatever it stored in mTheme.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  /**
   * Returns null until a theme has been set.
   */
  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static FragmentAudioActionsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentAudioActionsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates R.layout.fragment_audio_actions; when attachToRoot is false, root only supplies
    // layout parameters.
    return ViewDataBinding.<FragmentAudioActionsBinding>inflateInternal(inflater, R.layout.fragment_audio_actions, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentAudioActionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentAudioActionsBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // A null parent with false inflates the layout on its own, so the caller must add the root
    // view to a hierarchy.
    return ViewDataBinding.<FragmentAudioActionsBinding>inflateInternal(inflater, R.layout.fragment_audio_actions, null, false, component);
  }

  /**
   * Wraps a view tree that already exists instead of inflating a new one.
   */
  public static FragmentAudioActionsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentAudioActionsBinding bind(@NonNull View view, @Nullable Object component) {
    // view must be the root of an inflated fragment_audio_actions layout for this cast to hold.
    return (FragmentAudioActionsBinding)bind(component, view, R.layout.fragment_audio_actions);
  }
}
