/*
 * Checks whether a newer configuration bundle is published and installs it in the background, one
 * check at a time. schedulePropertiesUpdate fetches the properties file and, for a qualifying
 * version, hands over to install. install downloads the zip, has unzip unpack it into that
 * version's folder and validates it before switching the active version. The running flag is set
 * when a check starts and cleared on every path that ends one, so overlapping calls do nothing.
 */
package com.altero.pugpigbolt.domain;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.net.DownloaderUtils;
import com.altero.pugpigbolt.util.JSONUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.HttpUrl;
import okhttp3.Response;

/**
 * Updates the configuration bundle: bolt_properties.json names the newest configuration version
 * ({"configuration_version": N}); a newer one is downloaded as bundle.zip (holding a bundle/
 * folder), unpacked into its version folder and, when it validates, made the active version for
 * the next start.
 */
public class UpgradeCheck {
    /**
     * Shared by both download callbacks. It stays true from the properties request until install
     * finishes or the check stops.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);

    public static void schedulePropertiesUpdate() {
        // compareAndSet comes last, so a check that is disallowed or has no URL never takes the
        // flag.
        if (!AppUtils.allowConfigUpdates() || App.getBoltPropertiesUrl() == null || !running.compareAndSet(false, true)) {
            return;
        }
        App.getDownloader().download(App.getBoltPropertiesUrl(), (response, error) -> {
            // A failed request, an unreadable body or a missing key all leave 0, since optInt
            // gives 0 when the key is absent.
            int version = 0;
            try {
                if (response != null && response.isSuccessful()) {
                    version = JSONUtils.parse(DownloaderUtils.getBodyFromResponse(response)).optInt("configuration_version");
                }
            } catch (Throwable e) {
                App.getLog().w("UpgradeCheck: unreadable properties: %s", e.getLocalizedMessage());
            }
            // Versions below the app's version code are dropped at start-up, so they are not fetched.
            if (version > App.activeConfigurationVersion() && version >= App.getVersionCode()) {
                // Example: with active version 12 and version code 10, a published 13 installs,
                // while a published 12 or 9 does not.
                install(version);
            } else {
                running.set(false);
            }
        });
    }

    private static void install(int version) {
        String url = App.getConfigurationUrlForVersion(version);
        App.getDownloader().download(url, (response, error) -> {
            // The folder is chosen per version, so a failed install deletes only its own folder
            // and leaves the active version's files in place.
            File container = new File(BoltBundle.getLocalBundleContainerPathForVersion(version));
            // try-with-resources closes the response even when unzip or validation throws, and a
            // null response is skipped at close.
            try (Response r = response) {
                if (r == null || !r.isSuccessful() || r.body() == null) {
                    // A failed request becomes an IOException so it takes the same cleanup path as
                    // a bad bundle.
                    throw new IOException(error != null ? error.getLocalizedMessage() : "no bundle");
                }
                unzip(r.body().byteStream(), container);
                if (!new BoltBundle(version).validate()) {
                    throw new IOException("invalid bundle");
                }
                // Reached only after both unzip and validation have succeeded.
                App.setActiveConfigurationVersion(version);
                App.getLog().i("UpgradeCheck: configuration %d installed for the next start", version);
            } catch (IOException e) {
                App.getLog().w("UpgradeCheck: configuration %d not installed: %s", version, e.getLocalizedMessage());
                deleteRecursively(container);
            } finally {
                // The zip is unpacked; it need not stay in the download cache.
                App.getDownloader().getCache().remove(HttpUrl.get(url));
                // Released on success and failure alike, so the next check can run.
                running.set(false);
            }
        });
    }

    private static void unzip(InputStream input, File container) throws IOException {
        // Clears leftovers from an earlier attempt so files from an old zip cannot mix with the
        // new ones.
        deleteRecursively(container);
        // The trailing separator stops a sibling folder whose name starts with the container's
        // name from passing the check.
        String root = container.getCanonicalPath() + File.separator;
        try (ZipInputStream zip = new ZipInputStream(input)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(container, entry.getName());
                // Canonical paths resolve .. and links, so an entry that would land outside the
                // container fails the whole install.
                if (!file.getCanonicalPath().startsWith(root)) {
                    throw new IOException("entry outside the bundle: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parents are created here because a zip may list a file before its folder
                    // entry, or without one.
                    file.getParentFile().mkdirs();
                    try (FileOutputStream output = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        // Reads only the current entry; read returns -1 at the end of the entry,
                        // not at the end of the stream.
                        for (int read; (read = zip.read(buffer)) != -1; ) {
                            output.write(buffer, 0, read);
                        }
                    }
                }
            }
        }
    }

    private static void deleteRecursively(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        // delete then removes the file or the emptied folder.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
