/*
 * Finds and reads the files of a versioned content bundle, either packaged in the app's assets
 * (version 0) or unpacked under the app's files directory (any other version). The constructor
 * picks a locale tag from the locales listed in a string resource that have a strings.xml in the
 * bundle. Each file lookup then tries that locale's subfolder before the bundle root. validate
 * loads the strings, config and themes to check a bundle before use. Images come from bundle files
 * or http(s) URLs. Localisable string values are turned into URLs or srcset strings relative to
 * the folder holding strings.xml.
 */
package com.altero.pugpigbolt.domain;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Size;

import com.altero.pugpig.util.XMLDOMParser;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.io.TextStore;
import com.altero.pugpigbolt.io.TextStoreAssets;
import com.altero.pugpigbolt.net.DownloaderUtils;
import com.altero.pugpigbolt.util.BitmapUtils;
import com.altero.pugpigbolt.util.FileUtils;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Node;

public class BoltBundle {
    static public BoltBundle activeBundle = null;

    /**
     * 0 selects packaged assets under "bundle/"; any other value selects the
     * bundles/<version>/bundle/ folder under the app files directory.
     */
    public int version;
    /**
     * Always one of the lowercase tags from the locales resource, or "en-gb" as a fallback; used
     * as a subfolder name when resolving paths.
     */
    public String localeTag;
    public Locale preferredLocale;

    public BoltBundle(int version) {
        this.version = version;
        // Must run before any path lookup, because both resolvers build paths from localeTag.
        this.revalidateLocales();
    }

    // A bundle is valid when its string lookup, configuration and theme(s) can all be loaded.
    public boolean validate() {
        Map<String, String> strings;

        // Checks run in order and the first failure logs and returns false, so later checks assume
        // the earlier parts loaded.
        strings = loadLocalizedStringBundle();
        if (strings == null || strings.isEmpty() || !strings.containsKey("app_name")) {
            App.getLog().d("Bundle %d validation failed: malformed string bundle", version);
            return false;
        }

        BoltConfig config;
        // Throwable is caught, so any error or exception while building the config marks the
        // bundle invalid instead of propagating.
        try {
            config = new BoltConfig(this);
        } catch (Throwable ex) {
            App.getLog().d("Bundle %d validation failed: malformed configuration - %s", version, ex);
            return false;
        }

        try {
            new BoltTheme(this, config, "theme.json", true);
        } catch (Throwable ex) {
            App.getLog().d("Bundle %d validation failed: malformed theme - %s", version, ex);
            return false;
        }

        // check for valid darkmode theme
        if (config.hasSettingsItem("darkmode")) {
            // A dark theme is required only when the config exposes a darkmode settings item;
            // without that item darkTheme.json is never checked.
            if (!fileExists("darkTheme.json")) {
                App.getLog().d("Bundle %d validation failed: missing dark theme and darkmode settings item is enabled", version);
                return false;
            }
            try {
                new BoltTheme(this, config, "darkTheme.json", true);
            } catch (Throwable ex) {
                App.getLog().d("Bundle %d validation failed: malformed dark theme - %s", version, ex);
                return false;
            }
        }

        return true;
    }

    public final Map<String, String> loadLocalizedStringBundle() {
        return loadLocalizedStringsFromFile(getFileAsString("strings.xml"));
    }

    public String getFileAsString(String fname) {
        // For a downloaded bundle, a file missing from both the locale folder and the root falls
        // back to the packaged asset copy.
        if (version != 0) { //Packaged by default...
            String path = resolveBundlePath(fname);
            if (path != null) {
                return new TextStore(new File(path)).read();
            }
        }
        return new TextStoreAssets(App.getContext(), resolveAssetBundlePath(fname)).read();
    }

    public Typeface createTypeface(String fname) {

        // Returns null when the font is not found; the asset resolver signals absence with "" and
        // the file resolver with null, and isEmpty covers both.
        if (version == 0) {
            String path = resolveAssetBundlePath(fname);
            if (!TextUtils.isEmpty(path)) {
                return Typeface.createFromAsset(App.getContext().getAssets(), path);
            }
        } else {
            String fullPathForFile = resolveBundlePath(fname);
            if (!TextUtils.isEmpty(fullPathForFile))
                return Typeface.createFromFile(fullPathForFile);
        }
        return null;
    }


