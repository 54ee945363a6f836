package com.belrorio.appdrawerpro;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.List;

/**
 * Billing steps of the screens that talk to the billing client: connect, query products and
 * purchases, buy and acknowledge.
 */
public interface BillingDynamics {

    void initBillingClient();

    // Runs executeOnSuccess once the connection reports OK
    void startBillingConnection(Runnable executeOnSuccess);

    // Runs the request now when connected, otherwise after reconnecting
    void executeBillingRequest(Runnable runnable);

    void getBillingProducts();

    void queryProductDetailsAsync(List<QueryProductDetailsParams.Product> productList);

    void queryPurchases();

    void endBillingConnection();

    void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener listener);

    void consumePurchase(String purchaseToken);

    void initiatePurchaseFlow(String sku);

    void handlePurchase(Purchase purchase);
}
