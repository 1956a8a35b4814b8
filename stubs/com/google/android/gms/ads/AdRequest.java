/* Stand-in for the Mobile Ads SDK's AdRequest (see AdView): the extras bundles of each adapter. */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return networkExtras.get(adapterClass);
    }

    public static class Builder {
        private final AdRequest adRequest = new AdRequest();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            adRequest.networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build() {
            return adRequest;
        }
    }
}
