/*
 * Shows a premium offer and runs a one-time in-app purchase through the Play Billing client. The
 * buy button calls initiatePurchaseFlow, which wraps the product id into a query.
 * queryProductDetailsAsync then runs that query through executeBillingRequest, which connects
 * first when needed, and launches the billing flow. The result arrives in onPurchasesUpdated,
 * which passes each purchase to handlePurchase to acknowledge it and store the premium flag. The
 * client is built in onCreate and released in onDestroy.
 */
package com.belrorio.appdrawerpro;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.belrorio.appdrawerpro.util.Globals;

import java.util.Collections;
import java.util.List;

/**
 * Screen that shows the title and message it is started with (extras PREMIUM_TITLE and
 * PREMIUM_MESSAGE) and buys the premium product through billing.
 */
public class PremiumActivity extends AppCompatActivity implements PurchasesUpdatedListener, BillingDynamics {

    public static final String TAG = "PremiumActivity";

    /**
     * This one id is used to query the product, to match each returned purchase and as the key of
     * the stored premium flag, so all three uses stay in step.
     */
    private static final String PREMIUM_PRODUCT_ID = "com.belrorio.appdrawerpro.inapp.premium";

    private Toolbar tTopBar;
    private TextView tTitle, tMessage;
    private Button bBuy;

    private BillingClient mBillingClient;
    /**
     * Written only by the connection callbacks. It starts false, so the first request of each
     * screen always goes through startBillingConnection.
     */
    private boolean mIsBillingServiceConnected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);

        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);

        tTitle = findViewById(R.id.tTitle);
        tMessage = findViewById(R.id.tMessage);
        bBuy = findViewById(R.id.bBuy);

        tTitle.setText(getIntent().getStringExtra("PREMIUM_TITLE"));
        tMessage.setText(getIntent().getStringExtra("PREMIUM_MESSAGE"));

        bBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initiatePurchaseFlow(PREMIUM_PRODUCT_ID);
            }
        });

        initBillingClient();
    }

    /**
     * Builds the client; executeBillingRequest connects it on the first request.
     */
    @Override
    public void initBillingClient() {
        // enablePendingPurchases lets purchases that complete later be reported, and
        // setListener(this) routes every purchase result to onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases().setListener(this).build();
    }

    @Override
    public void startBillingConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only an OK setup marks the client connected and runs the waiting request; any
                // other code leaves the flag false and the request is dropped without running.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsBillingServiceConnected = true;
                    executeOnSuccess.run();
                }
            }

            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next executeBillingRequest call reconnect before it
                // runs its request.
                mIsBillingServiceConnected = false;
            }
        });
    }

    @Override
    public void executeBillingRequest(Runnable runnable) {
        // Example: the first tap on Buy finds the flag false, so the product query runs inside the
        // setup callback; a later tap after a successful setup runs it at once.
        if (mIsBillingServiceConnected) {
            runnable.run();
        } else {
            startBillingConnection(runnable);
        }
    }

    @Override
    public void getBillingProducts() {
    }

    /**
     * Queries the products and launches the billing flow with the first one found.
     */
    @Override
    public void queryProductDetailsAsync(final List<QueryProductDetailsParams.Product> productList) {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                mBillingClient.queryProductDetailsAsync(
                        QueryProductDetailsParams.newBuilder().setProductList(productList).build(),
                        new ProductDetailsResponseListener() {
                            public void onProductDetailsResponse(BillingResult billingResult,
                                                                 List<ProductDetails> productDetailsList) {
                                // An error code or an empty list, for example a product id the
                                // store does not offer, ends with the not-completed message
                                // instead of a billing flow.
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                                        || productDetailsList.isEmpty()) {
                                    showMessage(R.string.purchase_not_completed);
                                    return;
                                }
                                // initiatePurchaseFlow asks for a single product id, so the first
                                // entry is the premium product itself.
                                BillingFlowParams.ProductDetailsParams productDetailsParams =
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(productDetailsList.get(0))
                                                .build();
                                // The purchase sheet is shown over this activity; its outcome is
                                // delivered to onPurchasesUpdated, not to this callback.
                                mBillingClient.launchBillingFlow(PremiumActivity.this,
                                        BillingFlowParams.newBuilder()
                                                .setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
                                                .build());
                            }
                        });
            }
        });
    }

    @Override
    public void queryPurchases() {
    }

    @Override
    public void endBillingConnection() {
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Outcome of the billing flow: null purchases or another code means nothing was bought.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Example: a user who closes the sheet produces a non-OK code and sees the not-completed
        // message; with OK, every purchase in the list is handled in turn.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else {
            showMessage(R.string.purchase_not_completed);
        }
    }

    @Override
    public void acknowledgePurchase(final String purchaseToken, final AcknowledgePurchaseResponseListener listener) {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                // Goes through executeBillingRequest so it also works after a disconnect; the
                // result goes to the listener supplied by handlePurchase.
                mBillingClient.acknowledgePurchase(
                        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build(), listener);
            }
        });
    }

    @Override
    public void consumePurchase(String purchaseToken) {
    }

    @Override
    public void initiatePurchaseFlow(final String sku) {
        // The id is queried as a one-time in-app product (INAPP), not as a subscription.
        queryProductDetailsAsync(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(sku)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()));
    }

    /**
     * A purchased premium item is acknowledged when needed and turns premium on; a pending or
     * other purchase leaves it off.
     */
    @Override
    public void handlePurchase(Purchase purchase) {
        // Both conditions must hold; a PENDING purchase of the premium product also lands in the
        // else branch and shows the not-completed message.
        if (purchase.getProducts().contains(PREMIUM_PRODUCT_ID)
                && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Purchases that are already acknowledged skip the call and go straight to storing the
            // flag.
            if (!purchase.isAcknowledged()) {
                acknowledgePurchase(purchase.getPurchaseToken(), new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // Premium is stored below whatever the answer.
                    }
                });
            }
            // Writes true under the product id in the "inapp" preferences file, the same file and
            // key that Globals.isPremiumUser reads.
            Globals.savePreferences(PREMIUM_PRODUCT_ID, true, "inapp", this);
            showMessage(R.string.premium_purchased);
        } else {
            showMessage(R.string.purchase_not_completed);
        }
    }

    private void showMessage(int stringId) {
        Globals.showToastMessage(Globals.getStringFromResources(stringId, this), this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing connection so the client does not outlive this screen.
        endBillingConnection();
    }
}
