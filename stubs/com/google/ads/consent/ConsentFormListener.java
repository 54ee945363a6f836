// Stand-in for the Consent SDK's ConsentFormListener.
package com.google.ads.consent;

/**
 * Events of a ConsentForm.
 */
public interface ConsentFormListener {

    void onConsentFormLoaded();

    void onConsentFormOpened();

    void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree);

    void onConsentFormError(String errorDescription);
}
