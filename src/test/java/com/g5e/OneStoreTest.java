/*
 * Tests the OneStore variant of KDNativeStore, opened through StoreBase with sub-package
 * ".onestore". Purchases go out as activity-for-result starts and come back through the context's
 * onActivityResult, and outcomes are read as store changes from the engine log. Several results
 * arrive only after the main looper runs queued tasks, which each test steps explicitly.
 */
package com.g5e;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class OneStoreTest extends StoreBase {
    KDNativeStore store;
    KDNativeStore.Request purchase;

    @Before
    public void openOneStore() throws Exception {
        store = open(".onestore");
    }

    int startPurchase() {
        // Begins a purchase, lets it post its launch, and returns the request code used, which the
        // result must echo.
        purchase = store.BeginPurchase(product("gem"));
        idle();
        return shadowOf(activity).getNextStartedActivityForResult().requestCode;
    }

    @Test
    public void productAskedBeforeAndAfterBillingSupport() {
        // The lookup error stays 5 through one idle and becomes 24 only after a second idle.
        assertEquals(5, error(() -> store.GetProduct("gem")));
        idle();
        assertEquals(5, error(() -> store.GetProduct("gem")));
        idle();
        assertEquals(24, error(() -> store.GetProduct("gem")));
    }

    @Test
    public void purchaseCanceledThroughActivityResult() {
        int code = startPurchase();
        // A result with a foreign request code is ignored. The matching result reports state 3
        // with the localized cancel text.
        context.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertTrue(changes().isEmpty());
        context.onActivityResult(code, Activity.RESULT_CANCELED, null);
        assertChange(0, purchase, 3, "gem", null, KDUtils.getLocalized("purchase_canceled"));
    }

    @Test
    public void restoreInTwoPasses() {
        // The first restore resolves once the looper idles. A later restore needs two main-looper
        // tasks before its change appears.
        KDNativeStore.Request parked = store.RestorePurchases();
        idle();
        assertChange(0, parked, 2, null, null, null);
        Engine.clear();
        KDNativeStore.Request request = store.RestorePurchases();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.runOneTask();
        assertTrue(changes().isEmpty());
        looper.runOneTask();
        assertChange(0, request, 2, null, null, null);
    }

    @Test
    public void finishedReceiptKeptUntilConsumed() throws Exception {
        idle();
        int code = startPurchase();
        String receipt = "{\"orderId\":\"o1\",\"productId\":\"gem\",\"purchaseId\":\"p1\"}";
        // The receipt comes back in the purchaseData extra, and the order id is taken from its
        // orderId field.
        context.onActivityResult(code, Activity.RESULT_OK, new Intent().putExtra("purchaseData", receipt));
        assertChange(0, purchase, 0, "gem", receipt, null);
        assertEquals("o1", purchase.GetOrderID());
        SharedPreferences unfinished = activity.getSharedPreferences("com.g5e.onestore.KDStore.unfinished", 0);
        // After finishing with true, the receipt stays in the unfinished preferences through Close
        // and idle. A reopened store drops it only once its own queued work runs.
        store.FinishPurchase(purchase, true);
        store.Close();
        idle();
        assertTrue(unfinished.contains(receipt));
        open(".onestore");
        assertTrue(unfinished.contains(receipt));
        idle();
        assertFalse(unfinished.contains(receipt));
    }
}
