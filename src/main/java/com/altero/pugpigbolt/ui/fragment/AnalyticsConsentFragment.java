/*
 * Shows the analytics consent step of onboarding as a dialog. It themes its views, fills its texts
 * from localisable strings and sets a toggle to the current analytics state. Confirming applies
 * the toggle to the AnalyticsDispatcher, records the choice and pops the navigation back stack.
 * Completion is reported to the activity-scoped OnboardingFlowViewModel from onDetach, so the step
 * is marked done whenever the fragment detaches. The back key is consumed only while that view
 * model is still on this step.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.FragmentKt;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentAnalyticsConsentBinding;
import com.altero.pugpigbolt.net.analytics.AnalyticsDispatcher;
import com.altero.pugpigbolt.ui.BaseDialogFragment;
import com.altero.pugpigbolt.util.MarkdownLinkParser;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;
import com.altero.pugpigbolt.viewmodel.OnboardingFlowViewModel;

public class AnalyticsConsentFragment extends BaseDialogFragment {
    private FragmentAnalyticsConsentBinding binding = null;
    private OnboardingFlowViewModel onboardingFlowViewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme_Slide);

        // Scoped to the activity, so the state that the key listener reads and onDetach updates is
        // shared with the rest of the onboarding flow.
        onboardingFlowViewModel = new ViewModelProvider(requireActivity()).get(OnboardingFlowViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater,
                R.layout.fragment_analytics_consent, container, false);

        // The same App theme object also supplies the status bar, toggle tint and link colours
        // used below.
        binding.setTheme(App.getTheme());

        Window window = requireDialog().getWindow();
        if (window != null) {
            ThemeUtils.themeStatusBar(window, App.getTheme().getAnalytics_consent_background_colour());
        }

        ThemeUtils.themeSwitch(binding.trackingToggle,
                App.getTheme().getAnalytics_consent_toggle_onTint(),
                App.getTheme().getAnalytics_consent_toggle_offTint());

        // Starts from the dispatcher's current setting, so confirming without touching the toggle
        // reapplies the same value.
        binding.trackingToggle.setChecked(App.getAnalytics().isEnabled());

        binding.trackingConfirm.setOnClickListener(view -> {
            AnalyticsDispatcher analytics = App.getAnalytics();

            // Enabling happens before the tracking call and disabling after it, so the toggle
            // event is never sent after this choice has switched analytics off.
            if (binding.trackingToggle.isChecked()) {
                analytics.setEnabled(true);
                analytics.trackAnalyticsTrackingToggled(true);
            } else {
                analytics.trackAnalyticsTrackingToggled(false);
                analytics.setEnabled(false);
            }

            // Removing the dialog this way ends in onDetach, which reports the step complete.
            FragmentKt.findNavController(this).popBackStack();
        });

        binding.analyticsConsentTitle.setText(StringUtils.getLocalisableString(R.string.analytics_consent_title));

        // Markdown links in the body become spans coloured by the theme and opened with system
        // link behaviour.
        binding.analyticsConsentBody.setText(MarkdownLinkParser.spannedStringFromMarkdownString(requireContext(),
                StringUtils.getLocalisableString(R.string.analytics_consent_body),
                MarkdownLinkParser.LinkBehaviour.system,
                App.getTheme().getAnalytics_consent_body_linkColour()));
        // Without this movement method the link spans in the body would not respond to taps.
        binding.analyticsConsentBody.setMovementMethod(LinkMovementMethod.getInstance());

        binding.trackingToggle.setText(StringUtils.getLocalisableString(R.string.analytics_consent_switch_label));

        binding.trackingConfirm.setText(StringUtils.getLocalisableString(R.string.analytics_consent_confirm));

        // Swallow the back key while the onboarding flow is on the consent step
        requireDialog().setOnKeyListener((dialog, keyCode, event) ->
                keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                        && onboardingFlowViewModel.getState().getValue() == OnboardingFlowViewModel.State.AnalyticsConsent);

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen on every resume, so returning to the dialog reports it again.
        App.getAnalytics().setScreen(requireActivity(), "/AnalyticsTracking");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view is destroyed while the fragment can outlive it, so the binding is dropped to
        // avoid holding on to stale views.
        binding = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Runs on every detach and not only after confirm, so any way the dialog leaves marks the
        // consent step complete.
        onboardingFlowViewModel.setComplete(OnboardingFlowViewModel.State.AnalyticsConsent);
    }
}
