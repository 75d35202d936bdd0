/*
 * Shows one timeline set from the app config as a themed page, with localised title and body and
 * one toggle button per option, and saves the chosen options. onCreate reads the arguments first,
 * and onCreateView uses them to look up the set, fill the page and seed selectedSet from the set's
 * stored selection. Each tap rebuilds selectedSet from the buttons' selected states. onPause
 * writes it back and forces a catalog feed refresh only if it changed. In onboarding mode the page
 * sits inside OnboardingGroupFragment and its next button hands control to that parent; otherwise
 * a toolbar is shown and the confirm button pops the back stack.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.fragment.FragmentKt;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentFeedSelectBinding;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.ui.views.MaterialToolbarExtKt;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

public class FeedSelectFragment extends Fragment
{
    /**
     * Stays null when the config has no set of that name; onCreateView's option loop and the
     * onPause save both skip a null set.
     */
    private BoltConfig.TimelineSet timelineSet = null;
    /**
     * Option names the user has currently selected, compared against the stored selection in
     * onPause.
     */
    private HashSet<String> selectedSet = new HashSet<>();

    private FeedSelectDialogFragmentArgs args;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle;

        // Without arguments and without saved state the bundle lacks "set", and fromBundle throws.
        if (getArguments() != null)
            bundle = getArguments();
        else
            bundle = new Bundle();

        // Saved-state entries overwrite argument entries that share a key.
        if (savedInstanceState != null)
            bundle.putAll(savedInstanceState);

        args = FeedSelectDialogFragmentArgs.fromBundle(bundle);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        FragmentActivity activity = getActivity();
        String set = args.getSet();
        boolean isLast = args.getIsLastOnboarding();
        boolean onboarding = args.getIsOnboarding();


        timelineSet = App.getConfig().timelineSets.get(set);

        // The pop is only requested; the view is still inflated and returned, with no option
        // buttons because of the null check further down.
        if (timelineSet == null)
        {
            if (activity != null)
            {
                NavController navController = FragmentKt.findNavController(this);
                navController.popBackStack();
            }
        }

        FragmentFeedSelectBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_feed_select, container, false);
        BoltTheme theme = App.getTheme();

        binding.setTheme(theme);

        // The status bar is tinted only when the parent is an OnboardingGroupFragment whose dialog
        // has a window.
        Dialog dialog = getParentFragment() instanceof OnboardingGroupFragment ? ((OnboardingGroupFragment) getParentFragment()).getDialog() : null;
        Window fragmentWindow = dialog != null ? dialog.getWindow() : null;

        if (fragmentWindow != null) {
            ThemeUtils.themeStatusBar(fragmentWindow, App.getTheme().getSettings_toolbar_backgroundColour());
        }

        // The toolbar is shown only outside onboarding; inside onboarding, navigation goes through
        // the parent's next button.
        if (!onboarding) {
            NavController navController = FragmentKt.findNavController(this);
            MaterialToolbarExtKt.setUpWithNavController(binding.toolbar, navController);
            binding.toolbar.setVisibility(View.VISIBLE);
        }

        binding.onboarding.onboardingContainer.setBackgroundColor(theme.getTimeline_set_backgroundColour());
        binding.onboarding.onboardingBackgroundImage.setImageDrawable(BoltBundle.activeBundle.getImageDrawable(theme.help_screenBackgroundImages.get(set)));
        binding.onboarding.onboardingImage.setImageDrawable(BoltBundle.activeBundle.getImageDrawable(theme.help_screenImages.get(set)));
        // Text keys are built from the set name; for set "news" this asks for
        // "timeline_set_news_title".
        binding.onboarding.onboardingTitle.setText(StringUtils.getNamedLocalisableString(String.format(Locale.US, "timeline_set_%s_title", set)));
        binding.onboarding.onboardingTitle.setTextColor(theme.getTimeline_set_title_font_colour());
        binding.onboarding.onboardingTitle.setTypeface(theme.getTimeline_set_title_font());
        theme.getTimeline_set_title_fontstyle().apply(binding.onboarding.onboardingTitle, 26);
        binding.onboarding.onboardingBody.setText(StringUtils.getNamedLocalisableString(String.format(Locale.US, "timeline_set_%s_body", set)));
        binding.onboarding.onboardingBody.setTextColor(theme.getTimeline_set_body_font_colour());
        binding.onboarding.onboardingBody.setTypeface(theme.getTimeline_set_body_font());
        theme.getTimeline_set_body_fontstyle().apply(binding.onboarding.onboardingBody, 21);
        binding.onboarding.onboardingActionbutton.setVisibility(View.GONE);
        // Label key: onboarding and last page gives "help_screens_finished", onboarding otherwise
        // gives "help_screens_next", and standalone for set "news" gives
        // "timeline_set_news_confirm".
        binding.onboarding.onboardingNextbutton.setText(StringUtils.getNamedLocalisableString(onboarding ? (isLast ? "help_screens_finished" : "help_screens_next") : String.format(Locale.US, "timeline_set_%s_confirm", set)));
        binding.onboarding.onboardingNextbutton.setTextColor(theme.getTimeline_set_confirm_button_font_colour());
        binding.onboarding.onboardingNextbutton.setBackgroundColor(theme.getTimeline_set_confirm_button_backgroundColour());
        binding.onboarding.onboardingNextbutton.setTypeface(theme.getTimeline_set_confirm_button_font());
        binding.onboarding.onboardingNextbutton.setStrokeColor(ColorStateList.valueOf(theme.getTimeline_set_confirm_button_border_colour()));
        binding.onboarding.onboardingSkipbutton.setVisibility(View.GONE);

        if (activity != null)
        {
            // With no activity no listener is attached. In onboarding the set name goes to the
            // parent's onPageNext, and nothing happens if the parent is another type.
            binding.onboarding.onboardingNextbutton.setOnClickListener(v -> {
                if (onboarding)
                {
                    Fragment parentFragment = getParentFragment();

                    if (parentFragment instanceof OnboardingGroupFragment)
                        ((OnboardingGroupFragment) parentFragment).onPageNext(set);
                }
                else
                {
                    NavController navController = FragmentKt.findNavController(this);
                    navController.popBackStack();
                }
            });
        }

        Context context = getContext();

        if (context != null && timelineSet != null)
        {
            // Converts the 8 dp gap between buttons and the 20 dp inner padding to pixels for this
            // display.
            int margin = Display.dpToPixels(8);
            int padding = Display.dpToPixels(20);
            // ColorStateList takes the first matching spec, so index 0 of each colour array is the
            // unselected colour and index 1 the selected one.
            int[][] states = new int[][]{{-android.R.attr.state_selected}, {android.R.attr.state_selected}};
            int[] fontColours = {theme.getTimeline_set_option_button_font_colour(),theme.getTimeline_set_option_button_selected_font_colour()};
            int[] backgroundColours = {theme.getTimeline_set_option_button_backgroundColour(), theme.getTimeline_set_option_button_selected_backgroundColour()};
            int[] borderColours = {theme.getTimeline_set_option_button_border_colour(), theme.getTimeline_set_option_button_selected_border_colour()};

            // A copy, so taps change only selectedSet and the timeline set keeps its old selection
            // until onPause compares them.
            selectedSet = new HashSet<>(timelineSet.getSelected());

            Iterator<String> iterator = timelineSet.options.iterator();

            while (iterator.hasNext())
            {
                String option = iterator.next();
                MaterialButton optionButton = new MaterialButton(context, null, R.attr.boltOutlineButton);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                // Every button but the last gets a bottom margin; with three options the first two
                // get 8 dp and the last gets none.
                params.setMargins(0, 0, 0, iterator.hasNext() ? margin : 0);
                optionButton.setLayoutParams(params);
                optionButton.setAllCaps(false);
                optionButton.setPadding(padding, padding, padding, padding);
                // The tag carries the option name, read back on click and when the selection is
                // collected.
                optionButton.setTag(option);
                optionButton.setText(StringUtils.getNamedLocalisableString(String.format(Locale.US, "timeline_set_%s_option_%s", set, option)));
                optionButton.setTypeface(theme.getTimeline_set_option_button_font());
                optionButton.setTextColor(new ColorStateList(states, fontColours));
                optionButton.setBackgroundTintList(new ColorStateList(states, backgroundColours));
                optionButton.setStrokeColor(new ColorStateList(states, borderColours));
                // Every button's state is recomputed from the tapped view, and selectedSet is
                // refilled with the tags of those left selected.
                optionButton.setOnClickListener(view -> {

                    onOptionSelected((String) view.getTag());

                    selectedSet.clear();

                    LinearLayout parent = (LinearLayout) view.getParent();

                    for (int index = 0; index < parent.getChildCount(); ++index)
                    {
                        // Java compares left to right, so the multiple-selection test is (view ==
                        // optionView) == !isSelected(). A tapped unselected button gives true ==
                        // true, so it turns on; a tapped selected one gives true == false, so it
                        // turns off; any other button gives false == !isSelected(), so it keeps
                        // its state.
                        View optionView = parent.getChildAt(index);
                        // Single selection keeps only the tapped option; otherwise the tapped option toggles
                        boolean selected = timelineSet.selectionType == BoltConfig.TimelineSet.SelectionType.single ? view == optionView : view == optionView == !optionView.isSelected();

                        optionView.setSelected(selected);

                        if (selected)
                            selectedSet.add((String) optionView.getTag());
                    }
                });

                // The initial state reflects the selection stored on the timeline set.
                optionButton.setSelected(selectedSet.contains(option));

                binding.onboarding.optionContainer.addView(optionButton);
            }
        }

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();

        // Reports this screen to analytics each time the fragment resumes, in both modes.
        if (activity != null)
            App.getAnalytics().setScreen(activity, "OnboardingTimelineSets");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Skipped when nothing changed, for example when the user ends with the same options the
        // set already held, so the feed is not refreshed needlessly.
        if (timelineSet != null && !selectedSet.equals(timelineSet.getSelected()))
        {
            timelineSet.setSelected(selectedSet);
            // Reloads the catalog feed after the new selection is stored.
            App.getCatalogFeed().forceRefresh();
        }
    }

    private void onOptionSelected(String option)
    {
        // Runs on every tap before the selection is recomputed, so an option the user just turned
        // off is tracked too.
        App.getAnalytics().trackTimelineSetChosen(option);
    }
}
