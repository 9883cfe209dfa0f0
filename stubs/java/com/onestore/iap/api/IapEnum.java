// Stands in for ONE store's in-app billing product types; getType() gives the type's name.
package com.onestore.iap.api;

public final class IapEnum {
    private IapEnum() {}

    public enum ProductType {
        IN_APP("inapp"),
        AUTO("auto"),
        ALL("all");

        private final String type;

        ProductType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
