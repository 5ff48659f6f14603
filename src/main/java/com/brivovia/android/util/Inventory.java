package com.brivovia.android.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases Play reports as owned, by product id.
 */
public class Inventory {
    Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    /** The owned purchase of this product, or null if it is not owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase p) {
        purchases.put(p.getSku(), p);
    }
}
