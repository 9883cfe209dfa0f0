/*
 * Turns activity lifecycle, report and purchase callbacks into calls on a tracker that
 * onInitialize obtains and configures, and that onResume and onReport then use. onShutdown clears
 * the tracker, after which onPurchase returns early. Report events are sent only when their name
 * is mapped, and purchases are sent with a price converted from cents. Every event is built by
 * CreateTUNEEvent.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.os.Bundle;

import com.b.b_2;
import com.b.f;
import com.b.g;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class HasOffersBloatware implements IActivityListener {
    final boolean m_isDebugMode;
    private b_2 m_tracker;
    final String m_apiKey;
    final String m_uniqueDeviceID;
    final String m_packageNameOverride;
    /**
     * Maps incoming report names to the names that are sent; onReport drops any name that is not
     * in the map.
     */
    final Map<String, String> m_reportEventNames;

    HasOffersBloatware(final String apiKey,
                       final boolean isDebugMode,
                       final String uniqueDeviceID,
                       final String packageNameOverride,
                       final Map<String, String> reportEventNames) {
        m_apiKey = apiKey;
        m_isDebugMode = isDebugMode;
        m_uniqueDeviceID = uniqueDeviceID;
        m_packageNameOverride = packageNameOverride;
        m_reportEventNames = reportEventNames;
    }

    /**
     * Both onReport and onPurchase build their events here, so each event gets m_uniqueDeviceID
     * passed to b.
     */
    protected f CreateTUNEEvent(final String name) {
        final f f = new f(name)
            .b(m_uniqueDeviceID);
        return f;
    }

    @Override
    public void onInitialize(final Activity application) {
        b_2.a(application, "YOUR_ADVERTISER_ID", m_apiKey);
        // Fetched only after the static setup call above has been given the activity and m_apiKey.
        m_tracker = b_2.a();
        m_tracker.a(m_isDebugMode);
        m_tracker.a(application);
        // A null or empty override leaves d uncalled.
        if (m_packageNameOverride != null && !m_packageNameOverride.isEmpty()) {
            m_tracker.d(m_packageNameOverride);
        }
    }

    @Override
    public void onResume() {
        m_tracker.c();
    }

    @Override
    public void onShutdown() {
        // Once this is null, onPurchase returns without sending anything.
        m_tracker = null;
    }

    @Override
    public void onSuspend() {
    }

    @Override
    public void onShowOffer(final String offerId) {
    }

    @Override
    public void onReport(final long timeUTC, final String eventName, final String payload, final String[] uniqueKeyFields) {
        // Only the name is used; timeUTC, payload and uniqueKeyFields are not forwarded.
        final String hasOffersEvent = m_reportEventNames.get(eventName);
        if (hasOffersEvent != null) {
            m_tracker.a(CreateTUNEEvent(hasOffersEvent));
        }
    }

    @Override
    public void onPurchase(Object token, final String formattedPrice, final int unformattedPrice, final String currency) {
        if (m_tracker == null) {
            return;
        }
        // A null formattedPrice skips the purchase, because it is passed to the item constructor
        // below.
        if (formattedPrice == null) {
            return;
        }
        // price is given in cents
        final double conversion = unformattedPrice * .01;
        // For example, 499 gives 4.99, which is used for both the event and its single item.
        f event = CreateTUNEEvent("purchase")
            .a(conversion)
            .a(currency);
        // Only a Bundle token adds the two strings read from its keys; other tokens are ignored.
        if (token != null && token instanceof Bundle) {
            final Bundle bundle = (Bundle)token;
            event = event.a(bundle.getString("INAPP_PURCHASE_DATA"),
                            bundle.getString("INAPP_DATA_SIGNATURE"));
        }
        // The list always holds exactly one entry, with 1 passed to a.
        final List<g> purchaseItems = new ArrayList<g>();
        purchaseItems.add(new g(formattedPrice)
            .a(conversion)
            .a(1));
        event = event.a(purchaseItems);
        m_tracker.a(event);
    }
}
