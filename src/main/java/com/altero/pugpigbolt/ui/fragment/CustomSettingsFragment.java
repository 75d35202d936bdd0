/*
 * Builds a settings screen of test and diagnostic controls by wiring each view of the data-bound
 * layout to app-wide state held by App, all inside onCreateView. The admin-code field and the
 * configuration-mode switch are kept consistent: an empty code makes the switch unclickable and
 * turns it off, both at setup and on every edit. The other controls copy the push identifier,
 * choose the user log level, clear the download cache on a worker thread, force a background
 * update, post a version notification, crash the app, or open showcase and consent pages. Several
 * controls appear only when a provider, a permission or debug mode is present.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.FragmentKt;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.databinding.FragmentCustomSettingsBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.io.Log;
import com.altero.pugpigbolt.net.analytics.AnalyticsDispatcher;
import com.altero.pugpigbolt.net.analytics.Push;
import com.altero.pugpigbolt.net.paywall.MeteredPaywallManager;
import com.altero.pugpigbolt.ui.views.MaterialToolbarExtKt;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;
import com.altero.pugpigbolt.work.BoltWorker;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Base Custom Fragment to test particular features on app
 */
public class CustomSettingsFragment extends Fragment {
    /**
     * Holds the inflated layout; it is non-null only between onCreateView and onDestroyView, and
     * the listeners below read it through this field.
     */
    private FragmentCustomSettingsBinding binding = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the root is returned from onCreateView and the fragment
        // framework attaches it to the container.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_custom_settings, container, false);
        binding.setTheme(App.getTheme());

        // Tints the activity's status bar with the same theme colour used for the settings toolbar
        // background.
        ThemeUtils.themeStatusBar(requireActivity().getWindow(), App.getTheme().getSettings_toolbar_backgroundColour());

        MaterialToolbarExtKt.setUpWithNavController(binding.toolbar, FragmentKt.findNavController(this));
        MaterialToolbarExtKt.setTitle(binding.toolbar, StringUtils.getLocalisableString(R.string.custom_settings_title), App.getTheme().getSettings_toolbar_titleFont());
        // Reads the toolbar's current navigation icon, so this must come after the navigation
        // setup above, and puts back a copy tinted with the theme's toolbar tint colour.
        binding.toolbar.setNavigationIcon(BoltTheme.getTintedDrawable(binding.toolbar.getNavigationIcon(), App.getTheme().getSettings_toolbar_tintColour()));

        // Configure Admin Mode Code testing
        final String currentAdminModeCode = App.getAdminModeCode();
        // A null or empty stored code counts as admin mode off, and this decides the switch's
        // initial state below.
        final boolean adminModeDisabled = TextUtils.isEmpty(currentAdminModeCode);
        binding.adminCodeInput.setText(currentAdminModeCode);
        binding.adminCodeInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit stores the field's full text as the admin code, so clearing the field
                // stores an empty string.
                App.setAdminModeCode(s.toString());
                final boolean adminDisabled = TextUtils.isEmpty(s);
                binding.configurationMode.setClickable(!adminDisabled);

