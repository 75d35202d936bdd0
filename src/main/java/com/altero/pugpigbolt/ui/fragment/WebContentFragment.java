/*
 * Displays a web page inside a themed toolbar screen, configured from WebContentFragmentArgs
 * merged with any saved instance state. It sets up a WebView with a client that handles link
 * navigation, shows an error panel with retry on main-frame failures, and hides it once a
 * different page becomes visible. For managed content it also listens for keystore-write
 * broadcasts and forwards each written key into the page, and it reports the screen to analytics
 * on resume. onDestroyView undoes this work: it unregisters the receiver, detaches and destroys
 * the WebView, and drops the binding.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.FragmentKt;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.databinding.FragmentWebContentBinding;
import com.altero.pugpigbolt.ui.views.LoadingErrorViewHelper;
import com.altero.pugpigbolt.ui.views.MaterialToolbarExtKt;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.StringUtils;

public class WebContentFragment extends Fragment
{
    /// This fragment's view binding
    private FragmentWebContentBinding binding = null;

    /// Common helper for displaying loading/error state
    private LoadingErrorViewHelper errorViewHelper;

    /**
     * URL of the last main-frame load that failed; onPageCommitVisible uses it to keep the error
     * panel up while that same URL's error page commits.
     */
    private String lastFailingUrl;

    /**
     * Kept as a field because onResume reports it after onCreateView has read it from the
     * arguments.
     */
    private String analyticsScreenName;

    /**
     * Only non-null when the content is managed; onDestroyView unregisters it.
     */
    private AppBroadcastReceiver localBroadcastReceiver;

    public WebContentFragment()
    {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_web_content, container, false);

        // Saved instance state is copied over the arguments, so a saved key replaces an argument
        // of the same name before the args are parsed.
        Bundle bundle = getArguments() != null ? getArguments() : new Bundle();
        if (savedInstanceState != null)
        {
            bundle.putAll(savedInstanceState);
        }
        WebContentFragmentArgs args = WebContentFragmentArgs.fromBundle(bundle);

        // Grab the screen name for analytics
        analyticsScreenName = args.getAnalyticsScreenName();

        String source = args.getSource();
        Uri targetUri = Uri.parse(args.getTargetUri());
        String title = args.getTitle();
        int toolbarTint = args.getToolbarTintColour();
        int toolbarColor = args.getToolbarBackgroundColour();
        int backgroundColor = args.getBackgroundColour();
        Typeface font = App.getTheme().fontByName(args.getToolbarFont());

        // Set up a toolbar
        MaterialToolbarExtKt.setTitle(binding.toolbar, title, font);
        MaterialToolbarExtKt.setUpWithNavController(binding.toolbar, FragmentKt.findNavController(this));
        MaterialToolbarExtKt.setTint(binding.toolbar, toolbarTint);
        MaterialToolbarExtKt.setBackgroundColour(binding.toolbar, toolbarColor);

        // Set the background color to be colored according to the screen
        binding.webviewParent.setBackgroundColor(backgroundColor);

        errorViewHelper = new LoadingErrorViewHelper(binding.webContentError,
                StringUtils.getLocalisableString(R.string.webview_loading_error_title),
                StringUtils.getLocalisableString(R.string.webview_loading_error_retry));

        // Retry reloads the current page; the error panel stays until a page other than the
        // failing URL commits.
        errorViewHelper.retryButton.setOnClickListener(v -> binding.webview.reload());

        // Also register for broadcasts on the keystore update unless it's unmanaged
        boolean isUnmanaged = args.getIsUnmanaged();

        if (getActivity() != null)
        {
            if (! isUnmanaged)
            {
                // Receiver is registered on the application context, so it must be unregistered
                // explicitly in onDestroyView.
                localBroadcastReceiver = AppBroadcastReceiver.register(App.getContext(), AppBroadcastReceiver.Action.KeyStoreWritten, extras ->
                {
                    // The callback can run when the view no longer exists, so it is skipped once
                    // binding is cleared.
                    if (binding != null)
                    {
                        PugpigBridgeService.postKeystoreUpdate(binding.webview, extras.getString("Key"));
                    }
                });
            }

            // The key is added only for managed content whose target passes
            // WebViewHelper.isBridgeSafeUrl.
            boolean addKey = ! isUnmanaged && WebViewHelper.isBridgeSafeUrl(targetUri.toString());
            WebViewHelper.configureWebView(getActivity(), binding.webview, analyticsScreenName, addKey, false);

            // WebViewClient handling link navigation and page load errors
            binding.webview.setWebViewClient(new WebViewHelperClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Returning false lets the WebView load every link itself; managed content
                    // instead goes through the shared handler, tagged with this screen's source.
                    if (isUnmanaged) {
                        return false;
                    }
                    else {
                        return standardShouldOverrideUrlLoading(getActivity(), view, request, new App.DeepLinkSource(source));
                    }
                }

                @Override
                public void onPageCommitVisible(WebView view, String url)
                {
                    super.onPageCommitVisible(view, url);
                    // Example: loading A fails, so lastFailingUrl is A and the error shows; A's
                    // error page commits, the URL matches, the panel stays and the field resets to
                    // null; a retry of A that succeeds then commits with no match and hides the
                    // panel.
                    if (!url.equals(lastFailingUrl))
                    {
                        errorViewHelper.hide();
                    }
                    lastFailingUrl = null;
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request,WebResourceError error)
                {
                    // Only main-frame failures show the error view; it is hidden again
                    // once a different page becomes visible

                    if (request.isForMainFrame())
                    {
                        lastFailingUrl = request.getUrl().toString();
                        // Offline shows a fixed localised message; online shows the WebView's own
                        // error description.
                        String errorText = App.getDevice().isConnected() ? error.getDescription().toString() : StringUtils.getLocalisableString(R.string.not_online_message);
                        errorViewHelper.displayError(errorText, true);
                    }
                }
            });

            // Config query parameters are appended to the target before loading.
            binding.webview.loadBoltUrl(WebViewHelper.injectConfigQueryParamsForUrl(targetUri.toString()));
        }

        return binding.getRoot();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Report the screen view to analytics
        if (getActivity() != null && !TextUtils.isEmpty(analyticsScreenName))
        {
            // Skipped when the arguments gave no screen name.
            App.getAnalytics().setScreen(getActivity(), analyticsScreenName);
        }
    }

    /**
     * Clean up after ourselves
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Clean up broadcast receivers
        if (localBroadcastReceiver != null)
        {
            // Cleared after unregistering so a repeat call does nothing.
            localBroadcastReceiver.unregister();
            localBroadcastReceiver = null;
        }

        // Detach the WebView from its parent before destroying it
        if (binding != null)
        {
            // The WebView is removed from its parent before destroy() is called.
            ViewParent containerView = binding.webview.getParent();

            if (containerView instanceof ViewGroup)
            {
                ((ViewGroup) containerView).removeView(binding.webview);
            }

            // And finally destroy the WebView
            binding.webview.destroy();

            binding = null;
        }

        // Prevents onResume from reporting a stale name if this instance's view is recreated.
        analyticsScreenName = null;
    }
}
