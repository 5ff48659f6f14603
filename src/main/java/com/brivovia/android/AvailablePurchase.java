package com.brivovia.android;

/**
 * An in-app product that Play offers for sale, with its displayed price.
 */
public class AvailablePurchase {
    private final String sku;
    private final String price;

    public AvailablePurchase(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }
}
