/*
 * Stand-in for the Consent SDK's ConsentForm, which no registry here serves: instead of the
 * hosted form, a plain dialog lists the options the builder enabled and reports the pick to the
 * listener.
 */
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {
    private final Context context;
    private final ConsentFormListener listener;
    private final List<ConsentStatus> statuses = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
        if (builder.personalized) {
            add(ConsentStatus.PERSONALIZED, "Personalized ads");
        }
        if (builder.nonPersonalized) {
            add(ConsentStatus.NON_PERSONALIZED, "Non-personalized ads");
        }
        if (builder.adFree) {
            add(null, "Ad-free version");
        }
    }

    private void add(ConsentStatus status, String label) {
        statuses.add(status);
        labels.add(label);
    }

    /**
     * This stub always reports loaded and never an error, unlike the library, which fetches the
     * form over the network and can fail.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(listener::onConsentFormLoaded);
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    ConsentStatus status = statuses.get(which);
                    listener.onConsentFormClosed(status == null ? ConsentStatus.UNKNOWN : status, status == null);
                })
                .show();
        listener.onConsentFormOpened();
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener;
        private boolean personalized, nonPersonalized, adFree;

        /**
         * The privacy URL is ignored here, whereas the library's form links to it as the
         * publisher's privacy policy.
         */
        public Builder(Context context, URL privacyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalized = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFree = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
