// Stands in for ONE store's in-app billing product details: only the getters the ONE store provider calls.
package com.onestore.iap.api;

public final class ProductDetail {
    private final String productId;
    private final String price;
    private final String title;

    public ProductDetail(String productId, String price, String title) {
        this.productId = productId;
        this.price = price;
        this.title = title;
    }

    public String getProductId() {
        return productId;
    }

    /** The price, formatted for display. */
    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }
}
