/*
 * Holds the paywall banner's call-to-action button and description text as typed fields and
 * provides the inflate and bind entry points for fragment_metered_paywall_banner. Calls without a
 * component use DataBindingUtil's default one and fall through to the deprecated overloads. Those
 * let ViewDataBinding create the concrete subclass for the layout id. The theme is stored in a
 * bindable field that the subclass sets.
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
import com.google.android.material.button.MaterialButton;

/**
 * Binding for fragment_metered_paywall_banner: the count of free views left and a call to action.
 */
public abstract class FragmentMeteredPaywallBannerBinding extends ViewDataBinding {
  @NonNull
  public final MaterialButton cta;

  @NonNull
  public final TextView description;

  @Bindable
  protected BoltTheme mTheme;

  /**
   * The subclass supplies both views; they are marked non-null, so a layout missing either one
   * cannot produce a usable binding.
   */
  protected FragmentMeteredPaywallBannerBinding(Object _bindingComponent, View _root, int _localFieldCount, MaterialButton cta, TextView description) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cta = cta;
    this.description = description;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static FragmentMeteredPaywallBannerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentMeteredPaywallBannerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, the caller is responsible for adding the returned root view to a
    // parent.
    return ViewDataBinding.<FragmentMeteredPaywallBannerBinding>inflateInternal(inflater, R.layout.fragment_metered_paywall_banner, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentMeteredPaywallBannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentMeteredPaywallBannerBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Inflates with no parent and no attachment, so the root view gets no layout parameters from a
    // container.
    return ViewDataBinding.<FragmentMeteredPaywallBannerBinding>inflateInternal(inflater, R.layout.fragment_metered_paywall_banner, null, false, component);
  }

  public static FragmentMeteredPaywallBannerBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentMeteredPaywallBannerBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view was inflated from fragment_metered_paywall_banner, because bind
    // uses that layout id to pick the binding.
    return (FragmentMeteredPaywallBannerBinding)bind(component, view, R.layout.fragment_metered_paywall_banner);
  }
}