                // Once the code is empty, the switch is unchecked and the flag is stored as
                // inactive. setChecked also fires the change listener set below when the state
                // changes, and the explicit call covers the case where the switch was already
                // unchecked.
                if (adminDisabled) {
                    binding.configurationMode.setChecked(false);
                    App.setConfigurationModeActive(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        // The initial state follows the same rule as the watcher: the switch is clickable only
        // with a code, and it shows checked only when a code exists and the stored flag is on.
        binding.configurationMode.setClickable(!adminModeDisabled);
        binding.configurationMode.setChecked(!adminModeDisabled && App.isConfigurationModeActive());
        // The listener is attached after setChecked, so applying the initial state does not write
        // back into App.
        binding.configurationMode.setOnCheckedChangeListener((buttonView, isChecked) -> App.setConfigurationModeActive(isChecked));

        // Configure push identifier copying.
        final AnalyticsDispatcher analytics = App.getAnalytics();
        // This null-safe chain means missing analytics or a missing push dispatcher yields a null
        // identifier instead of a failure.
        final Push pushDispatcher = analytics != null ? analytics.pushDispatcher : null;
        final String pushIdentifier = pushDispatcher != null ? pushDispatcher.getPushIdentifier() : null;
        final boolean pushIdentifierPresent = !TextUtils.isEmpty(pushIdentifier);

        // The label names the missing link. "Copy" means an identifier exists, "No identifier"
        // means a dispatcher exists without one, and "No provider" means there is no dispatcher.
        // The button is enabled only in the first case.
        final String pushIdentifierTitle = pushIdentifierPresent ? "Copy" : (pushDispatcher != null ? "No identifier" : "No provider");
        binding.pushIdentifierButton.setEnabled(pushIdentifierPresent);
        binding.pushIdentifierButton.setText(pushIdentifierTitle);
        binding.pushIdentifierButton.setOnClickListener(v -> {
            // pushIdentifier was captured when the view was created, so an identifier that arrives
            // later is copied only after the view is rebuilt.
            final ClipboardManager clipboard = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            final ClipData clip = ClipData.newPlainText("Push identifier", pushIdentifier);
            try {
                // A SecurityException from setPrimaryClip is caught and reported with a toast
                // instead of propagating out of the click handler.
                clipboard.setPrimaryClip(clip);
            } catch (SecurityException ex) {
                Toast.makeText(requireContext(), "Unable to access clipboard.", Toast.LENGTH_SHORT).show();
            }
        });

        // The log-level picker is configured only when the logLevel field's edit text is a
        // MaterialAutoCompleteTextView; otherwise the field is left as inflated.
        if (binding.logLevel.getEditText() instanceof MaterialAutoCompleteTextView) {
            final MaterialAutoCompleteTextView editText = (MaterialAutoCompleteTextView) binding.logLevel.getEditText();

            List<Log.LogLevel> levels = Arrays.asList(Log.LogLevel.values());
            // Positions follow values() order in both levels and levelNames. This lets
            // initialIndex select the shown name and lets a clicked position map back through
            // levels.get. For example, if the current level is the third constant, index 2 shows
            // levelNames[2].
            int initialIndex = levels.indexOf(App.getLog().getUserLogLevel());
            String[] levelNames = Arrays.stream(Log.LogLevel.values()).map(Enum::name).toArray(String[]::new);

            editText.setSimpleItems(levelNames);
            // Passing false for filter sets the text without narrowing the dropdown to that one
            // entry.
            editText.setText(levelNames[initialIndex], false);
            editText.setOnItemClickListener((parent, v, position, id) -> App.getLog().setUserLogLevel(levels.get(position)));
        }

        // Clear cache
        binding.clearCache.setText(StringUtils.getLocalisableString(R.string.custom_settings_clear_cache));
        // Cache trimming runs on a newly started, named thread so its work stays off the UI
        // thread. It is called with 0 and an empty set.
        binding.clearCache.setOnClickListener(v -> new Thread("Settings Empty Cache") {
            @Override
            public void run() {
                App.getDownloader().getCache().reduceCacheSizeByRemovingOldestItems(0, Collections.emptySet());
            }
        }.start());

        // Force a background update
        binding.forceBackgroundDownload.setText(StringUtils.getLocalisableString(R.string.custom_settings_force_background_download));
        binding.forceBackgroundDownload.setOnClickListener(v -> BoltWorker.forceBackgroundUpdate());

        // Reset paywall
        if (AppUtils.isDebugMode()) {
            // In debug builds, holding the clear-cache button resets the metered paywall.
            // ACTION_DOWN schedules the reset 5000 ms later on the main looper, and ACTION_UP
            // cancels it, so a shorter press does nothing extra. Returning false leaves the event
            // to the button, so its click listener still runs.
            binding.clearCache.setOnTouchListener(new View.OnTouchListener() {
                final Handler handler = new Handler(Looper.getMainLooper());
                final Runnable run = () -> {
                    // The reset applies only when the current paywall manager is a
                    // MeteredPaywallManager; with any other manager the hold has no effect.
                    if (App.getPaywallManager() instanceof MeteredPaywallManager) {
                        ((MeteredPaywallManager) App.getPaywallManager()).clearUnlockedPages();
                        Toast.makeText(requireContext(), "The metered paywall has reset.", Toast.LENGTH_SHORT).show();
                        App.getLog().d("CustomSettingsFragment - %s.", "The metered paywall has reset.");
                    }
                };

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            handler.postDelayed(run, 5000L);
                            break;
                        case MotionEvent.ACTION_UP:
                            handler.removeCallbacks(run);
                            break;
                    }

                    return false;
                }
            });
        }

