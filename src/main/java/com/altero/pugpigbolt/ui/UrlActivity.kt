/*
 * Takes an incoming URL intent, records the launch for analytics unless the URL is an auth
 * redirect, and forwards the same data URI to another activity before finishing. As the task root
 * it holds the splash screen and hands off to LauncherActivity; otherwise it switches to a
 * translucent theme and opens TabContainerActivity directly.
 */
package com.altero.pugpigbolt.ui

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity

class UrlActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        val isTaskRoot = this.isTaskRoot
        // The splash install and setTheme both run before super.onCreate so that they apply to
        // this window. The keep condition never becomes false, so the splash stays up until this
        // activity finishes.
        if (isTaskRoot) {
            val splashScreen = installSplashScreen()
            splashScreen.setKeepOnScreenCondition { true }
        } else {
            setTheme(R.style.AppTheme_Translucent)
        }
        super.onCreate(savedInstanceState)

        if (intent?.data != null) {
            if (!App.getAuth().isRedirectUrl(intent.data)) {
                App.getAnalytics().trackLaunchedWithURL(intent.data.toString())
            }
        }
        LauncherActivity.hasShownActivity = true

        val launchIntent = Intent(
            Intent.ACTION_VIEW,
            intent?.data,
            this,
            if (isTaskRoot) LauncherActivity::class.java else TabContainerActivity::class.java,
        )
        startActivity(launchIntent)
        finish()
    }
}
