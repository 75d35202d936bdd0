/*
 * Base for the app's activities, which applies the app locale on creation and on every
 * configuration change, then sets the window text direction from the active bundle's preferred
 * locale. Phones are held in portrait when the config asks for phone-only locking. The action-bar
 * home item is routed to back navigation, and notification permission can be requested on API 33
 * and above.
 */
package com.altero.pugpigbolt.ui;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;

/**
 * BaseActivity - applies localisation in {@link #onCreate(Bundle)}
 * Locks the orientation to portrait on phones when configured.
 */
public abstract class BaseActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The locale is applied after super.onCreate so the activity is already set up.
    super.onCreate(savedInstanceState);

    App.setLocaleForActivity(this);
    revalidateOrientation();
  }

  public void revalidateOrientation() {
    // Portrait is forced only when the config says phoneOnly and the is_phone resource is true;
    // otherwise the setting goes back to unspecified, releasing an earlier lock when this is
    // called again.
    setRequestedOrientation(App.getConfig().portraitLocking == BoltConfig.LockingLevel.phoneOnly && getResources().getBoolean(R.bool.is_phone)
            ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }

  @Override
  protected void onStart() {
    super.onStart();
    revalidateTextDirection();
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
    if (menuItem.getItemId() == android.R.id.home) {
      // Going through the back dispatcher lets any registered back callbacks handle the home tap.
      getOnBackPressedDispatcher().onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(menuItem);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // The locale and text direction are reapplied because a configuration change can bring back
    // the system locale.
    App.setLocaleForActivity(this);
    revalidateTextDirection();
  }

  private void revalidateTextDirection() {
    // Only an RTL layout direction gives RTL text; every other result falls back to LTR.
    int l = TextUtils.getLayoutDirectionFromLocale(BoltBundle.activeBundle.preferredLocale);
    View decorView = getWindow().getDecorView();
    decorView.setTextDirection(l == View.LAYOUT_DIRECTION_RTL ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
  }

  /**
   * Registered as a field initializer because result launchers must be registered before the
   * activity starts. The outcome is only logged.
   */
  private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts
                  .RequestPermission(), (isGranted) -> App.getLog().d("Push Notification request %s by user.", isGranted ? "granted" : "denied"));

  public void askNotificationPermission() {
    // This is only necessary for API level >= 33 (TIRAMISU)
    if (App.getAnalytics().pushDispatcher != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // No request is made when permission is already granted or when the system says a rationale
      // should be shown first.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
              PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {

        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
      }
    }
  }
}
