/*
 * Contract for an ad backend: build an ad view for an id, with test devices, options and an
 * AdListener that reports load success or failure; attach web views; destroy views; show
 * interstitials; and offer optional debugging.
 */
package com.altero.pugpigbolt.net.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import java.util.Map;

public interface AdProvider {

    View adViewForId(Context context, String id, String[] testDevices, Map<String, Object> options, AdListener listener);
    void registerWebAdView(WebView webView);
    void destroyAdView(View view);
    void presentInterstitialAdViewForId(Activity activity, String id, Map<String, Object> options);
    void debug(Context context);
    boolean canDebug();

    // Listeners
    interface AdListener {
        void onAdLoaded();
        void onAdFailed();
    }
}
