/*
 * Abstract Analytics base whose constructor records only the isAggregate flag; concrete subclasses
 * supply every Analytics method.
 */
package com.altero.pugpigbolt.net.analytics;

import com.altero.pugpigbolt.domain.BoltConfig;

public abstract class AnalyticsProvider implements Analytics {

    //region Members
    public final boolean isAggregate;
    //endregion

    public AnalyticsProvider(BoltConfig.ThirdPartyAnalyticsConfig config, boolean isAggregate) {
        this.isAggregate = isAggregate;
    }
}
