// Stands in for ONE store's in-app billing purchase client, with its listener interfaces: only what
// the ONE store provider calls. It connects and reports billing supported; it knows no products and no purchases; a purchase
// flow starts the payment activity for result, and the data that comes back reports a purchase only when it carries one (the
// purchase's JSON as the extra "purchaseData"); a consume succeeds. Answers come later, on the main looper, but for handlePurchaseData,
// which answers at once.
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseClient {
    public interface ServiceConnectionListener {
        void onConnected();
        void onDisconnected();
        void onErrorNeedUpdateException();
    }

    public interface BillingSupportedListener {
        void onSuccess();
        void onError(IapResult result);
        void onErrorRemoteException();
        void onErrorSecurityException();
        void onErrorNeedUpdateException();
    }

    public interface QueryProductsListener {
        void onSuccess(List<ProductDetail> products);
        void onError(IapResult result);
        void onErrorRemoteException();
        void onErrorSecurityException();
        void onErrorNeedUpdateException();
    }

    public interface QueryPurchaseListener {
        void onSuccess(List<PurchaseData> purchases, String continuationKey);
        void onError(IapResult result);
        void onErrorRemoteException();
        void onErrorSecurityException();
        void onErrorNeedUpdateException();
    }

    public interface PurchaseFlowListener {
        void onSuccess(PurchaseData purchase);
        void onError(IapResult result);
        void onErrorRemoteException();
        void onErrorSecurityException();
        void onErrorNeedUpdateException();
    }

    public interface ConsumeListener {
        void onSuccess(PurchaseData purchase);
        void onError(IapResult result);
        void onErrorRemoteException();
        void onErrorSecurityException();
        void onErrorNeedUpdateException();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PurchaseFlowListener purchaseListener;

    public PurchaseClient(Context context, String publicKey) {
    }

    public void connect(final ServiceConnectionListener listener) {
        handler.post(new Runnable() {
            public void run() {
                listener.onConnected();
            }
        });
    }

    public void terminate() {
        handler.removeCallbacksAndMessages(null);
    }

    /** The stand-in has no billing service to install or update. */
    public static void launchUpdateOrInstallFlow(Activity activity) {
    }

    public void isBillingSupportedAsync(int apiVersion, final BillingSupportedListener listener) {
        handler.post(new Runnable() {
            public void run() {
                listener.onSuccess();
            }
        });
    }

    public void queryProductsAsync(int apiVersion, ArrayList<String> productIds, String productType, final QueryProductsListener listener) {
        handler.post(new Runnable() {
            public void run() {
                listener.onSuccess(Collections.<ProductDetail>emptyList());
            }
        });
    }

    /** The purchases owned, of one type. */
    public void queryPurchasesAsync(int apiVersion, String productType, final QueryPurchaseListener listener) {
        handler.post(new Runnable() {
            public void run() {
                listener.onSuccess(Collections.<PurchaseData>emptyList(), "");
            }
        });
    }

    /** Starts the payment activity, for result with the request code. */
    public void launchPurchaseFlowAsync(int apiVersion, final Activity activity, final int requestCode, final String productId, String productName,
            String productType, String developerPayload, String gameUserId, boolean promotionApplicable, PurchaseFlowListener listener) {
        purchaseListener = listener;
        handler.post(new Runnable() {
            public void run() {
                activity.startActivityForResult(new Intent("com.onestore.iap.api.PAYMENT").putExtra("productId", productId), requestCode);
            }
        });
    }

    /** Hands the payment activity's result data to the purchase flow's listener; false when no flow waits for it. */
    public boolean handlePurchaseData(Intent data) {
        PurchaseFlowListener listener = purchaseListener;
        purchaseListener = null;
        if (listener == null) return false;
        String json = data == null ? null : data.getStringExtra("purchaseData");
        JSONObject purchase = null;
        try {
            if (json != null) purchase = new JSONObject(json);
        } catch (JSONException ex) {
        }
        if (purchase == null) {
            listener.onError(IapResult.RESULT_USER_CANCELED);
        } else {
            listener.onSuccess(PurchaseData.builder().orderId(purchase.optString("orderId")).productId(purchase.optString("productId"))
                    .purchaseId(purchase.optString("purchaseId")).purchaseData(json).build());
        }
        return true;
    }

    public void consumeAsync(int apiVersion, final PurchaseData purchase, final ConsumeListener listener) {
        handler.post(new Runnable() {
            public void run() {
                listener.onSuccess(purchase);
            }
        });
    }
}
