/*
 * Builds a paged onboarding dialog from the config's help screens, keeping only those whose
 * conditions contain the subscriber status read once in onCreate. That filtered list drives the
 * pager adapter, the row of indicator dots and the name lookups that page buttons reach through
 * onPageNext and onPageSkipped. Each page is a nested HelpScreenFragment or a FeedSelectFragment
 * and is told whether it is the last one, so its next button can read as finished. Closing pops
 * the navigation back stack, and detaching always marks the onboarding step complete in the
 * activity-scoped flow view model, whichever way the dialog was left.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.FragmentKt;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ViewOnboardingBinding;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.ui.BaseDialogFragment;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.viewmodel.OnboardingFlowViewModel;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The onboarding dialog. It pages through the config's help screens whose auth conditions hold for
 * the current subscriber status: a help page for each help_screen, a FeedSelectFragment for each
 * timeline_select. Leaving it marks the onboarding step of the flow complete.
 */
public class OnboardingGroupFragment extends BaseDialogFragment
{
    /**
     * Filled only in onCreate, so page positions, dot indexes and indexOf results all follow the
     * same order; a change of subscriber status while the dialog is open does not filter the list
     * again.
     */
    private final ArrayList<BoltConfig.HelpScreen> helpScreens = new ArrayList<>();
    /**
     * Taken from the activity's ViewModelProvider, so the completion recorded in onDetach is seen
     * by whatever drives the flow after this dialog is gone.
     */
    private OnboardingFlowViewModel onboardingFlowViewModel;
    /**
     * Set in onCreateView and cleared in onDestroyView; onPageNext checks it for null, so a button
     * tap that arrives after the view is torn down does nothing.
     */
    private ViewPager2 viewPager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "slideIn" argument of the nav graph's onboarding_fragment destination.
        boolean slideIn = getArguments() != null && getArguments().getBoolean("slideIn", false);
        // A true slideIn picks the sliding dialog style; a missing or false argument keeps the
        // plain dialog style.
        setStyle(DialogFragment.STYLE_NORMAL, slideIn ? R.style.DialogTheme_Slide : R.style.DialogTheme);

        onboardingFlowViewModel = new ViewModelProvider(requireActivity()).get(OnboardingFlowViewModel.class);

        // Read once, so the list is a snapshot of the status at creation time.
        Auth.VagueAuthState subscriberStatus = App.getAuth().subscriberStatus();

        for (BoltConfig.HelpScreen helpScreen : App.getConfig().helpScreens)
        {
            // A screen is kept only if its conditions list holds the current status; a screen with
            // an empty conditions list is never shown.
            if (helpScreen.conditions.contains(subscriberStatus))
                helpScreens.add(helpScreen);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_onboarding_group, container, false);
        BoltTheme theme = App.getTheme();
        LinearLayout pageIndicator = root.findViewById(R.id.onboarding_page_indicator);

        viewPager = root.findViewById(R.id.onboarding_viewpager);
        // Constructed with this fragment, so the pages are its child fragments and
        // getParentFragment in each page returns this dialog, which the page button listeners
        // depend on.
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                BoltConfig.HelpScreen helpScreen = helpScreens.get(position);
                // With three screens only position 2 is last; a single screen is both first and
                // last.
                boolean isLast = position == helpScreens.size() - 1;
                Fragment page;
                Bundle arguments;

                // Timeline-select screens get Safe Args arguments keyed by the screen name; every
                // other type falls through to a plain help page.
                if (helpScreen.type == BoltConfig.HelpScreen.Type.timeline_select)
                {
                    page = new FeedSelectFragment();
                    arguments = new FeedSelectDialogFragmentArgs.Builder(helpScreen.name)
                            .setIsOnboarding(true)
                            .setIsLastOnboarding(isLast)
                            .build()
                            .toBundle();
                }
                else
                {
                    page = new HelpScreenFragment();
                    arguments = new Bundle();
                    arguments.putString(HelpScreenFragment.NAME, helpScreen.name);
                    arguments.putBoolean(HelpScreenFragment.IS_LAST, isLast);
                }