    // Note: do not use on bitmap drawables... as they may be downloadable and this is just a quick check
    public boolean fileExists(String fname) {
        // isEmpty treats the asset resolver's "" and the file resolver's null alike as not found.
        String path = version == 0 ? resolveAssetBundlePath(fname) : resolveBundlePath(fname);
        return !TextUtils.isEmpty(path);
    }

    public BitmapDrawable getImageDrawable(String fname) {
        if (fname == null) {
            return null;
        }

        try {
            Context ctx = App.getContext();
            InputStream s = null;
            BitmapFactory.Options opts = null;
            if (version == 0) {
                s = App.getContext().getAssets().open(resolveAssetBundlePath(fname));
            } else {
                String fullPathForImage = resolveBundlePath(fname);
                if (!TextUtils.isEmpty(fullPathForImage)) {
                    s = new BufferedInputStream(new FileInputStream(fullPathForImage));
                    // The options are read from a second stream on the same file, so s stays
                    // unread for the decode; for assets opts stays null.
                    opts = BitmapUtils.loadBitmapOptions(new FileInputStream(fullPathForImage));
                }
            }
            if (s != null) {
                // The bitmap is scaled against the screen's pixel width and height.
                return new BitmapDrawable(ctx.getResources(), BitmapUtils.loadScaledBitmap(s, opts,
                        ctx.getResources().getDisplayMetrics().widthPixels, ctx.getResources().getDisplayMetrics().heightPixels));
            }
        } catch (IOException ex) {
            App.getLog().i("image load error: %s, %s", fname, ex.getLocalizedMessage());
        }

        // Reached both when no file was resolved and after an IOException, so an IO failure logs
        // two lines.
        App.getLog().i("image load error: %s (not in package)", fname);

        return null;
    }

    /**
     * Gets an image based on a name, which may be a url.
     *
     * @param url bundle file name or http(s) url
     * @param completion receives the drawable, or null on failure
     */
    public void getBitmapDrawable(String url, IRunnableWith<BitmapDrawable> completion) {
        // A null size is passed on to the decoder for downloaded images.
        getBitmapDrawable(url, (Size) null, completion);
    }

    /**
     * Gets an image based on a name, which may be a url.
     *
     * @param url bundle file name or http(s) url
     * @param size requested decode size for downloaded images, may be null
     * @param completion receives the drawable, or null on failure
     */
    public void getBitmapDrawable(String url, Size size, IRunnableWith<BitmapDrawable> completion) {
        // url must not be null. Bundle names load synchronously and the completion runs on the
        // caller's thread; http(s) URLs download asynchronously and the completion is posted to
        // the main looper.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            BitmapDrawable drawable = getImageDrawable(url);
            completion.run(drawable);
            return;
        }

