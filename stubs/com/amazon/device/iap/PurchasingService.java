// Stand-in for the Amazon Appstore IAP SDK (not served by any registry here): just the calls the
// app's AmazonAuthorisation makes. There is no Amazon Appstore on this device, so every request is
// answered, on the main thread, with NOT_SUPPORTED: nothing is ever available or purchased.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Set;

public final class PurchasingService {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        RequestId requestId = new RequestId();
        answer(() -> listener.onUserDataResponse(new UserDataResponse(requestId, UserDataResponse.RequestStatus.NOT_SUPPORTED)));
        return requestId;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId requestId = new RequestId();
        answer(() -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED)));
        return requestId;
    }

    /**
     * The SKUs are ignored here. This stub always answers NOT_SUPPORTED, where the real SDK asks
     * the Appstore about them.
     */
    public static RequestId getProductData(Set<String> skus) {
        RequestId requestId = new RequestId();
        answer(() -> listener.onProductDataResponse(new ProductDataResponse(requestId, ProductDataResponse.RequestStatus.NOT_SUPPORTED)));
        return requestId;
    }

    public static RequestId purchase(String sku) {
        RequestId requestId = new RequestId();
        answer(() -> listener.onPurchaseResponse(new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.NOT_SUPPORTED)));
        return requestId;
    }

    /**
     * This body is empty in this stub, where the real SDK reports the fulfillment result to the
     * Appstore.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
    }

    private static void answer(Runnable response) {
        if (listener != null) mainHandler.post(response);
    }
}
