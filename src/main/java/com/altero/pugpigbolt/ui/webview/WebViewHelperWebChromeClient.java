/*
 * A chrome client that every configured WebView gets, with three jobs: forwarding JavaScript
 * console output to the app log under a shared rate limit, turning user-initiated popup windows
 * into deep-link navigation, and presenting HTML5 fullscreen video over the activity's decor view.
 * Showing a video records the orientation and system-bar state, adds the video view, and registers
 * this object as an attach listener on the WebView. Hiding reverses each step, and a detach of the
 * WebView also triggers hiding, so fullscreen playback does not outlive the page view. A WebView
 * that implements CustomViewListener is told when fullscreen starts and ends.
 */
package com.altero.pugpigbolt.ui.webview;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;

/**
 * Inject additional WebChromeClient-style logging for a WebView
 */
class WebViewHelperWebChromeClient extends WebChromeClient implements View.OnAttachStateChangeListener {

    //required helper interface for HTML5 video playback
    public interface CustomViewListener {
        /**
         * Implemented by a WebView that wants fullscreen notifications; onShowCustomView calls it
         * even when it then cancels an overlapping video.
         */
        void onShowCustomView();
        void onHideCustomView();
    }

    //configuration
    private String name;
    private Activity activity;
    private WebView webView;

    //misc
    private boolean initialised;

    //video playback state
    private View videoView;
    /**
     * Set together with videoView on show; onHideCustomView calls onCustomViewHidden on it so the
     * WebView leaves fullscreen.
     */
    private CustomViewCallback videoCallback;
    /**
     * Captured before switching to full sensor and restored on hide.
     */
    private int originalOrientation;
    /**
     * Captured only on the legacy path where no insets controller is available.
     */
    private int originalSystemUiVisibility;
    private int originalSystemBarsBehaviour;

    //safety mechanisms to throttle console.log abuse (shared by all instances)
    private static long lastTickMs;
    /**
     * Static, so the limit is shared by every WebView in the process; e.g. 60 messages from two
     * pages within one 250 ms tick drop the last 10.
     */
    private static int perTickConsoleMessageCount;
    private static boolean isSuppressingMessages;
    private static final long tickDurationMs = 250;
    private static final int perTickConsoleMessageLimit = 50;

    //------------------------------------------------------------------------------------------------------------------------------------------
    // Initialisation
    //------------------------------------------------------------------------------------------------------------------------------------------

    WebViewHelperWebChromeClient(Activity activity, WebView webView, String name) {
        super();

        this.activity = activity;
        this.webView = webView;
        // A null name defaults to "web" as the log prefix.
        this.name = (name == null) ? "web" : name;
    }

    //------------------------------------------------------------------------------------------------------------------------------------------
    // Javascript console messages
    //------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        //are we enforcing anti-spam here?
        if(!AppUtils.isDebugMode()) {
            //per-tick enforcement
            long newTickMs = System.currentTimeMillis();
            // A tick starts with the first message more than 250 ms after the previous tick start,
            // which resets the count and the suppression flag.
            if(newTickMs > lastTickMs + tickDurationMs) {
                lastTickMs = newTickMs;
                perTickConsoleMessageCount = 0;
                isSuppressingMessages = false;
            }

            //count limit
            perTickConsoleMessageCount++;
            // The 51st and later messages in a tick are dropped, with one warning logged per tick;
            // returning true marks them handled so the WebView does not report them itself.
            if(perTickConsoleMessageCount > perTickConsoleMessageLimit) {
                if(!isSuppressingMessages) {
                    isSuppressingMessages = true;
                    App.getLog().w("Console log is rate-limiting!");
                }
                return true;
            }
        }

        //need to inject custom javascript logging?
        if(!initialised) {
            // Runs once per client on the first message that gets past throttling, so console.log
            // calls made before that are not wrapped.
            initialised = true;
            webView.evaluateJavascript(fixNativeConsoleLogJavascript(), null);
        }

