/*
 * Builds one form screen for either native sign-in or voucher redemption, chosen by whether the
 * arguments carry the code key. onCreateView reads the matching provider config and creates one
 * EditText per parameter. It fills texts and links from localisable strings named with a sign_in_
 * or voucher_code_ prefix, applies the theme and registers an auth listener. submit() gathers the
 * field texts by parameter name and sends them; the listener or the voucher callback then shows a
 * failure or pops the form. The submitting flag ties those outcomes to this form's own request,
 * and onDestroyView unregisters the listener.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.FragmentKt;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.databinding.FragmentAuthBinding;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The native sign-in form (destination of action_global_sign_in) and the voucher redemption form
 * (destination of action_global_redeem_voucher, optional argument "code"). The redeem action always
 * carries the "code" key, null or not, which is how the fragment knows it is the voucher form.
 * One input per configured parameter of the provider; the sign-in form submits through
 * Auth.login, the voucher form through Auth.submitVoucherCodeRequest. Auth tells every auth
 * listener the outcome: a message is the failure shown here, no message with a signed-in user (or
 * a redeemed voucher) closes the form.
 */
public class AuthFragment extends Fragment {
    /**
     * Only the key's presence decides which form is shown; its value, possibly null, pre-fills the
     * first field.
     */
    private static final String CodeArgument = "code";

    /**
     * Null outside the view's lifetime, so callbacks check it before touching any view.
     */
    private FragmentAuthBinding binding = null;
    /**
     * Index i holds the input for config parameter i, which submit relies on to pair names with
     * texts.
     */
    private final ArrayList<EditText> fields = new ArrayList<>();
    private BoltConfig.PugpigAuthConfig config;
    private boolean voucher;
    /**
     * True from submit until showFailure or close; outside that window auth events, such as
     * changes made from other screens, are ignored.
     */
    private boolean submitting;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binding = FragmentAuthBinding.inflate(inflater, container, false);
        BoltTheme theme = App.getTheme();
        binding.setTheme(theme);

        Bundle arguments = getArguments();
        // Example: sign-in through action_global_sign_in has no code key, so this is false; a
        // redeem with code null still has the key, so this is true.
        voucher = arguments != null && arguments.containsKey(CodeArgument);
        Auth auth = App.getAuth();
        config = voucher ? auth.getPugpigVoucherAuthConfig() : auth.getPugpigAuthConfig();
        // Localisable strings and URLs are named after the theme keys of each form.
        String prefix = voucher ? "voucher_code_" : "sign_in_";

