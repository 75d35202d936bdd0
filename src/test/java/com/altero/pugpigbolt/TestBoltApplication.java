package com.altero.pugpigbolt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;

import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSessionService;

import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigbolt.android.AppActivityLifeCycleCallbacks;
import com.google.firebase.sessions.SessionLifecycleService;

import org.robolectric.Robolectric;

/**
 * The host's part around the app under Robolectric (which takes "Test" + the manifest's Application
 * class in its place): services the app binds to are created and handed on as the device would,
 * since Robolectric connects a bound service to nothing.
 */
public class TestBoltApplication extends BoltApplication {
    /** The process's services: like App's state, they outlive the Application Robolectric makes for each test. */
    private static Service sessions, audio;

    @Override
    public void onCreate() {
        // Firebase sessions, started in App.init, bind their lifecycle service in the background
        Intent session = new Intent(this, SessionLifecycleService.class).setAction(String.valueOf(Process.myPid()))
                .setPackage(getPackageName());
        if (sessions == null) {
            sessions = Robolectric.buildService(SessionLifecycleService.class, session).create().get();
        }
        bind(session, sessions);
        boolean initialised = App.getContext() != null;
        super.onCreate();
        if (initialised) {
            // App.init ran for an earlier test's Application: this one's activities must still tell App which is in front
            registerActivityLifecycleCallbacks(new AppActivityLifeCycleCallbacks(foreground -> { }));
        }
        // the audio player's MediaBrowser; its service reads the app's state, so after App.init
        if (audio == null) {
            audio = Robolectric.buildService(AudioPlayerService.class).create().get();
        }
        for (String action : new String[] {MediaSessionService.SERVICE_INTERFACE, MediaLibraryService.SERVICE_INTERFACE}) {
            bind(new Intent(action).setComponent(new ComponentName(this, AudioPlayerService.class)), audio);
        }
    }

    private void bind(Intent intent, Service service) {
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(this, service.getClass()), service.onBind(intent));
    }
}
