/*
 * Exercises account state through the shared App.getAuth() instance: form sign-in, a refused
 * sign-in shown on screen, token renewal, voucher redemption, the subscription paywall, a metered
 * paywall and a store purchase that cannot run. App's state lasts across the class's tests. A test
 * that needs a signed-out start calls logout first, while the others sign in under their own
 * address. Most steps end with StartApp.run, so that server replies and main-thread callbacks have
 * landed before the assertions read state.
 */
package com.altero.pugpigbolt.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.test.ext.junit.runners.AndroidJUnit4;

import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.auth.GooglePlayAuthorisation;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.StartApp;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.net.paywall.MeteredPaywallManager;
import com.altero.pugpigbolt.net.paywall.PaywallManager;
import com.altero.pugpigbolt.stubs.PublisherServer;
import com.altero.pugpigbolt.ui.fragment.PaywallDialogFragment;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.viewmodel.SubscribeViewModel;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** Sign-in, vouchers, the paywalls and the store, through Auth as App builds it, against the stand-in server. */
@RunWith(AndroidJUnit4.class)
public class AuthTest {
    /**
     * The user-info key under which the signed-in email comes back from auth.userInfo().
     */
    private static final String EmailKey = "http://schema.pugpig.com/user/email";
    private static PublisherServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StartApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Posts an email and password form through Auth.login, then waits 1500 for the reply; the
     * server decides whether the address is accepted, and callers check isLoggedIn afterwards.
     */
    private static void signIn(String email) throws InterruptedException {
        HashMap<String, String> form = new HashMap<>();
        form.put("email", email);
        form.put("password", "secret");
        App.getAuth().login(form);
        StartApp.run(1500);
    }

    /** A paid story of feed mag-2 (paywall flag, no entitlements). */
    private static Story paidStory(String id) throws Exception {
        // Builds a Story from JSON whose entry has paywall_locked true under feed mag-2; each
        // caller passes its own id, so the meter counts the stories separately.
        return new Story(new JSONObject().put("feedid", "mag-2")
                .put("entry", new JSONObject().put("id", id).put("paywall_locked", true)));
    }

    @Test
    public void formSignInStoresTokenAndUserInfoAndTellsListeners() throws Exception {
        Auth auth = App.getAuth();
        List<String> messages = new ArrayList<>();
        List<Object> broadcasts = new ArrayList<>();
        // The listener registered under key 1 records each message it gets; after a successful
        // sign-in the assertion below expects a null message among them.
        auth.addOnAuthChanged(1, messages::add);
        // Collects the type of each AuthorisationUpdated broadcast, so the test can see that both
        // a login change and a user-info change were sent.
        AppBroadcastReceiver.register(App.getContext(), AppBroadcastReceiver.Action.AuthorisationUpdated,
                data -> broadcasts.add(data.get("type")));

        signIn("reader@example.com");

        assertTrue(auth.isLoggedIn());
        assertNotNull(auth.activeThirdPartyToken());
        assertEquals("reader@example.com", auth.userInfo().get(EmailKey));
        assertTrue(messages.contains(null));
        assertTrue(broadcasts.contains(Authorisation.ChangeType.login));
        assertTrue(broadcasts.contains(Authorisation.ChangeType.userinfo));
    }

