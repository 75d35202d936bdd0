/*
 * Builds the settings tab's list at runtime, one row per entry in the tab's menu JSON, with
 * separators between rows. A row either runs a local action (sign out, an option choice, the
 * text-size slider) or navigates through itemDirection, which navDirection also uses to open the
 * same screens from deep links. The list is rebuilt whenever auth changes while the view exists;
 * the listener is registered in onCreate and removed in onDestroy under the same hashCode key. The
 * list field is set only between onCreateView and onDestroyView, and every row-adding helper needs
 * it.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavDirections;
import androidx.navigation.fragment.FragmentKt;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.NavGraphDirections;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.ui.views.MaterialToolbarExtKt;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;
import com.google.android.material.appbar.MaterialToolbar;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Locale;

/**
 * The settings tab. Its rows come from the tab's "menu" parameter, one object per row with a
 * "type": textsize, darkmode, spreads, account, voucher, subscribe, edittimelines, timelineset
 * (with "set"), analyticstracking, logs, customsettings, or page (with the "key" of one of the
 * config's settings pages).
 * A deep link /t/&lt;tab&gt;/&lt;category&gt; opens the screen of one of those rows on top of it.
 */
public class SettingsFragment extends Fragment {

    /**
     * Parsed once in onCreate; the name selects the tab config, the analytics path and the toolbar
     * title, and isRoot decides whether the toolbar gets an up button.
     */
    private SettingsFragmentArgs args;
    /**
     * Null outside the view's lifetime; the auth listener checks it before rebuilding.
     */
    private LinearLayout list;

    /**
     * Start destination and arguments of a settings tab at the root of its stack.
     */
    public static Pair<Integer, Bundle> create(BoltConfig.CustomTab tab) {
        // A root tab is created with isRoot true, so its toolbar shows no up navigation.
        return new Pair<>(R.id.settings_fragment,
                new SettingsFragmentArgs.Builder(tab.name).setIsRoot(true).build().toBundle());
    }

    public static NavDirections direction(BoltConfig.CustomTab tab, boolean isRoot) {
        return NavGraphDirections.actionGlobalSettings(tab.name).setIsRoot(isRoot);
    }

    /**
     * The screen a settings category opens: one of the config's settings pages, or the screen of
     * a row type; null when there is none.
     */
    @Nullable
    public static NavDirections navDirection(BoltConfig.CustomTab tab, String categoryId, Uri intentData) {
        // The set id is the fourth path segment: for /t/settings/timelineset/news the segments are
        // t, settings, timelineset, news, so index 3 gives news; a shorter path returns null.
        if ("timelineset".equals(categoryId)) {
            List<String> segments = intentData.getPathSegments();
            return segments.size() > 3 ? NavGraphDirections.actionGlobalTimelineSet(segments.get(3)) : null;
        }
        // The category id serves as both the row type and the page key, so a category that is not
        // a known row type is looked up among the settings pages.
        return itemDirection(categoryId, categoryId, null);
    }

    @Nullable
    private static NavDirections itemDirection(String type, String key, @Nullable String set) {
        Auth auth = App.getAuth();
        switch (type) {
            case "account":
                return auth.getLoginNavDirections();
            case "voucher":
                return auth.isVouchersEnabled() ? auth.getVoucherCodeNavDirections() : null;
            case "subscribe":
                return auth.isEligibleForStoreSubscriptionPurchase() ? NavGraphDirections.actionGlobalSubscribe() : null;
            case "edittimelines":
                return NavGraphDirections.actionGlobalEditTimelines();
            case "timelineset":
                return set != null ? NavGraphDirections.actionGlobalTimelineSet(set) : null;
            case "analyticstracking":
                return NavGraphDirections.actionGlobalAnalyticsConsent();
            case "logs":
                return NavGraphDirections.actionGlobalLog();
            case "customsettings":
                return NavGraphDirections.actionGlobalCustomSettings();
            // Covers page rows and any unknown type: the key is matched against the config's
            // settings pages.
            default:
                return pageDirection(key);
        }
    }

