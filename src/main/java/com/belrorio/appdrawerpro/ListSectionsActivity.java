/*
 * Shows the stored sections in a list, lets the user open, delete or reorder them, and runs
 * billing and banner ads around that list. onCreate registers a receiver for two sorting
 * broadcasts, opens three DAOs and loads the list through createList. It then starts a billing
 * connection whose success chain runs a product query, a purchase query, a consent check and
 * finally banner loading. Static fields (activity, sortingContext, sectionToMove,
 * sectionToReorder, dataChanged) are shared with other classes, and onResume checks the
 * dataChanged flags of several screens to decide whether to rebuild the list. onDestroy closes the
 * DAOs, ends billing, destroys the banner and unregisters the receiver.
 */
package com.belrorio.appdrawerpro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.belrorio.appdrawerpro.adapter.ListSectionsAdapter;
import com.belrorio.appdrawerpro.dao.GroupDAO;
import com.belrorio.appdrawerpro.dao.SectionDAO;
import com.belrorio.appdrawerpro.dao.TemplateDAO;
import com.belrorio.appdrawerpro.model.Section;
import com.belrorio.appdrawerpro.util.AdsHelper;
import com.belrorio.appdrawerpro.util.BackupHelper;
import com.belrorio.appdrawerpro.util.Globals;
import com.belrorio.appdrawerpro.util.SortingHelper;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers itself as the ListView's click and long-click listener in initViews and as the
 * BillingClient's purchase listener in initBillingClient.
 */
