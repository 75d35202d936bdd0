/*
 * Counts free reads of locked stories that use the "default" meter, storing each unlocked article
 * id with its view count in a shared UserDefaults dictionary. That dictionary is cleared once a
 * configured reset period has passed since the first unlock. read records a view and notifies
 * listeners when the number of distinct unlocked articles changes, while isLocked and
 * isPaywallUnlocked answer from the same stored dictionary. The nested BannerFragment registers a
 * listener on the app's paywall manager, which it casts to this class, for as long as its view
 * exists, so its remaining-views text follows each new unlock.
 */
package com.altero.pugpigbolt.net.paywall;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentMeteredPaywallBannerBinding;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.fragment.PaywallFragment;
import com.altero.pugpigbolt.ui.util.AnimatorListener;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.TimeUtils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;

/**
 * MeteredPaywallManager keeps track of whether the meter has been reached and notifies the
 * BannerFragment listeners, to make sure the count of remaining free views is updated.
 */
public class MeteredPaywallManager implements PaywallManager {
  private static final String UserDefaultsMeterUnlockedPageViewsKey = "com.altero.bolt.meteredpaywallmanager.unlockedpageviews";
  private static final String UserDefaultsMeterStartDateTime = "com.altero.bolt.meteredpaywallmanager.startday";
  
  /**
   * Static, so every instance reads and writes the same persisted meter state.
   */
  private static final UserDefaults userDefaults = new UserDefaults();

  private final BoltConfig.Paywall.MeteredPaywallParameters parameters;
  protected ArrayList<OnUnlockedCountChangedListener> onUnlockedCountChangedListeners = new ArrayList<>();

  public MeteredPaywallManager(BoltConfig.Paywall paywallInfo) {
    // The cast requires the paywall config to carry metered parameters; any other parameter type
    // throws ClassCastException here.
    this.parameters = (BoltConfig.Paywall.MeteredPaywallParameters) paywallInfo.parameters;
    // if the meter has a reset period, and that period has expired, clear the unlocked pages
    if (!TextUtils.isEmpty(parameters.resetPeriod)) {
      // The start time is stored in epoch seconds, and a value of 0 or less is treated as no
      // period having started yet.
      long startDate = userDefaults.longForKey(UserDefaultsMeterStartDateTime);
      if (startDate > 0 && TimeUtils.hasElapsedAmountSinceInstant(TimeUtils.temporalAmountFromString(parameters.resetPeriod), Instant.ofEpochSecond(startDate))) {
        clearUnlockedPages();
      }
    }
  }

  @Override
  public synchronized void read(Story story) {
    // Stories that are not locked never touch the meter.
    if (!story.isLocked()) {
      return;
    }
    String meter = story.meter();

    if (!meter.equals("default")) {
      // stories with meters we don't handle can't be metered
      return;
    }

    String articleId = story.getId();

    // each unlocked article is stored by id with its view count
    // an already unlocked article doesn't count against the meter again
    Dictionary unlockedArticles = unlockedPages();
    // The stored view count comes back as a string and is parsed when the count is incremented
    // below.
    String alreadyUnlockedArticle = (String) unlockedArticles.objectForKey(articleId);
    int previousUnlockedCount = unlockedArticles.count();

    // all free views are used and this article wasn't unlocked before
    if (alreadyUnlockedArticle == null && previousUnlockedCount >= parameters.totalMeter) {
      return;
    }

    // the reset period starts with the first unlocked page
    if (!TextUtils.isEmpty(parameters.resetPeriod) && unlockedArticles.count() == 0) {
      UserDefaults userDefaults = MeteredPaywallManager.userDefaults;
      // Epoch seconds, matching the Instant.ofEpochSecond read in the constructor.
      userDefaults.setLong(LocalDateTime.now().atZone(ZoneId.systemDefault()).toEpochSecond(),UserDefaultsMeterStartDateTime);
      userDefaults.synchronize();
    }
    // Only the number of distinct article ids counts against the meter; this per-article count
    // grows on every view, e.g. a stored "2" becomes 3.
    int count = (alreadyUnlockedArticle != null ? Integer.parseInt(alreadyUnlockedArticle) : 0) + 1;

    unlockedArticles.setObject(count, articleId);
    userDefaults.setObject(unlockedArticles, UserDefaultsMeterUnlockedPageViewsKey);
    userDefaults.synchronize();
    
    // notify listeners if the number of unlocked pages changed
    if (previousUnlockedCount != unlockedArticles.count()) {
      for (OnUnlockedCountChangedListener listener : onUnlockedCountChangedListeners) {
        listener.onChange(parameters.totalMeter - unlockedArticles.count(), parameters.totalMeter);
      }
    }
  }

  @Override
  public synchronized boolean isLocked(Story story) {
    if (!story.isLocked()) {
      return false;
    }
    String meter = story.meter();

    if (!meter.equals("default")) {
      // stories with meters we don't handle can't be used with this strategy
      // and reverts to a locked state
      return true;
    }

    String articleId = story.getId();
    Dictionary unlockedArticles = unlockedPages();

    // Locked only when this article was never unlocked and the meter is used up; with totalMeter 2
    // and {a, b} stored, a stays readable and c is locked.
    return unlockedArticles.objectForKey(articleId) == null && unlockedArticles.count() >= parameters.totalMeter;
  }

