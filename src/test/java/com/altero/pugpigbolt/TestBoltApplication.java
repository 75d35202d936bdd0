/*
 * Stands in for the app's Application under Robolectric and connects the bound services the app
 * uses. Each service is built once per process and kept in a static field. For every Application
 * Robolectric creates, the binder from the service's onBind is registered with the shadow, so the
 * app's bindService with a matching intent reaches it. The session service is connected before
 * super.onCreate and the audio service after it. activateBundle lets a test make the packaged
 * bundle, with config overrides, appear as the active downloaded bundle before the app starts.
 */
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

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.stream.Stream;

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
        // The service is created only for the first Application; later tests reuse it, so its
        // create runs once per process.
        if (sessions == null) {
            sessions = Robolectric.buildService(SessionLifecycleService.class, session).create().get();
        }
        // The binding must be registered before super.onCreate, because the binding made during it
        // looks the service up then.
        bind(session, sessions);
        // This is read before super.onCreate, after which the context would always be set. True
        // means App.init already ran for an earlier test's Application.
        boolean initialised = App.getContext() != null;
        super.onCreate();
        if (initialised) {
            // App.init ran for an earlier test's Application: this one's activities must still tell App which is in front
            registerActivityLifecycleCallbacks(new AppActivityLifeCycleCallbacks(foreground -> { }));
        }
        // the audio player's MediaBrowser; its service reads the app's state, so after App.init
        if (audio == null) {
            // The service is built without an intent, and only once, for the same reason as the
            // sessions service.
            audio = Robolectric.buildService(AudioPlayerService.class).create().get();
        }
        // The service is registered under both interface actions with an explicit component.
        // onBind is called with each intent, so each action gets the binder the service returns
        // for it.
        for (String action : new String[] {MediaSessionService.SERVICE_INTERFACE, MediaLibraryService.SERVICE_INTERFACE}) {
            bind(new Intent(action).setComponent(new ComponentName(this, AudioPlayerService.class)), audio);
        }
    }

    /**
     * The host's part before a start with a downloaded bundle update: the packaged bundle, with the
     * keys of configChanges put into its config.json, becomes the app's active configuration.
     */
    protected void activateBundle(String configChanges) {
        // The version code names the bundle's folder and is also the version recorded as active at
        // the end.
        int version = getResources().getInteger(R.integer.app_version_code);
        // The source is relative to the working directory, like the paths StartApp uses.
        Path from = Paths.get("../src/main/assets/bundle");
        Path to = new File(getFilesDir(), "bundles/" + version + "/bundle").toPath();
        // Files.walk lists a folder before its contents, so each target folder exists before its
        // files are copied. The try block closes the stream.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // The root itself relativizes to an empty path, so its target is `to`, which
                // createDirectories makes along with its parent folders.
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    // No replace option is given, so a second call in the same files directory
                    // fails with FileAlreadyExistsException, surfaced as IllegalStateException.
                    Files.copy(file, target);
                }
            }
            Path config = to.resolve("config.json");
            JSONObject json = new JSONObject(new String(Files.readAllBytes(config), StandardCharsets.UTF_8));
            JSONObject changes = new JSONObject(configChanges);
            for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Top-level keys are replaced whole, not merged: a change {"a":{"b":1}} drops
                // every other field under "a".
                json.put(key, changes.get(key));
            }
            Files.write(config, json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // commit writes synchronously, unlike apply, so the active version is on disk before the
        // app reads it.
        getSharedPreferences("BoltUserDefaults", MODE_PRIVATE).edit()
                .putInt("com.altero.pugpigbolt.activeConfigurationVersion", version).commit();
    }

    private void bind(Intent intent, Service service) {
        // onBind is called here, once per bind call, and its binder is what a later bindService
        // with this intent receives.
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(this, service.getClass()), service.onBind(intent));
    }
}