    @Nullable
    private static NavDirections pageDirection(String key) {
        BoltTheme theme = App.getTheme();
        // The first page whose key matches wins; no match gives null, and the caller then does
        // nothing.
        for (BoltConfig.SettingsConfig page : App.getConfig().settings) {
            if (page.key.equals(key)) {
                return NavGraphDirections.actionGlobalWebContent(page.url, "Settings")
                        .setTitle(pageTitle(key))
                        .setAnalyticsScreenName("/settings/" + key)
                        .setBackgroundColour(theme.getSettings_backgroundColour())
                        .setToolbarTintColour(theme.getSettings_toolbar_tintColour())
                        .setToolbarBackgroundColour(theme.getSettings_toolbar_backgroundColour())
                        .setToolbarFont("settings_toolbar_titleFont");
            }
        }
        return null;
    }

    private static String pageTitle(String key) {
        String title = StringUtils.getNamedLocalisableString("settings_" + key + "_title");
        // For key privacy the title string is settings_privacy_title; if that is empty, the raw
        // key is shown instead.
        return TextUtils.isEmpty(title) ? key : title;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        args = SettingsFragmentArgs.fromBundle(requireArguments());

        // Sign-in, voucher and subscription rows change with the auth state
        App.getAuth().addOnAuthChanged(hashCode(), status -> {
            // Auth changes that arrive while there is no view are ignored; onCreateView builds
            // fresh rows anyway.
            if (list != null) {
                buildRows();
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        BoltTheme theme = App.getTheme();
        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        root.setBackgroundColor(theme.getSettings_backgroundColour());
        ThemeUtils.themeStatusBar(requireActivity().getWindow(), theme.getSettings_toolbar_backgroundColour());

        MaterialToolbar toolbar = root.findViewById(R.id.settings_toolbar);
        MaterialToolbarExtKt.setTint(toolbar, theme.getSettings_toolbar_tintColour());
        MaterialToolbarExtKt.setBackgroundColour(toolbar, theme.getSettings_toolbar_backgroundColour());
        // The last argument enables up navigation only when this settings screen is not the root
        // of its stack.
        MaterialToolbarExtKt.setUpWithNavController(toolbar, FragmentKt.findNavController(this), !args.getIsRoot());

        // Tabs with no configured title mode fall back to a text title.
        BoltTheme.ToolbarTitleMode titleMode = theme.tab_toolbar_titleModes.get(args.getName());
        ThemeUtils.applyToolbarTitleMode(
                titleMode != null ? titleMode : BoltTheme.ToolbarTitleMode.text,
                root.findViewById(R.id.settings_toolbar_custom_view),
                toolbar,
                theme.getSettings_toolbar_logo(),
                StringUtils.getNamedLocalisableString(String.format("screen_title_%s", args.getName())),
                theme.getSettings_toolbar_titleFont());

        // Must be assigned before buildRows, which adds every row to it.
        list = root.findViewById(R.id.settings_list);
        buildRows();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        App.getAnalytics().setScreen(requireActivity(), "/t/" + args.getName());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        list = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        App.getAuth().removeOnAuthChanged(hashCode());
    }

    private void buildRows() {
        // Clearing first keeps a rebuild after an auth change from duplicating rows.
        list.removeAllViews();

        BoltConfig.CustomTab tab = App.getConfig().tab(args.getName());
        // A missing tab or a missing menu array leaves the list empty.
        JSONArray menu = tab != null ? tab.parameters.optJSONArray("menu") : null;
        if (menu == null) {
            return;
        }

        Auth auth = App.getAuth();
        for (int i = 0; i < menu.length(); i++) {
            JSONObject item = menu.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (item == null) {
                continue;
            }
            String type = item.optString("type");
            // The key defaults to the type, so {"type":"voucher"} has key voucher; page entries
            // supply their own key.
            String key = item.optString("key", type);
            switch (type) {
                case "textsize":
                    addTextSize();
                    break;
                case "darkmode":
                    if (App.getConfig().darkModeIsAvailable()) {
                        addDarkMode();
                    }
                    break;
                case "spreads":
                    addSpreads();
                    break;
                case "account":
                    // A logged-in user gets a sign-out row that acts directly; otherwise a sign-in
                    // row appears only when third-party sign-in is possible, and neither case
                    // leaves no row.
                    if (auth.isLoggedIn()) {
                        addRow(type, localised(R.string.settings_account_sign_out), auth.subscriptionMessage(), () -> auth.logout());
                    } else if (auth.isEligibleForThirdPartySignIn()) {
                        addNavigationRow(type, localised(R.string.settings_account_sign_in), auth.subscriptionMessage(), key, null);
                    }
                    break;
                case "voucher":
                    if (auth.isVouchersEnabled()) {
                        addNavigationRow(type, localised(R.string.settings_voucher_title), auth.voucherMessage(), key, null);
                    }
                    break;
                case "subscribe":
                    if (auth.isEligibleForStoreSubscriptionPurchase()) {
                        addNavigationRow(type, localised(R.string.settings_subscribe_title), auth.storeMessage(), key, null);
                    } else if (!TextUtils.isEmpty(auth.storeMessage())) {
                        addRow(type, localised(R.string.settings_subscribe_title), auth.storeMessage(), null);
                    }
                    break;
                case "edittimelines":
                    addNavigationRow(type, localised(R.string.settings_edit_timelines_title), null, key, null);
                    break;
                case "timelineset":
                    // The set may be absent, in which case itemDirection returns null and tapping
                    // the row does nothing.
                    addNavigationRow(type, localised(R.string.settings_timeline_set_title), null, key, item.optString("set", null));
                    break;
                case "analyticstracking":
                    addNavigationRow(type, localised(R.string.settings_analytics_tracking_title), null, key, null);
                    break;
                case "logs":
                    addNavigationRow(type, localised(R.string.settings_logs_title), null, key, null);
                    break;
                case "customsettings":
                    addNavigationRow(type, localised(R.string.settings_custom_settings_title), null, key, null);
                    break;
                case "page":
                    // Here the key is passed as the item name, so itemDirection switches on the
                    // key and reaches pageDirection through its default case.
                    addNavigationRow(key, pageTitle(key), null, key, null);
                    break;
                default:
                    // Unknown types are logged and produce no row.
                    App.getLog().w("Unknown settings menu item type '%s'", type);
                    break;
            }
        }
    }

    private static String localised(int stringId) {
        return StringUtils.getLocalisableString(stringId);
    }

    private void addNavigationRow(String itemName, String title, @Nullable String detail, String key, @Nullable String set) {
        // The direction is resolved at tap time, so it reflects the auth state when the row is
        // tapped; a null direction leaves the screen unchanged.
        addRow(itemName, title, detail, () -> {
            NavDirections direction = itemDirection(itemName, key, set);
            if (direction != null) {
                FragmentKt.findNavController(this).navigate(direction);
            }
        });
    }

    /**
     * A row with a title, an optional detail line and an optional action.
     */
    private void addRow(String itemName, String title, @Nullable String detail, @Nullable Runnable action) {
        BoltTheme theme = App.getTheme();
        LinearLayout row = newRowLayout();

        TextView titleView = newText(title, theme.getSettings_list_row_title_font_colour(), 17);
        titleView.setTypeface(theme.getSettings_list_row_title_font());
        row.addView(titleView);

        // A null or empty detail adds no second line.
        if (!TextUtils.isEmpty(detail)) {
            TextView detailView = newText(detail, theme.getSettings_list_row_font_colour(), 14);
            detailView.setTypeface(theme.getSettings_list_row_font());
            row.addView(detailView);
        }

        // Without an action the row is not clickable and its taps are not tracked.
        if (action != null) {
            row.setClickable(true);
            row.setOnClickListener(v -> {
                App.getAnalytics().trackSettingsItemSelected(itemName, "/t/" + args.getName());
                action.run();
            });
        }
        addToList(row);
    }

    private void addTextSize() {
        BoltTheme theme = App.getTheme();
        List<Double> fontSizes = App.getConfig().fontSizes;
        // With no configured sizes no text-size row is added.
        if (fontSizes.isEmpty()) {
            return;
        }

        LinearLayout row = newRowLayout();
        TextView titleView = newText(localised(R.string.settings_textsize_title), theme.getSettings_textresize_title_font_colour(), 17);
        titleView.setTypeface(theme.getSettings_textresize_title_font());
        row.addView(titleView);

        LinearLayout sliderRow = new LinearLayout(requireContext());
        sliderRow.setOrientation(LinearLayout.HORIZONTAL);
        sliderRow.setGravity(Gravity.CENTER_VERTICAL);

        ImageView smaller = new ImageView(requireContext());
        smaller.setImageDrawable(theme.getSettings_textresize_smaller_image());
        smaller.setImageTintList(ColorStateList.valueOf(theme.getSettings_textresize_image_tint_colour()));
        smaller.setContentDescription(localised(R.string.settings_textsize_smaller));
        sliderRow.addView(smaller);

        SeekBar slider = new SeekBar(requireContext());
        // Slider positions index into fontSizes: four sizes give a maximum of 3 and positions 0 to
        // 3.
        slider.setMax(fontSizes.size() - 1);
        // A negative index for the active size is clamped to 0, the first size.
        slider.setProgress(Math.max(0, App.getConfig().fontSizeIndexForSize(App.activeFontSize())));
        slider.setProgressTintList(ColorStateList.valueOf(theme.getSettings_textresize_slider_tint_colour()));
        slider.setThumbTintList(ColorStateList.valueOf(theme.getSettings_textresize_slider_thumb_colour()));
        slider.setContentDescription(localised(R.string.settings_textsize_title));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags save a size; the setProgress call above does not store or track
                // anything.
                if (fromUser) {
                    double size = fontSizes.get(progress);
                    App.setActiveFontSize(size);
                    App.getAnalytics().trackTextResize(size);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Zero width with weight 1 makes the slider take all the space between the two icons.
        sliderRow.addView(slider, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        ImageView larger = new ImageView(requireContext());
        larger.setImageDrawable(theme.getSettings_textresize_larger_image());
        larger.setImageTintList(ColorStateList.valueOf(theme.getSettings_textresize_image_tint_colour()));
        larger.setContentDescription(localised(R.string.settings_textsize_larger));
        sliderRow.addView(larger);

        row.addView(sliderRow);
        addToList(row);
    }

    private void addDarkMode() {
        BoltTheme theme = App.getTheme();
        // The modes and labels arrays are parallel: an option index picks both the mode and its
        // label.
        final int[] modes = {AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES};
        String[] labels = {localised(R.string.settings_darkmode_system), localised(R.string.settings_darkmode_light), localised(R.string.settings_darkmode_dark)};
        // Stays 0, following the system, when the saved setting matches none of the modes.
        int selected = 0;
        for (int i = 0; i < modes.length; i++) {
            if (modes[i] == App.userDarkmodeSetting()) {
                selected = i;
            }
        }

        addOptions(localised(R.string.settings_darkmode_title), labels, selected,
                theme.getSettings_darkmode_textColour(), theme.getSettings_darkmode_selected_textColour(),
                theme.getSettings_darkmode_backgroundColour(), theme.getSettings_darkmode_selected_backgroundColour(),
                index -> {
                    App.setUserDarkmodeSetting(modes[index]);
                    App.getAnalytics().trackDarkModeToggle();
                    // The chosen mode is both saved and applied right away through
                    // AppCompatDelegate.
                    AppCompatDelegate.setDefaultNightMode(modes[index]);
                });
    }

    private void addSpreads() {
        BoltTheme theme = App.getTheme();
        String[] labels = {localised(R.string.settings_spreads_on), localised(R.string.settings_spreads_off)};

        // Index 0 means on and index 1 means off, both when choosing the initial selection and in
        // the callback.
        addOptions(localised(R.string.settings_spreads_title), labels, App.userAllowSpreadsSetting() ? 0 : 1,
                theme.settings_spreadmode_textColour, theme.settings_spreadmode_selected_textColour,
                theme.settings_spreadmode_backgroundColour, theme.settings_spreadmode_selected_backgroundColour,
                index -> {
                    boolean allowSpreads = index == 0;
                    App.setUserAllowSpreadsSetting(allowSpreads);
                    App.getAnalytics().trackSpreadModeToggle(allowSpreads ? "on" : "off");
                });
    }

    private interface OnOptionSelected {
        void onSelected(int index);
    }

    /**
     * A titled row of mutually exclusive options.
     */
    private void addOptions(String title, String[] labels, int selected, int textColour, int selectedTextColour,
                            int backgroundColour, int selectedBackgroundColour, OnOptionSelected onSelected) {
        BoltTheme theme = App.getTheme();
        LinearLayout row = newRowLayout();
        TextView titleView = newText(title, theme.getSettings_list_row_title_font_colour(), 17);
        titleView.setTypeface(theme.getSettings_list_row_title_font());
        row.addView(titleView);

        LinearLayout options = new LinearLayout(requireContext());
        options.setOrientation(LinearLayout.HORIZONTAL);
        TextView[] optionViews = new TextView[labels.length];
        // The one-element arrays let the lambdas share and change state, since locals captured by
        // a lambda must be effectively final.
        Runnable[] applySelection = new Runnable[1];
        int[] current = {selected};
        applySelection[0] = () -> {
            for (int i = 0; i < optionViews.length; i++) {
                boolean isSelected = i == current[0];
                optionViews[i].setSelected(isSelected);
                optionViews[i].setTextColor(isSelected ? selectedTextColour : textColour);
                optionViews[i].setBackgroundColor(isSelected ? selectedBackgroundColour : backgroundColour);
            }
        };
        int padding = getResources().getDimensionPixelSize(R.dimen.screens_spacing);
        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            TextView option = newText(labels[i], textColour, 15);
            option.setGravity(Gravity.CENTER);
            option.setPadding(padding, padding, padding, padding);
            option.setClickable(true);
            option.setOnClickListener(v -> {
                // Tapping the option that is already selected neither restyles nor calls the
                // callback.
                if (current[0] != index) {
                    current[0] = index;
                    applySelection[0].run();
                    onSelected.onSelected(index);
                }
            });
            optionViews[i] = option;
            options.addView(option, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // Styles the initial selection before any tap happens.
        applySelection[0].run();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = padding;
        row.addView(options, params);
        addToList(row);
    }

    private LinearLayout newRowLayout() {
        int padding = getResources().getDimensionPixelSize(R.dimen.screens_padding);
        LinearLayout row = new LinearLayout(requireContext());
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(padding, padding, padding, padding);
        row.setBackgroundColor(App.getTheme().getSettings_list_row_backgroundColour());
        return row;
    }

    private TextView newText(String text, int colour, int sizeSp) {
        TextView view = new TextView(requireContext());
        view.setText(text);
        view.setTextColor(colour);
        view.setTextSize(sizeSp);
        return view;
    }

    private void addToList(View row) {
        // Separators go only between rows, so three rows get two separators and the first row
        // none.
        if (list.getChildCount() > 0) {
            View separator = new View(requireContext());
            separator.setBackgroundColor(App.getTheme().getSettings_list_separator_colour());
            list.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.screens_separator_height)));
        }
        list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