    @Test
    public void refusedSignInShowsTheServersReasonOnTheSignInScreen() throws Exception {
        App.getAuth().logout();   // App's state lasts the whole class, as a process's does
        TabContainerActivity activity = (TabContainerActivity) StartApp.launch(new Intent(Intent.ACTION_MAIN), 8000);
        activity.navigate(App.getAuth().getLoginNavDirections());
        StartApp.run(500);
        assertEquals("Sign in to your account", ((TextView) activity.findViewById(R.id.auth_title)).getText().toString());

        LinearLayout fields = activity.findViewById(R.id.auth_fields);
        ((EditText) fields.getChildAt(0)).setText("reader@example.com");   // the password left out
        // The form goes in with only the first field filled; the reply's message shown in
        // auth_message is what the test reads, and the user must stay signed out.
        activity.findViewById(R.id.auth_submit).performClick();
        StartApp.run(1500);

        TextView message = activity.findViewById(R.id.auth_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("Please fill in every field.", message.getText().toString());
        assertFalse(App.getAuth().isLoggedIn());
    }

    @Test
    public void expiredTokenIsRenewed() throws Exception {
        Auth auth = App.getAuth();
        signIn("renew@example.com");
        String token = auth.activeThirdPartyToken();

        // The server is told to reject this token, so the next subscription check has to renew it;
        // assertNotEquals below shows a new token was issued for the same user.
        server.expireToken(token);
        auth.verifySubscriptions();
        StartApp.run(1500);

        assertTrue(auth.isLoggedIn());
        assertNotEquals(token, auth.activeThirdPartyToken());
        assertEquals("renew@example.com", auth.userInfo().get(EmailKey));
    }

    @Test
    public void voucherIsRedeemedThenClearedOnSignOut() throws Exception {
        Auth auth = App.getAuth();
        // The server accepts the code before it is submitted; outcome receives the callback's
        // boolean once the reply arrives.
        server.grantSubscription("voucher:GIFT-2024");
        List<Boolean> outcome = new ArrayList<>();
        HashMap<String, String> form = new HashMap<>();
        form.put("code", "GIFT-2024");

        auth.submitVoucherCodeRequest(form, outcome::add);
        StartApp.run(1500);
        assertEquals(Collections.singletonList(true), outcome);
        assertTrue(auth.isAuthorisedByVoucher());
        assertTrue(auth.hasAccess());

        // clearVouchers takes effect at once: the next assertions run without waiting, so both
        // flags must drop synchronously.
        auth.clearVouchers();
        assertFalse(auth.isAuthorisedByVoucher());
        assertFalse(auth.hasAccess());
    }

    @Test
    public void signedInUserWithoutSubscriptionStaysBehindThePaywall() throws Exception {
        PaywallManager paywall = App.getPaywallManager();
        Story story = paidStory("paid-1");
        signIn("unpaid@example.com");

        assertTrue(App.getAuth().isLoggedIn());
        assertTrue(story.isLocked());
        assertTrue(paywall.isLocked(story));
        TabContainerActivity activity = (TabContainerActivity) StartApp.launch(new Intent(Intent.ACTION_MAIN), 8000);
        // With the tabs running, the paywall dialog is opened for the locked story and found by
        // its tag; its message tells the reader to subscribe.
        PaywallDialogFragment.start(activity, story, "", "");
        StartApp.run(500);
        DialogFragment shown = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PaywallDialogFragment");
        assertEquals("Subscribe to read this story.", ((TextView) shown.requireDialog().findViewById(R.id.paywall_message)).getText().toString());

        // The grant is for mag-2, the story's feed id, so the recheck that follows unlocks this
        // story.
        server.grantSubscription("unpaid@example.com", "mag-2");
        App.getAuth().verifySubscriptions();
        StartApp.run(1500);
        assertFalse(paywall.isLocked(story));
    }

    @Test
    public void meteredPaywallCountsStoriesDownAndBlocksAtZero() throws Exception {
        BoltConfig.Paywall config = App.getConfig().paywall;
        // A meter total of 2. Reading a uses one, so b is still free. Reading b uses the second.
        // When c is read none are left, so c is locked, while a and b stay open because they were
        // already read.
        config.parameters = new BoltConfig.Paywall.MeteredPaywallParameters(new JSONObject("{\"meter\": {\"total\": 2}}"));
        MeteredPaywallManager meter = new MeteredPaywallManager(config);
        Story first = paidStory("a"), second = paidStory("b"), third = paidStory("c");

        meter.read(first);
        assertFalse(meter.isLocked(second));
        meter.read(second);
        meter.read(third);

        assertTrue(meter.isLocked(third));
        assertFalse(meter.isLocked(first));
        assertTrue(meter.isPaywallUnlocked(second));
    }

    @Test
    public void withoutPlayStoreNothingIsBought() throws Exception {
        // The store provider is built directly for one product, not through App; the test expects
        // the store to be unavailable in this environment.
        GooglePlayAuthorisation store = new GooglePlayAuthorisation(new URL("https://localhost:8443/googleplay/"), Collections.singletonList("monthly"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StartApp.run(500);

        assertFalse(store.isStoreAvailable());
        // Both the provider and the view model are asked to subscribe; the assertions below check
        // that neither records a purchase nor starts an activity.
        store.subscribe(activity, "monthly:base");
        new SubscribeViewModel().subscribe(activity, "monthly:base");
        StartApp.run(300);

        assertFalse(store.hasPurchasedSubscription());
        assertFalse(App.getAuth().isAuthorisedByStore());
        assertNull(org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity());
    }
}
