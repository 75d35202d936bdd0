// Stand-in for the Amazon Appstore IAP SDK: the answer to PurchasingService.getProductData().
package com.amazon.device.iap.model;

import java.util.HashMap;
import java.util.Map;

public final class ProductDataResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final Map<String, Product> productData = new HashMap<>();

    public ProductDataResponse(RequestId requestId, RequestStatus requestStatus) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    /**
     * The products found, by SKU.
     */
    public Map<String, Product> getProductData() {
        // This map is always empty in this stub, where the real SDK fills it on a successful
        // request.
        return productData;
    }
}