        // Cleared so the list holds only this view's inputs if the view is created again.
        fields.clear();
        for (int i = 0; i < config.numberOfParameters(); i++) {
            EditText field = new EditText(requireContext());
            field.setHint(config.nameForParameter(i));
            field.setSingleLine(true);
            // Email and password fields get the matching keyboard and masking; any other type is
            // plain single-line text.
            switch (config.typeForParameter(i)) {
                case email:
                    field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    break;
                case password:
                    field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    break;
                default:
                    field.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
            }
            binding.authFields.addView(field, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fields.add(field);
        }
        // A code from a voucher deep link fills the (first) voucher field.
        String code = voucher ? arguments.getString(CodeArgument) : null;
        // An empty code leaves the field blank, and a config with no parameters ignores the code.
        if (!TextUtils.isEmpty(code) && !fields.isEmpty()) {
            fields.get(0).setText(code);
        }

        // Example: the voucher form's title is the string named voucher_code_title, and the
        // sign-in form's is sign_in_title.
        binding.authTitle.setText(StringUtils.getNamedLocalisableString(prefix + "title"));
        binding.authSubtitle.setText(StringUtils.getNamedLocalisableString(prefix + "subtitle"));
        // An empty subtitle string removes the view from the layout instead of leaving a blank
        // gap.
        binding.authSubtitle.setVisibility(binding.authSubtitle.getText().length() == 0 ? View.GONE : View.VISIBLE);
        binding.authSubmit.setText(StringUtils.getNamedLocalisableString(prefix + "submit"));
        binding.authCancel.setText(StringUtils.getNamedLocalisableString(prefix + "cancel"));
        binding.authForgotten.setText(StringUtils.getNamedLocalisableString(prefix + "forgotten_password"));
        binding.authHelpheading.setText(StringUtils.getNamedLocalisableString(prefix + "need_help_heading"));
        binding.authNeedhelp.setText(StringUtils.getNamedLocalisableString(prefix + "need_help"));

        // The config only says whether the links are shown; where they lead is the publisher's
        // localisable URL, and a link without one stays hidden.
        String forgottenUrl = StringUtils.getNamedLocalisableString(prefix + "forgotten_password_url");
        String helpUrl = StringUtils.getNamedLocalisableString(prefix + "need_help_url");
        // Example: showForgottenPasswordLink set to true with an empty forgotten_password_url
        // still hides the link.
        boolean showForgotten = config.showForgottenPasswordLink && !TextUtils.isEmpty(forgottenUrl);
        boolean showHelp = config.showHelpLink && !TextUtils.isEmpty(helpUrl);
        binding.authForgotten.setVisibility(showForgotten ? View.VISIBLE : View.GONE);
        binding.authHelpheading.setVisibility(showHelp ? View.VISIBLE : View.GONE);
        binding.authNeedhelp.setVisibility(showHelp ? View.VISIBLE : View.GONE);
        // The URL is captured now; the link can be clicked only while visible, which requires the
        // URL to be non-empty.
        binding.authForgotten.setOnClickListener(v -> App.handleDeepLink(requireActivity(), Uri.parse(forgottenUrl)));
        binding.authNeedhelp.setOnClickListener(v -> App.handleDeepLink(requireActivity(), Uri.parse(helpUrl)));

        // Runs after the fields exist, because styleFields styles the fields list.
        applyTheme(theme);

        binding.authCancel.setOnClickListener(v -> close());
        binding.authSubmit.setOnClickListener(v -> submit());

        // Keyed by hashCode, the same key onDestroyView uses to remove it. On the voucher form a
        // message shows the failure, while success is handled by the submit callback.
        App.getAuth().addOnAuthChanged(hashCode(), message -> {
            if (!submitting || binding == null) return;
            if (!TextUtils.isEmpty(message)) {
                showFailure(message);
            } else if (!voucher && App.getAuth().isLoggedIn()) {
                close();
            }
            // No message and nobody signed in: a change from elsewhere (a store), keep waiting.
        });

        return binding.getRoot();
    }

    private void submit() {
        // Values are the raw texts, empty ones included; if two parameters share one name, the
        // later text is kept.
        HashMap<String, String> data = new HashMap<>();
        for (int i = 0; i < fields.size(); i++) {
            data.put(config.nameForParameter(i), fields.get(i).getText().toString());
        }

        // Set before the request, so an outcome reported straight away is not ignored.
        submitting = true;
        binding.authMessage.setVisibility(View.GONE);
        // Disabled to block a second request until showFailure enables it again.
        binding.authSubmit.setEnabled(false);
        binding.authProgress.setVisibility(View.VISIBLE);

        if (voucher) {
            // A failure's reason reaches the auth listener right after this.
            App.getAuth().submitVoucherCodeRequest(data, success -> {
                // Closes only on success while this request is still pending and the view exists;
                // a false result is left to the listener.
                if (success && submitting && binding != null) close();
            });
        } else {
            // The outcome arrives only through the auth listener registered in onCreateView.
            App.getAuth().login(data);
        }
    }

    private void showFailure(String message) {
        // Clearing submitting here ignores further events until the user submits again.
        submitting = false;
        binding.authProgress.setVisibility(View.GONE);
        binding.authSubmit.setEnabled(true);
        binding.authMessage.setText(message);
        binding.authMessage.setVisibility(View.VISIBLE);
    }

    private void close() {
        // Cleared before leaving, so events that arrive during the pop do nothing.
        submitting = false;
        FragmentKt.findNavController(this).popBackStack();
    }

