/* Stand-in for the Mobile Ads SDK's InitializationStatus (see AdView). */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
