/*
 * Stand-in for the ad network module that App loads by name (string resource ad_provider =
 * "StandInAdProvider", package com.altero.pugpigbolt.modules). No ad network is reached: an ad
 * slot gets a plain grey block naming its ad unit, reported as loaded; interstitials and web ad
 * views are left alone.
 */
package com.altero.pugpigbolt.modules;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.altero.pugpigbolt.net.ads.AdProvider;

import java.util.Map;

public class StandInAdProvider implements AdProvider {

    @Override
    public View adViewForId(Context context, String id, String[] testDevices, Map<String, Object> options, AdListener listener) {
        TextView view = new TextView(context);
        view.setText("Advert " + id);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.LTGRAY);
        view.setTextColor(Color.DKGRAY);
        view.setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        listener.onAdLoaded();
        return view;
    }

    @Override
    public void registerWebAdView(WebView webView) {
    }

    @Override
    public void destroyAdView(View view) {
    }

    @Override
    public void presentInterstitialAdViewForId(Activity activity, String id, Map<String, Object> options) {
    }

    @Override
    public void debug(Context context) {
    }

    @Override
    public boolean canDebug() {
        return false;
    }
}
