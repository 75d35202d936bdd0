// Stand-in for the Amazon Appstore IAP SDK: the kinds of in-app product.
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE,
    ENTITLED,
    SUBSCRIPTION
}
