// Stand-in for Google Mobile Ads' AdMobAdapter: only the key for AdRequest network extras.
package com.google.ads.mediation.admob;

/**
 * Adapter class whose extras bundle carries "npa" for non-personalized requests.
 */
public final class AdMobAdapter {

    private AdMobAdapter() {
    }
}
