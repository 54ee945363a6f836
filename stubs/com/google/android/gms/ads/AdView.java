// Stand-in for Google Mobile Ads' AdView: a plain view that keeps its unit id and size and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Banner view that shows no ad. loadAd, pause, resume and destroy do nothing.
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

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    /**
     * Takes the banner's room: the width of its size and 50 dp in height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = mAdSize == null ? 0 : (int) (mAdSize.getWidth() * density);
        setMeasuredDimension(width, (int) (50 * density));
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
