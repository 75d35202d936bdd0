// Stand-in for a consent platform module (Google UMP, OneTrust): no consent platform is available
// here. It has no consent form and no regional rules, so a consent request always finds consent
// not required; the answer is kept until reset(). Consent data is read where consent platforms
// leave it for other code: the app's default shared preferences (IAB TCF keys and the like).
package com.altero.pugpigbolt.modules;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.consent.ConsentProvider;
import com.altero.pugpigbolt.util.IRunnableWith;

abstract class StandInConsentProvider implements ConsentProvider {
    private static final String StatusKey = "com.altero.pugpigbolt.modules.StandInConsentProvider.status";

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext());
    }

    @Override
    public Status getConsentStatus() {
        return Status.valueOf(preferences().getString(StatusKey, Status.unknown.name()));
    }

    @Override
    public void requestConsentInfoUpdate(Activity activity, IRunnableWith<Boolean> onComplete) {
        preferences().edit().putString(StatusKey, Status.not_required.name()).apply();
        activity.runOnUiThread(() -> onComplete.run(true));
    }

    @Override
    public void reset() {
        preferences().edit().remove(StatusKey).apply();
    }

    @Override
    public String getConsentData(String vendorKeyPath) {
        Object value = vendorKeyPath == null ? null : preferences().getAll().get(vendorKeyPath);
        return value == null ? "" : String.valueOf(value);
    }
}
