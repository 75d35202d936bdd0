package com.altero.pugpigbolt.net.analytics;

import android.content.Context;
import android.net.Uri;

/**
 * Interface for third party providers that claim some deep links for themselves.
 */
public interface DeeplinkHandler {

    /**
     * Offered every deep link before the app routes it.
     * @return true when the link has been handled, and the app must not route it
     */
    public boolean openUri(Context context, Uri uri);
}
