/*
 * Contract for a provider that builds a ViewGroup from a JSON configuration.
 */
package com.altero.pugpigbolt.net.analytics;

import android.content.Context;
import android.view.ViewGroup;

import org.json.JSONObject;

public interface ThirdPartyViewHandler {

    public ViewGroup requestProviderView(Context context, JSONObject config);
}
