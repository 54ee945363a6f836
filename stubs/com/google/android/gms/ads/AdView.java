// Stand-in for Google Mobile Ads' AdView: a plain view that keeps its unit id and size and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Banner view. loadAd, pause, resume and destroy do nothing.
 */
public class AdView extends View {

    private String mAdUnitId;

    private AdSize mAdSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public AdSize getAdSize() {
        return mAdSize;
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
