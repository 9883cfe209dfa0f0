// Stands in for the Amazon In-App Purchasing SDK's UserDataResponse: the Amazon store provider reads nothing from it.
package com.amazon.device.iap.model;

public final class UserDataResponse {
}
