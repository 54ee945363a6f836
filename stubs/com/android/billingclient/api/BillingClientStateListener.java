// Stand-in for Play Billing's BillingClientStateListener.
package com.android.billingclient.api;

/**
 * Outcome of BillingClient.startConnection.
 */
public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
