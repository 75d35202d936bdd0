// Stand-in for the Amazon Appstore IAP SDK: the answer to PurchasingService.getPurchaseUpdates().
package com.amazon.device.iap.model;

import java.util.ArrayList;
import java.util.List;

public final class PurchaseUpdatesResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final List<Receipt> receipts = new ArrayList<>();

    public PurchaseUpdatesResponse(RequestId requestId, RequestStatus requestStatus) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }

    /**
     * True when more receipts wait for another getPurchaseUpdates(false).
     */
    public boolean hasMore() {
        // This stub always returns false and its receipt list is always empty, where the real SDK
        // reports whether more receipts remain.
        return false;
    }
}
