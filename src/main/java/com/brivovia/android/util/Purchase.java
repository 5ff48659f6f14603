/*
 * Holds one purchase as the billing service reports it: the raw JSON and signature as given, plus
 * productId and purchaseToken read from that JSON. Missing fields become empty strings through
 * optString, and JSON that does not parse throws from the constructor.
 */
package com.brivovia.android.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as Play reports it: the signed purchase JSON and its signature.
 */
public class Purchase {
    String itemType;
    String sku;
    String token;
    String originalJson;
    String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.sku = o.optString("productId");
        this.token = o.optString("purchaseToken");
    }

    public String getSku() { return sku; }
    public String getToken() { return token; }

    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
