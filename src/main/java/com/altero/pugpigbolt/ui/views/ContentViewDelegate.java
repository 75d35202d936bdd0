/*
 * Lets a content view reach its hosting fragments and ask them to show or hide the app bar, host a
 * provider view, or learn that content is ready.
 */
package com.altero.pugpigbolt.ui.views;

import com.altero.pugpigbolt.ui.fragment.ContentFragment;
import com.altero.pugpigbolt.ui.fragment.ContentGroupFragment;

import org.json.JSONObject;

public interface ContentViewDelegate {
    ContentGroupFragment contentGroupFragment();
    ContentFragment contentFragment();
    void requestProviderView(String type, int elementHeight, int elementWidth, JSONObject propertyValues);
    void showAppbar(boolean show);
    void onContentReady();
}
