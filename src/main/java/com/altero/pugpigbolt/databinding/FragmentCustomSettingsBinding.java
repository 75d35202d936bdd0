/*
 * Declares the typed view handles of the custom settings screen: a toolbar, a block of action
 * buttons, an admin code input, a configuration switch and a log level field, plus a bindable
 * theme. Static inflate overloads create the fragment_custom_settings layout, either under an
 * optional parent or detached. The bind overloads wrap a view already inflated from it. Each
 * overload that takes no component falls through to one that passes the default component on to
 * ViewDataBinding. setTheme is abstract, so whether and how the theme reaches these views is up to
 * the subclass.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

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

public abstract class FragmentCustomSettingsBinding extends ViewDataBinding {
  @NonNull
  public final MaterialButton adDebugModeButton;

  @NonNull
  public final MaterialButton adShowcaseButton;

  /**
   * A plain EditText rather than a Material text field, unlike logLevel below.
   */
  @NonNull
  public final EditText adminCodeInput;

  @NonNull
  public final MaterialButton clearCache;

  @NonNull
  public final MaterialButton clearVoucherCodes;

  @NonNull
  public final SwitchMaterial configurationMode;

  @NonNull
  public final MaterialButton consentResetButton;

  @NonNull
  public final MaterialButton consentShowcaseButton;

  @NonNull
  public final MaterialButton forceBackgroundDownload;

  @NonNull
  public final MaterialButton forceCrash;

  /**
   * A TextInputLayout wraps its edit field, so the entered value is read through the layout's
   * getEditText rather than from this view directly.
   */
  @NonNull
  public final TextInputLayout logLevel;

  @NonNull
  public final MaterialButton pushIdentifierButton;

  @NonNull
  public final MaterialButton testNotification;

  @NonNull
  public final MaterialToolbar toolbar;

  @Bindable
  protected BoltTheme mTheme;

  protected FragmentCustomSettingsBinding(Object _bindingComponent, View _root,
      int _localFieldCount, MaterialButton adDebugModeButton, MaterialButton adShowcaseButton,
      EditText adminCodeInput, MaterialButton clearCache, MaterialButton clearVoucherCodes,
      SwitchMaterial configurationMode, MaterialButton consentResetButton,
      MaterialButton consentShowcaseButton, MaterialButton forceBackgroundDownload,
      MaterialButton forceCrash, TextInputLayout logLevel, MaterialButton pushIdentifierButton,
      MaterialButton testNotification, MaterialToolbar toolbar) {
    // The base class is told how many observable local fields the subclass watches. The fourteen
    // views are then stored in argument order.
    super(_bindingComponent, _root, _localFieldCount);
    this.adDebugModeButton = adDebugModeButton;
    this.adShowcaseButton = adShowcaseButton;
    this.adminCodeInput = adminCodeInput;
    this.clearCache = clearCache;
    this.clearVoucherCodes = clearVoucherCodes;
    this.configurationMode = configurationMode;
    this.consentResetButton = consentResetButton;
    this.consentShowcaseButton = consentShowcaseButton;
    this.forceBackgroundDownload = forceBackgroundDownload;
    this.forceCrash = forceCrash;
    this.logLevel = logLevel;
    this.pushIdentifierButton = pushIdentifierButton;
    this.testNotification = testNotification;
    this.toolbar = toolbar;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    // Returns null while no theme has been stored.
    return mTheme;
  }

  @NonNull
  public static FragmentCustomSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Adds the default component, then goes through the deprecated overload that does the
    // inflation.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentCustomSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentCustomSettingsBinding>inflateInternal(inflater, R.layout.fragment_custom_settings, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentCustomSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentCustomSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent and no attach, so the root comes back detached and without parent layout
    // parameters.
    return ViewDataBinding.<FragmentCustomSettingsBinding>inflateInternal(inflater, R.layout.fragment_custom_settings, null, false, component);
  }

  public static FragmentCustomSettingsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentCustomSettingsBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only when the view is the root of a fragment_custom_settings layout.
    return (FragmentCustomSettingsBinding)bind(component, view, R.layout.fragment_custom_settings);
  }
}
