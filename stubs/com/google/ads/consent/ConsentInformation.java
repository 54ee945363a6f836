// Stand-in for the Consent SDK's ConsentInformation: answers with the choice the consent form
// last stored, kept in a preferences file of this stand-in.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Consent status of this device. There is no location service here, so the request always counts
 * as coming from the EEA or an unknown place.
 */
public class ConsentInformation {

    private static final String PREFERENCES = "consent_stand_in";
    private static final String KEY_STATUS = "consent_status";

    private final SharedPreferences mPreferences;

    private ConsentInformation(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    /**
     * Answers at once with the stored status, UNKNOWN until the form has stored one.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onConsentInfoUpdated(ConsentStatus.valueOf(
                mPreferences.getString(KEY_STATUS, ConsentStatus.UNKNOWN.name())));
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    // Written by ConsentForm only.
    void setConsentStatus(ConsentStatus consentStatus) {
        mPreferences.edit().putString(KEY_STATUS, consentStatus.name()).apply();
    }
}
