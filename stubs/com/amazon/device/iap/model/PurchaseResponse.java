// Stand-in for the Amazon Appstore IAP SDK: the answer to PurchasingService.purchase().
package com.amazon.device.iap.model;

public final class PurchaseResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU,
        ALREADY_PURCHASED,
        NOT_SUPPORTED
    }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private Receipt receipt;

    public PurchaseResponse(RequestId requestId, RequestStatus requestStatus) {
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
     * The new purchase; null unless the request succeeded.
     */
    public Receipt getReceipt() {
        // Nothing in this stub ever sets the receipt, so this always returns null.
        return receipt;
    }
}
