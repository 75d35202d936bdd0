package com.altero.pugpigbolt.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static androidx.core.graphics.ColorUtils.calculateLuminance;

import android.animation.Animator;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.model.LottieCompositionCache;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.net.analytics.Push;
import com.altero.pugpigbolt.net.firebase.AppFirebaseMessagingService;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.util.HashMap;

/**
 * First activity to be launched.
 * 1. Stops relaunches from an existing task without a deeplink once an activity has been shown
 * 2. Shows a launch animation or a spinner until the app is ready
 * 3. Then starts the TabContainerActivity, passing on any deeplink
 */
public class LauncherActivity extends BaseActivity {
  @Nullable private AppBroadcastReceiver localBroadcastReceiver;
  @Nullable private Uri pendingDeepLink = null; // deep link from the launch notification or the intent data

  public static String FROM_NOTIFICATION = "com.altero.pugpigbolt.ui.LauncherActivity.FROM_NOTIFICATION"; // is being opened from a notification
  public static String NOTIFICATION_CAMPAIGN = "com.altero.pugpigbolt.ui.LauncherActivity.NOTIFICATION_CAMPAIGN"; // associated notification campaign name
  public static Uri futureDeepLink; // used when there is no pending deep link
  public static boolean hasShownActivity;
  private static boolean hasSeenLaunchAnimation;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // trying to give priority to the on-notification-click bundle
    // and otherwise "notification": { ... } from the firebase payload
    if (getIntent() != null) {
      Bundle extras = getIntent().getExtras();
      // if it was coming from a notification we track the open
      if (extras != null) {
        if (extras.getBoolean(FROM_NOTIFICATION)) {
          App.getAnalytics().trackNotificationOpen(extras.getString(NOTIFICATION_CAMPAIGN));
        } else if (!TextUtils.isEmpty(extras.getString("google.message_id"))) {
          // otherwise the push was sent but not handled in the foreground
          // we track the open here by using the push ID
          Push push = App.getAnalytics().pushDispatcher;
          String notificationCampaign = push != null ? push.getCampaignFromBundle(extras) : null;

          App.getAnalytics().trackNotificationOpen(notificationCampaign);
        }
      }
      //consider the deep link in the launch notification extras first, if it's not present use the intent data
      Uri intentData = getIntent().getData();
      Uri pendingUri = pendingDeepLink = AppFirebaseMessagingService.processLaunchNotification(extras);
      // A deep link from the launch notification wins, and the intent data is used only when none
      // is found.
      pendingDeepLink = pendingUri != null ? pendingUri : intentData;
    }

    // if we're not the task root and have no deeplink
    // and an activity has already been shown, we can finish()
    if (!isTaskRoot() && !hasDeepLink()) {
      App.getLog().w("Launcher opened from existing task without deeplink - %s", hasShownActivity ? "finishing" : "no fallback activity so allowing");
      if (hasShownActivity) {
        finish();
        return;
      }
    }

    // This flag is static, so it lasts for the whole process and lets later launches in that
    // process be finished by the check above.
    hasShownActivity = true;
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
    // The launch animation plays at most once per process, and later launches show the spinner
    // instead.
    if (!hasSeenLaunchAnimation && App.getTheme().get_interstitial_ad_type() == BoltTheme.InterstitialAdTypes.lottie) {
      hasSeenLaunchAnimation = true;
      LottieAnimationView view = new LottieAnimationView(this);
      view.setClipToCompositionBounds(false);
      view.setScaleType(ImageView.ScaleType.CENTER);
      view.setBackgroundColor(App.getTheme().getInterstitial_ad_background_colour());
      view.setAnimationFromJson(BoltBundle.activeBundle.getFileAsString(App.getTheme().getInterstitial_ad_animation_url()), "interstitial_ad");
      view.addAnimatorListener(new Animator.AnimatorListener() {
        @Override public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
          runOnUiThread(() -> {
            // The cached composition is dropped because this animation is not played again in this
            // process. The app is started on the UI thread because it starts an activity and
            // finishes this one.
            LottieCompositionCache.getInstance().clear();
            startAppWhenReady();
          });
        }

        @Override public void onAnimationCancel(Animator animation) {

        }

        @Override public void onAnimationRepeat(Animator animation) {

        }
      });
      setContentView(view);
      view.playAnimation();
    }
    else {
      FrameLayout splashLayout = new FrameLayout(this);
      splashLayout.setBackgroundColor(App.getTheme().getTimeline_backgroundColour());

      ProgressBar spinner = new ProgressBar(this);
      // The spinner is black on light backgrounds (luminance above 0.5) and white on dark ones, so
      // it stays visible.
      spinner.setIndeterminateTintList(ColorStateList.valueOf(calculateLuminance(App.getTheme().getTimeline_backgroundColour()) > 0.5
          ? Color.BLACK : Color.WHITE));

      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER);
      spinner.setLayoutParams(params);
      splashLayout.addView(spinner);
      setContentView(splashLayout, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
      startAppWhenReady();//proceed to launch app
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    //change activity Intent as it is now getting data from that, otherwise the activity starts with old Intent
    setIntent(intent);
    // Only the intent data is read from a new intent, and notification extras are not processed
    // again. The data replaces any earlier pending link, even when it is null.
    pendingDeepLink = intent != null ? intent.getData() : null;
  }


  @Override
  protected void onDestroy() {
    // The receiver exists only when the app was not ready at launch. It is unregistered so a later
    // ready broadcast cannot start the app from a destroyed activity.
    if (localBroadcastReceiver != null) {
       localBroadcastReceiver.unregister();
    }
    super.onDestroy();
  }

  private void startAppWhenReady() {
    if (App.isReady()) {
      startApp();
    } else {
      // we're not ready yet, so listen for it
      HashMap<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> handlers = new HashMap<>();
      // Starts the app once the AppIsReady broadcast arrives.
      handlers.put(AppBroadcastReceiver.Action.AppIsReady, b -> startApp());
      localBroadcastReceiver = AppBroadcastReceiver.register(this, handlers);
    }
  }

  private void startApp() {
    Intent intent = new Intent(this, TabContainerActivity.class);

    // if we come from a deeplink, make sure we launch that
    if (hasDeepLink()) {
      // pendingDeepLink wins over futureDeepLink. Both are cleared so that the static
      // futureDeepLink is not replayed on a later launch.
      intent.setData(pendingDeepLink != null ? pendingDeepLink : futureDeepLink);
      pendingDeepLink = null;
      futureDeepLink = null;
    }
    startActivity(intent);
    // no transition animation
    overridePendingTransition(0,0);
    finish();
  }

  private boolean hasDeepLink() {
    return pendingDeepLink != null || futureDeepLink != null;
  }
}
