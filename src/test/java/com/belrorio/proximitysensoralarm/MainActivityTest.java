/*
 * Robolectric tests of MainActivity as a whole: the saved settings shown on launch, the service
 * switch and status card that start and stop PSService, the ringtone picker, the status card
 * tracking the service's states, the premium and consent checks that decide the ad, and the menu
 * items. setUp clears the static billing lists and the service's static state, gives every media
 * source default info so a media player can be prepared for any path, and grants notification
 * policy access. Results are read from the saved preference files, the next started activity or
 * service, toasts, the latest alert dialog and the ad view's request.
 */
package com.belrorio.proximitysensoralarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.belrorio.proximitysensoralarm.service.PSService;
import com.belrorio.proximitysensoralarm.service.PSServiceTest;
import com.belrorio.proximitysensoralarm.util.AdsHelper;
import com.belrorio.proximitysensoralarm.util.Globals;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        BillingClient.PRODUCTS.clear();
        BillingClient.PURCHASES.clear();
        // PSService keeps static state between instances, and one test sets isRunning directly, so
        // that state is reset before every test.
        PSServiceTest.resetServiceState();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Access is granted by default; tests that expect the settings redirect revoke it before
        // launching.
        grantPolicyAccess(true);
    }

    private void grantPolicyAccess(boolean granted) {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(granted);
    }

    private void launch() {
        // Every call builds a fresh activity and replaces controller and activity, so tests that
        // launch twice act on the second screen only.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CharSequence text(int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    private Intent nextService() {
        // Each call removes the returned intent from the application's started-service queue, so
        // the same start cannot be checked twice.
        return shadowOf(app).getNextStartedService();
    }

    private boolean savedEnabled() {
        // The service switch's saved choice, false when none was ever saved.
        return Globals.loadBooleanPreferences("service_enabled", "preferences", app, false);
    }

    private AdView adView() {
        return activity.findViewById(R.id.adView);
    }

    private static String npa(AdRequest request) {
        // Returns the request's AdMob npa extra, or null when no AdMob extras were added; the
        // tests read null as a personalized request and "1" as non-personalized.
        return request.getNetworkExtrasBundle(AdMobAdapter.class) == null ? null
                : request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa");
    }

    @Test
    public void launchShowsSavedSettingsRestartsServiceAndRunsTheStartUpChain() {
        Globals.savePreferences("service_enabled", true, "preferences", app);
        Globals.savePreferences("ringtone_path", "file:///ringtones/Bells.ogg", "preferences", app, "");
        // Revoked access makes launch redirect to the policy access settings, checked at the end
        // of this test.
        grantPolicyAccess(false);

        launch();

        assertTrue(((android.widget.Switch) activity.findViewById(R.id.sServiceEnabled)).isChecked());
        assertTrue(((android.widget.Switch) activity.findViewById(R.id.sPersistentService)).isChecked());
        // The ringtone button is expected to show the file name at the end of the saved path.
        assertEquals("Bells.ogg", text(R.id.bRingtone).toString());
        assertEquals(activity.getString(R.string.service_status_disabled), text(R.id.tServiceStatus).toString());
        // An enabled saved choice makes launch start PSService again.
        assertEquals(PSService.class.getName(), nextService().getComponent().getClassName());
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // The billing chain stored the premium flag and went on to look consent up.
        assertTrue(app.getSharedPreferences("inapp", 0).contains("com.belrorio.proximitysensoralarm.inapp.premium"));
        assertTrue(app.getSharedPreferences("preferences", 0).contains("is_eea_or_unknown"));
    }

    @Test
    public void serviceSwitchSavesTheChoiceAndStartsOrStopsTheService() {
        launch();
        View serviceSwitch = activity.findViewById(R.id.sServiceEnabled);

        // First click turns the switch on, saving true and starting the service; the second turns
        // it off, saving false and stopping it.
        serviceSwitch.performClick();
        assertTrue(savedEnabled());
        assertEquals(PSService.class.getName(), nextService().getComponent().getClassName());

        serviceSwitch.performClick();
        assertFalse(savedEnabled());
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void statusCardTapTogglesTheRunningService() {
        launch();
        View card = activity.findViewById(R.id.vServiceStatus);

        android.widget.Switch serviceSwitch = activity.findViewById(R.id.sServiceEnabled);

        // With isRunning false, the first tap starts the service and checks the switch.
        card.performClick();
        assertTrue(savedEnabled());
        assertTrue(serviceSwitch.isChecked());
        assertNotNull(nextService());

        // isRunning is set by hand so the second tap sees a running service and stops it instead
        // of starting another.
        PSService.isRunning = true;
        card.performClick();
        assertFalse(savedEnabled());
        assertFalse(serviceSwitch.isChecked());
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void leavingStopsTheServiceOnlyWhenPersistenceIsOff() {
        launch();
        // Persistence is on by default, so destroying the screen stops no service.
        controller.pause().stop().destroy();
        assertNull(shadowOf(app).getNextStoppedService());

        launch();
        // The click turns persistence off, so the next destroy is expected to stop the service.
        activity.findViewById(R.id.sPersistentService).performClick();
        controller.pause().stop().destroy();
        assertNotNull(shadowOf(app).getNextStoppedService());

        // The choice outlives the screen, e.g. a rotation.
        launch();
        assertFalse(((android.widget.Switch) activity.findViewById(R.id.sPersistentService)).isChecked());
    }

    @Test
    public void ringtonePickerOpensOnTheSavedOneAndSavesThePick() {
        Globals.savePreferences("ringtone_path", "file:///ringtones/Bells.ogg", "preferences", app, "");
        launch();
        // Discards any activity launch started, so the next started-for-result intent is the
        // picker.
        shadowOf(activity).getNextStartedActivity();

        activity.findViewById(R.id.bRingtone).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // The picker is expected to open on the saved ringtone's URI.
        assertEquals(Uri.parse("file:///ringtones/Bells.ogg"), picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("file:///ringtones/Chimes.ogg")));
        assertEquals("file:///ringtones/Chimes.ogg", Globals.loadStringPreferences("ringtone_path", "preferences", app, ""));
        assertEquals("Chimes.ogg", text(R.id.bRingtone).toString());

        // A result without a picked URI is expected to show the error toast and keep the path
        // saved before.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertEquals("file:///ringtones/Chimes.ogg", Globals.loadStringPreferences("ringtone_path", "preferences", app, ""));
    }

    @Test
    public void statusCardFollowsTheServiceStates() {
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // A maximum range of 5 gives the far reading used in step 2 below.
        shadowOf(proximity).setMaximumRange(5);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(proximity);
        launch();
        // startCommand is given no flags and start id 1, as a first start.
        ServiceController<PSService> service = Robolectric.buildService(PSService.class).create().startCommand(0, 1);
        // Each row pairs a state with its status text, card background and icon; row i is checked
        // after step i of the loop.
        int[][] expected = {
                {R.string.service_status_enabled, R.drawable.green_500_square_drawable, R.mipmap.ic_lightbulb_outline_white_48dp},
                {R.string.service_status_listener_started, R.drawable.orange_500_square_drawable, R.mipmap.ic_more_horiz_white_48dp},
                {R.string.service_status_alarm_started, R.drawable.red_500_square_drawable, R.mipmap.ic_warning_white_48dp},
                {R.string.service_status_disabled, R.drawable.blue_grey_500_square_drawable, R.mipmap.ic_power_settings_new_white_48dp}};
        // Step 0 sends nothing and checks the state right after the service starts; step 1 sends 0
        // and is expected to show listener started; step 2 sends 5, the maximum range, and is
        // expected to show alarm started. -1 marks a step without an event.
        float[] readings = {-1, 0, 5};

        for (int state = 0; state < expected.length; state++) {
            // Step 3 taps the card to stop the service and destroys it, expecting the disabled
            // state.
            if (state == 3) {
                activity.findViewById(R.id.vServiceStatus).performClick();
                service.destroy();
            } else if (readings[state] >= 0) {
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(proximity).setValues(new float[]{readings[state]}).build());
            }
            idle();
            assertEquals(activity.getString(expected[state][0]), text(R.id.tServiceStatus).toString());
            // getCreatedFromResId gives the resource a drawable was loaded from, so the card
            // background can be compared with the expected resource id.
            assertEquals(expected[state][1], shadowOf(activity.findViewById(R.id.vServiceStatus).getBackground()).getCreatedFromResId());
            ImageView icon = activity.findViewById(R.id.iServiceStatus);
            assertEquals(expected[state][2], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    private static final String PREMIUM = "com.belrorio.proximitysensoralarm.inapp.premium";

    @Test
    public void aPurchasedPremiumIsStoredAndGetsNoAd() {
        // The premium purchase is already owned before the screen starts.
        BillingClient.PURCHASES.add(new Purchase(PREMIUM, Purchase.PurchaseState.PURCHASED, "token"));

        launch();

        assertTrue(Globals.isPremiumUser(app));
        // A premium user is expected to get a hidden ad view with no ad request at all.
        assertEquals(View.GONE, adView().getVisibility());
        assertNull(adView().getAdRequest());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals(activity.getString(R.string.premium_user), menu.findItem(R.id.goPremium).getTitle().toString());
        // The consent item is hidden for a premium user.
        assertFalse(menu.findItem(R.id.changeConsent).isVisible());
    }

    @Test
    public void aPendingOrMissingPremiumPurchaseClearsTheStoredFlag() {
        // The flag is set to true beforehand, so reading false after launch shows that a
        // non-PURCHASED premium purchase clears it rather than leaving it.
        Globals.savePreferences(PREMIUM, true, "inapp", app);
        BillingClient.PURCHASES.add(new Purchase(PREMIUM, Purchase.PurchaseState.PENDING, "token"));

        launch();

        assertFalse(Globals.isPremiumUser(app));
    }

    @Test
    public void aStoredConsentLoadsItsKindOfAd() {
        // A stored true choice is expected to give a personalized request (npa null), and false a
        // non-personalized one ("1").
        AdsHelper.setConsentStatus(app, true);
        launch();
        assertEquals(View.VISIBLE, adView().getVisibility());
        assertNull(npa(adView().getAdRequest()));

        AdsHelper.setConsentStatus(app, false);
        launch();
        assertEquals("1", npa(adView().getAdRequest()));
    }

    @Test
    public void unknownConsentOpensTheFormAndThePickDecidesTheAd() {
        launch();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // With no stored consent, launch shows a form with three items: 0 picks personalized, 1
        // non-personalized, 2 opens PremiumActivity.
        assertEquals(3, shadowOf(form).getItems().length);

        shadowOf(form).clickOnItem(0);
        assertEquals(ConsentStatus.PERSONALIZED, AdsHelper.getConsentStatus(app));
        assertNull(npa(adView().getAdRequest()));

        // The form is reopened directly, and the idle lets the new dialog become the latest one.
        activity.displayConsentForm();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(ConsentStatus.NON_PERSONALIZED, AdsHelper.getConsentStatus(app));
        assertEquals("1", npa(adView().getAdRequest()));

        activity.displayConsentForm();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent premium = shadowOf(activity).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        assertEquals(activity.getString(R.string.go_premium_be_happy), premium.getStringExtra("PREMIUM_TITLE"));
        // Choosing premium opens the premium screen while the non-personalized ad stays loaded.
        assertEquals("1", npa(adView().getAdRequest()));
    }

    @Test
    public void aFailedConsentLookUpFallsBackToTheStoredChoice() {
        launch();

        // With no stored choice the fallback is expected to request non-personalized ads; with a
        // stored true choice, personalized.
        activity.initDefaultAdsConfiguration();
        assertEquals("1", npa(adView().getAdRequest()));

        AdsHelper.setConsentStatus(app, true);
        activity.initDefaultAdsConfiguration();
        assertNull(npa(adView().getAdRequest()));
    }

    @Test
    public void resumingAsAPremiumUserRemovesTheAd() {
        AdsHelper.setConsentStatus(app, true);
        launch();
        // The view is kept now because its visibility is checked after resume on this same object.
        AdView ad = adView();

        // The flag is saved while the screen is already showing an ad; only pause and resume can
        // pick it up.
        Globals.savePreferences(PREMIUM, true, "inapp", app);
        controller.pause().resume();
        idle();

        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(activity.getString(R.string.premium_user),
                shadowOf(activity).getOptionsMenu().findItem(R.id.goPremium).getTitle().toString());
    }

    @Test
    public void changeConsentShowsOnlyToNonPremiumUsersInTheEeaOrAnUnknownPlace() {
        launch();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.changeConsent).isVisible());
        // The form shown at launch is kept so the menu click can be proved to open a new one.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(activity).clickMenuItem(R.id.changeConsent);
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != first && ShadowAlertDialog.getLatestAlertDialog().isShowing());

        launch();
        // A saved location outside the EEA should hide the item once the menu is rebuilt.
        Globals.savePreferences("is_eea_or_unknown", false, "preferences", app);
        activity.invalidateOptionsMenu();
        idle();
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.changeConsent).isVisible());
    }

    private Intent clickMenu(int id) {
        // Returns the activity the item started, or null when it started none.
        shadowOf(activity).clickMenuItem(id);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void menuItemsOpenTheirScreensAndPagesOnline() {
        launch();

        assertEquals(PremiumActivity.class.getName(), clickMenu(R.id.goPremium).getComponent().getClassName());
        assertEquals(DonateActivity.class.getName(), clickMenu(R.id.donate).getComponent().getClassName());
        Intent help = clickMenu(R.id.help);
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(activity.getString(R.string.troubleshooting), help.getStringExtra("HELP_LINK_TITLE"));
        assertEquals(Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000"), clickMenu(R.id.moreApps).getData());
        assertEquals(Uri.parse("market://details?id=com.belrorio.proximitysensoralarm"), clickMenu(R.id.rate).getData());
        Intent mail = clickMenu(R.id.emailSupport);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@app-site.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(Globals.getSupportEmailSubject(app), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Intent share = clickMenu(R.id.share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.belrorio.proximitysensoralarm",
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // With access granted, the check starts nothing and only shows the no-problems toast.
        assertNull(clickMenu(R.id.checkNotificationPolicyAccess));
        assertEquals(activity.getString(R.string.no_problems_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineOrWithoutAccessTheMenuSaysSo() {
        grantPolicyAccess(false);
        launch();
        // Discards the settings redirect that launch made because access is revoked.
        shadowOf(activity).getNextStartedActivity();
        // A null active network makes Globals.isConnected report false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        // Each online-only item is expected to start nothing and show the not-online toast
        // instead.
        for (int id : new int[]{R.id.moreApps, R.id.rate, R.id.emailSupport}) {
            ShadowToast.reset();
            assertNull(clickMenu(id));
            assertEquals(activity.getString(R.string.not_online), ShadowToast.getTextOfLatestToast());
        }

        ShadowToast.reset();
        // Without access, the check item opens the policy access settings and shows no toast, even
        // while offline.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, clickMenu(R.id.checkNotificationPolicyAccess).getAction());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
