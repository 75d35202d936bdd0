/*
 * Parses a file: URL's path and asks FileProvider, under the given authority, for a content URI
 * for it; a failure is logged and gives null.
 */
package com.altero.pugpigbolt.android;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.altero.pugpigbolt.App;

import java.io.File;
import java.net.URL;

/**
 * Turns the app's own files into content URIs that other apps may read, through the app's
 * FileProvider.
 */
public class Share {

    private final Context context;
    private final String authority;

    /**
     * @param authority  the authority of the FileProvider declared in the manifest
     */
    public Share(Context context, String authority) {
        this.context = context;
        this.authority = authority;
    }

    /**
     * The content URI of a file: URL, or null when the file lies outside the provider's paths.
     */
    @Nullable
    public Uri externalUriForURL(URL fileUrl) {
        try {
            return FileProvider.getUriForFile(context, authority, new File(Uri.parse(fileUrl.toString()).getPath()));
        } catch (IllegalArgumentException e) {
            App.getLog().w("Share: no content URI for %s - %s", fileUrl, e.getLocalizedMessage());
            return null;
        }
    }
}