public class ListSectionsActivity extends AppCompatActivity implements PurchasesUpdatedListener, BillingDynamics, ActivityDynamics, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    public static final String TAG = "ListSectionsActivity";

    /**
     * Intent extra read as a long in onNewIntent; any value other than -1 makes the list reload
     * from the database.
     */
    public static final String EXTRA_NEW_SECTION = "extra_key_new_section";

    public static final String EXTRA_SECTION = "section";

    /**
     * Extras passed to AddSectionActivity: the current section count and the index returned by
     * getNextListIndex.
     */
    public static final String EXTRA_LIST_SIZE = "extra_list_size";
    public static final String EXTRA_LIST_INDEX = "extra_list_index";

    /**
     * Set to this instance in onCreate and used as the Context for preferences, toasts and
     * activity starts, including from billing and consent callbacks that run later.
     */
    public static Activity activity;
    /**
     * Cached in onCreate and read by the menu, dialog, consent and banner code for string lookups.
     */
    Resources res;

    /**
     * True while the list is in reorder mode; toggled from the menu and cleared by
     * releaseSortingContext, the back key, data reloads in onResume and deletions that leave one
     * entry or fewer.
     */
    public static boolean sortingContext;

    /**
     * Section chosen as the one to move; read together with sectionToReorder when the
     * sorting-changed broadcast arrives, and cleared by releaseSortingContextResources.
     */
    public static Section sectionToMove;

    /**
     * Target section whose position the moved section takes in sortItems.
     */
    public static Section sectionToReorder;

    private Toolbar tTopBar;

    private BroadcastReceiver notificationReceiver;
    /**
     * Set true only when setup reports OK and false on disconnect; executeBillingRequest reads it
     * to choose between running a request now and reconnecting first.
     */
    private boolean mIsBillingServiceConnected;

    private BillingClient mBillingClient;

    private ListView lSections;

    private TextView tEmptyListSections;

    /**
     * Backing list shared with the adapter; replaced on each createList and edited in place by the
     * delete methods.
     */
    private List<Section> mListSections;

    private SectionDAO mSectionDao;

    private GroupDAO mGroupDao;

    private ListSectionsAdapter mAdapter;

    /**
     * Last id read from EXTRA_NEW_SECTION in onNewIntent; -1 when the extra was absent.
     */
    @SuppressWarnings("unused")
    private long updatedSection = -1L;

    /**
     * Set by other classes to ask for a rebuild; onResume checks it together with the other
     * screens' flags and clears them after reloading.
     */
    public static boolean dataChanged;

    /**
     * Banner host; looked up and made visible in initAds, emptied and hidden in refreshAd once the
     * user is premium.
     */
    private FrameLayout adContainerView;
    private TemplateDAO mTemplateDao;

    /**
     * Current banner; replaced on each loadBanner, paused in onPause, resumed in refreshAd and
     * destroyed on teardown.
     */
    private AdView mAdView;

    /**
     * Kept in a field because the form loads asynchronously and the load callback must call show
     * on the instance built in displayConsentForm.
     */
    private ConsentForm consentForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver handles the two sorting actions in Receiver.onReceive and is unregistered
        // in releaseResources.
        notificationReceiver = new Receiver();
        IntentFilter intentFilter = new IntentFilter("com.belrorio.appdrawerpro.SECTIONS_SORTING_CHANGED");
        intentFilter.addAction("com.belrorio.appdrawerpro.SECTION_TO_MOVE_SELECTED");
        Globals.registerAppReceiver(this, notificationReceiver, intentFilter);

        setContentView(R.layout.activity_list_sections);

        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);

        res = getResources();
        // Must be set before initBillingClient, which builds the client with this field as its
        // context.
        activity = this;

        // The views must exist before createList, which sets the adapter on lSections and toggles
        // the empty message.
        initViews();

        // Open database
        mSectionDao = new SectionDAO(this);
        mGroupDao = new GroupDAO(this);
        mTemplateDao = new TemplateDAO(this);

        // Needs mSectionDao and the views from the steps above; loads the sections and shows
        // either the list or the empty message.
        createList();

        initBillingClient();

        // reset the data changed state
        dataChanged = false;
        // Clearing every flag here means the onResume that follows onCreate does not rebuild the
        // list that createList has just loaded.
        BackupHelper.dataChanged = false;
        MainActivity.dataChanged = false;
        ListGroupsActivity.dataChanged = false;
        ListFavoritesActivity.dataChanged = false;
        ListAppsActivity.dataChanged = false;
    }

    /**
     * On a successful connection the runnable starts getBillingProducts, which leads through
     * queryProductDetailsAsync and queryPurchases to initAds; if setup never succeeds, ads are not
     * started from this chain.
     */
    @Override
    public void initBillingClient() {
        // Create a new BillingClient in onCreate().
        // Since the BillingClient can only be used once, we need to create a new instance
        // after ending the previous connection to the Google Play Store in onDestroy().
        mBillingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases().setListener(this).build();
        startBillingConnection(new Runnable() {
                                   @Override
                                   public void run() {
                                       // Notifies that the billing flow is ready.
                                       Log.d(TAG, "Setup successful. Querying inventory.");
                                       getBillingProducts();
                                   }
                               }
        );
    }

    /**
     * Only an OK setup marks the service connected and runs the callback; any other response code
     * leaves the flag as it was and drops the callback, so the waiting request does not run.
     */
    @Override
    public void startBillingConnection(final Runnable executeOnSuccess) {
        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        mBillingClient.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready.
                    // You can query product details and purchases here.
                    mIsBillingServiceConnected = true;

                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            public void onBillingServiceDisconnected() {
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
                mIsBillingServiceConnected = false;
            }
        });
    }

    /**
     * Each billing step goes through here: when connected the runnable runs at once, otherwise a
     * fresh connection is started and the runnable becomes its success callback.
     */
    @Override
    public void executeBillingRequest(Runnable runnable) {
        if (mIsBillingServiceConnected) {
            runnable.run();
        } else {
            // Restart the connection
            startBillingConnection(runnable);
        }
    }


    @Override
    public void getBillingProducts() {
        final QueryProductDetailsParams.Product product1 = QueryProductDetailsParams.Product.newBuilder()
                .setProductId("com.belrorio.appdrawerpro.inapp.premium")
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        final QueryProductDetailsParams.Product product2 = QueryProductDetailsParams.Product.newBuilder()
                .setProductId("android.test.purchased")
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        // The query list holds the premium product alone and is wrapped as unmodifiable before
        // being handed to queryProductDetailsAsync.
        final List<QueryProductDetailsParams.Product> productList = Collections.unmodifiableList(new ArrayList<QueryProductDetailsParams.Product>() {{
            add(product1);
        }});

        queryProductDetailsAsync(productList);
    }

    @Override
    public void queryProductDetailsAsync(final List<QueryProductDetailsParams.Product> productList) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                //generate the list of products details to query for
                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();

                // Query the product details async
                mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                        new ProductDetailsResponseListener() {
                            // The purchase query starts only when the details response is OK; on
                            // any other code the chain stops here and initAds is not reached from
                            // this path.
                            public void onProductDetailsResponse(BillingResult billingResult,
                                                                 List<ProductDetails> productDetailsList) {
                                // check billingResult
                                int responseCode = billingResult.getResponseCode();

                                if (responseCode == BillingClient.BillingResponseCode.OK) {
                                    queryPurchases();
                                }
                            }
                        }
                );
            }
        };
        executeBillingRequest(runnable);
    }

    @Override
    public void queryPurchases() {
        Runnable runnable = new Runnable() {
            public void run() {
                // The premium preference is reset to false before each query, so it ends true only
                // when the query returns a premium purchase in PURCHASED state; a pending
                // purchase, no purchase or a failed query all leave it false.
                Globals.savePreferences("com.belrorio.appdrawerpro.inapp.premium", false, "inapp", activity);

                mBillingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build(),
                        new PurchasesResponseListener() {
                            // initAds runs after the loop whatever the response code, so
                            // non-premium users still get the consent check and ads when the
                            // purchase query fails.
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                // check billingResult
                                // process returned purchase list, e.g. display the plans user owns

                                int responseCode = billingResult.getResponseCode();

                                if (responseCode == BillingClient.BillingResponseCode.OK) {
                                    for (Purchase purchase : purchases) {
                                        List<String> purchaseProducts = purchase.getProducts();
                                        int purchaseState = purchase.getPurchaseState();

                                        // A purchase listing several products matches if any of
                                        // them is the premium id; when several purchases match,
                                        // the last one processed decides the stored value.
                                        if (purchaseProducts.contains("com.belrorio.appdrawerpro.inapp.premium")) {
                                            boolean isPremium = purchaseState == Purchase.PurchaseState.PURCHASED;
                                            Globals.savePreferences("com.belrorio.appdrawerpro.inapp.premium", isPremium, "inapp", activity);

                                        } else if (purchaseProducts.contains("android.test.purchased")) {
                                            // test purchases are not handled
                                        }
                                    }
                                }

                                // init ads
                                initAds();
                            }

                        }
                );
            }
        };

        executeBillingRequest(runnable);
    }

    /**
     * Ends and drops the client only when it is ready; a client that never connected is left as it
     * is, and initBillingClient always builds a new one.
     */
    @Override
    public void endBillingConnection() {
        // release resources
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

    }

    @Override
    public void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener listener) {
    }

    @Override
    public void consumePurchase(String purchaseToken) {
    }

    @Override
    public void initiatePurchaseFlow(final String sku) {
    }

    @Override
    public void handlePurchase(Purchase purchase) {
    }

    /**
     * Refreshes consent info, stores whether the request comes from the EEA or an unknown region,
     * then picks how ads load: outside that region ads are personalized, inside it an UNKNOWN
     * status shows the form and PERSONALIZED or NON_PERSONALIZED load the matching ads.
     */
    public void getConsentStatus() {
        // Replace "pub-0000000000000000" with your unique AdMob publisher ID here.
        String[] publisherIds = {"pub-0000000000000000"};
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
                boolean isEEAorUnknown = consentInformation.isRequestLocationInEeaOrUnknown();
                Globals.savePreferences("is_eea_or_unknown", isEEAorUnknown, "preferences", activity);

                // Rebuilds the options menu so onCreateOptionsMenu can show or hide the
                // change-consent item with the region flag just saved.
                invalidateOptionsMenu();

                if (isEEAorUnknown) {
                    // The three listed cases fall through to the inner switch, which chooses the
                    // action; afterwards control falls into default and leaves.
                    switch (consentStatus) {
                        case UNKNOWN:
                        case PERSONALIZED:
                        case NON_PERSONALIZED:
                            // Handle ads based on the current consent status.
                            switch (consentStatus) {
                                case UNKNOWN:
                                    // The consent status is still unknown, which means
                                    // that consent inflow is needed again (or has
                                    // never been started).
                                    displayConsentForm();
                                    break;
                                case PERSONALIZED:
                                    initAds(true);
                                    break;
                                case NON_PERSONALIZED:
                                    initAds(false);
                                    break;
                            }
                        default:
                            break;
                    }
                } else {
                    initAds(true);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                Log.e(TAG, "Error updating consent info: " + errorDescription);
                // On error fall back to the stored consent status
                initDefaultAdsConfiguration();
            }
        });
    }

    public void displayConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://developer.example/p/privacy-policy-general.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // The form offers personalized, non-personalized and ad-free choices; load is asynchronous
        // and show happens only in onConsentFormLoaded.
        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        try {
                            // Consent form loaded successfully.
                            consentForm.show();
                        } catch (Exception e) {
                            // If showing the form throws, ads still load, in non-personalized
                            // mode.
                            e.printStackTrace();
                            initAds(false);
                        }
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    // Choosing ad-free opens the premium screen while non-personalized ads load
                    // meanwhile; any other choice is stored through AdsHelper and decides
                    // personalization for this and later fallbacks.
                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Consent form was closed.
                        if (userPrefersAdFree) {
                            startPremiumActivity(res.getString(R.string.go_premium_be_happy), res.getString(R.string.go_premium));
                            // init non-personalized ads
                            initAds(false);
                        } else {
                            boolean isPersonalizedAds = AdsHelper.isPersonalizedAds(consentStatus);
                            AdsHelper.setConsentStatus(activity, isPersonalizedAds);
                            initAds(isPersonalizedAds);
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // A load error is only logged, so no ads are started from this path.
                        Log.e(TAG, "Error loading consent form: " + errorDescription);
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();
        consentForm.load();
    }

    /**
     * A stored UNKNOWN status maps to non-personalized ads; any other stored status is converted
     * by AdsHelper.isPersonalizedAds.
     */
    public void initDefaultAdsConfiguration() {
        // initialize ads
        final ConsentStatus consentStatus = AdsHelper.getConsentStatus(activity);
        boolean isPersonalizedAds = AdsHelper.isPersonalizedAds(consentStatus);

        if (consentStatus.equals(ConsentStatus.UNKNOWN)) {
            initAds(false);
        } else {
            initAds(isPersonalizedAds);
        }
    }

    /**
     * Premium users get no ads and no consent request; everyone else goes through the consent
     * check, which ends in initAds with a personalization choice.
     */
    public void initAds() {
        if (Globals.isPremiumUser(activity)) {
            return;
        }

        // initialize ads
        getConsentStatus();
    }

    /**
     * Mobile Ads initialization is started without waiting for its completion callback; any
     * exception, such as findViewById returning null for the container, is logged and no banner
     * loads.
     */
    public void initAds(boolean isPersonalizedAds) {
        try {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            adContainerView = findViewById(R.id.ad_view_container);
            adContainerView.setVisibility(View.VISIBLE);

            // Since we're loading the banner based on the adContainerView size, we need to wait until this
            // view is laid out before we can get the width.
            adContainerView.post(new Runnable() {
                @Override
                public void run() {
                    loadBanner(isPersonalizedAds);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Destroying the previous banner and clearing the container keeps a single banner when initAds
     * runs more than once, as when consent is changed from the menu after an earlier load.
     */
    private void loadBanner(boolean isPersonalizedAds) {
        // Create a new ad view, after destroying the one it replaces.
        if (mAdView != null) {
            mAdView.destroy();
        }
        mAdView = new AdView(this);
        // The unit id comes from string resources; the size is set after the view is attached and
        // before loadAd, which needs both.
        mAdView.setAdUnitId(res.getString(R.string.ads_sections_banner_id));
        adContainerView.removeAllViews();
        adContainerView.addView(mAdView);

        AdSize adSize = getAdSize();
        mAdView.setAdSize(adSize);
        // Start loading the ad in the background.
        mAdView.loadAd(AdsHelper.getAdRequest(isPersonalizedAds));
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the display width from pixels to density-independent pixels, the unit the
        // adaptive size call takes; for example 1080 px at density 2.75 gives 392, the cast
        // dropping the fraction.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Called on every resume: a user who became premium since the banner loaded loses the banner
     * and the container is hidden, otherwise the paused banner resumes; nothing happens when no
     * banner was created.
     */
    @SuppressWarnings("deprecation")
    public void refreshAd() {
        try {
            if (mAdView != null) {
                //validate the ad state
                if (Globals.isPremiumUser(activity)) {
                    mAdView.destroy();
                    mAdView = null;
                    adContainerView.removeAllViews();
                    adContainerView.setVisibility(View.GONE);
                } else {
                    mAdView.resume();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // handle key down event
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed in both cases; onKeyDownAction decides between leaving sorting mode
            // and finishing.
            onKeyDownAction();
            // Consume the event
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * In sorting mode back only clears the mode and selections and redraws rows, so the user stays
     * on this screen; a second press then finishes.
     */
    public void onKeyDownAction() {
        if (sortingContext) {
            releaseSortingContext();
            refreshList();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        } else {
            // terminate
            finish();
        }
    }

    private void initViews() {
        lSections = findViewById(R.id.lSections);
        tEmptyListSections = findViewById(R.id.tEmptyListSections);

        // This activity handles both gestures: a short click opens the section, a long click
        // offers deletion.
        lSections.setOnItemClickListener(this);
        lSections.setOnItemLongClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // A missing extra reads as -1 and leaves the list as it is; any other id reloads
            // everything from the database, not just that section.
            updatedSection = bundle.getLong(EXTRA_NEW_SECTION, -1L);

            if (updatedSection != -1L) {
                createList();
            }
        }
    }

    /**
     * Replaces both the list and the adapter on each call, so the rows reflect the database after
     * changes made elsewhere; the adapter also receives the three DAOs.
     */
    public void createList() {
        // Read all items from the database
        mListSections = mSectionDao.getAllSections();

        // Create the Adapter
        mAdapter = new ListSectionsAdapter(this, mListSections, mSectionDao, mGroupDao, mTemplateDao);

        // Put items in the ListView
        lSections.setAdapter(mAdapter);

        // Make sure the list is shown
        refreshList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the banner here pairs with the resume call in refreshAd.
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Any of these flags means data may have changed while this screen was hidden; the list is
        // reloaded and sorting mode dropped so selections from before are not applied to new rows.
        if (
                dataChanged
                        || BackupHelper.dataChanged
                        || MainActivity.dataChanged
                        || ListGroupsActivity.dataChanged
                        || ListFavoritesActivity.dataChanged
                        || ListAppsActivity.dataChanged
        ) {
            // When BackupHelper flags a change, the DAOs are closed and reopened before reading,
            // and only then is its flag cleared.
            if (BackupHelper.dataChanged) {
                refreshDb();
                BackupHelper.dataChanged = false;
            }
            releaseSortingContext();
            createList();
            dataChanged = false;
            MainActivity.dataChanged = false;
            ListGroupsActivity.dataChanged = false;
            ListFavoritesActivity.dataChanged = false;
            ListAppsActivity.dataChanged = false;
        }

        // The adapter is notified on every resume, even when no flag was set and the list was not
        // rebuilt.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        refreshAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_list_sections, menu);
        //validate premium status to initialize menu options
        MenuItem goPremiumMenuItem = menu.findItem(R.id.goPremium);
        MenuItem changeConsentMenuItem = menu.findItem(R.id.changeConsent);

        // Premium users see a premium label on the upgrade item; the change-consent item shows
        // only for non-premium users whose stored region flag is true, so a premium user with the
        // flag true still does not see it.
        boolean isPremium = Globals.isPremiumUser(this);
        boolean isEEAorUnknown = Globals.isRequestLocationInEeaOrUnknown(this);

        goPremiumMenuItem.setTitle(isPremium ? R.string.premium_user : R.string.go_premium);
        changeConsentMenuItem.setVisible(isEEAorUnknown && !isPremium);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected
            (MenuItem item) {

        Bundle bundle = new Bundle();
        // Every branch ends at the same return false, whether or not the item was handled here.
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            // up button
            finish();
        } else if (itemId == R.id.privacyPolicy) {
            if (Globals.isConnected(activity)) {
                Globals.startExternalActivity("https://developer.example/p/privacy-policy-general.html", Intent.ACTION_VIEW, activity);
            } else {
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
            }
        } else if (itemId == R.id.termsAndConditions) {
            if (Globals.isConnected(activity)) {
                Globals.startExternalActivity("https://developer.example/p/terms-and-conditions.html", Intent.ACTION_VIEW, activity);
            } else {
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
            }
        } else if (itemId == R.id.changeConsent) {
            displayConsentForm();
        } else if (itemId == R.id.settings) {
            Globals.startGenericActivity(activity, null, Intent.FLAG_ACTIVITY_NEW_TASK, SettingsActivity.class);
        } else if (itemId == R.id.sortSections) {
            // Sorting needs at least two sections; with zero or one a toast explains and the mode
            // is left unchanged.
            if (mListSections == null || mListSections.size() <= 1) {
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_enough_entries_to_enable_sorting, activity), activity);
            } else {
                // The same menu item enters and leaves sorting mode; leaving clears the chosen
                // sections, and rows are redrawn in both cases.
                sortingContext = !sortingContext;
                if (sortingContext) {
                    Globals.showToastMessage(Globals.getStringFromResources(R.string.select_item_to_move, activity), activity);
                } else {
                    releaseSortingContextResources();
                }
                refreshList();
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        } else if (itemId == R.id.help) {
            bundle.putString("HELP_TITLE", res.getString(R.string.app_name));
            bundle.putString("HELP_DETAIL", res.getString(R.string.app_help_info));
            bundle.putString("HELP_TROUBLESHOOTING_LINK", "https://developer.example/p/troubleshooting-general.html");
            bundle.putString("HELP_TUTORIALS_PLAYLIST_LINK", "");
            Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, HelpActivity.class);
        } else if (itemId == R.id.goPremium) {
            startPremiumActivity(res.getString(R.string.go_premium_be_happy), res.getString(R.string.go_premium));
        } else if (itemId == R.id.deleteAllSections) {
            // Deletion runs only from the dialog's positive button.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    deleteAllSections();
                }
            };
            showDialogConfirmation(runnable, res.getString(R.string.delete_all), res.getString(R.string.delete_all_groups_confirmation));
        } else if (itemId == R.id.addSection) {
            // Free users are capped by count: with two sections a third can still be added, with
            // three or more the premium screen opens instead.
            if (!Globals.isPremiumUser(activity) && mListSections != null && mListSections.size() >= 3) {
                startPremiumActivity(res.getString(R.string.unlimited_services), res.getString(R.string.unlimited_groups_detail));
            } else {
                // start new activity
                bundle.putInt(EXTRA_LIST_SIZE, mListSections != null ? mListSections.size() : 0);
                // The new section gets the index after the last list entry's, as computed by
                // getNextListIndex.
                bundle.putLong(EXTRA_LIST_INDEX, getNextListIndex(mListSections));
                Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP, AddSectionActivity.class);
            }
        } else if (itemId == R.id.rate) {
            if (Globals.isConnected(activity)) {
                Globals.startExternalActivity("market://details?id=com.belrorio.appdrawerpro", Intent.ACTION_VIEW, activity);
            } else {
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
            }
        } else if (itemId == R.id.share) {
            Globals.startExternalActivity("https://play.google.com/store/apps/details?id=com.belrorio.appdrawerpro", activity);
        } else if (itemId == R.id.moreApps) {
            if (Globals.isConnected(activity)) {
                Globals.startExternalActivity("https://play.google.com/store/apps/dev?id=0000000000000000000", Intent.ACTION_VIEW, activity);
            } else {
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
            }
        } else if (itemId == R.id.emailSupport) {
            if (Globals.isConnected(activity)) {
                Globals.startEmailActivity(activity, new String[]{"support@developer.example"}, Globals.getSupportEmailSubject(activity), "");
            } else {
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
            }
        }

        return false;

    }

    /**
     * Both strings travel as extras to PremiumActivity; callers pass different texts for the
     * upgrade menu item, the section limit and the ad-free consent choice.
     */
    public void startPremiumActivity(String title, String description) {
        Bundle bundle = new Bundle();
        bundle.putString("PREMIUM_TITLE", title);
        bundle.putString("PREMIUM_MESSAGE", description);
        Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class);
    }

    /**
     * Shows the empty message when the list is null or empty and the ListView otherwise; callers
     * notify the adapter separately when rows must be redrawn.
     */
    public void refreshList() {
        boolean empty = mListSections == null || mListSections.isEmpty();

        tEmptyListSections.setVisibility(empty ? View.VISIBLE : View.GONE);
        lSections.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {

        // The section goes to MainActivity both as a serialized object and as separate id, name
        // and color extras.
        final Section section = mAdapter.getItem(position);
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_key_selected_section", section);
        bundle.putLong("extra_key_selected_section_id", section.getId());
        bundle.putString("extra_key_selected_section_name", section.getName());
        bundle.putString("extra_key_selected_section_color", section.getColor());

        // Create a new Intent with the clicked item
        Intent intent = new Intent(ListSectionsActivity.this, MainActivity.class);
        // Attach bundle to our intent
        intent.putExtras(bundle);

        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

        // Returning true below consumes the long press so no click follows; deletion waits for
        // confirmation, with the section name as the dialog message.
        final Section clickedSection = mAdapter.getItem(position);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                deleteSection(clickedSection);
            }
        };
        showDialogConfirmation(runnable, res.getString(R.string.delete), clickedSection.getName());

        return true;
    }

    /**
     * Deletes from the database first, then from the in-memory list and the adapter, so no reload
     * from the database is needed.
     */
    private void deleteSection(Section section) {
        if (mSectionDao != null) {
            mSectionDao.deleteSection(section);

            // Remove the Section from the List of items as well
            mListSections.remove(section);

            // Force the ListView to refresh
            refreshList();

            // Refresh the adapter data
            mAdapter.setItems(mListSections);

            // With one or no section left sorting has nothing to reorder, so the mode ends;
            // otherwise only the chosen sections are cleared, e.g. deleting one of three keeps
            // sorting mode on.
            if (mListSections == null || mListSections.size() <= 1) {
                releaseSortingContext();
            } else {
                releaseSortingContextResources();
            }

            mAdapter.notifyDataSetChanged();

            Toast.makeText(this, R.string.group_deleted_successfully, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null or empty list skips everything, including the database call and the toast.
     */
    private void deleteAllSections() {
        if (mListSections != null && !mListSections.isEmpty()) {
            mSectionDao.deleteAllSections();

            // Remove the Sections from the List of items as well
            mListSections.clear();

            // Force the ListView to refresh
            refreshList();

            // Refresh the adapter data
            mAdapter.setItems(mListSections);

            releaseSortingContext();

            mAdapter.notifyDataSetChanged();

            Toast.makeText(this, R.string.groups_deleted_successfully, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles the two actions registered in onCreate; an action matching neither case does
     * nothing, and a null action throws inside the try and is only logged.
     */
    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                switch (action) {
                    // A section to move has been picked; rows are redrawn and the user is asked
                    // for the target position.
                    case "com.belrorio.appdrawerpro.SECTION_TO_MOVE_SELECTED":
                        refreshList();
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                        Globals.showToastMessage(Globals.getStringFromResources(R.string.select_new_position, activity), activity);
                        break;
                    case "com.belrorio.appdrawerpro.SECTIONS_SORTING_CHANGED":
                        // Reads the static pair set elsewhere; on success only the selections are
                        // cleared, so sorting mode stays on for the next move, and the list is
                        // reloaded to show the new positions.
                        if (sortItems(sectionToMove, sectionToReorder)) {
                            releaseSortingContextResources();
                            createList();
                        } else {
                            Globals.showToastMessage(Globals.getStringFromResources(R.string.error, activity), activity);
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sorting state is static, so it is cleared here rather than carried into a later instance;
     * the unregister call is wrapped so a failure is only logged and teardown continues.
     */
    @Override
    public void releaseResources() {
        // release resources
        releaseSortingContext();
        try {
            unregisterReceiver(notificationReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mSectionDao.close();
        mGroupDao.close();
        mTemplateDao.close();

        endBillingConnection();

        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    /**
     * Clears only the two chosen sections and leaves sortingContext as it is.
     */
    public void releaseSortingContextResources() {
        sectionToMove = null;
        sectionToReorder = null;
    }

    /**
     * Clears the chosen sections and also leaves sorting mode.
     */
    public void releaseSortingContext() {
        releaseSortingContextResources();
        sortingContext = false;
    }

    /**
     * Writes new positions to the database for each listed section; the caller reloads afterwards.
     * The moved section takes the target's position and the target shifts one step toward the
     * moved one's old place: moving position 1 onto 3 stores 3 and 2, moving 3 onto 1 stores 1 and
     * 2. Equal positions, null sections or fewer than two entries return false without writing.
     */
    public boolean sortItems(Section sectionToMove, Section sectionToReorder) {
        boolean success = true;
        try {
            if (mListSections == null || mListSections.size() <= 1 || sectionToMove == null || sectionToReorder == null) {
                return false;
            }
            long newDraggedPosition = sectionToReorder.getPosition();
            long newReferencePosition;
            if (sectionToMove.getPosition() < sectionToReorder.getPosition()) {
                newReferencePosition = sectionToReorder.getPosition() - 1;
            } else if (sectionToMove.getPosition() > sectionToReorder.getPosition()) {
                newReferencePosition = sectionToReorder.getPosition() + 1;
            } else {
                return false;
            }
            // Every other section gets a counter that starts at 0 and grows by one after each such
            // section, in list order.
            long newWalkingPosition = 0;
            for (int i = 0; i < mListSections.size(); i++) {
                Section section = mListSections.get(i);
                //validate if we are the section to be moved
                if (section.getId() == sectionToMove.getId()) {
                    // update item
                    mSectionDao.updateSection(newDraggedPosition, section.getId(), "position");
                }
                //validate if we are the target section to be replaced
                else if (section.getId() == sectionToReorder.getId()) {
                    //update item
                    mSectionDao.updateSection(newReferencePosition, section.getId(), "position");
                } else {
                    // The counter is passed through SortingHelper.getNewPosition together with the
                    // two reserved positions before being written.
                    newWalkingPosition = SortingHelper.getNewPosition(newWalkingPosition, newDraggedPosition, newReferencePosition);
                    //update item
                    mSectionDao.updateSection(newWalkingPosition, section.getId(), "position");
                    //increase walking position
                    newWalkingPosition++;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // An exception part way through returns false, and rows written before it keep their
            // new positions.
            success = false;
        }

        return success;
    }


    /**
     * Returns one more than the last entry's index, or 0 for a null or empty list; e.g. a last
     * index of 4 gives 5. The last element is taken by list order, not by searching for the
     * largest index.
     */
    public static long getNextListIndex(List<Section> arrayListSections) {
        long newListIndex = 0;
        try {
            if (arrayListSections != null && arrayListSections.size() > 0) {
                //get the last section
                Section lastSection = arrayListSections.get(arrayListSections.size() - 1);
                //increase section index
                newListIndex = lastSection.getIndex() + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return newListIndex;
    }

    /**
     * The positive button runs the action and then dismisses; the no button sits in the neutral
     * slot and only dismisses.
     */
    private void showDialogConfirmation(final Runnable runnable, String header, String body) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle(header);
        builderSingle.setMessage(body);

        builderSingle.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (runnable != null) {
                    runnable.run();
                }
                dialog.dismiss();
            }
        });

        builderSingle.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        builderSingle.create().show();
    }

    /**
     * Closes all three DAOs and reopens each so they read the database as it is now; each open
     * failure is logged on its own and does not stop the others from opening.
     */
    public void refreshDb() {
        mSectionDao.close();
        mGroupDao.close();
        mTemplateDao.close();

        try {
            mSectionDao.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            mGroupDao.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            mTemplateDao.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
