// Stand-in for Play Billing's BillingResult.
package com.android.billingclient.api;

/**
 * Response code of a billing call.
 */
public final class BillingResult {

    /**
     * Only the response code is kept, while Play Billing's result also carries a debug message.
     */
    private final int mResponseCode;

    private BillingResult(int responseCode) {
        mResponseCode = responseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private int mResponseCode;

        public Builder setResponseCode(int responseCode) {
            mResponseCode = responseCode;
            return this;
        }

        public BillingResult build() {
            return new BillingResult(mResponseCode);
        }
    }
}
