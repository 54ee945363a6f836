// Stand-in for Play Billing's AcknowledgePurchaseParams.
package com.android.billingclient.api;

/**
 * Parameters of BillingClient.acknowledgePurchase; the stand-in store needs none of them.
 */
public final class AcknowledgePurchaseParams {

    private AcknowledgePurchaseParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }
}
