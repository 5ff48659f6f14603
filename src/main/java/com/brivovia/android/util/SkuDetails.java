/*
 * Parses one product listing from a JSON string and keeps the raw text for toString. The fields
 * are read once in the constructor and exposed through getters.
 */
package com.brivovia.android.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 * The details include the product id, type, title, description and price.
 */
public class SkuDetails {
    String itemType;
    String sku;
    String type;
    String price;
    String title;
    String description;
    String json;

    public SkuDetails(String json) throws JSONException {
        this("inapp", json);
    }

    public SkuDetails(String itemType, String json) throws JSONException {
        this.itemType = itemType;
        this.json = json;
        // Malformed JSON throws JSONException here. Missing keys do not throw, because optString
        // falls back to a default.
        JSONObject o = new JSONObject(json);
        this.sku = o.optString("productId");
        this.type = o.optString("type");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
    }

    public String getSku() { return sku; }
    public String getType() { return type; }
    public String getPrice() { return price; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }

    /**
     * Prints the raw JSON text, not the parsed fields.
     */
    public String toString() {
        return "SkuDetails:" + json;
    }
}
