/*
 * Starts the shared App object from Application.onCreate, passing the FileProvider authority. Also
 * gives WorkManager a default configuration.
 */
package com.altero.pugpigbolt;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/**
 * The process's Application: starts {@link App} before any activity, service, receiver or worker
 * runs, and gives WorkManager its configuration on demand.
 */
public class BoltApplication extends Application implements Configuration.Provider {

    /**
     * The authority of the FileProvider declared in the manifest, through which {@link App}'s
     * Share hands files (receipts, logs) to other apps.
     */
    public static final String FILE_PROVIDER_AUTHORITY = "com.altero.pugpigbolt.fileprovider";

    @Override
    public void onCreate() {
        super.onCreate();

        App.INSTANCE.init(this, FILE_PROVIDER_AUTHORITY);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // A builder with no settings, so WorkManager runs with its defaults when it asks for a
        // configuration.
        return new Configuration.Builder().build();
    }
}
