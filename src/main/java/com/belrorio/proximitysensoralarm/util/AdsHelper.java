/*
 * Reads and writes the ad consent status through the consent SDK's ConsentInformation instance for
 * the context, and builds AdRequests that match it. A status counts as personalized only when it
 * equals PERSONALIZED; null or any other value gives a non-personalized request. That request
 * attaches a bundle with npa set to 1 for the AdMob adapter.
 */
package com.belrorio.proximitysensoralarm.util;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

public class AdsHelper {
    public static ConsentStatus getConsentStatus(Context context) {
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        return consentInformation.getConsentStatus();
    }

    public static void setConsentStatus(Context context, boolean personalized) {
        // Only these two explicit choices are written; nothing here sets the status back to
        // unknown.
        ConsentStatus consentStatus = personalized ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED;

        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        consentInformation.setConsentStatus(consentStatus);
    }

    public static boolean isPersonalizedAds(ConsentStatus consentStatus) {
        if (consentStatus == null) {
            return false;
        } else {
            return (consentStatus.equals(ConsentStatus.PERSONALIZED));
        }
    }

    public static boolean isPersonalizedAds(Context context) {
        return isPersonalizedAds(getConsentStatus(context));
    }

    public static AdRequest getAdRequest(boolean isPersonalizedAds) {
        AdRequest adRequest;

        if (isPersonalizedAds) {
            adRequest = new AdRequest.Builder()
                    .build();
        } else {
            // Non-Personalized Ads
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }

        return adRequest;
    }
}
