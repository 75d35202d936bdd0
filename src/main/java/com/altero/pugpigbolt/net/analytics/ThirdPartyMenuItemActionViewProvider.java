package com.altero.pugpigbolt.net.analytics;

import android.content.Context;
import android.view.View;

import com.altero.pugpigbolt.domain.BoltConfig;

/**
 * Interface for third party providers that wish to supply custom menu item action views.
 *
 * Here's an example of how a hypothetical analytics provider might implement its own menu
 * item that provides a simple toggle for turning its tracking on and off:
 *

     @Override
     public View menuItemActionView(Context context, CustomTab.ToolbarIcon.Type type, String url) {

        if (type == CustomTab.ToolbarIcon.Type.vendor && url.equals("http://analytics-provider.example/toggle-item")) {
            View result = LayoutInflater.from(context).inflate(R.layout.toggle_menu_item, null);

            ToggleButton toggle = result.findViewById(R.id.tracking_toggle);
            toggle.setChecked(isTrackingEnabled());

            toggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    setTrackingEnabled(checked);
                }
            });
            return result;
        }
        return null;
     }
 *

 * Note the use of isTrackingEnabled and setTrackingEnabled; there should be logic here that
 * controls what this distribution does when the menu item buttons are pushed.
 *
 */
public interface ThirdPartyMenuItemActionViewProvider {

    /**
     * Returns a View to render for a toolbar icon
     * @param context - The current activity
     * @param type - The type of the toolbar icon
     * @param url - The URL field of the toolbar icon's configuration record
     * @return A specialist View to render for this menu item, or null if no such custom action view can be supplied
     */
    public View menuItemActionView(Context context, BoltConfig.CustomTab.ToolbarIcon.Type type, String url);
}
