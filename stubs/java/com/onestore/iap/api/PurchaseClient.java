// Stands in for ONE store's in-app billing purchase client, under the shrunk name `f`, with its listener interfaces: only what
// the ONE store provider calls. It connects and reports billing supported; it knows no products and no purchases; a purchase
// flow starts the payment activity for result, and the data that comes back reports a purchase only when it carries one (the
// purchase's JSON as the extra "purchaseData"); a consume succeeds. Answers come later, on the main looper, but for a(Intent),
// which answers at once.
package com.b.b.a;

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

public final class f {
    /** Connection: a() connected, b() disconnected, c() the billing service needs an update or install. */
    public interface j {
        void a();
        void b();
        void c();
    }

    /** Billing support: a() supported, a(d) error, b() remote error, c() security error, d() needs an update or install. */
    public interface a_2 {
        void a();
        void a(d result);
        void b();
        void c();
        void d();
    }

    /** Product query: a(list) the products found, a(d) error, b() remote error, c() security error, d() needs an update or install. */
    public interface g {
        void a(List<e> products);
        void a(d result);
        void b();
        void c();
        void d();
    }

    /** Purchase query: a(list, continuation key) the purchases owned, a(d) error, b() remote, c() security, d() needs an update or install. */
    public interface h {
        void a(List<com.b.b.a.g> purchases, String continuationKey);
        void a(d result);
        void b();
        void c();
        void d();
    }

    /** Purchase flow: a(purchase) purchased, a(d) error, b() remote error, c() security error, d() needs an update or install. */
    public interface f_2 {
        void a(com.b.b.a.g purchase);
        void a(d result);
        void b();
        void c();
        void d();
    }

    /** Consume: a(purchase) consumed, a(d) error, b() remote error, c() security error, d() needs an update or install. */
    public interface b_2 {
        void a(com.b.b.a.g purchase);
        void a(d result);
        void b();
        void c();
        void d();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private f_2 purchaseListener;

    public f(Context context, String publicKey) {
    }

    /** Connects to the billing service. */
    public void a(final j listener) {
        handler.post(new Runnable() {
            public void run() {
                listener.a();
            }
        });
    }

    /** Ends the connection. */
    public void a() {
        handler.removeCallbacksAndMessages(null);
    }

    /** Opens the install or update of the billing service; the stand-in has none to offer. */
    public static void a(Activity activity) {
    }

    /** Asks whether billing is supported. */
    public void a(int apiVersion, final a_2 listener) {
        handler.post(new Runnable() {
            public void run() {
                listener.a();
            }
        });
    }

    /** Queries products by id and type. */
    public void a(int apiVersion, ArrayList<String> productIds, String productType, final g listener) {
        handler.post(new Runnable() {
            public void run() {
                listener.a(Collections.<e>emptyList());
            }
        });
    }

    /** Queries the purchases owned, of one type. */
    public void a(int apiVersion, String productType, final h listener) {
        handler.post(new Runnable() {
            public void run() {
                listener.a(Collections.<com.b.b.a.g>emptyList(), "");
            }
        });
    }

    /** Starts the purchase flow: the payment activity, for result with the request code. */
    public void a(int apiVersion, final Activity activity, final int requestCode, final String productId, String productName,
            String productType, String developerPayload, String gameUserId, boolean promotionApplicable, f_2 listener) {
        purchaseListener = listener;
        handler.post(new Runnable() {
            public void run() {
                activity.startActivityForResult(new Intent("com.b.b.a.PAYMENT").putExtra("productId", productId), requestCode);
            }
        });
    }

    /** Hands the payment activity's result data to the purchase flow's listener; false when no flow waits for it. */
    public boolean a(Intent data) {
        f_2 listener = purchaseListener;
        purchaseListener = null;
        if (listener == null) return false;
        String json = data == null ? null : data.getStringExtra("purchaseData");
        JSONObject purchase = null;
        try {
            if (json != null) purchase = new JSONObject(json);
        } catch (JSONException ex) {
        }
        if (purchase == null) {
            listener.a(d.RESULT_USER_CANCELED);
        } else {
            listener.a(com.b.b.a.g.a().a(purchase.optString("orderId")).c(purchase.optString("productId"))
                    .e(purchase.optString("purchaseId")).g(json).a());
        }
        return true;
    }

    /** Consumes a purchase. */
    public void a(int apiVersion, final com.b.b.a.g purchase, final b_2 listener) {
        handler.post(new Runnable() {
            public void run() {
                listener.a(purchase);
            }
        });
    }
}
