package com.altero.pugpigbolt.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class UriUtils {

    private final static Uri genericWebRequestUri = Uri.parse("https://resolver.example/");

    /**
     * True when some installed activity can view the URI.
     */
    public static boolean canLaunchUri(final Uri uri) {
        return getUriIntent(uri) != null;
    }

    /**
     * Launch a core - 'safe' URI
     *
     * @param context       Android context
     * @param uri           The URL to launch
     * @param showChooser   If multiple apps can display this, do we show a chooser?
     * @return              Success
     */
    public static boolean launchUri(final Context context, final Uri uri, boolean showChooser) {
        boolean success = false;

        Intent intent = getLaunchUriIntent(uri, showChooser, true);
        if (intent != null) {
            context.startActivity(intent);
            success = true;
        }
        return success;
    }

    public static void launchCustomTabActivityUri(Context context, final Uri uri) {
        if (uri == null) {
            return;
        }

        // The config query parameters are added before resolving, so the handler receives the same
        // URI that was resolved.
        final Uri malleableUri = WebViewHelper.injectConfigQueryParamsForUri(uri);

        // Attempt to establish a viable custom tab provider to open this uri. Start with a resolver
        // for the uri, but fall back to a generic web resolver.
        String customTabPkg = UriUtils.resolveBestCustomTabPackage(malleableUri);
        // Some URIs match no browsable handler. A plain https URI finds any installed browser
        // instead.
        if (TextUtils.isEmpty(customTabPkg)) {
            customTabPkg = UriUtils.resolveBestCustomTabPackage(genericWebRequestUri);
        }
        if (!TextUtils.isEmpty(customTabPkg)) {
            // Establish a custom tabs intent, but be ready for the launch to fail.
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            customTabsIntent.intent.setPackage(customTabPkg);
            try {
                customTabsIntent.launchUrl(context, malleableUri);
                return;
            }
            catch (ActivityNotFoundException e) {
                App.getLog().w("Couldn't start browser tab: %s", e.getMessage());
            }
        }

        // First attempt to use the custom tabs provider failed. Try a normal VIEW action so
        // the user can navigate to the item in their chosen browser.
        App.getLog().w("Couldn't find a browser tab provider, using VIEW intent: %s", uri);
        Intent intent = resolveBestBrowserIntent(malleableUri);
        if (intent != null) {
            App.getLog().w("Resolved browser as %s", intent.getPackage());
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                App.getLog().w("Couldn't start browser: %s", e.getMessage());
            }
        }
        else {
            App.getLog().w("Couldn't find a browser to handle: %s", uri);
        }
    }

    /**
     * Get an intent to launch a URI
     *
     * @param uri                   The target URL
     * @param forceChooser          If more than one application can display the URI, provide a chooser
     * @param ignoreOwnPackage      Allow this app to return an intent if it is the most appropriate already.
     * @return                      The intent, or null if none applied
     */
    public static Intent getLaunchUriIntent(final Uri uri, boolean forceChooser, boolean ignoreOwnPackage) {
        Intent intent = getUriIntent(uri);
        if (intent != null) {
            // If we have an intent from the non-custom app version to respond to this uri, use that...
            final PackageManager packageManager = App.getContext().getPackageManager();
            final ComponentName cn = intent.resolveActivity(packageManager);

            if (cn != null) {
                String pkgThis = App.getContext().getPackageName();
                String pkgThat = cn.getPackageName();

                // With ignoreOwnPackage false, a URI that resolves to this app gets null to avoid
                // launching itself. launchUri passes true, so that check does not apply there.
                if (pkgThis.equals(pkgThat) && !ignoreOwnPackage) {
                    // Looks like the only thing that can handle this is this same app version. Assume
                    // this means that there's no way it should be launched...
                    return null;
                }
                if (forceChooser) {
                    intent = Intent.createChooser(intent, null);
                }
            }
        }

        return intent;
    }

    private static Intent getUriIntent(final Uri uri) {
        if (uri == null) {
            return null;
        }

        Uri malleableUri = uri;
        // Matches both http and https, and only those get the config parameters.
        if (uri.getScheme() != null && uri.getScheme().startsWith("http")) {
            malleableUri = Uri.parse(WebViewHelper.injectConfigQueryParamsForUrl(uri.toString()));
        }

        String mime;
        try {
            // A MIME type is guessed from the extension, so handlers of that type are found, for
            // example a PDF viewer for ".pdf".
            mime = URLConnection.guessContentTypeFromName(malleableUri.toString());
        }
        catch (Exception e) {
            // Bad filename leads to garbage thrown here
            mime = null;
        }

        Intent intent = new Intent();
        intent.setComponent(null);
        intent.setDataAndType(malleableUri, mime);
        intent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK allows starting from a non-activity context, and NO_HISTORY keeps the viewer
        // off the back stack.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);

        PackageManager manager = App.getContext().getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
        // No handler for the guessed type, so retry without a type and match on the URI alone.
        if (infos.size() == 0) {
            intent.setDataAndType(malleableUri, null);
            infos = manager.queryIntentActivities(intent, 0);
        }

        if (infos.size() == 0) {
            intent = null;
        }

        return intent;
    }

    public static String resolveBestCustomTabPackage(Uri uri) {
        Context context = App.getContext();

        // A null package list lets CustomTabsClient choose the preferred provider. A provider is
        // found here, the URI-specific scan below is skipped.
        String selectedPackage = CustomTabsClient.getPackageName(App.getContext(), null);
        if (!TextUtils.isEmpty(selectedPackage)) {
            return selectedPackage;
        }

        PackageManager packageManager = context.getPackageManager();

        // Get default VIEW intent handler that can view a web url.
        Intent activityIntent = new Intent()
                .setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(uri);

        // Get all apps that can handle VIEW intents.
        List<ResolveInfo> resolvedActivityList = packageManager.queryIntentActivities(activityIntent, 0);
        List<ResolveInfo> customTabsPackages = new ArrayList<>();
        for (ResolveInfo info : resolvedActivityList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(info.activityInfo.packageName);
            // Check if this package also resolves the Custom Tabs service.
            if (packageManager.resolveService(serviceIntent, 0) != null) {
                customTabsPackages.add(info);
            }
        }

        if (!customTabsPackages.isEmpty()) {
            // Takes the first match in the order queryIntentActivities returns. This is not
            // necessarily the user's default.
            return customTabsPackages.get(0).activityInfo.packageName;
        }

        return null;
    }

    /**
     * Resolves the browser using a generic https URI, so a non-web scheme in uri still gets a
     * browser package. The real URI is set only after resolution.
     */
    private static Intent resolveBestBrowserIntent(Uri uri) {
        Context context = App.getContext();

        // Get default VIEW intent handler that can view a web url.
        Intent activityIntent = new Intent()
                .setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(genericWebRequestUri);

        // Get all apps that can handle VIEW intents.
        List<ResolveInfo> resolvedActivityList = context.getPackageManager()
                .queryIntentActivities(activityIntent, 0);

        if (!resolvedActivityList.isEmpty()) {
            activityIntent.setPackage(resolvedActivityList.get(0).activityInfo.packageName);
            activityIntent.setData(uri);
            return activityIntent;
        }

        return null;
    }
}
