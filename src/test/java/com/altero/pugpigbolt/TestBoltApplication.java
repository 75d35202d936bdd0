package com.altero.pugpigbolt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;

import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSessionService;

import com.altero.pugpigaudio.service.AudioPlayerService;
import com.google.firebase.sessions.SessionLifecycleService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part around the app under Robolectric (which takes "Test" + the manifest's Application
 * class in its place): services the app binds to are created and handed on as the device would,
 * since Robolectric connects a bound service to nothing.
 */
public class TestBoltApplication extends BoltApplication {
    private ServiceController<AudioPlayerService> audio;

    @Override
    public void onCreate() {
        // Firebase sessions, started in App.init, bind their lifecycle service in the background
        bind(new Intent(this, SessionLifecycleService.class).setAction(String.valueOf(Process.myPid()))
                .setPackage(getPackageName()), SessionLifecycleService.class);
        super.onCreate();
        // the audio player's MediaBrowser; its service reads the app's state, so after App.init
        audio = Robolectric.buildService(AudioPlayerService.class).create();
        for (String action : new String[] {MediaSessionService.SERVICE_INTERFACE, MediaLibraryService.SERVICE_INTERFACE}) {
            bind(new Intent(action).setComponent(new ComponentName(this, AudioPlayerService.class)), audio.get());
        }
    }

    /** Robolectric ends each test's Application here: its media session goes with it, as with the process on a device. */
    @Override
    public void onTerminate() {
        audio.destroy();
        super.onTerminate();
    }

    private void bind(Intent intent, Class<? extends Service> type) {
        bind(intent, Robolectric.buildService(type, intent).create().get());
    }

    private void bind(Intent intent, Service service) {
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(this, service.getClass()), service.onBind(intent));
    }
}
