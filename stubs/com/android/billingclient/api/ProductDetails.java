// Stand-in for Play Billing's ProductDetails.
package com.android.billingclient.api;

/**
 * A product of the store, known by its id only.
 */
public final class ProductDetails {

    private final String mProductId;

    ProductDetails(String productId) {
        mProductId = productId;
    }

    public String getProductId() {
        return mProductId;
    }
}
