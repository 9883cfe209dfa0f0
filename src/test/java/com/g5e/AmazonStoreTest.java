/*
 * Tests the Amazon purchase path of KDNativeStore against a PurchasingService whose calls are
 * logged under the tag PurchasingService. Without PaidAccount, product lookups end unavailable and
 * purchases cancel. PaidAccount, once registered as the listener, replaces each answer with a paid
 * one and forwards it to the store's own listener. Each test drives a request, runs the main
 * looper with idle, then checks the store's reported changes and the logged service calls.
 */
package com.g5e;

import static org.junit.Assert.*;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.*;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AmazonStoreTest extends StoreBase {
    KDNativeStore store;

    /** The test's own store account: it sells "gem" and turns the stand-in's answers paid, with two pages of updates. */
    static class PaidAccount implements PurchasingListener {
        /**
         * The store's listener, read before PaidAccount is registered in its place, so that
         * answers still reach the store.
         */
        final PurchasingListener provider;
        final UserData user = new UserData("u1");
        /**
         * Counts update requests; page 1 is answered with more pages to come, and later ones with
         * none.
         */
        int page;

        PaidAccount(KDNativeStore store) {
            provider = (PurchasingListener) store.m_Provider;
        }

        public void onProductDataResponse(ProductDataResponse r) {
            provider.onProductDataResponse(new ProductDataResponse(
                    Map.of("gem", new Product("gem", "Gem", "A gem", "$1", null, null)), Set.of()));
        }

        public void onPurchaseResponse(PurchaseResponse r) {
            provider.onPurchaseResponse(new PurchaseResponse(r.getRequestId(), user, new Receipt("gem", "r1", false),
                    PurchaseResponse.RequestStatus.SUCCESSFUL));
        }

        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse r) {
            // Page 1 holds gem plus an old receipt flagged true, which restorePagesAndFullUnlock
            // shows yields no change; every later page holds sword only.
            List<Receipt> receipts = ++page == 1 ? List.of(new Receipt("gem", "r1", false), new Receipt("old", "r0", true))
                    : List.of(new Receipt("sword", "r2", false));
            provider.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(r.getRequestId(), user, receipts,
                    PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, page == 1));
        }

        public void onUserDataResponse(UserDataResponse r) {}
    }

    @Before
    public void openAmazon() throws Exception {
        store = open(".amzn");
    }

    /**
     * The messages the PurchasingService logged, in call order.
     */
    static List<String> log() {
        return ShadowLog.getLogsForTag("PurchasingService").stream().map(l -> l.msg).toList();
    }

    @Test
    public void productPendingOnceThenUnavailable() {
        // The first lookup starts a product request and returns 5 while it is pending. A repeat
        // before the answer also returns 5 without asking again, as the single log entry shows.
        // After the answer, the product gives 24.
        assertEquals(5, error(() -> store.GetProduct("gem")));
        assertEquals(5, error(() -> store.GetProduct("gem")));
        idle();
        assertEquals(24, error(() -> store.GetProduct("gem")));
        assertEquals(List.of("getProductData [gem]"), log());
    }

    @Test
    public void unpaidPurchaseCanceledAndNotFulfilled() {
        // Answered unpaid, the purchase ends as one change carrying 3 and the localized
        // purchase_canceled text, and finishing it logs no fulfilment.
        KDNativeStore.Request request = store.BeginPurchase(product("gem"));
        idle();
        assertEquals(1, changes().size());
        assertChange(0, request, 3, "gem", null, KDUtils.getLocalized("purchase_canceled"));
        store.FinishPurchase(request, true);
        assertEquals(List.of("purchase gem"), log());
    }

    @Test
    public void paidPurchaseGivesReceiptAndFinishNotifiesFulfilment() throws Exception {
        // From here on, answers pass through PaidAccount, which forwards paid results to the
        // store.
        PurchasingService.registerListener(activity, new PaidAccount(store));
        // The product data must arrive first so that GetProduct can hand BeginPurchase a real
        // product.
        assertEquals(5, error(() -> store.GetProduct("gem")));
        idle();
        KDNativeStore.Request request = store.BeginPurchase(store.GetProduct("gem"));
        idle();
        // The receipt JSON the store builds from user u1 and receipt r1, with sandbox true.
        String receipt = "{\"iapVersion\":\"2.0\",\"sandbox\":true,\"userId\":\"u1\",\"productId\":\"gem\",\"receiptId\":\"r1\"}";
        assertChange(0, request, 0, "gem", receipt, receipt);
        assertEquals("r1", request.GetOrderID());
        store.FinishPurchase(request, true);
        // Finishing with true sends notifyFulfillment FULFILLED for receipt id r1.
        assertEquals(List.of("getProductData [gem]", "purchase gem", "notifyFulfillment r1 FULFILLED"), log());
    }

    @Test
    public void restorePagesAndFullUnlock() throws Exception {
        usePackage("com.g5e.app.amzn.full");
        store = open(null);
        PurchasingService.registerListener(activity, new PaidAccount(store));
        KDNativeStore.Request request = store.RestorePurchases();
        idle();
        String unlock = "com.g5e.app.amzn.full.unlock:2";
        // Page 1 gives gem, then the unlock for the .full package, then a null entry with -1. Page
        // 2 gives sword, the unlock again, then a null entry with 2 that carries the request.
        assertEquals(List.of("gem:2", unlock, "null:-1", "sword:2", unlock, "null:2"),
                changes().stream().map(c -> c.arg(2) + ":" + c.arg(1)).toList());
        assertSame(request, changes().get(5).arg(0));
        // The first updates call passes true and the follow-up for the next page passes false.
        assertEquals(List.of("getPurchaseUpdates true", "getPurchaseUpdates false"), log());
    }
}
