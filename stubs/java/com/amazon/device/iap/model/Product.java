// Stands in for the Amazon In-App Purchasing SDK's Product: a SKU's store listing.
package com.amazon.device.iap.model;

/**
 * This stub has no product type; the Amazon SDK's Product reports one through getProductType.
 */
public final class Product {
    private final String sku;
    private final String title;
    private final String description;
    private final String price;
    private final String smallIconUrl;
    private final CoinsReward coinsReward;

    public Product(String sku, String title, String description, String price, String smallIconUrl, CoinsReward coinsReward) {
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.price = price;
        this.smallIconUrl = smallIconUrl;
        this.coinsReward = coinsReward;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getSmallIconUrl() {
        return smallIconUrl;
    }

    public CoinsReward getCoinsReward() {
        return coinsReward;
    }
}
