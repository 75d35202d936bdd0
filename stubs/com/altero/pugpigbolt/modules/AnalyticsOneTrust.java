// Stand-in for the OneTrust consent module: see StandInConsentProvider.
package com.altero.pugpigbolt.modules;

import com.altero.pugpigbolt.domain.BoltConfig;

public class AnalyticsOneTrust extends StandInConsentProvider {
    public AnalyticsOneTrust(BoltConfig.OneTrustConfig config) {
    }
}
