/*
 * Fills the paywall view from the theme, the localised strings and the Auth eligibility checks,
 * and wires each button to its action. Subscribe and sign-in go through app command deep links on
 * the live domain, buying an edition goes straight to App.buyFeedId, and cancel walks up the
 * fragment ancestors to close whatever hosts the page. The optional Story comes from the arguments
 * as a string and supplies the feed id and the deep-link source.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.FragmentKt;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.util.MarkdownLinkParser;
import com.altero.pugpigbolt.util.StringUtils;
import com.google.android.material.button.MaterialButton;

/**
 * The paywall shown over locked content: subscribe, buy this edition, sign in, or leave.
 * ContentFragment hosts it in its paywall container and shows or hides the container on auth
 * changes; PaywallDialogFragment shows the same view as a dialog. The display itself is tracked by
 * the host.
 */
public class PaywallFragment extends Fragment {
    /**
     * Argument key for the story's string form, written by the one-argument constructor and read
     * in onCreate.
     */
    private static final String STORY = "com.altero.pugpigbolt.ui.fragment.PaywallFragment.STORY";

    /**
     * Null when no story argument was given or when it was empty; every later use checks for that.
     */
    protected Story story;

    /**
     * Needed when the system recreates the fragment, which it does through this constructor before
     * restoring the arguments.
     */
    public PaywallFragment() {
    }

    /**
     * The story is kept in the arguments rather than a field so it survives that recreation.
     */
    public PaywallFragment(Story story) {
        Bundle args = new Bundle();
        args.putString(STORY, story.toString());
        setArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String storyString = getArguments() != null ? getArguments().getString(STORY) : null;
        // A missing or empty string leaves story null.
        if (!TextUtils.isEmpty(storyString)) {
            story = new Story(storyString);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_paywall, container, false);
        bindPaywall(root);
        return root;
    }

