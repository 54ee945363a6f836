// Stand-in for Play Billing's QueryProductDetailsParams.
package com.android.billingclient.api;

import java.util.List;

/**
 * The products a product details query asks for.
 */
public final class QueryProductDetailsParams {

    // Read by BillingClient.
    final List<Product> mProductList;

    private QueryProductDetailsParams(List<Product> productList) {
        mProductList = productList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private List<Product> mProductList;

        public Builder setProductList(List<Product> productList) {
            mProductList = productList;
            return this;
        }

        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(mProductList);
        }
    }

    public static final class Product {

        // Read by BillingClient.
        final String mProductId;

        private Product(String productId) {
            mProductId = productId;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {

            private String mProductId;

            public Builder setProductId(String productId) {
                mProductId = productId;
                return this;
            }

            // The stand-in store knows one product type only, so the type is not kept.
            public Builder setProductType(String productType) {
                return this;
            }

            public Product build() {
                return new Product(mProductId);
            }
        }
    }
}
