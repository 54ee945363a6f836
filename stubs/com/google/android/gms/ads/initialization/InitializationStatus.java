// Stand-in for Google Mobile Ads' InitializationStatus: carries nothing.
package com.google.android.gms.ads.initialization;

/**
 * Status handed to OnInitializationCompleteListener.
 */
public interface InitializationStatus {
}