        //pass through console warnings
        if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
            // Errors include their line and source and log at warn level; warnings log at warn
            // level, and all other levels log at debug.
            App.getLog().w("%s: Console(%s) %s (Line %s of %s)", name, consoleMessage.messageLevel(), consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());
        }
        else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.WARNING)) {
            App.getLog().w("%s: Console(%s) %s", name, consoleMessage.messageLevel(), consoleMessage.message());
        }
        else {
            App.getLog().d("%s: Console(%s) %s", name, consoleMessage.messageLevel(), consoleMessage.message());
        }

        return true;
    }

    /**
     * Wraps console.log so all its arguments reach the native console as one JSON string; e.g.
     * console.log('a', 1) logs {"0":"a","1":1}.
     */
    private String fixNativeConsoleLogJavascript() {
        return "(function(){" +
            "var o=console.log;" +
            "console.log=function(){" +
                "o.call(console,JSON.stringify(arguments));" +
            "}" +
        "})();";
    }

    //------------------------------------------------------------------------------------------------------------------------------------------
    // Unexpected popups
    //------------------------------------------------------------------------------------------------------------------------------------------

    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        //only handle user gesture popups that aren't dialogs
        if (isUserGesture && !isDialog) {
            //listen for webview by creating and sending it elsewhere
            WebView popUpWebView = new WebView(view.getContext());
            // Only called when the settings enable multiple windows; an empty WebView is handed
            // back through the transport message so the popup request gets a window.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(popUpWebView);
            resultMsg.sendToTarget();

            //replace the generated webview's navigation events with ours, and make sure it's not remotely valid
            popUpWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Every navigation the popup attempts is routed to the app's deep-link
                    // handling and cancelled, so the popup WebView never loads a page itself.
                    App.handleDeepLink(activity, request.getUrl(), new App.DeepLinkSource("WebViewBlank"));
                    return true;
                }
            });
        }

        // Returns true for every request, including those not handled above.
        return true;
    }


    //------------------------------------------------------------------------------------------------------------------------------------------
    // Support for HTML5 videos
    //------------------------------------------------------------------------------------------------------------------------------------------

    /** Called by the WebView when it starts playing an HTML5 video */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        //notify the webview of starting fullscreen
        if(webView instanceof CustomViewListener)
            ((CustomViewListener)webView).onShowCustomView();

        //stopping another attempted video? i.e. overlapping embeds, or page reloading while watching ad video
        if(videoView != null) {
            // A second fullscreen request while one is active tears the current one down and
            // returns without showing the new view.
            onHideCustomView();
            return;
        }

        //attach the WebView's full-screen view to the Activity's main View
        ViewGroup decor = (ViewGroup) this.activity.getWindow().getDecorView();
        videoView = view;

        //we have a change of display, so allow any orientation
        originalOrientation = this.activity.getRequestedOrientation();
        // Full sensor lets the video rotate freely; the previous request is restored on hide.
        this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        //save the view state so we can restore it later
        videoCallback = callback;

        //add the WebView's full-screen view to the Activity's main view and we're ready to go
        decor.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Resources resources = this.activity.getResources();
        int color = resources.getColor(R.color.video_background);
        // The configured video background colour shows behind the video content.
        videoView.setBackgroundColor(color);

        //we need to know when this view gets taken away, so that we can make sure the playback is stopped properly
        webView.addOnAttachStateChangeListener(this);

        //set up the system full screen mode flags
        WindowInsetsControllerCompat controller = ViewCompat.getWindowInsetsController(decor);
        // With an insets controller, the system bars hide and reappear briefly on swipe; otherwise
        // the legacy immersive flags are applied after the old flags are saved.
        if(controller != null) {
            originalSystemBarsBehaviour = controller.getSystemBarsBehavior();
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
        }
        else {
            originalSystemUiVisibility = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    /** Called when the video view needs to go away immediately */
    @Override
    public void onHideCustomView() {
        //this is the call we make internally to clean up playback when done
        if(videoView == null)
            return;

        // The null guard makes repeated calls harmless, and the attach listener is removed before
        // teardown so a later WebView detach does not call back in.
        if (webView instanceof CustomViewListener)
            ((CustomViewListener) webView).onHideCustomView();

        //remove our lifecycle listener, and get the system back
        webView.removeOnAttachStateChangeListener(this);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.removeView(videoView);
        videoView = null;

        //Force the system WebView UI back to a normal state
        webView.onPause();
        webView.onResume();
        this.activity.setRequestedOrientation(originalOrientation);
        // videoCallback is always assigned alongside videoView on show, so it is non-null whenever
        // this point is reached.
        videoCallback.onCustomViewHidden();
        videoCallback = null;

        //restore the old system full screen mode (if it was hidden)
        WindowInsetsControllerCompat controller = ViewCompat.getWindowInsetsController(decor);
        // The branch is chosen again by whether a controller exists, matching whichever state was
        // saved on show.
        if(controller != null) {
            controller.setSystemBarsBehavior(originalSystemBarsBehaviour);
            controller.show(WindowInsetsCompat.Type.systemBars());
        }
        else
            decor.setSystemUiVisibility(originalSystemUiVisibility);
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        //if we ever attach again, we don't want to know - the WebView WILL kill the video playback automatically here
    }

    /**
     * Detaching the WebView while a video is shown ends fullscreen; when none is shown,
     * onHideCustomView returns at once.
     */
    @Override
    public void onViewDetachedFromWindow(View v) {
        //when we disappear, we need to make sure it's fully stopped
        onHideCustomView();
    }
}
