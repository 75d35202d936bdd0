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
    // The player service of the test before, ended as the device ends it with the app's process:
    // its media session would otherwise keep the one session id and refuse the next.
    private static ServiceController<AudioPlayerService> audioService;

    @Override
    public void onCreate() {
        // Firebase sessions, started in App.init, bind their lifecycle service in the background
        bind(new Intent(this, SessionLifecycleService.class).setAction(String.valueOf(Process.myPid()))
                .setPackage(getPackageName()), SessionLifecycleService.class);
        super.onCreate();
        // the audio player's MediaBrowser; its service reads the app's state, so after App.init
        if (audioService != null) {
            audioService.destroy();
        }
        audioService = Robolectric.buildService(AudioPlayerService.class).create();
        Service audio = audioService.get();
        for (String action : new String[] {MediaSessionService.SERVICE_INTERFACE, MediaLibraryService.SERVICE_INTERFACE}) {
            bind(new Intent(action).setComponent(new ComponentName(this, AudioPlayerService.class)), audio);
        }
    }

    private void bind(Intent intent, Class<? extends Service> type) {
        bind(intent, Robolectric.buildService(type, intent).create().get());
    }

    private void bind(Intent intent, Service service) {
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(this, service.getClass()), service.onBind(intent));
    }
}
