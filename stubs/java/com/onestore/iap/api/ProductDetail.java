// Stands in for ONE store's in-app billing product details, under the shrunk name `e`: only the getters the ONE store provider calls.
package com.b.b.a;

public final class e {
    private final String productId;
    private final String price;
    private final String title;

    public e(String productId, String price, String title) {
        this.productId = productId;
        this.price = price;
        this.title = title;
    }

    /** The product id. */
    public String b() {
        return productId;
    }

    /** The price, formatted for display. */
    public String c() {
        return price;
    }

    /** The title. */
    public String d() {
        return title;
    }
}