        // Clear vouchers when the current auth provider supports it
        binding.clearVoucherCodes.setVisibility(App.getAuth().isVouchersEnabled() ? View.VISIBLE : View.GONE);
        binding.clearVoucherCodes.setText("Clear Voucher Codes");
        binding.clearVoucherCodes.setOnClickListener(v -> App.getAuth().clearVouchers());

        // Hide "Show Test Notification" button if the notification permission is not granted
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            binding.testNotification.setVisibility(View.GONE);
        }

        // Show Test Notification binding
        binding.testNotification.setText("Show Test Notification");
        binding.testNotification.setOnClickListener(v -> {
            Context context = requireContext();

            // Show bitrise number if set
            String bitriseBuild = context.getString(R.string.bitrise_build_number);
            // The build-number resource adds a "Build …" prefix and a blank line only when it is
            // non-empty; otherwise an empty string fills that %s slot.
            if (!bitriseBuild.isEmpty()) {
                bitriseBuild = "Build " + bitriseBuild + "\n\n";
            }

            // Dots in the app id are replaced with the one-dot-leader character U+2024. The
            // version code is read from an integer resource, and the default user agent ends the
            // text.
            String appVersion = String.format(Locale.getDefault(),
                    "%s\nVersion: %s (%s) (%s)\n\n%sBolt: %s (%s) (Bolt Timeline: '%s')\n\n%s",
                    App.getAppId().replace(".", "\u2024"),
                    context.getString(R.string.app_version_name),
                    context.getResources().getInteger(R.integer.app_version_code),
                    context.getString(R.string.app_build_type),
                    bitriseBuild,
                    "4.4.2",
                    "e39460d7",
                    App.getBoltTimelineOrStorefrontVersion(),
                    WebViewHelper.getDefaultUserAgent());

            // The same formatted text is passed for two of the arguments, along with a fixed id of
            // 1111 and null as the final argument.
            AppUtils.showNotification(requireContext(), 1111, "Version Information", appVersion, appVersion, null);
        });

        // Crash the app deliberately
        binding.forceCrash.setText(StringUtils.getLocalisableString(R.string.custom_settings_force_crash));
        binding.forceCrash.setOnClickListener(v -> {
            // The exception is thrown from the click handler on the main thread and is not caught
            // here.
            throw new RuntimeException("Test Crash");
        });

        binding.adShowcaseButton.setVisibility(View.VISIBLE);
        binding.adShowcaseButton.setText("Ad Showcase");
        // The showcase URL is built from App.INSTANCE.sourceBaseUrl and handed to the app's
        // deep-link handling together with the foreground activity.
        binding.adShowcaseButton.setOnClickListener(v -> App.handleDeepLink(App.foregroundActivity(), Uri.parse(App.INSTANCE.sourceBaseUrl + "/bolt/showcase/content.html")));

        // Ad debug mode
        if (App.getAdProvider() != null && App.getAdProvider().canDebug()) {
            binding.adDebugModeButton.setVisibility(View.VISIBLE);
            binding.adDebugModeButton.setText("Enable Ad Debugging");
            binding.adDebugModeButton.setOnClickListener(v -> {
                // The null check skips the debug call when the fragment has no context at click
                // time.
                if (getContext() != null) {
                    App.getAdProvider().debug(getContext());
                }
            });
        }

        // Consent Showcase
        binding.consentShowcaseButton.setVisibility(View.VISIBLE);
        binding.consentShowcaseButton.setText("Consent Showcase");
        binding.consentShowcaseButton.setOnClickListener(v -> App.handleDeepLink(App.foregroundActivity(), Uri.parse(App.INSTANCE.sourceBaseUrl + "/bolt/showcase/consent.html")));

        // Consent reset button - resets consent and restores the default analytics tracking state.
        if (App.INSTANCE.consentProvider != null) {
            binding.consentResetButton.setVisibility(View.VISIBLE);
            binding.consentResetButton.setText("Reset consent status");
            // The button first resets consent, then sets analytics enabled back to the config's
            // default tracking value.
            binding.consentResetButton.setOnClickListener(v -> {
                App.INSTANCE.consentProvider.reset();
                App.getAnalytics().setEnabled(App.getConfig().analyticsTrackingDefault);
            });
        }

        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The binding is dropped with the view, so the field is null again until the next
        // onCreateView.
        binding = null;
    }
}
