// Stands in for ONE store's in-app billing result codes: only the codes the ONE store provider names.
package com.onestore.iap.api;

public enum IapResult {
    RESULT_USER_CANCELED,
    RESULT_SERVICE_UNAVAILABLE,
    RESULT_BILLING_UNAVAILABLE,
    RESULT_ITEM_UNAVAILABLE,
    RESULT_ITEM_NOT_OWNED
}
