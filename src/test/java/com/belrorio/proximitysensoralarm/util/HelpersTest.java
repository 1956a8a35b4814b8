/*
 * Checks AdsHelper and DateHelper under Robolectric. The consent status starts as UNKNOWN and is
 * read back after each setConsentStatus call, and only PERSONALIZED counts as personalized;
 * UNKNOWN, NON_PERSONALIZED and null do not. Non-personalized ad requests carry the AdMob extra
 * npa set to "1", while personalized ones have no AdMob extras bundle. getCurrentDate returns the
 * time cut down to a whole minute.
 */
package com.belrorio.proximitysensoralarm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void consentIsSavedAndReadAndOnlyPersonalizedCountsAsPersonalized() {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh Robolectric application has no saved consent, so the status reads as UNKNOWN.
        assertEquals(ConsentStatus.UNKNOWN, AdsHelper.getConsentStatus(context));
        assertFalse(AdsHelper.isPersonalizedAds(context));

        AdsHelper.setConsentStatus(context, true);
        assertEquals(ConsentStatus.PERSONALIZED, AdsHelper.getConsentStatus(context));
        assertTrue(AdsHelper.isPersonalizedAds(context));

        AdsHelper.setConsentStatus(context, false);
        assertEquals(ConsentStatus.NON_PERSONALIZED, AdsHelper.getConsentStatus(context));
        assertFalse(AdsHelper.isPersonalizedAds(context));
        // The cast selects the ConsentStatus overload of isPersonalizedAds rather than the Context
        // one.
        assertFalse(AdsHelper.isPersonalizedAds((ConsentStatus) null));
    }

    @Test
    public void onlyNonPersonalizedAdRequestsCarryNpa() {
        assertNull(AdsHelper.getAdRequest(true).getNetworkExtrasBundle(AdMobAdapter.class));
        assertEquals("1", AdsHelper.getAdRequest(false).getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    @Test
    public void currentDateIsCutToTheMinute() {
        // The clock is read before the call, so the cut-down date must not be later than this
        // reading.
        long before = System.currentTimeMillis();
        long date = DateHelper.getCurrentDate();

        assertEquals(0, date % 60000);
        // The date must be within a minute plus one second of before. For example, before =
        // 125,400 ms gives date = 120,000 ms, which is 5,400 ms earlier.
        assertTrue(date <= before && before - date < 60000 + 1000);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        assertEquals(0, calendar.get(Calendar.SECOND));
    }
}
