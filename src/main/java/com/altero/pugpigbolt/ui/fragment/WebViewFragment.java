/*
 * Shows one configured tab's web page in a WebView inside a fragment, with a themed toolbar, an
 * error panel and optional pull-to-refresh. The static create and direction methods turn a tab
 * config into navigation arguments, and onCreate reads them back through WebViewFragmentArgs, with
 * any saved state put over them. Managed pages get keystore and auth-change listeners that push
 * updates into the page's bridge. Unmanaged pages instead get a back-press handler that walks the
 * WebView history first. onCreateView builds the view once and loads the URL, and onDestroy
 * removes the listeners and clears binding and args.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavDirections;
import androidx.navigation.fragment.FragmentKt;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.databinding.FragmentWebviewBinding;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.tabs.BottomNavDelegate;
import com.altero.pugpigbolt.ui.views.LoadingErrorViewHelper;
import com.altero.pugpigbolt.ui.views.MaterialToolbarExtKt;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.nio.charset.Charset;
import java.util.List;

/**
 * Main tab WebView. Also handles the case of unmanaged pages, and errors loading web pages.
 */
public class WebViewFragment extends Fragment implements BottomNavDelegate {

	/**
	 * Set in onCreate and cleared in onDestroy; the auth callback, onStart and onReselected check
	 * it for null before use.
	 */
	private WebViewFragmentArgs args;
	/**
	 * Inflated once by onBindView and kept until onDestroy nulls it, so when onCreateView runs
	 * again the same WebView and its loaded page are reused.
	 */
	private FragmentWebviewBinding binding;
	/**
	 * Registered only for managed pages; null for unmanaged ones and after onDestroy.
	 */
	private AppBroadcastReceiver localBroadcastReceiver;

	/**
	 * Main-frame URL of the last load error. onPageCommitVisible compares it with the newly
	 * visible page so that the failed page does not hide its own error panel, then resets it to
	 * null.
	 */
	private String lastFailingUrl;
	private LoadingErrorViewHelper errorViewHelper;

	/**
	 * Builds the destination id and argument bundle for a tab shown as a navigation root: isRoot
	 * is always true, and the URL is the tab's configured one with no link query added.
	 */
	public static Pair<Integer, Bundle> create(BoltConfig.CustomTab tab) {
		return new Pair<>(R.id.web_view_fragment,
				new WebViewFragmentArgs.Builder(tab.name, tab.getUrl(), isScrollable(tab))
						.setIsRoot(true)
						.setIsUnmanaged(tab.type == BoltConfig.TabType.unmanaged_webview)
						.build().toBundle());
	}

	/**
	 * Builds navigation directions for opening a tab from an incoming link. For unmanaged tabs, a
	 * link path with exactly three segments carries the page URL Base64-encoded in the third. For
	 * example, a path of /a/b/<encoded> uses the decoded URL, while /a/b, any other shape, or a
	 * segment that fails to decode falls back to the tab's configured URL.
	 */
	public static NavDirections direction(BoltConfig.CustomTab tab, Uri currentUri, boolean isRoot) {
		Uri realUri = null;
		if (tab.type == BoltConfig.TabType.unmanaged_webview) {
			final List<String> pathSegments = currentUri.getPathSegments();

			final String base64Encoded = pathSegments.size() == 3 ? pathSegments.get(2) : null;
			if (base64Encoded != null){
				try {
					byte[] decodedBytes = Base64.decode(base64Encoded, Base64.DEFAULT);
					// The decoded bytes are read with the platform default charset and parsed as a
					// Uri.
					realUri = Uri.parse(new String(decodedBytes, Charset.defaultCharset()));
				} catch (IllegalArgumentException e) {
					// Base64.decode throws IllegalArgumentException on malformed input; such links
					// fall through to the tab URL below.
					realUri = null;
				}
			}
		}

		if (realUri == null) {
			realUri = Uri.parse(tab.getUrl());
		}

		// Pass the incoming link's query through to the web view URL
		String query = currentUri.getEncodedQuery();
		if (!TextUtils.isEmpty(query)) {
			// encodedQuery replaces any query already on the target rather than merging with it,
			// so a target ending in ?a=1 and a link query of b=2 give ?b=2.
			realUri = realUri.buildUpon().encodedQuery(query).build();
		}

		return WebViewFragmentDirections.actionGlobalWebView(tab.name, realUri.toString(), isScrollable(tab))
				.setIsRoot(isRoot)
				.setIsUnmanaged(tab.type == BoltConfig.TabType.unmanaged_webview);
	}

