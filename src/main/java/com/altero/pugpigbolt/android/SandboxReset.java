/*
 * Compares the package's firstInstallTime with the value stored in UserDefaults.settings. On a
 * mismatch it clears every preference and deletes the files and caches, except the files
 * directory's logs entry. It then records the current install time. A first run has nothing
 * stored, so it only records.
 */
package com.altero.pugpigbolt.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;

import java.io.File;

/**
 * Clears the app's stored state when it does not belong to this installation, as when a backup
 * of another installation has been restored into it: the preferences, files and caches then
 * describe content, bundles and sign-ins this installation never had. It runs at start-up,
 * before anything reads that state.
 */
public class SandboxReset {

    private static final String InstallTimeKey = "com.altero.pugpigbolt.sandbox.installtime";

    private static final SandboxReset instance = new SandboxReset();

    public static SandboxReset sharedInstance() {
        return instance;
    }

    public void onApplicationCreate(Context context) {
        long installTime;
        try {
            // firstInstallTime is in milliseconds; it stays the same across updates and changes
            // only with a new installation.
            installTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // When the package info cannot be read, nothing is checked or recorded.
            return;
        }

        SharedPreferences settings = UserDefaults.settings;
        // The contains check keeps a first launch, with no stored key, from counting as a
        // mismatch.
        if (settings.contains(InstallTimeKey) && settings.getLong(InstallTimeKey, 0L) != installTime) {
            App.getLog().i("Stored state belongs to another installation; resetting");
            // commit writes at once, and clear() also removes InstallTimeKey, which the put after
            // the block writes again.
            settings.edit().clear().commit();
            deleteContents(context.getFilesDir(), "logs");
            deleteContents(context.getCacheDir(), null);
            // The external cache directory can be null; deleteContents returns on null.
            deleteContents(context.getExternalCacheDir(), null);
        }
        settings.edit().putLong(InstallTimeKey, installTime).apply();
    }

    /**
     * Deletes everything inside the directory except the entry named keep.
     */
    private static void deleteContents(File directory, String keep) {
        // A null directory, or a listFiles failure, deletes nothing.
        File[] children = directory != null ? directory.listFiles() : null;
        if (children == null) {
            return;
        }
        for (File child : children) {
            // A null keep matches no name, so every entry is deleted.
            if (!child.getName().equals(keep)) {
                deleteRecursively(child);
            }
        }
    }

    private static void deleteRecursively(File file) {
        // A plain file lists as null and is deleted at once; a directory's children go first
        // because only an empty directory can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
