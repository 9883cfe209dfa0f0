// Stands in for ONE store's in-app billing result codes, under their shrunk name `d`: only the codes the ONE store provider names.
package com.b.b.a;

public enum d {
    RESULT_USER_CANCELED,
    RESULT_SERVICE_UNAVAILABLE,
    RESULT_BILLING_UNAVAILABLE,
    RESULT_ITEM_UNAVAILABLE,
    RESULT_ITEM_NOT_OWNED
}
