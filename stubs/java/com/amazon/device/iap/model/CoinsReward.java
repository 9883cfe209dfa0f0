// Stands in for the Amazon In-App Purchasing SDK's CoinsReward: the coins a product grants.
package com.amazon.device.iap.model;

public final class CoinsReward {
    private final int amount;

    public CoinsReward(int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }
}
