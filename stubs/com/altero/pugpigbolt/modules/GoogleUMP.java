// Stand-in for the Google UMP consent module: see StandInConsentProvider.
package com.altero.pugpigbolt.modules;

import com.altero.pugpigbolt.domain.BoltConfig;

public class GoogleUMP extends StandInConsentProvider {
    public GoogleUMP(BoltConfig.EmptyConfig config) {
    }
}