	/**
	 * The flag defaults to true when the tab sets no "disable_scrolling" parameter, and is the
	 * inverse of the parameter's value otherwise.
	 */
	private static boolean isScrollable(BoltConfig.CustomTab tab) {
		return !tab.parameters.optBoolean("disable_scrolling", false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state is put over the navigation arguments, so restored values win for any key
		// present in both.
		Bundle argsBundle = getArguments() != null? getArguments() : new Bundle();
		if (savedInstanceState != null) {
			argsBundle.putAll(savedInstanceState);
		}

		args = WebViewFragmentArgs.fromBundle(argsBundle);

		if (!args.getIsUnmanaged()){
			// Forwards each keystore write to the page; the binding check drops events that arrive
			// while no view is bound.
			localBroadcastReceiver = AppBroadcastReceiver.register(App.getContext(), AppBroadcastReceiver.Action.KeyStoreWritten, bundle -> {
				if (binding != null) {
					PugpigBridgeService.postKeystoreUpdate(binding.webview, bundle.getString("Key"));
				}
			});

			// Registered under this fragment's hashCode, the same key onDestroy uses to remove it.
			App.getAuth().addOnAuthChanged(hashCode(), status -> {
				if (binding != null && args != null) {

					binding.webview.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("authorisationStatus"), null);
					binding.webview.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("issueAuthorisationStatus"), null);

					// Reload if the URL with config query params has changed
					String url = WebViewHelper.injectConfigQueryParamsForUrl(args.getUrl());
					String currentUrl = binding.webview.getUrl();
					// Any in-page navigation away from the start URL also makes the two differ, so
					// an auth change then returns the WebView to the tab's start page.
					if (!url.equals(currentUrl)) {
						binding.webview.loadBoltUrl(url);
					}
				}
			});
		} else {
			// If the webview doesn't handle the back press, pass it on to the activity
			OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
				@Override
				public void handleOnBackPressed() {
					if (binding != null && binding.webview.canGoBack()){
						binding.webview.goBack();
					} else {
						FragmentActivity activity = getActivity();
						if (activity != null) {
							// The callback disables itself while re-dispatching, so the dispatcher
							// passes the press to the next handler instead of back to this one. It
							// is re-enabled afterwards so later presses reach the WebView again.
							setEnabled(false);
							activity.getOnBackPressedDispatcher().onBackPressed();
							setEnabled(true);
						}
					}
				}
			};
			// Passing this fragment as the lifecycle owner ties the callback to it, so the
			// dispatcher stops using it once the fragment is destroyed.
			requireActivity().getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates only on first creation; later calls return the root of the kept binding.
		if (binding == null){
			onBindView(inflater, container);
		}

