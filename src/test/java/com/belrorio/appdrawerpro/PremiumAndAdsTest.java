/*
 * Checks the ads consent form and buying premium under Robolectric. ShadowAdView replaces
 * AdView.loadAd so each banner's AdRequest can be read, and npa() turns that request into the
 * non-personalized flag. ShadowBillingClient is enabled only for
 * boughtPremiumIsStoredAndRemovesAds. It answers the billing flow, purchase queries and
 * acknowledgement at once, through static fields the test sets before each buy. The consent test
 * must run launch, pick, relaunch and change in that order, because the stored choice decides
 * whether the form shows again and what later banners request.
 */
package com.belrorio.appdrawerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.belrorio.appdrawerpro.dao.GroupDAO;
import com.belrorio.appdrawerpro.dao.SectionDAO;
import com.belrorio.appdrawerpro.model.Section;
import com.belrorio.appdrawerpro.util.AdsHelper;
import com.belrorio.appdrawerpro.util.Globals;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/**
 * Jobs 12 (go premium) and 13 (ads consent). Shadows read the banner's ad request and, in one
 * test, let the store sell the premium product.
 */
@Config(instrumentedPackages = "com.google.android.gms.ads", shadows = PremiumAndAdsTest.ShadowAdView.class)
public class PremiumAndAdsTest extends AppTestBase {

    /** Keeps the request the banner was asked to load. */
    @Implements(AdView.class)
    public static class ShadowAdView extends ShadowView {
        /**
         * The last request passed to loadAd; it stays null until a load, so npa() fails on a
         * banner that never loaded.
         */
        AdRequest mRequest;

        /**
         * The real loading code does not run; the shadow only records the request.
         */
        @Implementation
        protected void loadAd(AdRequest adRequest) {
            mRequest = adRequest;
        }
    }

    /** A store that sells premium: the billing flow makes a purchase in sPurchaseState. */
    @Implements(BillingClient.class)
    public static class ShadowBillingClient {
        /**
         * Written into the JSON of the next purchase; the test sets it before each buy to choose
         * the outcome.
         */
        static int sPurchaseState;
        /**
         * The purchase made by the last billing flow, which later queries return; the test sets it
         * to null at its start so the first launch finds nothing owned.
         */
        static Purchase sOwned;
        /**
         * Set once the app acknowledges a purchase.
         */
        static boolean sAcknowledged;
        /**
         * The BillingClient being shadowed; its private mListener field holds the app's purchases
         * listener.
         */
        @RealObject
        BillingClient mClient;

        /**
         * Builds a premium-product purchase from JSON with the chosen state and passes it straight
         * to the app's listener before returning OK, so the result arrives inside the buy click.
         */
        @Implementation
        protected BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) throws Exception {
            sOwned = new Purchase("{\"productIds\":[\"com.belrorio.appdrawerpro.inapp.premium\"],"
                    + "\"purchaseToken\":\"t\",\"purchaseState\":" + sPurchaseState + "}", "");
            PurchasesUpdatedListener listener = ReflectionHelpers.getField(mClient, "mListener");
            listener.onPurchasesUpdated(ok(), Collections.singletonList(sOwned));
            return ok();
        }

