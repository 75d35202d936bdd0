/*
 * Holds typed references to the nine views of the onboarding page layout and builds them from that
 * layout. The inflate overloads create a new view tree from R.layout.view_onboarding, either
 * standalone or under a parent. The bind overloads wrap a tree that already exists. All of them go
 * through ViewDataBinding, which locates the views and passes them to the constructor. Callers
 * then fill texts, images and listeners through the public fields, which never change after
 * construction.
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
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.R;
import com.google.android.material.button.MaterialButton;

/**
 * Binding for view_onboarding: one onboarding page, with images, texts, an option list and buttons.
 */
public abstract class ViewOnboardingBinding extends ViewDataBinding {
  @NonNull
  public final MaterialButton onboardingActionbutton;

  @NonNull
  public final ImageView onboardingBackgroundImage;

  @NonNull
  public final TextView onboardingBody;

  @NonNull
  public final FrameLayout onboardingContainer;

  @NonNull
  public final ImageView onboardingImage;

  @NonNull
  public final MaterialButton onboardingNextbutton;

  @NonNull
  public final MaterialButton onboardingSkipbutton;

  @NonNull
  public final TextView onboardingTitle;

  @NonNull
  public final LinearLayout optionContainer;

  /**
   * Only subclasses call this, with views already found in the root tree, and the _localFieldCount
   * they pass tells the base class how many observable fields to track.
   */
  protected ViewOnboardingBinding(Object _bindingComponent, View _root, int _localFieldCount, MaterialButton onboardingActionbutton, ImageView onboardingBackgroundImage, TextView onboardingBody, FrameLayout onboardingContainer, ImageView onboardingImage, MaterialButton onboardingNextbutton, MaterialButton onboardingSkipbutton, TextView onboardingTitle, LinearLayout optionContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.onboardingActionbutton = onboardingActionbutton;
    this.onboardingBackgroundImage = onboardingBackgroundImage;
    this.onboardingBody = onboardingBody;
    this.onboardingContainer = onboardingContainer;
    this.onboardingImage = onboardingImage;
    this.onboardingNextbutton = onboardingNextbutton;
    this.onboardingSkipbutton = onboardingSkipbutton;
    this.onboardingTitle = onboardingTitle;
    this.optionContainer = optionContainer;
  }

  @NonNull
  public static ViewOnboardingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the app-wide default binding component. With attachToRoot true the new tree is added to
    // root at once; otherwise root only supplies layout parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewOnboardingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ViewOnboardingBinding>inflateInternal(inflater, R.layout.view_onboarding, root, attachToRoot, component);
  }

  @NonNull
  public static ViewOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout_ attributes are not applied until the view is
    // added to a parent.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewOnboardingBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    return ViewDataBinding.<ViewOnboardingBinding>inflateInternal(inflater, R.layout.view_onboarding, null, false, component);
  }

  /**
   * For a tree already inflated from view_onboarding; the view must come from that layout.
   */
  public static ViewOnboardingBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ViewOnboardingBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id tells data binding which binding class to build for the view, and the cast
    // relies on that class extending this one.
    return (ViewOnboardingBinding)bind(component, view, R.layout.view_onboarding);
  }
}