        App.getDownloader().download(url, (response, error) -> {
            // The error argument is not checked; the response is always handed to the decoder, and
            // a null image yields a null drawable.
            DownloaderUtils.decodeBitmapFromResponse(response, size, image -> {
                new Handler(Looper.getMainLooper()).post(() -> {
                    BitmapDrawable bmp = (image == null) ? null : new BitmapDrawable(App.getContext().getResources(), image);
                    completion.run(bmp);
                });
            });
        });
    }

    /**
     * Returns a url. For Bundle resources, it's presumed to be file:// even though they may well not exist
     * Only to be used for src
     * @param key name of the localisable string
     * @return the resolved url, or an empty string if it cannot be resolved
     */
    public String getNamedLocalisableUrl(String key) {
        String raw = StringUtils.getNamedLocalisableString(key);

        String localisedBundleRootURL;
        String uriPrefix;
        if (version == 0) {
            localisedBundleRootURL = resolveAssetBundlePath("strings.xml");
            uriPrefix = "file:///android_asset/";
        } else {
            localisedBundleRootURL = resolveBundlePath("strings.xml");
            uriPrefix = "file://";
        }

        if (localisedBundleRootURL != null) {
            try {
                // A path with characters not allowed in a URI, such as spaces, makes URI.create
                // throw, and the result becomes "".
                URI rootUrl = URI.create(localisedBundleRootURL);
                String absolute = rootUrl.resolve(raw).toString();
                if (absolute.startsWith("https://") || absolute.startsWith("http://")) {
                    return absolute;
                }
                return uriPrefix + absolute;
            } catch (IllegalArgumentException e) {
                // Unresolvable value: fall through to empty result
            }
        }

        return "";
    }


    /**
     * Examines raw value and returns a comma separated list of srcset pairs,
     * with relative paths converted to bundle relative paths
     *
     * @param key name of the localisable string
     * @return the srcset, or an empty string if it is missing or malformed
     */
    public String getNamedLocalisableSrcSet(String key) {
        String raw = StringUtils.getNamedLocalisableString(key);

        if (TextUtils.isEmpty(raw))
            return "";

        try {
            // Localised bundle path for specific version
            String localRoot = new File(getLocalBundlePathForVersion(version)).getCanonicalPath() + "/"; // abs, ends with /
            String localisedBundlePath;

            if (version == 0) {
                localisedBundlePath = resolveAssetBundlePath("strings.xml");
            } else {
                localisedBundlePath = resolveBundlePath("strings.xml");
            }

            if (localisedBundlePath == null)
                return "";

            // Drops the file name but keeps the trailing slash, e.g. ".../en-gb/strings.xml"
            // becomes ".../en-gb/".
            String baseDirectory = localisedBundlePath.substring(0, localisedBundlePath.length() - "strings.xml".length());

            StringBuilder sb = new StringBuilder();
            final String srcsetPattern = ",";
            final String widthDensityPattern = " ";


            for (String srcset : raw.split(srcsetPattern)) {

                // Entries split on single spaces, so an entry with more than one descriptor or
                // with doubled spaces has more than two parts and fails the whole srcset.
                String[] components = srcset.trim().split(widthDensityPattern);

                if (components.length == 1 || components.length == 2) {
                    // widthDensity exists

                    if (sb.length() > 0) sb.append(',');

                    String path = components[0];

                    if (path.startsWith("https://") || path.startsWith("http://")) {
                        // Just use the URL
                        sb.append(path);

                    } else {
                        // Get absolute path
                        String nsURL = new File(baseDirectory + path).getCanonicalPath();

                        // Now trim to get just the /container bit
                        if (nsURL.startsWith("/bundle/")) {
                            // 8 is the length of "/bundle/".
                            nsURL = nsURL.substring(8);
                        } else if (nsURL.startsWith(localRoot)) {
                            nsURL = nsURL.substring(localRoot.length());
                        }

                        // Now remove locale if it duplicates it
                        if (nsURL.startsWith(localeTag + "/")) {
                            nsURL = nsURL.substring(localeTag.length() + 1);
                        }
                        sb.append(nsURL);
                    }

                    if (components.length == 2) {
                        sb.append(' ');
                        sb.append(components[1]);
                    }
                } else {
                    // Caught below, so one malformed entry empties the entire result rather than
                    // just skipping that entry.
                    throw new IllegalArgumentException("Malformed SrcSet");
                }
            }
            return sb.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Returns null when the file is in neither the locale folder nor the bundle root.
     */
    private String resolveBundlePath(String fname) {
        // First resolve locale version
        final String localizedFilePath = getLocalBundlePathForVersion(version) + localeTag + "/" + fname;

        if (FileUtils.fileExistsAtPath(localizedFilePath)) {
            return localizedFilePath;
        }

        final String standardFilePath = getLocalBundlePathForVersion(version) + fname;

        if (FileUtils.fileExistsAtPath(standardFilePath)) {
            return standardFilePath;
        }

        return null;
    }

    /**
     * Existence is tested by opening and closing the asset; any IOException counts as absent.
     */
    private boolean assetExistsAtPath(String path) {
        try {
            App.getContext().getAssets().open(path).close();
            return true;
        } catch (IOException ex) {
        }
        return false;
    }

    /**
     * Unlike resolveBundlePath, returns "" rather than null when the asset is absent.
     */
    private String resolveAssetBundlePath(String fname) {
        String localized_path = "bundle/" + localeTag + "/" + fname;
        if (assetExistsAtPath(localized_path))
            return localized_path;

        String standard_path = "bundle/" + fname;
        if (assetExistsAtPath(standard_path))
            return standard_path;

        return "";
    }

    public void revalidateLocales() {
        setLocale(getSupportedLocaleTagsForBundle());
    }

    // Use string resource locales
    private String[] getSupportedLocaleTagsForBundle() {
        List<String> localeTagList = new ArrayList<>();

        // The resource holds semicolon-separated tags, lowercased here; a tag counts only if its
        // folder holds a strings.xml. Resource order is kept, so the first match becomes the
        // default in setLocale.
        for (String localeVal : App.getContext().getString(R.string.locales).toLowerCase().split(";")) {
            if (version == 0) {
                // packaged assets
                if (assetExistsAtPath("bundle" + "/" + localeVal + "/" + "strings.xml")) {
                    localeTagList.add(localeVal);
                }
            } else {
                if (FileUtils.fileExistsAtPath(getLocalBundlePathForVersion(version) + localeVal + "/" + "strings.xml")) {
                    localeTagList.add(localeVal);
                }
            }
        }

        if (localeTagList.isEmpty()) {
            // Failsafe, as bundle locale code will not succeed otherwise
            App.getLog().d("Bundle detected NO available locales: defaulting to en-gb");
            // Used even if no en-gb folder exists; lookups then fall back to files in the bundle
            // root.
            return new String[]{"en-gb"};
        } else {
            App.getLog().d("Bundle detected available locales: %s", TextUtils.join(", ", localeTagList));
            return localeTagList.toArray(new String[0]);
        }
    }

    public static String getLocalBundleContainerPathForVersion(int version) {
        // For example, version 3 maps to the files directory joined with "bundles/3/".
        return FileUtils.appendPath(App.getContext().getFilesDir().getAbsolutePath(), "bundles/" + version + "/");
    }

    private static String getLocalBundlePathForVersion(int version) {
        return getLocalBundleContainerPathForVersion(version) + "bundle/";
    }


    /**
     * Maps each resources/string element's name attribute to its text; a repeated name keeps the
     * last value. Returns null when the query returns null.
     */
    private static Map<String, String> loadLocalizedStringsFromFile(String data) {
        XMLDOMParser parser = new XMLDOMParser(data.getBytes());
        Node[] items = parser.nodesFromQuery("resources/string");

        if (items != null)
        {
            //Make dict <name, value>
            HashMap<String, String> stringMap = new HashMap<String, String>();

            for (Node n : items) {
                Node attrName = n.getAttributes().getNamedItem("name");

                stringMap.put(attrName.getTextContent(), n.getTextContent());
            }

            return stringMap;
        }

        return null;
    }

    private void setLocale(String[] availableLocales) {
        String bundledLocale = App.getContext().getString(R.string.bundle_locale);
        String locale = null;
        Locale prefLocale = null;

        // The bundle_locale resource wins only if it exactly equals one of the lowercase available
        // tags; otherwise the first available tag is used. The array is never empty, because of
        // the en-gb fallback.
        if (Arrays.asList(availableLocales).contains(bundledLocale)) {
            locale = bundledLocale;
            prefLocale = Locale.forLanguageTag(bundledLocale);
        }

        if (locale == null) {
            locale = availableLocales[0];
            prefLocale = Locale.forLanguageTag(locale);
        }

        App.getLog().d("Bundle selected locale %s and device locale %s", locale, prefLocale.toLanguageTag().toLowerCase());
        localeTag = locale;
        preferredLocale = prefLocale;
    }
}
