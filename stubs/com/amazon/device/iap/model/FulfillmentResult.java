// Stand-in for the Amazon Appstore IAP SDK: what the app did with a purchase.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
