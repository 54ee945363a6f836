// Stand-in for Google Mobile Ads' AdSize: keeps the banner width it is given.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Size of a banner; only the width in dp is kept.
 */
public final class AdSize {

    private final int mWidth;

    private AdSize(int width) {
        mWidth = width;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width);
    }

    public int getWidth() {
        return mWidth;
    }
}
