// Stands in for the Amazon In-App Purchasing SDK's ProductDataResponse: the listings found and the SKUs not sold.
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

public final class ProductDataResponse {
    private final Map<String, Product> productData;
    private final Set<String> unavailableSkus;

    public ProductDataResponse(Map<String, Product> productData, Set<String> unavailableSkus) {
        this.productData = productData;
        this.unavailableSkus = unavailableSkus;
    }

    public Map<String, Product> getProductData() {
        return productData;
    }

    public Set<String> getUnavailableSkus() {
        return unavailableSkus;
    }
}
