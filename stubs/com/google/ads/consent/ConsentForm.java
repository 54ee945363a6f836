// Stand-in for the Consent SDK's ConsentForm: a plain dialog listing the enabled options.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Consent form. load reports loaded at once; show opens a dialog with the options enabled on the
 * builder. The picked option is stored in ConsentInformation and reported through
 * onConsentFormClosed; "ad free" stores UNKNOWN and reports userPrefersAdFree true.
 */
public class ConsentForm {

    private final Context mContext;
    private final ConsentFormListener mListener;
    private final List<String> mLabels = new ArrayList<>();
    private final List<ConsentStatus> mStatuses = new ArrayList<>();

    private ConsentForm(Builder builder) {
        mContext = builder.mContext;
        mListener = builder.mListener;
        if (builder.mPersonalized) {
            mLabels.add("Yes, show me relevant ads");
            mStatuses.add(ConsentStatus.PERSONALIZED);
        }
        if (builder.mNonPersonalized) {
            mLabels.add("No, show me ads that are less relevant");
            mStatuses.add(ConsentStatus.NON_PERSONALIZED);
        }
        if (builder.mAdFree) {
            // UNKNOWN marks the ad-free choice.
            mLabels.add("Pay for the ad-free version");
            mStatuses.add(ConsentStatus.UNKNOWN);
        }
    }

    /**
     * Loading never fails here, whereas the SDK fetches its form over the network and can report
     * onConsentFormError.
     */
    public void load() {
        mListener.onConsentFormLoaded();
    }

    public void show() {
        // A plain list dialog with fixed labels stands in for the SDK's web form, which has its
        // own text and a privacy policy link.
        new AlertDialog.Builder(mContext)
                .setTitle("Ads and your data")
                .setCancelable(false)
                .setItems(mLabels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConsentStatus consentStatus = mStatuses.get(which);
                        ConsentInformation.getInstance(mContext).setConsentStatus(consentStatus);
                        dialog.dismiss();
                        mListener.onConsentFormClosed(consentStatus, consentStatus == ConsentStatus.UNKNOWN);
                    }
                })
                .show();
        mListener.onConsentFormOpened();
    }

    public static class Builder {

        private final Context mContext;
        private ConsentFormListener mListener;
        private boolean mPersonalized, mNonPersonalized, mAdFree;

        /**
         * The privacy policy URL is ignored here, while the SDK's form links to it.
         */
        public Builder(Context context, URL privacyPolicyUrl) {
            mContext = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            mListener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            mPersonalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            mNonPersonalized = true;
            return this;
        }

        public Builder withAdFreeOption() {
            mAdFree = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
