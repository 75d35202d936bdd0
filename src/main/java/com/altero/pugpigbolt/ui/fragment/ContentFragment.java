/*
 * Shows one story or deep-link URL in a content view that uses either a PDF or a web layout, with
 * an advert, a floating provider view and paywall UI layered over it. onCreateView calls onBind
 * once. onBind resolves the content URL through a URL rewriter, fills the view stub, wires a
 * ContentViewDelegate and configures the paywall. The delegate's onContentReady then fades the
 * content in. Inside a ContentGroupFragment, the parent's app bar offset sizes a spacer and pads
 * the paywall. Resume starts a three-second read timer and tracks analytics, pause cancels the
 * timer and saves scroll state, and onDestroy releases the advert, the auth listener and the
 * loading mask.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.app.Activity;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentContentBinding;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.StoriesFeed;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.domain.URLRewriter;
import com.altero.pugpigbolt.net.ads.AdProvider;
import com.altero.pugpigbolt.net.paywall.PaywallManager;
import com.altero.pugpigbolt.ui.util.LoadingMaskHelper;
import com.altero.pugpigbolt.ui.views.ContentView;
import com.altero.pugpigbolt.ui.views.ContentViewDelegate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Attached as an offset listener to the parent group's app bar in onCreateView and detached in
 * onDestroyView.
 */
public class ContentFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener {

    /**
     * Created once in onBind and kept when the view is destroyed, until onDestroy clears it, so
     * every method that touches views checks it first.
     */
    private FragmentContentBinding binding;
    /**
     * Root of the inflated stub, either the PDF or the web layout. It starts fully transparent
     * until showContents fades it in.
     */
    private ContentView contentView;

    /**
     * Guards showContents so the fade-in and the deep-link story lookup run at most once per bind.
     */
    private boolean hasShownContents = false;
    private Story story = null;
    /**
     * Stories reported as analytics screens. It holds both pages of a PDF spread; otherwise
     * trackScreenFromStory fills it lazily with the single current story.
     */
    private Story[] visibleStories = null;
    private String feedId = null;
    /**
     * Either the deep-link URL from the arguments or the source URL that the rewriter derives from
     * the story's absolute URL.
     */
    private String externalUrl = null;
    private String sourceScreen = null;

    /**
     * Provider view placed in floatingContainer. Once it is set, later requestProviderView calls
     * do nothing.
     */
    private View floatingView;

    private LoadingMaskHelper loadingMaskHelper;

    /**
     * -1 means no offset has been applied since the listener was attached. onOffsetChanged uses it
     * to force the first paywall padding, and onDestroyView resets it.
     */
    private int appBarLayoutVerticalOffset = -1;

    /**
     * Counts three seconds after resume before marking the story read. onPause cancels it, so a
     * shorter visit is not counted.
     */
    private CountDownTimer setReadTimer;
    /**
     * Makes the paywall-displayed event fire once per fragment instance, even across repeated
     * resumes.
     */
    private boolean hasTrackedPaywallDisplay;
    /**
     * Set by configurePaywall so the paywall child fragments and the auth listener are installed
     * only once.
     */
    private boolean hasConfiguredPaywall = false;

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Offset callbacks can still arrive after onDestroy has cleared the binding.
        if (binding == null || contentView == null)
            return;

        // Ignores repeated callbacks that carry an unchanged offset.
        if (appBarLayoutVerticalOffset == verticalOffset)
            return;

        contentView.onAppBarOffsetChanged(verticalOffset);
        // The spacer follows the visible part of the app bar. For example, a 168px bar scrolled up
        // by 56 (offset -56) gives a 112px spacer.
        setSpaceHeight(appBarLayout.getHeight() + verticalOffset);
        // Padding is refreshed only while the paywall is visible, or on the first callback after
        // attaching, so a hidden paywall still gets an initial bottom padding.
        if (binding.paywallContainer.getVisibility() == View.VISIBLE || appBarLayoutVerticalOffset == -1) {
            int h = appBarLayout.getHeight() + verticalOffset;
            binding.paywallContainer.setPadding(0, 0, 0, h);
        }
        appBarLayoutVerticalOffset = verticalOffset;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The binding outlives view destruction, so a recreated view reuses the existing tree
        // instead of binding again.
        if (binding==null) {
            onBind(inflater, container, savedInstanceState);
        }

