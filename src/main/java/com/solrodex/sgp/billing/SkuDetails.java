/*
 * Holds one purchasable item's fields, either parsed from a JSON string or passed in one by one;
 * the getters return those fields and toString returns the raw JSON.
 */
package com.solrodex.sgp.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	/**
	 * Raw JSON text; stays null when the object is built field by field, so toString then prints
	 * "SkuDetails:null".
	 */
	String json = null;
    String itemType;
    String productId;
    String type;
    String price;
    String title;
    String description;
    
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        // itemType comes from the caller and is kept apart from the JSON "type" field.
        this.itemType = itemType;
        this.json = jsonSkuDetails;
        // Malformed JSON throws JSONException here; optString below turns any absent key into an
        // empty string rather than null.
        JSONObject o = new JSONObject(json);
        this.productId = o.optString("productId");
        this.type = o.optString("type");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
    }

    public SkuDetails(String itemType, String productId, String type, String price, String title, String description) {
        this.itemType = itemType;
        this.json = null;
        this.productId = productId;
        this.type = type;
        this.price = price;
        this.title = title;
        this.description = description;
    }
    
    public String getProductId() {
    	return this.productId;
    }
    
    public String getType() {
    	return this.type;
    }
    
    public String getPrice() {
    	return this.price;
    }
    
    public String getTitle() {
    	return this.title;
    }
        
    public String getDescription() {
    	return this.description;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
