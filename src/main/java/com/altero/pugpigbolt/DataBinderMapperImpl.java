/*
 * Maps the app's layout resource ids and root view tags to their binding classes for the data
 * binding runtime. Each layout has a private positive number in INTERNAL_LAYOUT_ID_LOOKUP.
 * getDataBinder switches on that number, checks the root view's tag and builds the matching
 * binding, while getLayoutId goes from tag to resource id through TAG_TO_LAYOUT. Every layout
 * appears once in each table and once in the switch, so adding or renaming a layout means changing
 * all three to match. Layouts not listed here are left to the mapper returned by
 * collectDependencies.
 */
package com.altero.pugpigbolt;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.databinding.FragmentAnalyticsConsentBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentAudioActionsBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentAudioPlayerBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentAuthBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentContentBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentContentGroupBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentCustomSettingsBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentEditTimelinesBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentFeedSelectBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentLogBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentMeteredPaywallBannerBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentMiniAudioPlayerBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentStorefrontgroupBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentSubscribeBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentTimelineBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentTimelinegroupBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentWebContentBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentWebviewBindingImpl;
import com.altero.pugpigbolt.databinding.ViewAudioControlsBindingImpl;
import com.altero.pugpigbolt.databinding.ViewAudioEmptyQueueBindingImpl;
import com.altero.pugpigbolt.databinding.ViewAudioHeaderQueueBindingImpl;
import com.altero.pugpigbolt.databinding.ViewAudioItemBindingImpl;
import com.altero.pugpigbolt.databinding.ViewAudioNowPlayingBindingImpl;
import com.altero.pugpigbolt.databinding.ViewOnboardingBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's mapper from layout to binding, written by hand in the form the data binding compiler
 * generates.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Numbering starts at 1 because SparseIntArray.get returns 0 for a missing key, so in
   * getDataBinder 0 means the layout is not this app's. Each number must be unique and must match
   * its case label.
   */
  private static final int LAYOUT_FRAGMENTANALYTICSCONSENT = 1;
  private static final int LAYOUT_FRAGMENTAUDIOACTIONS = 2;
  private static final int LAYOUT_FRAGMENTAUDIOPLAYER = 3;
  private static final int LAYOUT_FRAGMENTAUTH = 4;
  private static final int LAYOUT_FRAGMENTCONTENT = 5;
  private static final int LAYOUT_FRAGMENTCONTENTGROUP = 6;
  private static final int LAYOUT_FRAGMENTCUSTOMSETTINGS = 7;
  private static final int LAYOUT_FRAGMENTEDITTIMELINES = 8;
  private static final int LAYOUT_FRAGMENTFEEDSELECT = 9;
  private static final int LAYOUT_FRAGMENTLOG = 10;
  private static final int LAYOUT_FRAGMENTMETEREDPAYWALLBANNER = 11;
  private static final int LAYOUT_FRAGMENTMINIAUDIOPLAYER = 12;
  private static final int LAYOUT_FRAGMENTSTOREFRONTGROUP = 13;
  private static final int LAYOUT_FRAGMENTSUBSCRIBE = 14;
  private static final int LAYOUT_FRAGMENTTIMELINE = 15;
  private static final int LAYOUT_FRAGMENTTIMELINEGROUP = 16;
  private static final int LAYOUT_FRAGMENTWEBCONTENT = 17;
  private static final int LAYOUT_FRAGMENTWEBVIEW = 18;
  private static final int LAYOUT_VIEWAUDIOCONTROLS = 19;
  private static final int LAYOUT_VIEWAUDIOEMPTYQUEUE = 20;
  private static final int LAYOUT_VIEWAUDIOHEADERQUEUE = 21;
  private static final int LAYOUT_VIEWAUDIOITEM = 22;
  private static final int LAYOUT_VIEWAUDIONOWPLAYING = 23;
  private static final int LAYOUT_VIEWONBOARDING = 24;

  /**
   * Maps an R.layout id to its private number; 24 is the initial capacity, one slot per layout.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(24);

  /**
   * Maps a root tag to its R.layout id. Each tag is "layout/", then the layout name, then "_0",
   * the same string the matching case checks.
   */
  private static final HashMap<String, Integer> TAG_TO_LAYOUT = new HashMap<>(24);

  static {
    // Filled once when the class loads, before either lookup is used.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_analytics_consent, LAYOUT_FRAGMENTANALYTICSCONSENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_audio_actions, LAYOUT_FRAGMENTAUDIOACTIONS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_audio_player, LAYOUT_FRAGMENTAUDIOPLAYER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_auth, LAYOUT_FRAGMENTAUTH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_content, LAYOUT_FRAGMENTCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_content_group, LAYOUT_FRAGMENTCONTENTGROUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_custom_settings, LAYOUT_FRAGMENTCUSTOMSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_edit_timelines, LAYOUT_FRAGMENTEDITTIMELINES);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_feed_select, LAYOUT_FRAGMENTFEEDSELECT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_log, LAYOUT_FRAGMENTLOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_metered_paywall_banner, LAYOUT_FRAGMENTMETEREDPAYWALLBANNER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_mini_audio_player, LAYOUT_FRAGMENTMINIAUDIOPLAYER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_storefrontgroup, LAYOUT_FRAGMENTSTOREFRONTGROUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_subscribe, LAYOUT_FRAGMENTSUBSCRIBE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_timeline, LAYOUT_FRAGMENTTIMELINE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_timelinegroup, LAYOUT_FRAGMENTTIMELINEGROUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_web_content, LAYOUT_FRAGMENTWEBCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_webview, LAYOUT_FRAGMENTWEBVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_audio_controls, LAYOUT_VIEWAUDIOCONTROLS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_audio_empty_queue, LAYOUT_VIEWAUDIOEMPTYQUEUE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_audio_header_queue, LAYOUT_VIEWAUDIOHEADERQUEUE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_audio_item, LAYOUT_VIEWAUDIOITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_audio_now_playing, LAYOUT_VIEWAUDIONOWPLAYING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_onboarding, LAYOUT_VIEWONBOARDING);
    // If a tag here differs from its case's string, binding by tag fails: getLayoutId finds the
    // layout, then getDataBinder rejects the same tag.
    TAG_TO_LAYOUT.put("layout/fragment_analytics_consent_0", R.layout.fragment_analytics_consent);
    TAG_TO_LAYOUT.put("layout/fragment_audio_actions_0", R.layout.fragment_audio_actions);
    TAG_TO_LAYOUT.put("layout/fragment_audio_player_0", R.layout.fragment_audio_player);
    TAG_TO_LAYOUT.put("layout/fragment_auth_0", R.layout.fragment_auth);
    TAG_TO_LAYOUT.put("layout/fragment_content_0", R.layout.fragment_content);
    TAG_TO_LAYOUT.put("layout/fragment_content_group_0", R.layout.fragment_content_group);
    TAG_TO_LAYOUT.put("layout/fragment_custom_settings_0", R.layout.fragment_custom_settings);
    TAG_TO_LAYOUT.put("layout/fragment_edit_timelines_0", R.layout.fragment_edit_timelines);
    TAG_TO_LAYOUT.put("layout/fragment_feed_select_0", R.layout.fragment_feed_select);
    TAG_TO_LAYOUT.put("layout/fragment_log_0", R.layout.fragment_log);
    TAG_TO_LAYOUT.put("layout/fragment_metered_paywall_banner_0", R.layout.fragment_metered_paywall_banner);
    TAG_TO_LAYOUT.put("layout/fragment_mini_audio_player_0", R.layout.fragment_mini_audio_player);
    TAG_TO_LAYOUT.put("layout/fragment_storefrontgroup_0", R.layout.fragment_storefrontgroup);
    TAG_TO_LAYOUT.put("layout/fragment_subscribe_0", R.layout.fragment_subscribe);
    TAG_TO_LAYOUT.put("layout/fragment_timeline_0", R.layout.fragment_timeline);
    TAG_TO_LAYOUT.put("layout/fragment_timelinegroup_0", R.layout.fragment_timelinegroup);
    TAG_TO_LAYOUT.put("layout/fragment_web_content_0", R.layout.fragment_web_content);
    TAG_TO_LAYOUT.put("layout/fragment_webview_0", R.layout.fragment_webview);
    TAG_TO_LAYOUT.put("layout/view_audio_controls_0", R.layout.view_audio_controls);
    TAG_TO_LAYOUT.put("layout/view_audio_empty_queue_0", R.layout.view_audio_empty_queue);
    TAG_TO_LAYOUT.put("layout/view_audio_header_queue_0", R.layout.view_audio_header_queue);
    TAG_TO_LAYOUT.put("layout/view_audio_item_0", R.layout.view_audio_item);
    TAG_TO_LAYOUT.put("layout/view_audio_now_playing_0", R.layout.view_audio_now_playing);
    TAG_TO_LAYOUT.put("layout/view_onboarding_0", R.layout.view_onboarding);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Resource ids from other modules are absent and give 0, so they skip the switch and return
    // null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if (localizedLayoutId > 0) {
      // The binding class is chosen by layout id but confirmed by the root view's tag, so a view
      // inflated from a different layout is rejected instead of bound with the wrong class.
      final Object tag = view.getTag();
      if (tag == null) {
        // A null tag fails here, before the switch, with a RuntimeException; a wrong tag fails in
        // its case with an IllegalArgumentException naming the layout and the tag received.
        throw new RuntimeException("view must have a tag");
      }
      // Each case either returns a new binding or throws, and every number from 1 to 24 has a
      // case, so the final null is reached only for unknown ids.
      switch (localizedLayoutId) {
        case LAYOUT_FRAGMENTANALYTICSCONSENT: {
          if ("layout/fragment_analytics_consent_0".equals(tag)) {
            // Each binding is built with the component passed in, which is null when the runtime
            // has no default DataBindingComponent set.
            return new FragmentAnalyticsConsentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_analytics_consent is invalid. Received: " + tag);
        }
        case LAYOUT_FRAGMENTAUDIOACTIONS: {
          if ("layout/fragment_audio_actions_0".equals(tag)) {
            return new FragmentAudioActionsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_audio_actions is invalid. Received: " + tag);
        }
        case LAYOUT_FRAGMENTAUDIOPLAYER: {
          // AudioPlayerFragment inflates fragment_audio_player through DataBindingUtil, and its
          // binding is created here.
          if ("layout/fragment_audio_player_0".equals(tag)) {
            return new FragmentAudioPlayerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_audio_player is invalid. Received: " + tag);
        }
        case LAYOUT_FRAGMENTAUTH: {
          if ("layout/fragment_auth_0".equals(tag)) {
            return new FragmentAuthBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_auth is invalid. Received: " + tag);
        }
        case LAYOUT_FRAGMENTCONTENT: {
          if ("layout/fragment_content_0".equals(tag)) {
            return new FragmentContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_content is invalid. Received: " + tag);
        }
        case LAYOUT_FRAGMENTCONTENTGROUP: {
          if ("layout/fragment_content_group_0".equals(tag)) {
            return new FragmentContentGroupBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_content_group is invalid. Received: " + tag);
        }
        case LAYOUT_FRAGMENTCUSTOMSETTINGS: {
          if ("layout/fragment_custom_settings_0".equals(tag)) {
            return new FragmentCustomSettingsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_custom_settings is invalid. Received: " + tag);
        }
        case LAYOUT_FRAGMENTEDITTIMELINES: {
          if ("layout/fragment_edit_timelines_0".equals(tag)) {
            return new FragmentEditTimelinesBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_edit_timelines is invalid. Received: " + tag);
        }
        case LAYOUT_FRAGMENTFEEDSELECT: {
          if ("layout/fragment_feed_select_0".equals(tag)) {
            return new FragmentFeedSelectBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_feed_select is invalid. Received: " + tag);
        }
        case LAYOUT_FRAGMENTLOG: {
          if ("layout/fragment_log_0".equals(tag)) {
            return new FragmentLogBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_log is invalid. Received: " + tag);
        }
        case LAYOUT_FRAGMENTMETEREDPAYWALLBANNER: {
          if ("layout/fragment_metered_paywall_banner_0".equals(tag)) {
            return new FragmentMeteredPaywallBannerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_metered_paywall_banner is invalid. Received: " + tag);
        }
        case LAYOUT_FRAGMENTMINIAUDIOPLAYER: {
          if ("layout/fragment_mini_audio_player_0".equals(tag)) {
            return new FragmentMiniAudioPlayerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_mini_audio_player is invalid. Received: " + tag);
        }
        case LAYOUT_FRAGMENTSTOREFRONTGROUP: {
          if ("layout/fragment_storefrontgroup_0".equals(tag)) {
            return new FragmentStorefrontgroupBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_storefrontgroup is invalid. Received: " + tag);
        }
        case LAYOUT_FRAGMENTSUBSCRIBE: {
          if ("layout/fragment_subscribe_0".equals(tag)) {
            return new FragmentSubscribeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_subscribe is invalid. Received: " + tag);
        }
        case LAYOUT_FRAGMENTTIMELINE: {
          if ("layout/fragment_timeline_0".equals(tag)) {
            return new FragmentTimelineBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_timeline is invalid. Received: " + tag);
        }
        case LAYOUT_FRAGMENTTIMELINEGROUP: {
          if ("layout/fragment_timelinegroup_0".equals(tag)) {
            return new FragmentTimelinegroupBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_timelinegroup is invalid. Received: " + tag);
        }
        case LAYOUT_FRAGMENTWEBCONTENT: {
          if ("layout/fragment_web_content_0".equals(tag)) {
            return new FragmentWebContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_web_content is invalid. Received: " + tag);
        }
        case LAYOUT_FRAGMENTWEBVIEW: {
          if ("layout/fragment_webview_0".equals(tag)) {
            return new FragmentWebviewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_webview is invalid. Received: " + tag);
        }
        case LAYOUT_VIEWAUDIOCONTROLS: {
          if ("layout/view_audio_controls_0".equals(tag)) {
            return new ViewAudioControlsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_audio_controls is invalid. Received: " + tag);
        }
        case LAYOUT_VIEWAUDIOEMPTYQUEUE: {
          if ("layout/view_audio_empty_queue_0".equals(tag)) {
            return new ViewAudioEmptyQueueBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_audio_empty_queue is invalid. Received: " + tag);
        }
        case LAYOUT_VIEWAUDIOHEADERQUEUE: {
          if ("layout/view_audio_header_queue_0".equals(tag)) {
            return new ViewAudioHeaderQueueBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_audio_header_queue is invalid. Received: " + tag);
        }
        case LAYOUT_VIEWAUDIOITEM: {
          if ("layout/view_audio_item_0".equals(tag)) {
            return new ViewAudioItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_audio_item is invalid. Received: " + tag);
        }
        case LAYOUT_VIEWAUDIONOWPLAYING: {
          if ("layout/view_audio_now_playing_0".equals(tag)) {
            return new ViewAudioNowPlayingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_audio_now_playing is invalid. Received: " + tag);
        }
        case LAYOUT_VIEWONBOARDING: {
          if ("layout/view_onboarding_0".equals(tag)) {
            return new ViewOnboardingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_onboarding is invalid. Received: " + tag);
        }
      }
    }
    // Returning null lets the runtime's merged mapper try the mappers from collectDependencies for
    // layouts not listed here.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // This mapper binds no layout from several root views; every such request returns null.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null or unknown tag gives 0, which the runtime reads as no layout.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = TAG_TO_LAYOUT.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only the two ids in BR have names: 0 gives "_all", 1 gives "theme", and any other id gives
    // null.
    return localId == BR._all ? "_all" : localId == BR.theme ? "theme" : null;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    List<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Adds the data binding library's own mapper, so its base adapters' bindings resolve alongside
    // this app's.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
}