    /**
     * Fills the paywall view from the theme, the strings and the user's eligibility.
     */
    protected void bindPaywall(View root) {
        BoltTheme theme = App.getTheme();
        Auth auth = App.getAuth();

        root.setBackgroundColor(theme.getPaywall_background_colour());
        // Taps must not fall through to the locked content below
        root.setClickable(true);

        ImageView logo = root.findViewById(R.id.paywall_logo_image);
        logo.setImageDrawable(theme.getPaywall_logo());
        // The logo view is removed from layout when the theme has no logo.
        logo.setVisibility(theme.getPaywall_logo() != null ? View.VISIBLE : View.GONE);

        TextView message = root.findViewById(R.id.paywall_message);
        message.setText(StringUtils.getLocalisableString(R.string.paywall_message));
        message.setTextColor(theme.getPaywall_text_colour());
        message.setTypeface(theme.getPaywall_text_font());

        TextView upgradeMessage = root.findViewById(R.id.paywall_upgrade_message);
        String upgrade = auth.getPaywallUpgradeMessage();
        // An empty or missing message leaves the view with the layout's own visibility.
        if (!TextUtils.isEmpty(upgrade)) {
            upgradeMessage.setText(upgrade);
            upgradeMessage.setTextColor(theme.getPaywall_text_colour());
            upgradeMessage.setTypeface(theme.getPaywall_text_font());
            upgradeMessage.setVisibility(View.VISIBLE);
        }

        MaterialButton subscribe = root.findViewById(R.id.paywall_subscribe_button);
        styleButton(subscribe, StringUtils.getLocalisableString(R.string.paywall_subscribe_button),
                theme.getPaywall_subscribe_button_background_colour(), theme.getPaywall_subscribe_button_tint_colour(),
                theme.getPaywall_subscribe_button_font(), theme.getPaywall_subscribe_button_fontstyle());
        // Shown only when Auth reports store subscription purchase as possible.
        subscribe.setVisibility(auth.isEligibleForStoreSubscriptionPurchase() ? View.VISIBLE : View.GONE);
        subscribe.setOnClickListener(v -> {
            App.getAnalytics().trackSubscriptionClicked();
            // Opens the subscribe command, the path /c/subscribe on the live domain.
            openCommand("subscribe");
        });

        // Only an edition with a store product can be bought on its own
        String feedId = story != null ? story.getFeedId() : null;
        // Both checks must pass: with no story, feedId is null; with a feed that has no store
        // product id the button is hidden too.
        boolean canBuyEdition = !TextUtils.isEmpty(feedId) && !TextUtils.isEmpty(auth.storeProductId(feedId));
        MaterialButton purchase = root.findViewById(R.id.paywall_purchase_button);
        styleButton(purchase, StringUtils.getLocalisableString(R.string.paywall_purchase_button),
                theme.getPaywall_purchase_button_background_colour(), theme.getPaywall_purchase_button_tint_colour(),
                theme.getPaywall_purchase_button_font(), theme.getPaywall_purchase_button_fontstyle());
        purchase.setVisibility(canBuyEdition ? View.VISIBLE : View.GONE);
        // The lambda captures feedId, which is non-empty whenever the button is visible.
        purchase.setOnClickListener(v -> App.buyFeedId(feedId, true));

        TextView alreadySubscribed = root.findViewById(R.id.paywall_already_subscribed);
        // The sign-in command URL is passed as the string's format argument, so the markdown link
        // in the text points at /c/signin.
        String alreadySubscribedText = StringUtils.getLocalisableString(R.string.paywall_already_subscribed, commandUri("signin").toString());
        // Shown only when the text is not empty and third-party sign-in is possible.
        if (!TextUtils.isEmpty(alreadySubscribedText) && auth.isEligibleForThirdPartySignIn()) {
            alreadySubscribed.setText(MarkdownLinkParser.spannedStringFromMarkdownString(requireActivity(),
                    new App.DeepLinkSource("Paywall", story),
                    theme.getPaywall_already_subscribed_fontstyle().transform(alreadySubscribedText),
                    MarkdownLinkParser.LinkBehaviour.app,
                    theme.getPaywall_already_subscribed_linkColour(),
                    theme.getPaywall_already_subscribed_link_fontstyle()));
            alreadySubscribed.setTextColor(theme.getPaywall_already_subscribed_text_colour());
            alreadySubscribed.setTypeface(theme.getPaywall_already_subscribed_font());
            theme.getPaywall_already_subscribed_fontstyle().apply(alreadySubscribed, 14);
            // Without a link movement method the spans would render but taps on them would not
            // open anything.
            alreadySubscribed.setMovementMethod(LinkMovementMethod.getInstance());
            alreadySubscribed.setVisibility(View.VISIBLE);
        }

        MaterialButton cancel = root.findViewById(R.id.paywall_cancel_button);
        cancel.setText(StringUtils.getLocalisableString(R.string.paywall_cancel_button));
        cancel.setTextColor(theme.getPaywall_cancel_button_tint_colour());
        cancel.setTypeface(theme.getPaywall_cancel_button_font());
        cancel.setOnClickListener(v -> {
            // The dismissal is tracked before the host is closed.
            App.getAnalytics().trackPaywallDismissed(story);
            dismissPaywall();
        });
    }

    /**
     * Leaves the locked content: closes the paywall dialog, or pops the reader that hosts the page.
     */
    protected void dismissPaywall() {
        // Walks up the ancestors and acts on the nearest DialogFragment or ContentGroupFragment;
        // if neither is found, nothing happens.
        for (Fragment parent = getParentFragment(); parent != null; parent = parent.getParentFragment()) {
            if (parent instanceof DialogFragment) {
                ((DialogFragment) parent).dismiss();
                return;
            }
            if (parent instanceof ContentGroupFragment) {
                FragmentKt.findNavController(parent).popBackStack();
                return;
            }
        }
    }

    /**
     * Opens an app command ("/c/<command>") through the deep-link handling.
     */
    protected void openCommand(String command) {
        App.handleDeepLink(requireContext(), commandUri(command), new App.DeepLinkSource("Paywall", story));
    }

    private static Uri commandUri(String command) {
        // For the command signin this gives https, the live domain as authority, and the path
        // /c/signin.
        return new Uri.Builder().scheme("https").authority(App.getLiveDomain()).path("/c/" + command).build();
    }

    private static void styleButton(MaterialButton button, String text, int backgroundColour, int tintColour,
                                    android.graphics.Typeface font, BoltTheme.FontStyle fontStyle) {
        // The font style transforms the text before it is set, and its apply call receives 16 for
        // every paywall button.
        button.setText(fontStyle.transform(text));
        // The background is set as a tint list, the way MaterialButton takes its background
        // colour.
        button.setBackgroundTintList(ColorStateList.valueOf(backgroundColour));
        button.setTextColor(tintColour);
        button.setTypeface(font);
        fontStyle.apply(button, 16);
    }
}
