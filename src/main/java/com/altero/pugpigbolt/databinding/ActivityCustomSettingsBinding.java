/*
 * Holds typed references to the settings screen's buttons, switch, text inputs, mini audio player
 * container and toolbar, plus a bindable BoltTheme, for the activity_custom_settings layout.
 * Callers get an instance from one of the inflate overloads or from bind, and every one of these
 * goes through ViewDataBinding with R.layout.activity_custom_settings. The concrete subclass fills
 * the view fields from its slot array. It applies the theme's colours to those views whenever
 * setTheme is called.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputLayout;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ActivityCustomSettingsBinding extends ViewDataBinding {
  @NonNull
  public final MaterialButton adDebugModeButton;

  @NonNull
  public final EditText adminCodeInput;

  @NonNull
  public final MaterialButton clearCache;

  @NonNull
  public final SwitchMaterial configurationMode;

  @NonNull
  public final MaterialButton forceBackgroundDownload;

  @NonNull
  public final MaterialButton forceCrash;

  @NonNull
  public final TextInputLayout logLevel;

  @NonNull
  public final FrameLayout miniAudioPlayer;

  @NonNull
  public final MaterialButton pushIdentifierButton;

  @NonNull
  public final MaterialButton testNotification;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Read by getTheme and written by the subclass's setTheme. It stays null until a theme is set,
   * and while it is null every themed colour is applied as 0.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * Each view argument is assigned once to its final field. _localFieldCount is handed to
   * ViewDataBinding unchanged.
   */
  protected ActivityCustomSettingsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialButton adDebugModeButton, EditText adminCodeInput, MaterialButton clearCache,
      SwitchMaterial configurationMode, MaterialButton forceBackgroundDownload,
      MaterialButton forceCrash, TextInputLayout logLevel, FrameLayout miniAudioPlayer,
      MaterialButton pushIdentifierButton, MaterialButton testNotification,
      MaterialToolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.adDebugModeButton = adDebugModeButton;
    this.adminCodeInput = adminCodeInput;
    this.clearCache = clearCache;
    this.configurationMode = configurationMode;
    this.forceBackgroundDownload = forceBackgroundDownload;
    this.forceCrash = forceCrash;
    this.logLevel = logLevel;
    this.miniAudioPlayer = miniAudioPlayer;
    this.pushIdentifierButton = pushIdentifierButton;
    this.testNotification = testNotification;
    this.toolbar = toolbar;
  }

  /**
   * Abstract so the concrete binding can mark its dirty flag and schedule a rebind when the theme
   * changes. Passing null leaves all themed colours at 0 on the next binding pass.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static ActivityCustomSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates to the four-argument overload with the process-wide default binding component from
    // DataBindingUtil.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityCustomSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is true, the inflated layout is added to root. With a null root, the
    // layout's own root layout params are not resolved against a parent.
    return ViewDataBinding.<ActivityCustomSettingsBinding>inflateInternal(inflater, R.layout.activity_custom_settings, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityCustomSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityCustomSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes no parent and attachToRoot false, so the caller must add getRoot() to a view
    // hierarchy itself.
    return ViewDataBinding.<ActivityCustomSettingsBinding>inflateInternal(inflater, R.layout.activity_custom_settings, null, false, component);
  }

  public static ActivityCustomSettingsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityCustomSettingsBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must be the root inflated from activity_custom_settings, and the result of the
    // generic lookup is cast to this type.
    return (ActivityCustomSettingsBinding)bind(component, view, R.layout.activity_custom_settings);
  }
}