    private void applyTheme(BoltTheme theme) {
        // Both branches use the matching form's theme keys; the sign-in branch styles no subtitle
        // and sets only the colour of the help link.
        if (voucher) {
            showLogo(theme.getVoucher_code_logo());
            binding.getRoot().setBackgroundColor(theme.getVoucher_code_background_colour());
            style(binding.authTitle, theme.getVoucher_code_prompt_label_text_colour(), theme.getVoucher_code_prompt_label_font());
            style(binding.authSubtitle, theme.getVoucher_code_subtitle_label_text_colour(), theme.getVoucher_code_subtitle_label_font());
            style(binding.authMessage, theme.getVoucher_code_server_message_label_text_colour(), theme.getVoucher_code_server_message_label_font());
            styleFields(theme.getVoucher_code_field_text_colour(), theme.getVoucher_code_field_background_colour(), theme.getVoucher_code_field_font());
            style(binding.authSubmit, theme.getVoucher_code_submit_button_text_colour(), theme.getVoucher_code_submit_button_font());
            binding.authSubmit.setBackgroundTintList(ColorStateList.valueOf(theme.getVoucher_code_submit_button_background_colour()));
            style(binding.authCancel, theme.getVoucher_code_cancel_button_text_colour(), theme.getVoucher_code_cancel_button_font());
            binding.authCancel.setBackgroundTintList(ColorStateList.valueOf(theme.getVoucher_code_cancel_button_background_colour()));
            style(binding.authForgotten, theme.getVoucher_code_forgotten_password_button_text_colour(), theme.getVoucher_code_forgotten_password_button_font());
            style(binding.authHelpheading, theme.getVoucher_code_need_help_heading_text_colour(), theme.getVoucher_code_need_help_heading_font());
            style(binding.authNeedhelp, theme.getVoucher_code_need_help_button_text_colour(), theme.getVoucher_code_need_help_button_font());
        } else {
            showLogo(theme.getSign_in_logo());
            binding.getRoot().setBackgroundColor(theme.getSign_in_background_colour());
            style(binding.authTitle, theme.getSign_in_prompt_label_text_colour(), theme.getSign_in_prompt_label_font());
            style(binding.authMessage, theme.getSign_in_server_message_label_text_colour(), theme.getSign_in_server_message_label_font());
            styleFields(theme.getSign_in_field_text_colour(), theme.getSign_in_field_background_colour(), theme.getSign_in_field_font());
            style(binding.authSubmit, theme.getSign_in_sign_in_button_text_colour(), theme.getSign_in_sign_in_button_font());
            binding.authSubmit.setBackgroundTintList(ColorStateList.valueOf(theme.getSign_in_sign_in_button_background_colour()));
            style(binding.authCancel, theme.getSign_in_cancel_button_text_colour(), theme.getSign_in_cancel_button_font());
            binding.authCancel.setBackgroundTintList(ColorStateList.valueOf(theme.getSign_in_cancel_button_background_colour()));
            style(binding.authForgotten, theme.getSign_in_forgotten_password_button_text_colour(), theme.getSign_in_forgotten_password_button_font());
            style(binding.authHelpheading, theme.getSign_in_need_help_heading_text_colour(), theme.getSign_in_need_help_heading_font());
            binding.authNeedhelp.setTextColor(theme.getSign_in_need_help_button_text_colour());
        }
    }

    private void showLogo(Drawable logo) {
        binding.authLogo.setImageDrawable(logo);
        // A theme without a logo hides the image view instead of leaving empty space.
        binding.authLogo.setVisibility(logo == null ? View.GONE : View.VISIBLE);
    }

    private void styleFields(int textColour, int backgroundColour, Typeface font) {
        // 12dp converted to pixels, e.g. 24 px at density 2.0.
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        for (EditText field : fields) {
            style(field, textColour, font);
            // Hints use the text colour at half opacity, alpha 0x80, e.g. opaque black becomes
            // 0x80000000.
            field.setHintTextColor(ColorUtils.setAlphaComponent(textColour, 0x80));
            // A plain fill replaces the underline drawable and its padding.
            field.setBackgroundColor(backgroundColour);
            field.setPadding(padding, padding, padding, padding);
        }
    }

    private static void style(TextView view, int textColour, Typeface font) {
        view.setTextColor(textColour);
        view.setTypeface(font);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistered here, so no auth event reaches this fragment after its views are gone.
        App.getAuth().removeOnAuthChanged(hashCode());
        // Drops the EditTexts along with the view, so they are not kept past it.
        fields.clear();
        binding = null;
    }
}
