/*
 * Runs a PKCE web sign-in from start to end. The app is built with a bundle that names a PKCE
 * account provider and requires it, so starting the app opens the outside browser on the
 * required-auth page. The test then acts as the browser: it fetches each page with OkHttp, fills
 * in the form and follows the redirect back into the app through UrlActivity, where the code is
 * exchanged for tokens. StartApp.outside holds the last intent sent out of the app, and openInApp
 * resets and reads it. The steps share the app's state and must run in order.
 */
package com.altero.pugpigbolt.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;
import androidx.test.ext.junit.runners.AndroidJUnit4;
import androidx.test.platform.app.InstrumentationRegistry;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.StartApp;
import com.altero.pugpigbolt.TestBoltApplication;
import com.altero.pugpigbolt.stubs.PublisherServer;
import com.altero.pugpigbolt.ui.UrlActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Web sign-in with the PKCE provider, in a bundle that requires sign-in, against the stand-in's
 * sign-in page and token endpoint.
 */
@RunWith(AndroidJUnit4.class)
@Config(application = WebSignInTest.PKCEBundleApplication.class)
public class WebSignInTest {
    /**
     * The prefix of both authorize URLs in the bundle; each use appends a state value, signin or
     * required, which tells the two pages apart.
     */
    private static final String Page = "https://localhost:8443/oauth/authorize?response_type=code&code_challenge_method=S256"
            + "&redirect_uri=https%3A%2F%2Flocalhost%3A8443%2Foauth%2Fcallback&state=";
    private static PublisherServer server;

    /** The host's part: the app holds a bundle update whose account provider is the README's PKCE one, required at the start. */
    public static class PKCEBundleApplication extends TestBoltApplication {
        @Override
        public void onCreate() {
            // activateBundle has to run before super.onCreate, so that App starts up with this
            // bundle.
            activateBundle("{\"required_auth\": \"account\", \"auth\": [{\"name\": \"account\", \"type\": \"PKCE\","
                    + " \"base_url\": \"https://localhost:8443/auth/\", \"params\": {\"sign_in_url\": \"" + Page + "signin\","
                    + " \"required_auth_url\": \"" + Page + "required\", \"token_exchange_url\": \"https://localhost:8443/oauth/token\","
                    + " \"callback_scheme\": \"https\", \"callback_host\": \"localhost\", \"callback_path\": \"/oauth/callback\"}}]}");
            super.onCreate();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = StartApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void signInLinkRunsThroughTheSignInPageAndTheTokenExchange() throws Exception {
        Auth auth = App.getAuth();
        // the start's required sign-in opens the browser on the required-auth page
        Activity webLogin = StartApp.launch(new Intent(Intent.ACTION_MAIN), 8000);
        // The page the app sent to the browser; its state parameter shows which of the two
        // configured URLs was used.
        String requiredPage = StartApp.outside.getDataString();
        assertEquals("required", Uri.parse(requiredPage).getQueryParameter("state"));

        // the user comes back without signing in, then follows the sign-in link
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing and then resuming the login activity plays the user coming back from the browser
        // without finishing sign-in.
        instrumentation.callActivityOnPause(webLogin);
        instrumentation.callActivityOnResume(webLogin);
        String signInPage = openInApp("https://localhost:8443/c/signin");
        assertEquals("signin", Uri.parse(signInPage).getQueryParameter("state"));

        // the first page's code came with another login's challenge: this login's verifier is refused
        openInApp(submit(requiredPage));
        assertFalse(auth.isLoggedIn());

        // A fresh sign-in page starts a new attempt whose verifier matches its challenge, so
        // submitting it signs the user in.
        openInApp(submit(openInApp("https://localhost:8443/c/signin")));
        assertTrue(auth.isLoggedIn());
        assertEquals("reader@example.com", auth.userInfo().get("http://schema.pugpig.com/user/email"));

        // an expired access token is renewed with the refresh token
        String token = auth.activeThirdPartyToken();
        server.expireToken(token);
        auth.verifySubscriptions();
        StartApp.run(1500);
        assertTrue(auth.isLoggedIn());
        assertNotEquals(token, auth.activeThirdPartyToken());
    }

    /** A link opened on the device, which the manifest hands to UrlActivity; returns the page the browser was then opened on. */
    private static String openInApp(String url) throws InterruptedException {
        // Cleared first, so a link that sends nothing out returns null instead of the previous
        // page.
        StartApp.outside = null;
        Robolectric.buildActivity(UrlActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
        // The intent UrlActivity started is run with a 4000 limit; any browser intent it sends out
        // lands in StartApp.outside.
        StartApp.launch(shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity(), 4000);
        return StartApp.outside == null ? null : StartApp.outside.getDataString();
    }

    /** The browser's visit: loads the page, fills in its form and submits it as the HTML says; returns the redirect. */
    private static String submit(String page) throws Exception {
        // Redirects are not followed, so the 302 and its Location, the app's callback link, come
        // back to the caller.
        OkHttpClient browser = new OkHttpClient.Builder().followRedirects(false).build();
        String html;
        try (Response response = browser.newCall(new Request.Builder().url(page).build()).execute()) {
            html = response.body().string();
        }
        // The form's action is taken from the HTML, and the test fails if no form is found.
        Matcher form = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(html);
        assertTrue(form.find());
        FormBody.Builder fields = new FormBody.Builder();
        // For each input, group 1 is its type, group 2 its name and group 3 its optional value.
        Matcher input = Pattern.compile("<input type=\"(\\w+)\" name=\"([^\"]+)\"(?: value=\"([^\"]*)\")?>").matcher(html);
        while (input.find()) {
            String name = unescape(input.group(2));
            // Hidden inputs keep their unescaped value; a field named email gets the fixed
            // address, and any other visible field gets the password.
            fields.add(name, input.group(1).equals("hidden") ? unescape(input.group(3)) : name.equals("email") ? "reader@example.com" : "secret");
        }
        // The action is resolved against the page URL, so a relative action posts back to the same
        // server.
        Request post = new Request.Builder().url(HttpUrl.get(page).resolve(form.group(1))).post(fields.build()).build();
        try (Response response = browser.newCall(post).execute()) {
            assertEquals(302, response.code());
            return response.header("Location");
        }
    }

    private static String unescape(String html) {
        // Undoes four entities; &amp; goes last, so a doubly escaped &amp;lt; becomes &lt; and not
        // <.
        return html.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
