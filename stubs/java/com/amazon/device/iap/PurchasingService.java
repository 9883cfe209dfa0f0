// Stands in for the Amazon In-App Purchasing SDK's PurchasingService: only what the Amazon store provider calls.
// It sells nothing: every SKU asked is unavailable, a purchase fails, an update lists no receipts. Each answer
// reaches the registered listener later, on the main looper.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class PurchasingService {
    /** A stand-in is no live store: its receipts are sandbox receipts. */
    public static final boolean IS_SANDBOX_MODE = true;
    private static final String TAG = "PurchasingService";
    private static PurchasingListener listener;

    private PurchasingService() {}

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getProductData(Set<String> skus) {
        final Set<String> unavailable = new HashSet<String>(skus);
        Log.i(TAG, "getProductData " + unavailable);
        final RequestId requestId = new RequestId();
        post(new Runnable() {
            public void run() {
                listener.onProductDataResponse(new ProductDataResponse(Collections.<String, Product>emptyMap(), unavailable));
            }
        });
        return requestId;
    }

    public static RequestId purchase(String sku) {
        Log.i(TAG, "purchase " + sku);
        final RequestId requestId = new RequestId();
        post(new Runnable() {
            public void run() {
                listener.onPurchaseResponse(new PurchaseResponse(requestId, null, null, PurchaseResponse.RequestStatus.FAILED));
            }
        });
        return requestId;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        Log.i(TAG, "getPurchaseUpdates " + reset);
        final RequestId requestId = new RequestId();
        post(new Runnable() {
            public void run() {
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, null,
                        Collections.<Receipt>emptyList(), PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, false));
            }
        });
        return requestId;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        Log.i(TAG, "notifyFulfillment " + receiptId + " " + result);
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
