// Stands in for the Amazon In-App Purchasing SDK's FulfillmentResult: what the app tells the store about a receipt.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}
