/*
 * Robolectric tests of DonateActivity and PremiumActivity driven by the static PRODUCTS and
 * PURCHASES lists on BillingClient, which set what the store offers and what the user owns. Each
 * test launches a screen, drains the main looper so work posted by the billing callbacks has run,
 * and then checks the views, whether the screen is finishing, the latest toast, the saved premium
 * flag and the purchase list. Purchases reach a screen through deliver, which calls its
 * onPurchasesUpdated with an OK result.
 */
package com.belrorio.proximitysensoralarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.belrorio.proximitysensoralarm.util.Globals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/**
 * The donate and premium screens. Products and purchases are given to the billing stand-in here,
 * in test code alone; the store's purchase callback is delivered as the store would.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingScreensTest {
    private static final String DONATE = "com.belrorio.proximitysensoralarm.inapp.donate";
    private static final String PREMIUM = "com.belrorio.proximitysensoralarm.inapp.premium";

    /**
     * The lists are static, so clearing them keeps one test's products and purchases out of the
     * next.
     */
    @Before
    public void setUp() {
        BillingClient.PRODUCTS.clear();
        BillingClient.PURCHASES.clear();
    }

    private static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        // setup() runs create, start and resume; the idle afterwards lets the connection and SKU
        // callbacks fill the price before any assertion.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Purchase buy(String sku) {
        // The token is built from the SKU, for example token- followed by the donate id, and the
        // purchase is also added to PURCHASES so that consuming it shows up as its removal from
        // that list.
        Purchase purchase = new Purchase(sku, Purchase.PurchaseState.PURCHASED, "token-" + sku);
        BillingClient.PURCHASES.add(purchase);
        return purchase;
    }

    private static void deliver(com.android.billingclient.api.PurchasesUpdatedListener screen, Purchase purchase) {
        screen.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void donateShowsThePriceAndABoughtDonationIsConsumedAndThanked() {
        BillingClient.PRODUCTS.add(new SkuDetails(DONATE, "1,99 €"));
        DonateActivity activity = launch(DonateActivity.class, new Intent());
        assertEquals("1,99 €", ((TextView) activity.findViewById(R.id.tDonate)).getText().toString());

        activity.findViewById(R.id.vDonate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With details loaded, a tap must leave the screen open, unlike the offline test below.
        assertFalse(activity.isFinishing());

        deliver(activity, buy(DONATE));
        // A donation is consumed, so the owned list is expected empty after delivery.
        assertTrue(BillingClient.PURCHASES.isEmpty());
        assertEquals(activity.getString(R.string.inapp_thanks), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void premiumShowsTitleMessageAndPriceAndABoughtPremiumIsAcknowledgedAndSaved() {
        BillingClient.PRODUCTS.add(new SkuDetails(PREMIUM, "2,99 €"));
        PremiumActivity activity = launch(PremiumActivity.class,
                new Intent().putExtra("PREMIUM_TITLE", "Title").putExtra("PREMIUM_MESSAGE", "Message"));
        assertEquals("Title", ((TextView) activity.findViewById(R.id.tPremiumTitle)).getText().toString());
        assertEquals("Message", ((TextView) activity.findViewById(R.id.tPremiumMessage)).getText().toString());
        assertEquals("2,99 €", ((TextView) activity.findViewById(R.id.bPremium)).getText().toString());

        activity.findViewById(R.id.bPremium).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        Purchase purchase = buy(PREMIUM);
        deliver(activity, purchase);
        // Premium is acknowledged rather than consumed, and the flag read by isPremiumUser is set.
        assertTrue(purchase.isAcknowledged());
        assertTrue(Globals.isPremiumUser(activity));
        assertEquals(activity.getString(R.string.inapp_thanks), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutTheStoresDetailsATapSaysNotOnlineAndCloses() {
        // No products are added, so both screens keep empty or null details.
        Activity[] screens = {launch(DonateActivity.class, new Intent()), launch(PremiumActivity.class, new Intent())};
        int[] buttons = {R.id.vDonate, R.id.bPremium};
        for (int i = 0; i < screens.length; i++) {
            Activity activity = screens[i];
            // The reset makes the toast checked below belong to this screen's tap.
            ShadowToast.reset();
            activity.findViewById(buttons[i]).performClick();
            // Checked without idling, because the offline branch calls finish directly in the
            // click handler.
            assertTrue(activity.isFinishing());
            assertEquals(activity.getString(R.string.not_online), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aPendingPurchaseIsNeitherSavedNorThanked() {
        PremiumActivity activity = launch(PremiumActivity.class, new Intent());

        deliver(activity, new Purchase(PREMIUM, Purchase.PurchaseState.PENDING, "token"));

        assertFalse(Globals.isPremiumUser(activity));
        // No toast was shown at all, so the latest toast text is null.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }
}
