// Stand-in for the Amazon Appstore IAP SDK: the answer to PurchasingService.getUserData().
package com.amazon.device.iap.model;

/**
 * Unlike the Amazon SDK, this stub offers no getUserData.
 */
public final class UserDataResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final RequestId requestId;
    private final RequestStatus requestStatus;

    public UserDataResponse(RequestId requestId, RequestStatus requestStatus) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }
}
