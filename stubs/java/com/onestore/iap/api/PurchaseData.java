// Stands in for ONE store's in-app billing purchase data, with its builder: only what the ONE store
// provider calls. The builder takes the fields of a purchase's JSON and that JSON itself, which getPurchaseData() gives back as the receipt.
package com.onestore.iap.api;

public final class PurchaseData {
    private final String orderId;
    private final String productId;
    private final String json;

    private PurchaseData(Builder builder) {
        orderId = builder.orderId;
        productId = builder.productId;
        json = builder.json;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    /** The purchase's original JSON, its receipt. */
    public String getPurchaseData() {
        return json;
    }

    public static final class Builder {
        private String orderId;
        private String packageName;
        private String productId;
        private long purchaseTime;
        private int purchaseState;
        private int recurringState;
        private String purchaseId;
        private String developerPayload;
        private String signature;
        private String json;

        private Builder() {}

        public Builder orderId(String value) { orderId = value; return this; }

        public Builder packageName(String value) { packageName = value; return this; }

        public Builder productId(String value) { productId = value; return this; }

        /** In ms. */
        public Builder purchaseTime(long value) { purchaseTime = value; return this; }

        public Builder purchaseState(int value) { purchaseState = value; return this; }

        public Builder recurringState(int value) { recurringState = value; return this; }

        public Builder developerPayload(String value) { developerPayload = value; return this; }

        public Builder purchaseId(String value) { purchaseId = value; return this; }

        public Builder signature(String value) { signature = value; return this; }

        /** The purchase's original JSON. */
        public Builder purchaseData(String value) { json = value; return this; }

        public PurchaseData build() { return new PurchaseData(this); }
    }
}
