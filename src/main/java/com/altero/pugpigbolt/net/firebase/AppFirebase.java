/*
 * Starts Firebase for the app context and reports whether that worked. initialise() creates the
 * default FirebaseApp, logs the installation ID when it arrives, subscribes this device to two
 * fixed messaging topics and tags crash reports, while isFirebaseAvailable() checks whether any
 * FirebaseApp exists.
 */
package com.altero.pugpigbolt.net.firebase;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.altero.pugpigbolt.App;

public class AppFirebase {

    public static boolean isFirebaseAvailable() {
        // True when at least one FirebaseApp is registered for the app context, which is how
        // callers learn whether initialise() succeeded.
        return !FirebaseApp.getApps(App.getContext()).isEmpty();
    }

    /** init component. Add subscribes to default topics.
     * isFirebaseAvailable() can be called to determine if this init is successful
     */
    public static void initialise() {
        try{
            FirebaseApp.initializeApp(App.getContext());
            // The ID arrives later on the task's callback and is only logged, on success or
            // failure; nothing else waits on it.
            FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    if (task.isSuccessful()){
                        App.getLog().i("Firebase installation ID " + task.getResult());
                    }else {
                        App.getLog().i("Firebase ID fetch failed " + task.getException());
                    }
                }
            });
            FirebaseMessaging.getInstance().subscribeToTopic("contentpushes");
            FirebaseMessaging.getInstance().subscribeToTopic("Android");
            // Crashlytics is only touched when an app was actually registered.
            if (isFirebaseAvailable()){
                FirebaseCrashlytics.getInstance().setCustomKey("BoltVersion", "4.4.2");
            }
        }catch (Exception e){
            // Any exception above is logged and swallowed, so the steps after the failing one are
            // skipped but the caller never sees an error.
            App.getLog().w("FCM init error: %s", e.getLocalizedMessage());
        }
    }

}
