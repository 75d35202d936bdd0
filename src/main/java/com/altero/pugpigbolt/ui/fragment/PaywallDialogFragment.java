/*
 * Shows the paywall as a dialog whose only content is a PaywallFragment placed in a container
 * built in code. start stores the story's string form in the arguments, shows the dialog under a
 * fixed tag and records the display. onCreateView turns that string back into a Story for the
 * child and colours the status bar to match the paywall.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.BaseDialogFragment;
import com.altero.pugpigbolt.util.ThemeUtils;

/**
 * The paywall as a full-screen dialog, for a locked story opened from a timeline that has no
 * content page to show it over. Its content is a PaywallFragment.
 */
public class PaywallDialogFragment extends BaseDialogFragment {
    private static final String TAG = "PaywallDialogFragment";
    /**
     * The argument key is qualified with the class name so it cannot clash with other argument
     * keys.
     */
    private static final String STORY = "com.altero.pugpigbolt.ui.fragment.PaywallDialogFragment.STORY";

    /**
     * Shows the paywall for the story and tracks its display with the timeline's analytics groups.
     */
    public static void start(Activity activity, Story story, String analyticsTabGroup, String analyticsFilterGroup) {
        // Showing a fragment after the manager has saved its state throws, so in that case nothing
        // is shown and nothing is tracked.
        if (!(activity instanceof FragmentActivity) || ((FragmentActivity) activity).getSupportFragmentManager().isStateSaved()) {
            return;
        }

        PaywallDialogFragment fragment = new PaywallDialogFragment();
        Bundle args = new Bundle();
        // The story travels as a string and is rebuilt with the Story(String) constructor.
        args.putString(STORY, story.toString());
        fragment.setArguments(args);
        fragment.show(((FragmentActivity) activity).getSupportFragmentManager(), TAG);

        App.getAnalytics().trackPaywallDisplayed(story, analyticsTabGroup, analyticsFilterGroup);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme_Slide);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(requireContext());
        // The id lets the child transaction below target this container.
        root.setId(R.id.paywall_dialog_container);
        root.setBackgroundColor(App.getTheme().getPaywall_background_colour());

        Window window = requireDialog().getWindow();
        if (window != null) {
            ThemeUtils.themeStatusBar(window, App.getTheme().getPaywall_background_colour());
        }

        // Only on first creation; after recreation the child fragment manager restores the
        // existing PaywallFragment, and adding another would stack a second one.
        if (savedInstanceState == null) {
            String storyString = getArguments() != null ? getArguments().getString(STORY) : null;
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.paywall_dialog_container, storyString != null ? new PaywallFragment(new Story(storyString)) : new PaywallFragment())
                    .commit();
        }
        return root;
    }
}
