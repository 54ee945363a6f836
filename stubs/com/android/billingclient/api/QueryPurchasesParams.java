// Stand-in for Play Billing's QueryPurchasesParams.
package com.android.billingclient.api;

/**
 * Parameters of a purchases query; the stand-in store needs none of them.
 */
public final class QueryPurchasesParams {

    private QueryPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
