/* Stand-in for the AdMob mediation adapter (see AdView): the key of its extras bundle. */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
