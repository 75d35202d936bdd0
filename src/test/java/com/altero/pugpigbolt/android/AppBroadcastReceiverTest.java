/*
 * Tests the app's local broadcast path between components. AppBroadcastReceiver.register ties
 * handlers keyed by Action to App's context, sendBroadcast posts through App's broadcast manager,
 * and handlers run only when the main looper is idled. The second test reaches into App's private
 * startupLock to hold start-up open again. It shows that LauncherActivity waits while the lock is
 * held and moves on to TabContainerActivity when AppIsReady arrives.
 */
package com.altero.pugpigbolt.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;
import androidx.test.ext.junit.runners.AndroidJUnit4;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver.Action;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The app's local broadcasts: an action reaches the handlers registered for it, with its extras. */
@RunWith(AndroidJUnit4.class)
public class AppBroadcastReceiverTest {

    @Test
    public void actionReachesItsHandlerWithItsBundleUntilUnregistered() {
        // Collects each Bundle delivered to the handler, in arrival order.
        List<Bundle> received = new ArrayList<>();
        Map<Action, IRunnableWith<Bundle>> handlers = new HashMap<>();
        handlers.put(Action.EditionUpdate, received::add);
        // The returned receiver is kept because unregistering goes through it.
        AppBroadcastReceiver receiver = AppBroadcastReceiver.register(App.getContext(), handlers);

        Bundle extras = new Bundle();
        extras.putString("editionId", "edition-1");
        AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), Action.EditionUpdate, extras);
        // StoryMarkedRead has no handler in the map and carries null extras; it must not reach the
        // list.
        AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), Action.StoryMarkedRead, null);
        // Delivery happens only when the looper runs, so asserting before this would see no
        // bundles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("only the registered action", 1, received.size());
        assertEquals("edition-1", received.get(0).getString("editionId"));

        receiver.unregister();
        AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), Action.EditionUpdate, extras);
        shadowOf(Looper.getMainLooper()).idle();
        // The count stays at one from before; the second EditionUpdate is not delivered.
        assertEquals("nothing after unregister", 1, received.size());
    }

    /** The launcher, shown before start-up has finished, starts the tabs on App's ready broadcast. */
    @Test
    public void launcherStartsTheAppOnTheReadyBroadcast() throws Exception {
        Application application = ApplicationProvider.getApplicationContext();
        // App.init has run, so start-up is held open again as it is while init runs
        Field field = App.class.getDeclaredField("startupLock");
        field.setAccessible(true);
        ReentrantLock startupLock = (ReentrantLock) field.get(App.INSTANCE);
        Activity launcher;
        // The lock is held only while the launcher is built and idled, and is released in finally
        // so later tests are not left with start-up blocked.
        startupLock.lock();
        try {
            launcher = Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // No intent has been started yet, showing the launcher is waiting rather than moving
            // on.
            assertNull("waits while the app is not ready", shadowOf(application).getNextStartedActivity());
        } finally {
            startupLock.unlock();
        }

        // This is sent after the unlock, as App does once init has finished.
        AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), Action.AppIsReady, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(application).getNextStartedActivity();
        assertEquals(TabContainerActivity.class.getName(), next.getComponent().getClassName());
        // The launcher finishes itself once it has started the tabs.
        assertTrue(launcher.isFinishing());
    }
}