        @Implementation
        protected void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            // Answers with the last purchase made, or an empty list when none was, so a later
            // launch can find a completed purchase.
            listener.onQueryPurchasesResponse(ok(), sOwned == null ? Collections.<Purchase>emptyList() : Collections.singletonList(sOwned));
        }

        @Implementation
        protected void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            sAcknowledged = true;
            listener.onAcknowledgePurchaseResponse(ok());
        }

        /**
         * Every shadow answer uses this OK result, so outcomes differ only by the purchase state.
         */
        private static BillingResult ok() {
            return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        }
    }

    /**
     * Creates a section with one group directly in the database and returns the section's id; the
     * group gives MainActivity a row with a favorites strip.
     */
    private long addSectionWithGroup(String name) {
        SectionDAO sectionDao = new SectionDAO(app);
        Section section = sectionDao.createSection(name, "", "pink", 0, "");
        sectionDao.close();
        GroupDAO groupDao = new GroupDAO(app);
        groupDao.createGroup("Mail", "", "pink", 0, "", section.getId());
        groupDao.close();
        return section.getId();
    }

    /**
     * Clicks consent item option: the assertions show 0 stores PERSONALIZED, 1 NON_PERSONALIZED,
     * and 2 leads to the premium screen.
     */
    private void pickConsent(int option) {
        shadowOf((AlertDialog) latestDialog()).clickOnItem(option);
        idle();
    }

    /**
     * The container the banner is added to; zero children means no ad is shown.
     */
    private FrameLayout banners(Activity activity) {
        return activity.findViewById(R.id.ad_view_container);
    }

    /** The "npa" extra of the banner's request: "1" for non-personalized ads, null otherwise. */
    private String npa(Activity activity) {
        // Exactly one banner must be present before its request is read.
        assertEquals(1, banners(activity).getChildCount());
        ShadowAdView banner = Shadow.extract(banners(activity).getChildAt(0));
        // npa travels in the AdMob adapter's network extras; a request with no such bundle yields
        // null, as after choosing personalized.
        Bundle extras = banner.mRequest.getNetworkExtrasBundle(AdMobAdapter.class);
        return extras == null ? null : extras.getString("npa");
    }

    /**
     * Taps the first section row and returns the MainActivity it starts.
     */
    private MainActivity openSection(ListSectionsActivity list) {
        ListView lSections = list.findViewById(R.id.lSections);
        lSections.performItemClick(rows(lSections).get(0), 0, 0);
        return openNext();
    }

    /**
     * Checks the title and message of the premium screen opened next against the given string ids.
     */
    private void assertPremiumScreen(int title, int message) {
        PremiumActivity premium = openNext();
        assertEquals(text(title), ((TextView) premium.findViewById(R.id.tTitle)).getText().toString());
        assertEquals(text(message), ((TextView) premium.findViewById(R.id.tMessage)).getText().toString());
    }

    @Test
    public void consentChoiceIsStoredAndPicksTheBanners() {
        // Picking 1 stores NON_PERSONALIZED, and each banner opened afterwards, on the list, the
        // section and the screen reached from the favorites strip, must request npa 1.
        addSectionWithGroup("Work");
        ListSectionsActivity list = launch();
        pickConsent(1);

        assertEquals(ConsentStatus.NON_PERSONALIZED, AdsHelper.getConsentStatus(app));
        assertEquals("1", npa(list));
        MainActivity main = openSection(list);
        assertEquals("1", npa(main));
        // Inner layout of the first group's favorites strip; clicking its last child opens a
        // screen whose banner is checked too.
        ViewGroup drawer = (ViewGroup) ((ViewGroup) rows(main.findViewById(R.id.lGroups)).get(0)
                .findViewById(R.id.hFavorites)).getChildAt(0);
        drawer.getChildAt(drawer.getChildCount() - 1).performClick();
        assertEquals("1", npa(openNext()));

        // A later start uses the stored choice without asking.
        Dialog before = latestDialog();
        ListSectionsActivity again = launch();
        // The same dialog object after a new launch shows the consent form was not opened again.
        assertSame(before, latestDialog());
        assertEquals("1", npa(again));

        // A free user still sees the change-consent item; it opens a new dialog, and picking 0
        // makes this screen's banner request without npa.
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.changeConsent).isVisible());
        menu(again, R.id.changeConsent);
        assertNotSame(before, latestDialog());
        pickConsent(0);
        assertEquals(ConsentStatus.PERSONALIZED, AdsHelper.getConsentStatus(app));
        assertNull(npa(again));
    }

    @Test
    public void everyRouteOpensPremiumAndTheStoreSellsNothing() {
        ListSectionsActivity list = launch();

        // The consent form's ad-free choice; the free limits' route is in SectionsTest and the others.
        pickConsent(2);
        // The ad-free choice opens the premium screen, yet non-personalized ads are stored, so the
        // user stays free with npa 1 banners.
        assertPremiumScreen(R.string.go_premium_be_happy, R.string.go_premium);
        assertEquals("1", npa(list));

        menu(list, R.id.goPremium);
        PremiumActivity premium = openNext();
        assertEquals(text(R.string.go_premium_be_happy), ((TextView) premium.findViewById(R.id.tTitle)).getText().toString());
        // Without the billing shadow, no purchase arrives, so buying ends in
        // purchase_not_completed and premium stays off.
        premium.findViewById(R.id.bBuy).performClick();
        idle();
        assertEquals(text(R.string.purchase_not_completed), toast());
        assertFalse(Globals.isPremiumUser(app));
    }

    @Test
    @Config(instrumentedPackages = "com.android.billingclient.api", shadows = ShadowBillingClient.class)
    public void boughtPremiumIsStoredAndRemovesAds() {
        // Clears the static purchase so the launch's query finds nothing owned.
        ShadowBillingClient.sOwned = null;
        addSectionWithGroup("Work");
        ListSectionsActivity list = launch();
        pickConsent(1);
        assertEquals(1, banners(list).getChildCount());
        menu(list, R.id.goPremium);
        PremiumActivity premium = openNext();

        // A purchase whose state is not the PURCHASED value used below reaches the app, but it
        // must not grant premium.
        ShadowBillingClient.sPurchaseState = 2;
        premium.findViewById(R.id.bBuy).performClick();
        idle();
        assertEquals(text(R.string.purchase_not_completed), toast());
        assertFalse(Globals.isPremiumUser(app));

        // A purchased state stores premium, toasts premium_purchased and acknowledges through the
        // shadow.
        ShadowBillingClient.sPurchaseState = Purchase.PurchaseState.PURCHASED;
        premium.findViewById(R.id.bBuy).performClick();
        idle();
        assertEquals(text(R.string.premium_purchased), toast());
        assertTrue(Globals.isPremiumUser(app));
        assertTrue(ShadowBillingClient.sAcknowledged);

        returnTo(list);
        // Back on the sections screen, the banner is gone without a relaunch.
        assertEquals(0, banners(list).getChildCount());

        // The next start finds the purchase: no banner, and the menu says premium.
        ListSectionsActivity again = launch();
        // The new launch's query returns the stored purchase: no banner, premium_user as the menu
        // title, the consent item hidden, and no banner in a section.
        assertTrue(Globals.isPremiumUser(app));
        assertEquals(0, banners(again).getChildCount());
        Menu menu = shadowOf(again).getOptionsMenu();
        assertEquals(text(R.string.premium_user), menu.findItem(R.id.goPremium).getTitle().toString());
        assertFalse(menu.findItem(R.id.changeConsent).isVisible());
        assertEquals(0, banners(openSection(again)).getChildCount());
    }
}