  @Override
  public boolean isPaywallUnlocked(Story story) {
    if (!story.isLocked()) {
      // False here means "not unlocked by this paywall", not that the story is unreadable.
      return false;
    }
    String meter = story.meter();

    if (!meter.equals("default")) {
      // stories with meter we don't handle can't be used in this paywall
      return false;
    }

    String articleId = story.getId();
    Dictionary unlockedArticles = unlockedPages();

    return unlockedArticles.objectForKey(articleId) != null;
  }

  @Override
  public Fragment getFragment(Story story) {
    return new PaywallFragment(story);
  }

  @Override
  public Fragment getBannerFragment(Story story) {
    return BannerFragment.create(story);
  }

  private static Dictionary unlockedPages() {
    Dictionary unlockedPages = userDefaults.stringKeyValueDictionaryForKey(UserDefaultsMeterUnlockedPageViewsKey);
    // An empty dictionary when nothing is stored, so counts start at zero.
    return unlockedPages != null ? unlockedPages : new Dictionary();
  }

  protected int getRemainingViews() {
    // Clamped at zero, e.g. totalMeter 3 with 5 stored articles gives 0 rather than -2.
    return Math.max(0, parameters.totalMeter - unlockedPages().count()) ;
  }

  protected int getTotalMeter() {
    return parameters.totalMeter;
  }

  protected double getDisplayTime() {
    return parameters.displayTime;
  }

  private interface OnUnlockedCountChangedListener {
    void onChange(int remainingViews, int totalMeter);
  }

  /**
   * The start time is left in place, but the next read finds an empty dictionary and writes a
   * fresh start time.
   */
  public void clearUnlockedPages() {
    UserDefaults userDefaults = MeteredPaywallManager.userDefaults;
    userDefaults.setObject(new Dictionary(), UserDefaultsMeterUnlockedPageViewsKey);
    userDefaults.synchronize();
  }

  /**
   * The metered paywall banner fragment
   */
  public static class BannerFragment extends Fragment {
    /**
     * Bundle key for the story, which is serialised with toString and rebuilt with new Story in
     * onCreateView.
     */
    private static final String STORY = "com.altero.pugpigbolt.net.paywall.MeteredPaywallManager.BannerFragment.STORY";

    Story story;
    private FragmentMeteredPaywallBannerBinding binding;
    // kept in a field so the same instance can be removed in onDestroyView
    final OnUnlockedCountChangedListener updateMessage = this::updateDescription;

    public static Fragment create(Story story) {
      BannerFragment f = new BannerFragment();
      Bundle args = new Bundle();
      args.putString(STORY, story.toString());
      f.setArguments(args);

      return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
      binding = DataBindingUtil.inflate(inflater, R.layout.fragment_metered_paywall_banner, container, false);
      binding.setTheme(App.getTheme());

      MeteredPaywallManager paywallManager = (MeteredPaywallManager) App.getPaywallManager();

      // Added on every view creation and removed again in onDestroyView, so the list holds one
      // entry per live banner view.
      paywallManager.onUnlockedCountChangedListeners.add(updateMessage);
      // Sets the initial text, because listeners only fire when the count changes later.
      updateDescription(paywallManager.getRemainingViews(), paywallManager.getTotalMeter());
      binding.getRoot().setOnClickListener(this::onCTATapped);
      binding.cta.setText(StringUtils.getLocalisableString(R.string.metered_paywall_banner_cta));
      binding.cta.setOnClickListener(this::onCTATapped);

      String storyString = getArguments() != null ? getArguments().getString(STORY) : null;
      if (!TextUtils.isEmpty(storyString)) {
        story = new Story(storyString);
      }

      // Values of 0.01 or less disable the auto-hide. With displayTime 2.5 the container stays
      // visible for 2500 ms, fades over 500 ms, and is then set to GONE.
      if (container != null && paywallManager.getDisplayTime() > 0.01) {
        long visibleTime = (long) (1000 * paywallManager.getDisplayTime());

        container.animate().setStartDelay(visibleTime).setDuration(500).alpha(0).setListener(new AnimatorListener() {
          @Override public void onAnimationFinish() {
            container.setVisibility(View.GONE);
          }
        });
      }

      return binding.getRoot();
    }

    @Override
    public void onResume() {
      super.onResume();

      // Clickability is re-enabled on every resume, not only when the view is created.
      binding.getRoot().setClickable(true);
      binding.cta.setClickable(true);

      // Fires on every resume with the current remaining views, and story is null if the arguments
      // held no story.
      App.getAnalytics().trackMeteredDisplayShown(story, ((MeteredPaywallManager)App.getPaywallManager()).getRemainingViews());
    }

    private void updateDescription(int remainingViews, int totalMeter) {
      binding.description.setText(StringUtils.getLocalisableQuantityString(R.string.metered_paywall_banner_status, remainingViews, totalMeter));
    }

    private void onCTATapped(View v) {
      // When the named string is empty, no navigation happens, but the tap is still tracked.
      String url = StringUtils.getNamedLocalisableString("metered_paywall_banner_cta_action_url");
      if (!TextUtils.isEmpty(url)) {
        Uri uri = Uri.parse(url);

        App.handleDeepLink(getContext(), uri);
      }
      App.getAnalytics().trackMeterDisplayTapped(story);
    }

    @Override
    public void onDestroyView() {
      super.onDestroyView();

      ((MeteredPaywallManager)App.getPaywallManager()).onUnlockedCountChangedListeners.remove(updateMessage);
    }
  }

}
