// Stands in for ONE store's in-app billing purchase data, under the shrunk name `g`, with its builder: only what the ONE store
// provider calls. The builder takes the fields of a purchase's JSON and that JSON itself, which e() gives back as the receipt.
package com.b.b.a;

public final class g {
    private final String orderId;
    private final String productId;
    private final String json;

    private g(Builder builder) {
        orderId = builder.orderId;
        productId = builder.productId;
        json = builder.json;
    }

    /** A new builder. */
    public static Builder a() {
        return new Builder();
    }

    /** The order id. */
    public String b() {
        return orderId;
    }

    /** The product id. */
    public String c() {
        return productId;
    }

    /** The purchase's original JSON, its receipt. */
    public String e() {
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

        /** Sets the order id. */
        public Builder a(String value) { orderId = value; return this; }

        /** Sets the package name. */
        public Builder b(String value) { packageName = value; return this; }

        /** Sets the product id. */
        public Builder c(String value) { productId = value; return this; }

        /** Sets the purchase time, in ms. */
        public Builder a(long value) { purchaseTime = value; return this; }

        /** Sets the purchase state. */
        public Builder a(int value) { purchaseState = value; return this; }

        /** Sets the recurring state. */
        public Builder b(int value) { recurringState = value; return this; }

        /** Sets the developer payload. */
        public Builder d(String value) { developerPayload = value; return this; }

        /** Sets the purchase id. */
        public Builder e(String value) { purchaseId = value; return this; }

        /** Sets the signature. */
        public Builder f(String value) { signature = value; return this; }

        /** Sets the purchase's original JSON. */
        public Builder g(String value) { json = value; return this; }

        /** Builds the purchase data. */
        public g a() { return new g(this); }
    }
}
