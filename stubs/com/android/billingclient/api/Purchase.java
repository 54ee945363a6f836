// Stand-in for Play Billing's Purchase, read from a JSON object.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A purchase, from JSON with "productIds" (array), "purchaseState" (a PurchaseState value),
 * "purchaseToken" and "acknowledged".
 */
public final class Purchase {

    private final JSONObject mJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mJson = new JSONObject(jsonPurchaseInfo);
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = mJson.optJSONArray("productIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            products.add(ids.optString(i));
        }
        return products;
    }

    public int getPurchaseState() {
        return mJson.optInt("purchaseState");
    }

    public String getPurchaseToken() {
        return mJson.optString("purchaseToken");
    }

    public boolean isAcknowledged() {
        return mJson.optBoolean("acknowledged");
    }

    public interface PurchaseState {
        int PURCHASED = 1;
    }
}
