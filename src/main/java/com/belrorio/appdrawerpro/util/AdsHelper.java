/*
 * Keeps the user's ads choice as one boolean in the "preferences" file and maps it back to a
 * consent status. getAdRequest builds an AdMob request that asks for non-personalized ads unless
 * told otherwise. A missing key, rather than false, marks a user who has not chosen yet.
 */
package com.belrorio.appdrawerpro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

/**
 * Keeps the user's ads consent choice and builds ad requests to match it.
 */
public class AdsHelper {

    private static final String PREFERENCES = "preferences";
    private static final String KEY_PERSONALIZED_ADS = "personalized_ads";

    public static void setConsentStatus(Context context, boolean personalized) {
        Globals.savePreferences(KEY_PERSONALIZED_ADS, personalized, PREFERENCES, context);
    }

    /**
     * The stored choice, or UNKNOWN when none has been stored.
     */
    public static ConsentStatus getConsentStatus(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Checked before getBoolean because its default of false would otherwise read as
        // NON_PERSONALIZED for a user who never answered.
        if (!preferences.contains(KEY_PERSONALIZED_ADS)) {
            return ConsentStatus.UNKNOWN;
        }
        return preferences.getBoolean(KEY_PERSONALIZED_ADS, false) ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED;
    }

    public static boolean isPersonalizedAds(ConsentStatus consentStatus) {
        // UNKNOWN counts as not personalized, so a user who has not chosen gets non-personalized
        // requests.
        return consentStatus == ConsentStatus.PERSONALIZED;
    }

    public static boolean isPersonalizedAds(Context context) {
        return isPersonalizedAds(getConsentStatus(context));
    }

    /**
     * A non-personalized request carries "npa" = "1" in the AdMob extras.
     */
    public static AdRequest getAdRequest(boolean personalized) {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (!personalized) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }
}
