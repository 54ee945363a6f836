// Stand-in for the Consent SDK's ConsentInfoUpdateListener.
package com.google.ads.consent;

/**
 * Answer of ConsentInformation.requestConsentInfoUpdate.
 */
public interface ConsentInfoUpdateListener {

    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String errorDescription);
}