        // Seeds the spacer from the parent's app bar value before any offset callback arrives.
        if (getParentFragment() instanceof ContentGroupFragment) {
            setSpaceHeight(((ContentGroupFragment)getParentFragment()).getAppBarVerticalOffset());
            AppBarLayout appbarLayout = ((ContentGroupFragment) getParentFragment()).getAppbarLayout();
            if (appbarLayout != null)
                appbarLayout.addOnOffsetChangedListener(this);
        }

        return binding.getRoot();
    }

    private void onBind(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved state is merged into the argument bundle, so restored values override the original
        // arguments on recreation.
        Bundle args = getArguments()!=null ? getArguments() : new Bundle();
        if (savedInstanceState!=null) {
            args.putAll(savedInstanceState);
        }

        ContentFragmentArgs fragArgs = ContentFragmentArgs.fromBundle(args);
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_content, container, false);
        // Reset on each bind, so the new content waits for onContentReady before it is revealed.
        hasShownContents = false;
        story = null;
        binding.setTheme(App.getTheme());

        // The mask is coloured with the theme's content background while the content loads.
        loadingMaskHelper = new LoadingMaskHelper(binding.loadingMask,App.getTheme().getContent_backgroundColour());

        int layoutId;

        String adUnitId = null;
        String contentUrl = null;
        externalUrl = fragArgs.getUrl();
        sourceScreen = fragArgs.getSourceScreen();
        // A non-empty url argument is a deep link. It goes through the app-wide rewriter and is
        // tracked under /Deeplink, and story stays null until showContents looks it up.
        if (!TextUtils.isEmpty(externalUrl)) {
            contentUrl = App.getURLWriter().noxyURL(externalUrl);
            sourceScreen = "/Deeplink";
        }

        else {
            String storyJson = fragArgs.getStoryJson();
            // Without story JSON the story stays null and no URL is produced, so the else branch
            // only logs.
            story = storyJson!= null? new Story(storyJson) : null;
            feedId = fragArgs.getFeedId();
            if (story != null) {
                FeedReference feedReference = null;
                if ((getParentFragment() instanceof ContentGroupFragment)) {
                    feedReference =  ((ContentGroupFragment) getParentFragment()).feedReference;
                }
                // The saved-stories feed is never looked up. Otherwise the catalog resolves the
                // feed synchronously when the parent did not supply a feed reference.
                if (feedReference == null && (feedId!=null && !StoryManager.getSavedFeedId().equals(feedId)))
                    feedReference = App.getCatalogFeed().getFeedByFeedIdSynchronously(feedId);

                URLRewriter rewriter = null;
                // With no feed reference the app-wide rewriter is used, so stories from an
                // unresolved feed still get a content URL.
                if (feedReference == null) {
                    rewriter = App.getURLWriter();
                } else {
                    rewriter = feedReference.urlRewriter;
                }
                if (rewriter != null) {
                    // contentUrl is what the view loads, while externalUrl keeps the source form
                    // for analytics and story lookup.
                    contentUrl = rewriter
                            .noxyURL(story != null ? story.getAbsoluteUrl() : null);
                    externalUrl = rewriter.sourceURL(story.getAbsoluteUrl());
                }
                adUnitId = story.getAdUnitId();
            }
            else {
                App.getLog().w("No story for content JSON");
            }
        }

        // Advert setup runs before the layout is chosen. adUnitId stays null for deep links, so
        // they get no advert here.
        showAdViewIfNeeded(adUnitId);

        // A non-empty PDF URL selects the PDF layout and replaces the rewritten web URL as the
        // content URL.
        boolean isPDF = story!=null && !TextUtils.isEmpty(story.getPdfUrl());
        layoutId = isPDF ? R.layout.fragment_content_pdf : R.layout.fragment_content_web;

        if (isPDF) {
            contentUrl = story.getPdfUrl();
        }

        // The stub is non-null only on first inflation. After inflate, the chosen layout becomes
        // the container root and is used as the content view.
        ViewStub viewStub = binding.contentContainer.getViewStub();
        if (viewStub != null) {
            viewStub.setLayoutResource(layoutId);
            viewStub.inflate();
        }
        contentView = (ContentView) binding.contentContainer.getRoot();
        ((View) contentView).setAlpha(0f);

        // This delegate is how the content view calls back. Readiness reveals the content,
        // provider requests move to the main thread, and app bar visibility goes to the parent
        // group.
        contentView.setDelegate(new ContentViewDelegate() {
            @Override
            public void onContentReady() {
                showContents();
            }

            @Override
            public ContentGroupFragment contentGroupFragment() {
               // Casting null yields null, so the null check in showAppbar covers the case with no
               // parent.
               return (ContentGroupFragment) getParentFragment();
            }

            @Override
            public ContentFragment contentFragment() {
                return ContentFragment.this;
            }

            @Override
            public void requestProviderView(String providerId, int gravityHorizontal, int gravityVertical, JSONObject parameters) {
                // Moved onto the main thread with App.runOnMainThread because requestProviderView
                // adds views and changes their layout.
                App.runOnMainThread(() -> ContentFragment.this.requestProviderView(providerId, gravityHorizontal, gravityVertical, parameters));
            }

            @Override
            public void showAppbar(boolean visible) {
                ContentGroupFragment fragment = contentGroupFragment();
                if (fragment!=null) {
                    fragment.showToolbar(visible);
                }
            }
        });

        // Without a content URL nothing is loaded and the paywall is not configured.
        if (!TextUtils.isEmpty(contentUrl)) {
            if (isPDF) {
                Fragment f = getParentFragment();
                Pair<Story, Story> spreadStories = null;
                boolean singleView = true;
                if (f instanceof ContentGroupFragment) {
                    ContentGroupFragment groupFragment = (ContentGroupFragment) f;
                    // The parent supplies the spread pair containing this PDF. Without a
                    // ContentGroupFragment parent, spreadStories stays null and no URL is set on
                    // the view.
                    spreadStories = groupFragment.getSpreadPagesContainingPdfUrl(contentUrl);
                    singleView = !groupFragment.allowSpreads();
                }

                if (spreadStories != null) {
                    // Spread affinity is read from the left page only, and a missing left page
                    // counts as none.
                    Story.SpreadAffinity spreadAffinity = spreadStories.first!=null ? spreadStories.first.getSpreadAffinity() : Story.SpreadAffinity.none;
                    String leftUrl = spreadStories.first!=null? spreadStories.first.getPdfUrl() : null;
                    String rightUrl = spreadStories.second!=null? spreadStories.second.getPdfUrl() : null;
                    // Single view is forced when spreads are disallowed, or when the left page has
                    // a URL but no affinity. For example, with spreads allowed and left affinity
                    // none, only leftUrl loads.
                    singleView = singleView || (leftUrl!=null && spreadAffinity == Story.SpreadAffinity.none);
                    if (singleView) {
                        contentView.setContentUrl(leftUrl,false);
                        contentView.setStory(story);
                    }
                    else {
                        // Both halves load side by side, and visibleStories records both so each
                        // one is tracked as a screen.
                        contentView.setSpreadContentUrls(leftUrl, rightUrl);
                        contentView.setSpreadStories(spreadStories.first, spreadStories.second);
                        visibleStories = new Story[] {spreadStories.first, spreadStories.second};
                    }
                }
            }
            else {
                // Stories flagged as resource intensive pass true so the view can treat them
                // accordingly.
                contentView.setContentUrl(contentUrl,(story!=null && story.isResourceIntensive()));
                contentView.setStory(story);
            }

            // Deep links configure the paywall later, once showContents has found their story.
            if (story!=null) {
                configurePaywall();
            }
        }

        else {
            App.getLog().w("No URL for content link");
        }
    }

    @Override
    public void onPause() {
        // Cancelling here means a story is marked read only after three uninterrupted seconds in
        // the resumed state.
        super.onPause();
        if (setReadTimer != null) {
            setReadTimer.cancel();
            setReadTimer = null;
        }
        if (contentView!=null) {
            contentView.onPause();
            // Scroll position is saved on each pause and restored on the next resume.
            contentView.persistScrollState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only an unlocked story that has not been read starts the timer, so viewing a locked
        // story never marks it read.
        if (story != null && !App.getPaywallManager().isLocked(story) && !StoryManager.hasReadStory(story)) {
            // Runs for 3000ms with unused 1000ms ticks. Only onFinish has an effect.
            setReadTimer = new CountDownTimer(3000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    StoryManager.setStoryRead(story);
                }
            };
            setReadTimer.start();
        }

        // Tracking runs on every resume. A null story is tracked by its external URL instead.
        trackScreenFromStory(story);

        if (contentView!=null) {
            contentView.onResume();
            contentView.restoreScrollState();
        }
    }

    @Override
    public void onDestroyView() {
        // Scroll state is saved before teardown. The binding and content view stay alive for reuse
        // when the view is recreated.
        if (contentView!=null) {
            contentView.persistScrollState();
        }
        super.onDestroyView();

        if (getParentFragment() instanceof ContentGroupFragment) {
            AppBarLayout appbarLayout = ((ContentGroupFragment) getParentFragment()).getAppbarLayout();
            if (appbarLayout != null) {
                appbarLayout.removeOnOffsetChangedListener(this);
                // Resetting to -1 makes the next attachment force the initial paywall padding.
                appBarLayoutVerticalOffset = -1;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Removes the auth listener that configurePaywall registered under this fragment's hash
        // code. This runs even if none was added.
        App.getAuth().removeOnAuthChanged(hashCode());
        // Advert removal needs the binding, so it happens before the binding is cleared below.
        removeAdViewIfNeeded();
        if (contentView!=null) {
            contentView.onDestroy();
            // Detaching the delegate keeps late readiness or provider callbacks from reaching this
            // fragment.
            contentView.setDelegate(null);
        }

        if (loadingMaskHelper!=null) {
            loadingMaskHelper.destroy();
            loadingMaskHelper = null;
        }

        binding = null;
        super.onDestroy();
    }

    /**
     * Sets the spacer height in pixels. Callers pass either the visible app bar height (height
     * plus offset) or the parent's app bar value.
     */
    private void setSpaceHeight(int verticalOffset) {
        if (binding != null) {
            ViewGroup.LayoutParams spacerLayout = binding.spacer.getLayoutParams();
            spacerLayout.height = verticalOffset;
            binding.spacer.setLayoutParams(spacerLayout);
        }
    }

    /**
     * Forwards visibility changes from the owner to the content view, if one has been bound.
     */
    public void onVisibilityChanged(boolean isVisible) {
        if (contentView!=null)
            contentView.onVisibilityChanged(isVisible);
    }

    /**
     * Reports one screen per visible story as source/ArticleView/feed/id; for example "/Deeplink",
     * feed "news" and id "42" give "/Deeplink/ArticleView/news/42". Without a story, it reports
     * source/ArticleView with the external URL.
     */
    private void trackScreenFromStory(Story currentStory) {
        if (currentStory!=null) {
            // Viewed state is recorded in the feed, except for the saved-stories feed.
            if (feedId != null && !StoryManager.getSavedFeedId().equals(feedId))
                FeedReference.updateStoryViewedInFeed(currentStory);

            // Defaults lazily to the current story. A PDF spread has already filled it with both
            // pages.
            if (visibleStories == null) visibleStories = new Story[] {currentStory};
            for (Story story : visibleStories) {
                // Either half of a spread can be missing.
                if (story==null) continue;
                String screen = String.format("%s/ArticleView/%s/%s", sourceScreen, story.getFeedId(), story.getId());
                App.getAnalytics().setScreen(getActivity(), screen, story);
            }

            // A locked story sends the paywall-displayed event at most once per fragment instance.
            if (!hasTrackedPaywallDisplay && App.getPaywallManager().isLocked(currentStory)) {
                App.getAnalytics().trackPaywallDisplayed(currentStory, null, null);
                hasTrackedPaywallDisplay = true;
            }

        } else {
            String screen = String.format("%s/ArticleView", sourceScreen);
            App.getAnalytics().setScreen(getActivity(), screen, externalUrl);
        }
    }

    private void showContents() {
        // Needs a bound content view and a loading mask, and a second onContentReady call is
        // ignored.
        if (!hasShownContents && contentView!=null  && loadingMaskHelper!=null) {
            hasShownContents = true;

            // A deep link has no story yet, so one is looked up from its URL. The content is still
            // revealed at once without waiting for the lookup.
            if (externalUrl != null && story==null) {
                StoriesFeed.lookUp(externalUrl, (foundStory, response) -> {
                    Fragment parentFragment = getParentFragment();
                    // The result is used only inside a ContentGroupFragment and only when a story
                    // was found. The work is posted to the main looper so views are touched on the
                    // UI thread.
                    if (parentFragment instanceof  ContentGroupFragment && foundStory != null) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            story = foundStory;
                            // The view may have been destroyed before the lookup returned.
                            if (contentView!=null) {
                                configurePaywall();
                                contentView.setStory(story);
                                feedId = story.getFeedId();
                                ((ContentGroupFragment) parentFragment).setStoryContext(story,response);
                            }
                            // Cleared so trackScreenFromStory refills it with the found story.
                            visibleStories = null;
                            trackScreenFromStory(story);
                        });
                    }
                });
            }

            ((View) contentView).animate().alpha(1f).start();
            // The mask hides while the content fades in from the alpha of 0 set in onBind.
            loadingMaskHelper.hide();
        }
    }

    /**
     * Adds at most one analytics provider view and constrains it by gravity. Horizontal gravity
     * pins start, end or both to the content parent. Vertical gravity pins the top to the parent
     * and the bottom to the top of the advert container, keeping the view above any advert. Any
     * other gravity value leaves the existing constraints as they are.
     */
    private void requestProviderView(@NonNull String providerId, int gravityHorizontal, int gravityVertical, @Nullable JSONObject parameters) {
        if (binding == null || floatingView != null)
            return;

        ViewGroup providerView = App.getAnalytics().requestProviderView(getContext(), providerId, parameters);
        // The analytics layer may have no view for this provider.
        if (providerView == null)
            return;

        ConstraintLayout contentParent = binding.contentParent;
        FrameLayout floatingContainer = binding.floatingContainer;
        FrameLayout advertContainer = binding.advertContainer;

        floatingView = providerView;
        floatingContainer.addView(floatingView);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)floatingContainer.getLayoutParams();

        // Pinning both sides to the parent centres the container horizontally.
        if (gravityHorizontal == Gravity.CENTER_HORIZONTAL) {
            params.startToStart = contentParent.getId();
            params.endToEnd = contentParent.getId();

        } else if (gravityHorizontal == Gravity.START) {
            params.startToStart = contentParent.getId();
            params.endToEnd = ConstraintLayout.LayoutParams.UNSET;

        }
        else if (gravityHorizontal == Gravity.END) {
            params.startToStart = ConstraintLayout.LayoutParams.UNSET;
            params.endToEnd = contentParent.getId();
        }


        // Centring places the container between the parent's top and the top of the advert
        // container.
        if (gravityVertical == Gravity.CENTER_VERTICAL) {
            params.topToTop = contentParent.getId();
            params.bottomToTop = advertContainer.getId();

        } else if (gravityVertical == Gravity.TOP) {
            params.topToTop = contentParent.getId();
            params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        }
        else if (gravityVertical == Gravity.BOTTOM) {
            params.topToTop = ConstraintLayout.LayoutParams.UNSET;
            params.bottomToTop = advertContainer.getId();
        }

        floatingContainer.setLayoutParams(params);
        // Hidden while the standard paywall shows, and visible with only the metered banner or
        // with no paywall at all.
        floatingContainer.setVisibility(visiblePaywallType() == BoltConfig.Paywall.PaywallType.standard ? View.GONE : View.VISIBLE);
    }


    //ADVERTS

    private View advertView;

    private void setAdVisible(boolean visible) {
        if (binding!=null)
            binding.advertContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Creates the advert for a unit once and shows its container. Later calls only show the
     * existing view again.
     */
    private void showAdViewIfNeeded(String adUnitId) {
        if (TextUtils.isEmpty(adUnitId) || App.getAdProvider() == null)
            return;

        // An advert is skipped when the user-info attribute under this key equals the string
        // "true".
        if ("true".equals(App.getAuth().userInfo().get("http://schema.pugpig.com/attribute/disable_adverts"))) {
            return;
        }

        if (advertView != null && binding!=null) {
            setAdVisible(true);
            return;
        }


        // Targeting starts with fixed placement keys. Story taxonomy entries are copied on top and
        // replace any key with the same name.
        Map<String, Object> contextInfo = new HashMap<>();
        contextInfo.put("platform", "app");
        contextInfo.put("site", "mobile");
        contextInfo.put("position", "bottom_leaderboard");

        String[] advertUrls = null;

        if (story!=null) {
            for (String key : story.getTaxonomy().keySet()) {
                contextInfo.put(key, story.getTaxonomy().get(key));
            }
            advertUrls = story.getAdContentUrls();
        }

        // A failed load hides the container. A successful load needs no action because the
        // container was already shown.
        advertView = App.getAdProvider().adViewForId(getActivity(), adUnitId, advertUrls, contextInfo, new AdProvider.AdListener() {
            @Override
            public void onAdFailed() {
                if (binding!=null)
                    setAdVisible(false);
            }

            @Override
            public void onAdLoaded() {
            }
        });

        // If the provider returns no view, the container is left unchanged.
        if (binding != null && advertView != null) {
            binding.advertContainer.addView(advertView);
            binding.advertContainer.setBackgroundColor(App.getTheme().content_ad_background_colour);
            setAdVisible(true);
        }
    }

    private void removeAdViewIfNeeded() {
        if (binding == null || advertView == null)
            return;

        // The view is destroyed through the ad provider and the container is emptied, so a later
        // showAdViewIfNeeded creates a fresh advert.
        App.getAdProvider().destroyAdView(advertView);
        binding.advertContainer.removeAllViews();
        advertView = null;
    }


    //PAYWALLS
    private void configurePaywall() {
        // Runs once, and only with a bound view, a story, and an attached fragment whose state is
        // not yet saved. Committing a fragment transaction after the state is saved throws.
        if (binding == null || contentView == null || hasConfiguredPaywall  || story == null || isStateSaved())
            return;

        if (!isAdded()) {
            return;
        }

        // Set before any work, so a call made during setup cannot install the paywall twice.
        hasConfiguredPaywall = true;

        PaywallManager paywallManager = App.getPaywallManager();
        // read is called before isLocked, so the lock check sees the manager's state after it has
        // handled this story.
        paywallManager.read(story);

        // The paywall fragment is always installed. Only its container's visibility decides
        // whether it shows.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.paywall_container,paywallManager.getFragment(story))
                .commit();

        boolean isLocked = paywallManager.isLocked(story);
        // A locked story shows the paywall and hides the floating provider view; an unlocked one
        // does the reverse.
        binding.paywallContainer.setVisibility(isLocked ? View.VISIBLE : View.GONE);
        if (floatingView != null) {
            floatingView.setVisibility(!isLocked ? View.VISIBLE : View.GONE);
        }
        applyPaywallFeatures(isLocked);

        // The banner appears only when the paywall manager reports this story as unlocked and
        // provides a banner fragment.
        if (paywallManager.isPaywallUnlocked(story)) {
            Fragment bannerFragment =  App.getPaywallManager().getBannerFragment(story);
            if (bannerFragment!=null) {
                binding.paywallBannerContainer.setVisibility(View.VISIBLE);
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(R.id.paywall_banner_container,bannerFragment)
                        .commit();
            }
        }

        // The view is told which paywall is visible, and the full paywall takes precedence over
        // the banner.
        contentView.setPaywallType(visiblePaywallType());

        //refresh paywall and advert state whenever auth changes
        App.getAuth().addOnAuthChanged(this.hashCode(), authState -> {
            // The listener is keyed by hashCode so onDestroy can remove it. Each auth change
            // recomputes lock, banner, blur and advert state on the UI thread.
            Activity activity;
            if ((activity = getActivity()) != null) {
                activity.runOnUiThread(() -> {
                    // The fragment may have been destroyed before the posted update runs.
                    if (binding == null) return;
                    boolean isLocked1 = paywallManager.isLocked(story);
                    binding.paywallContainer.setVisibility(isLocked1 ? View.VISIBLE : View.GONE);
                    binding.paywallBannerContainer.setVisibility(paywallManager.isPaywallUnlocked(story) ? View.VISIBLE : View.GONE);
                    if (floatingView != null) {
                        floatingView.setVisibility(!isLocked1 ? View.VISIBLE : View.GONE);
                    }
                    if (contentView!=null) {
                        applyPaywallFeatures(isLocked1);
                        contentView.onAuthChanged();
                        contentView.setPaywallType(visiblePaywallType());
                    }
                    String adUnitId = story!=null ? story.getAdUnitId() : null;
                    // mustShowAd means an advert is currently visible, and canShowAd means the new
                    // auth state allows one. A visible but disallowed advert is hidden, and an
                    // allowed but hidden one is shown or created. For example, a login that sets
                    // disable_adverts to "true" hides it.
                    boolean mustShowAd = false;
                    boolean canShowAd = false;
                    if (binding.advertContainer.getVisibility() == View.VISIBLE) {
                        mustShowAd = true;
                    }
                    if (!TextUtils.isEmpty(adUnitId) && App.getAdProvider() != null
                            && !"true".equals(App.getAuth().userInfo().get("http://schema.pugpig.com/attribute/disable_adverts"))) {
                        canShowAd = true;
                    }
                    if (mustShowAd && !canShowAd) {
                        setAdVisible(false);
                    } else if (!mustShowAd && canShowAd) {
                        showAdViewIfNeeded(adUnitId);
                    }
                });
            }
        });
    }

    /**
     * Locked content gets a 30px blur on API 31 and above when the theme asks for regular blur,
     * and is hidden from accessibility along with its descendants. Unlocking removes the blur and
     * restores accessibility.
     */
    private void applyPaywallFeatures(boolean isLocked) {
        View view = (View)contentView;
        if (view == null)
            return;

        if (App.getTheme().paywall_overlay_blur == BoltTheme.PaywallBlurType.regular && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            view.setRenderEffect(isLocked ? RenderEffect.createBlurEffect(30f, 30f, Shader.TileMode.CLAMP): null);
        }
        view.setImportantForAccessibility(isLocked ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS : View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * Derived from container visibility: standard while the full paywall shows, metered while only
     * the banner shows, and null otherwise or before binding.
     */
    private BoltConfig.Paywall.PaywallType visiblePaywallType() {
        if (binding == null) return null;

        if (binding.paywallContainer.getVisibility() == View.VISIBLE) {
            return BoltConfig.Paywall.PaywallType.standard;
        } if (binding.paywallBannerContainer.getVisibility() == View.VISIBLE) {
            return BoltConfig.Paywall.PaywallType.metered;
        } else {
            return null;
        }
    }


    /**
     * Returns null once onDestroy has released the mask.
     */
    public LoadingMaskHelper getLoadingMaskHelper() {
        return loadingMaskHelper;
    }
}