                // Arguments are attached before the page is returned, so they are restored if the
                // adapter later recreates the page.
                page.setArguments(arguments);
                return page;
            }

            @Override
            public int getItemCount() {
                return helpScreens.size();
            }
        });

        // One dot per page; the current page's dot takes the selected colour.
        int dotSize = Display.dpToPixels(8);
        // Each dot is 8dp wide with a 4dp margin on both sides, so dot centres sit 16dp apart.
        int dotMargin = Display.dpToPixels(4);

        for (int index = 0; index < helpScreens.size(); ++index)
        {
            View dot = new View(requireContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
            GradientDrawable shape = new GradientDrawable();

            params.setMargins(dotMargin, 0, dotMargin, 0);
            shape.setShape(GradientDrawable.OVAL);
            // A ColorStateList uses the first state set that matches: a selected dot takes the
            // selected colour, and the empty set matches every other dot.
            shape.setColor(new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                    new int[]{theme.getHelp_screen_page_indicator_selected_colour(), theme.getHelp_screen_page_indicator_tint_colour()}));
            dot.setLayoutParams(params);
            dot.setBackground(shape);
            // Marks the dot of the pager's current item, which on a fresh pager is position 0.
            dot.setSelected(index == viewPager.getCurrentItem());
            pageIndicator.addView(dot);
        }

        // Keeps the dots in step with both swipes and setCurrentItem calls from onPageNext.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Exactly one dot is selected after each page change: the one whose index equals
                // the new position.
                for (int index = 0; index < pageIndicator.getChildCount(); ++index)
                    pageIndicator.getChildAt(index).setSelected(index == position);
            }
        });

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // No help screen applies to this subscriber status: there is nothing to show.
        if (helpScreens.isEmpty())
            close();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the pager reference lets the view be released and turns later onPageNext calls
        // into no-ops.
        viewPager = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // However the dialog leaves (finished, skipped or back), the onboarding step is done and
        // the flow moves on.
        onboardingFlowViewModel.setComplete(OnboardingFlowViewModel.State.Onboarding);
    }

    /**
     * Called by a page's next button: moves on to the following page, or closes the onboarding
     * after the last one.
     */
    public void onPageNext(String pageName)
    {
        // The page is found by name rather than by position; -1 means the name is not in the
        // filtered list.
        int index = indexOf(pageName);

        if (index < 0 || viewPager == null)
            return;

        // With three screens, next on index 2 records completion and closes the dialog, while next
        // on index 0 moves the pager to index 1.
        if (index == helpScreens.size() - 1)
        {
            App.getAnalytics().trackOnboardingCompleted(pageName);
            close();
        }
        else
        {
            viewPager.setCurrentItem(index + 1);
        }
    }

    /**
     * Skipping from any page records the skip with that page's name and closes the dialog, so
     * onDetach still marks the step complete.
     */
    void onPageSkipped(String pageName)
    {
        App.getAnalytics().trackOnboardingSkipped(pageName);
        close();
    }

    /**
     * Linear search over the filtered list; if two screens share a name, the first one wins.
     */
    private int indexOf(String pageName)
    {
        for (int index = 0; index < helpScreens.size(); ++index)
        {
            if (helpScreens.get(index).name.equals(pageName))
                return index;
        }

        return -1;
    }

    private void close()
    {
        // The dialog is a navigation destination, so popping the back stack removes it and then
        // triggers onDetach.
        FragmentKt.findNavController(this).popBackStack();
    }

    /**
     * One help_screen page: image, title and body, and its next, action and skip buttons, themed by
     * the theme's help_screen_theme entry of the same name.
     */
    public static class HelpScreenFragment extends Fragment
    {
        /**
         * Argument keys written by the parent's createFragment and read back in onCreateView.
         */
        static final String NAME = "name";
        static final String IS_LAST = "isLastOnboarding";

        /**
         * Kept after onCreateView because the button callbacks and the analytics screen name in
         * onResume both need it.
         */
        private String name;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater,
                                 @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState)
        {
            Bundle arguments = requireArguments();
            name = arguments.getString(NAME);
            boolean isLast = arguments.getBoolean(IS_LAST, false);
            // Looked up again from the full config and may be null; the visibility checks further
            // down treat null as having no action and no skip.
            BoltConfig.HelpScreen helpScreen = App.getConfig().helpScreen(name);
            BoltTheme theme = App.getTheme();
            // With no theme entry for this name, the colours, fonts and styles from the layout
            // stay as they are.
            BoltTheme.HelpScreenTheme helpTheme = theme.help_screen_theme.get(name);
            ViewOnboardingBinding binding = ViewOnboardingBinding.inflate(inflater, container, false);

            binding.onboardingBackgroundImage.setImageDrawable(BoltBundle.activeBundle.getImageDrawable(theme.help_screenBackgroundImages.get(name)));
            binding.onboardingImage.setImageDrawable(BoltBundle.activeBundle.getImageDrawable(theme.help_screenImages.get(name)));
            // Every text is looked up by a key built from the screen name; for a screen named
            // intro the title key is help_screen_intro_title.
            binding.onboardingTitle.setText(StringUtils.getNamedLocalisableString(String.format(Locale.US, "help_screen_%s_title", name)));
            binding.onboardingBody.setText(StringUtils.getNamedLocalisableString(String.format(Locale.US, "help_screen_%s_body", name)));
            // The last page's next button shows the finished string, and the parent closes the
            // dialog when it is tapped.
            binding.onboardingNextbutton.setText(StringUtils.getNamedLocalisableString(isLast ? "help_screens_finished" : "help_screens_next"));
            binding.onboardingActionbutton.setText(StringUtils.getNamedLocalisableString(String.format(Locale.US, "help_screen_%s_action", name)));
            binding.onboardingSkipbutton.setText(StringUtils.getNamedLocalisableString("help_screens_skip"));

            if (helpTheme != null)
            {
                binding.onboardingContainer.setBackgroundColor(helpTheme.help_screen_backgroundColour);
                binding.onboardingTitle.setTextColor(helpTheme.help_screen_title_font_colour);
                binding.onboardingTitle.setTypeface(helpTheme.getHelp_screen_title_font());
                helpTheme.help_screen_title_fontstyle.apply(binding.onboardingTitle, 26);
                binding.onboardingBody.setTextColor(helpTheme.help_screen_body_font_colour);
                binding.onboardingBody.setTypeface(helpTheme.getHelp_screen_body_font());
                helpTheme.help_screen_body_fontstyle.apply(binding.onboardingBody, 21);
                binding.onboardingNextbutton.setTextColor(helpTheme.help_screen_next_button_tint_colour);
                binding.onboardingNextbutton.setBackgroundColor(helpTheme.help_screen_next_button_background_colour);
                binding.onboardingNextbutton.setStrokeColor(ColorStateList.valueOf(helpTheme.help_screen_next_button_border_colour));
                binding.onboardingNextbutton.setTypeface(helpTheme.getHelp_screen_next_button_font());
                binding.onboardingActionbutton.setTextColor(helpTheme.help_screen_action_button_tint_colour);
                binding.onboardingActionbutton.setBackgroundColor(helpTheme.help_screen_action_button_background_colour);
                binding.onboardingActionbutton.setStrokeColor(ColorStateList.valueOf(helpTheme.help_screen_action_button_border_colour));
                binding.onboardingActionbutton.setTypeface(helpTheme.getHelp_screen_action_button_font());
                binding.onboardingSkipbutton.setTextColor(helpTheme.help_screen_skip_button_tint_colour);
                binding.onboardingSkipbutton.setBackgroundColor(helpTheme.help_screen_skip_button_background_colour);
                binding.onboardingSkipbutton.setTypeface(helpTheme.getHelp_screen_skip_button_font());
            }

            // The action and skip buttons are removed from layout (GONE) unless the screen exists
            // and sets the matching flag.
            binding.onboardingActionbutton.setVisibility(helpScreen != null && helpScreen.hasAction ? View.VISIBLE : View.GONE);
            binding.onboardingSkipbutton.setVisibility(helpScreen != null && helpScreen.hasSkip ? View.VISIBLE : View.GONE);

            binding.onboardingNextbutton.setOnClickListener(v -> {
                // Does nothing unless the page is hosted by an OnboardingGroupFragment.
                if (getParentFragment() instanceof OnboardingGroupFragment)
                    ((OnboardingGroupFragment) getParentFragment()).onPageNext(name);
            });
            binding.onboardingSkipbutton.setOnClickListener(v -> {
                if (getParentFragment() instanceof OnboardingGroupFragment)
                    ((OnboardingGroupFragment) getParentFragment()).onPageSkipped(name);
            });
            // The action opens the help screen's named URL the way a deep link would.
            binding.onboardingActionbutton.setOnClickListener(v -> {
                App.getAnalytics().trackOnboardingActionTapped(name);
                // The URL is read through the same named-string lookup as the texts, using the
                // screen's action_url key.
                String actionUrl = StringUtils.getNamedLocalisableString(String.format(Locale.US, "help_screen_%s_action_url", name));

                // An empty string means no URL is configured; the tap is still tracked, but
                // nothing opens.
                if (!actionUrl.isEmpty())
                    App.handleDeepLink(requireContext(), Uri.parse(actionUrl));
            });

            return binding.getRoot();
        }

        @Override
        public void onResume() {
            super.onResume();
            // getActivity can be null once the page is detached, so the screen is only reported
            // while it has an activity.
            FragmentActivity activity = getActivity();

            if (activity != null)
                App.getAnalytics().setScreen(activity, "/Onboarding/" + name);
        }
    }
}