		// Runs on every onCreateView, so the status bar is re-themed whenever the fragment's view
		// comes back.
		ThemeUtils.themeStatusBar(requireActivity().getWindow(), App.getTheme().getCustom_web_toolbar_backgroundColour());
		return binding.getRoot();
	}

	private void onBindView(LayoutInflater inflater, ViewGroup container) {
		binding = DataBindingUtil.inflate(inflater, R.layout.fragment_webview, container, false);
		binding.setTheme(App.getTheme());

		MaterialToolbarExtKt.setTint(binding.toolbar, App.getTheme().getCustom_web_toolbar_tintColour());
		MaterialToolbarExtKt.setBackgroundColour(binding.toolbar, App.getTheme().getCustom_web_toolbar_backgroundColour());
		// The Up button is shown for non-root pages, and a null args also counts as non-root.
		MaterialToolbarExtKt.setUpWithNavController(binding.toolbar, FragmentKt.findNavController(this), args == null || !args.getIsRoot());

		// With no matching tab config the toolbar customisation is skipped, but the page still
		// loads.
		BoltConfig.CustomTab tab = App.getConfig().tab(args.getName());
		if (tab != null) {
			MaterialToolbarExtKt.setCustomTab(binding.toolbar, tab);
			if (!tab.toolbarHidden){
				BoltTheme.ToolbarTitleMode titleMode = App.getTheme().tab_toolbar_titleModes.get(tab.name);
				// Tabs with no title mode in the theme default to a text title.
				if (titleMode == null) {
					titleMode = BoltTheme.ToolbarTitleMode.text;
				}

				ThemeUtils.applyToolbarTitleMode(
						titleMode,
						binding.toolbarCustomView,
						binding.toolbar,
						App.getTheme().getCustom_web_toolbar_logo(),
						StringUtils.getNamedLocalisableString(String.format("screen_title_%s", tab.name)),
						App.getTheme().getCustom_web_toolbar_titleFont());
			}
		}

		errorViewHelper = new LoadingErrorViewHelper(
				binding.webviewError,
				StringUtils.getLocalisableString(R.string.webview_loading_error_title),
				StringUtils.getLocalisableString(R.string.webview_loading_error_retry)
		);

		errorViewHelper.errorView.setBackgroundColor(App.getTheme().getSettings_backgroundColour());

		// Retry reloads the WebView's current page, not the initial tab URL.
		errorViewHelper.retryButton.setOnClickListener(currentView -> binding.webview.reload());

		boolean isUnmanaged = args.getIsUnmanaged();
		// Pull-to-refresh is enabled only for unmanaged pages, and only when the config allows
		// unmanaged gestures; otherwise the layout stays disabled.
		boolean hasPullToRefresh = isUnmanaged && App.getConfig().allowUnmanagedGestures;
		binding.swipeRefresh.setEnabled(hasPullToRefresh);
		if (hasPullToRefresh) {
			binding.swipeRefresh.setColorSchemeColors(App.getTheme().getCustom_web_toolbar_tintColour());
			binding.swipeRefresh.setOnRefreshListener(() -> {
				AppUtils.vibrate();
				binding.webview.reload();
			});

			binding.webview.setAttachedSwipeRefreshLayout(binding.swipeRefresh);
		}

		// Unmanaged pages never get the JavaScript bridge; managed ones get it only when
		// WebViewHelper accepts their URL.
		boolean enableBridge = isUnmanaged ? false : WebViewHelper.isBridgeSafeUrl(args.getUrl());

		WebViewHelper.configureWebView(getActivity(), binding.webview, "tab_" + args.getName(),
				enableBridge, true);

		binding.webview.setWebViewClient(new WebViewHelperClient() {
			@Override
			public void onPageCommitVisible(WebView view, String url) {
				super.onPageCommitVisible(view, url);

				// A page that becomes visible at the URL that just failed keeps the error panel;
				// any other page hides it.
				if (!url.equals(lastFailingUrl)) {
					errorViewHelper.hide();
				}

				lastFailingUrl = null;
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				if (binding != null) {
					// The first finished load swaps the progress indicator for the page. Later
					// loads find the WebView already visible and skip this.
					if (binding.webview.getVisibility() != View.VISIBLE) {
						binding.swipeRefresh.setVisibility(View.VISIBLE);
						binding.webview.setVisibility(View.VISIBLE);
						binding.webviewprogress.setVisibility(View.GONE);
					}

					if (binding.swipeRefresh.isRefreshing()) {
						binding.swipeRefresh.setRefreshing(false);
					}
				}

				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Failures of subresources such as images are ignored; only main-frame failures
				// show the panel.
				if (request.isForMainFrame()) {
					lastFailingUrl = request.getUrl().toString();

					String message;
					boolean isConnected = App.getDevice().isConnected();
					// When the device is online, the WebView's own error description is shown;
					// offline, a localised not-online message replaces it.
					if (isConnected) {
						final CharSequence description = error.getDescription();
						message = description.toString();
					} else {
						message = StringUtils.getLocalisableString(R.string.not_online_message);
					}

					errorViewHelper.displayError(message, true, false);

					if (binding != null && binding.swipeRefresh.isRefreshing()) {
						binding.swipeRefresh.setRefreshing(false);
					}
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

				// Unmanaged pages let the WebView follow every link itself. Managed ones route
				// links through the shared deep-link handling, tagged as coming from a tab.
				if (isUnmanaged){
					return false;
				}

				return standardShouldOverrideUrlLoading(getActivity(), view, request, new App.DeepLinkSource("Tab"));
			}
		});

		// Config query parameters are injected on each load, here, in onReselected and in the auth
		// callback, so all three load and compare the same form of the URL.
		binding.webview.loadBoltUrl(WebViewHelper.injectConfigQueryParamsForUrl(args.getUrl()));
	}

	@Override
	public void onStart() {
		super.onStart();
		if (args != null) {
			// The screen name is the tab name with a /t/ prefix, so a tab named news reports
			// /t/news.
			App.getAnalytics().setScreen(getActivity(), "/t/" + args.getName());
		}
	}

	private void scrollToTop() {
		if (binding != null) {
			binding.webview.scrollTo(0, 0);
		}
	}

	@Override
	public void onReselected() {
		// Reselecting an unmanaged tab that is already scrolled to the top reloads its start URL.
		// Any other reselection, including every managed tab, scrolls to the top.
		boolean reloadFeed = binding != null && args != null &&
				args.getIsUnmanaged() && binding.webview.getScrollY() == 0;
		if (reloadFeed) {
			binding.webview.loadBoltUrl(WebViewHelper.injectConfigQueryParamsForUrl(args.getUrl()));
		} else {
			scrollToTop();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (binding != null) {
			// Removes the refresh listener, whose lambda captures the binding.
			binding.swipeRefresh.setOnRefreshListener(null);
		}

		if (localBroadcastReceiver != null){
			localBroadcastReceiver.unregister();
			localBroadcastReceiver = null;
		}

		// Called for every page, including unmanaged ones that never registered an auth listener.
		App.getAuth().removeOnAuthChanged(hashCode());

		// Late keystore, auth and page-finished callbacks check these for null and then skip their
		// work.
		binding = null;
		args = null;
	}
}
