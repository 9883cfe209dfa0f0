package engine;

import com.g5e.KDNativeStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in for KDNativeStore's native: see {@link Engine}. A request changes after the call, so
 * the record holds the request and, as they were at the call, its state, product id, receipt and error:
 * args (request, state, productId, receipt, error).
 */
@Implements(KDNativeStore.class)
public class ShadowKDNativeStore {
    @Implementation
    protected void OnRequestStateChanged(KDNativeStore.Request request) {
        Engine.record("OnRequestStateChanged", request, request.GetState(), request.GetProductID(),
                request.GetReceipt(), request.GetLocalizedError());
    }
}
