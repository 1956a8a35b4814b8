/*
 * Runs the app's main screen. It loads the saved service, persistence and ringtone settings, draws
 * a status panel with two switches, and starts or stops PSService through Processor. A broadcast
 * receiver registered in onCreate redraws the panel whenever the service reports a new status.
 * Separately, a Play Billing connection queries the premium product and its purchases and stores
 * whether premium is owned. Only after that does it decide on ads: premium hides the banner, and
 * otherwise a consent lookup picks personalized or non-personalized ads or shows a consent form.
 * onDestroy unregisters the receiver, stops the service unless it is persistent, ends billing and
 * destroys the ad.
 */
package com.belrorio.proximitysensoralarm;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belrorio.proximitysensoralarm.service.PSService;
import com.belrorio.proximitysensoralarm.util.AdsHelper;
import com.belrorio.proximitysensoralarm.util.Constants;
import com.belrorio.proximitysensoralarm.util.Globals;
import com.belrorio.proximitysensoralarm.util.Processor;
import com.belrorio.proximitysensoralarm.util.SoundHelper;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener, BillingDynamics, ActivityDynamics, View.OnClickListener {


    /**
     * Holds this same instance, so anonymous listeners and helper calls can use it as the Context
     * for preferences and views.
     */
    private Activity activity;
    private Resources res;

    private View vServiceStatus;
    private ImageView iServiceStatus;
    /**
     * Rotation animator loaded and bound to iServiceStatus in initViews. refreshViews starts it on
     * alarm and ends it on disable.
     */
    private AnimatorSet mRotateAnim;
    private TextView tServiceStatus, tServiceStatusInfo;
    private Switch sServiceEnabled, sPersistentService;
    /**
     * These defaults are overwritten from preferences in onCreate before initViews copies them
     * into the switches. servicePersistent later decides in releaseResources whether the service
     * outlives this activity.
     */
    private boolean serviceEnabled = false,servicePersistent=true;

    private BillingClient mBillingClient;
    /**
     * Set true only when setup returns OK, and cleared on disconnect. executeBillingRequest reads
     * it to choose between running a request now and reconnecting first.
     */
    private boolean mIsBillingServiceConnected;

    /**
     * Kept in a field because the form loads asynchronously and onConsentFormLoaded must call show
     * on this same object.
     */
    private ConsentForm consentForm;
    /**
     * Stays null until initAds(boolean) looks up the banner. refreshAd, onPause and
     * releaseResources all check for null, so they do nothing before an ad load has been
     * attempted.
     */
    private AdView mAdView;

    private BroadcastReceiver notificationReceiver;

    /**
     * Request code that onActivityResult matches to tell the ringtone picker's result apart from
     * others.
     */
    private static final int PICK_RINGTONE = 10;
    private Toolbar tTopBar;
    private Button bRingtone;
    /**
     * String form of the chosen ringtone URI. SoundHelper turns it back into a Uri for the picker
     * and into the name shown on bRingtone.
     */
    private String ringtonePath="";
    public static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Registering without a handler delivers broadcasts on the main thread, so onReceive
        // cannot run until onCreate returns and the views below exist.
        notificationReceiver = new Receiver();
        // The filter holds exactly the two actions that Receiver switches on.
        IntentFilter intentFilter = new IntentFilter(Constants.BROADCAST_ACTION_ON_SENSOR_CHANGED);
        intentFilter.addAction(Constants.BROADCAST_ACTION_SERVICE_STATUS_CHANGED);
        registerReceiver(notificationReceiver, intentFilter);

        setContentView(R.layout.activity_main);

        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);

        activity = this;
        res = getResources();

        // All three settings must be read before initViews, which sets the switch states and the
        // ringtone button text from these fields.
        serviceEnabled = Globals.loadBooleanPreferences(Constants.SERVICE_ENABLED_XML_KEY, Constants.GENERAL_XML_FILENAME, activity, Constants.SERVICE_ENABLED_DEFAULT);
        // This literal key must match the one written in onClick when the persistence switch
        // changes.
        servicePersistent = Globals.loadBooleanPreferences("service_persistent", Constants.GENERAL_XML_FILENAME, activity, Constants.SERVICE_PERSISTENT_DEFAULT);
        ringtonePath = Globals.loadStringPreferences(Constants.RINGTONE_PATH_XML_KEY, Constants.GENERAL_XML_FILENAME, activity, Constants.RINGTONE_PATH_DEFAULT);


        initViews();

        // The service is restarted at every creation of this activity while the saved enabled flag
        // is on.
        if (serviceEnabled)
            Processor.startPSService(this);

        // Billing starts after the views exist because its callback chain ends in initAds, which
        // looks up the banner view.
        initBillingClient();
        // The return value is ignored here; the call only opens the settings screen when access is
        // missing.
        checkNotificationPolicyAccess();

    }

    /**
     * Method to initialize the billing client.
     * Here we will create a client and start the connection to the Google Play Services billing client.
     */
    @Override
    public void initBillingClient() {
        // The listener is this activity, so purchase updates arrive in onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        // Success callback that starts the chain getBillingProducts, querySkuDetailsAsync,
        // queryPurchases, then initAds. Ads are set up only at the end of this chain, so a setup
        // that never returns OK leaves the banner as the layout defines it.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Setup successful. Querying inventory.");
                getBillingProducts();
            }
        };

        startBillingConnection(r);
    }

    /**
     * Method to start the connection of the billing client.
     *
     * @param executeOnSuccess Runnable to be executed after the successful setup.
     */
    @Override
    public void startBillingConnection(final Runnable executeOnSuccess) {

        // startConnection returns at once; the result arrives later in onBillingSetupFinished.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                // Any other response code leaves the flag false and drops the runnable without
                // running it.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsBillingServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next executeBillingRequest reconnect before it runs
                // its request.
                mIsBillingServiceConnected = false;
            }
        });
    }

    /**
     * Method to execute any procedure after the billing client is successfully set up.
     *
     * @param executeOnSuccess Runnable to be executed after the successful setup of the billing client.
     */
    @Override
    public void executeBillingRequest(final Runnable executeOnSuccess) {
        // The runnable runs either now or later from onBillingSetupFinished, so callers cannot
        // assume it has run when this method returns.
        if (mIsBillingServiceConnected) {
            executeOnSuccess.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time
            startBillingConnection(executeOnSuccess);
        }
    }

    /**
     * Method to prepare the request to query the SKU details and the Purchase details from the Google Play Billing.
     */
    @Override
    public void getBillingProducts() {
        // Only the premium product is queried, as an in-app item rather than a subscription.
        List<String> productList = new ArrayList<>();
        productList.add(Constants.ITEM_SKU_PREMIUM);
        querySkuDetailsAsync(BillingClient.SkuType.INAPP, productList);
    }

    /**
     * Method to query the SKU details from the Google Play Billing.
     *
     * @param itemType type of item to be queried (sub or inapp)
     * @param skuList  list of SKU identifiers to be queried.
     */
    @Override
    public void querySkuDetailsAsync(final String itemType, final List<String> skuList) {
        // The query is wrapped in a runnable so executeBillingRequest can defer it until the
        // connection is up.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
                skuDetailsParams.setSkusList(skuList).setType(itemType);
                mBillingClient.querySkuDetailsAsync(skuDetailsParams.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(final BillingResult billingResult,
                                                             final List<SkuDetails> skuDetailsList) {
                                // The returned details are not kept. An OK response with a
                                // non-null list only serves as the trigger to query purchases of
                                // the same item type.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    if (skuDetailsList != null) {
                                        queryPurchases(itemType);
                                    }
                                }
                            }
                        });
            }
        };

        executeBillingRequest(r);
    }

    /**
     * Method to query the Purchases details from the Google Play Billing.
     *
     * @param itemType type of item to be queried (sub or inapp)
     */
    @Override
    public void queryPurchases(final String itemType) {

        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                // Runs synchronously on whatever thread executes the runnable, returning the
                // purchases the Play Store has cached.
                Purchase.PurchasesResult result = mBillingClient.queryPurchases(itemType);

                List<Purchase> purchases = result.getPurchasesList();
                // A null list skips the whole block, so the stored premium flag keeps its previous
                // value.
                if (purchases != null) {
                    // Premium is reset to false before the loop, so a premium purchase that is no
                    // longer listed revokes it. For example, an empty list stores false, and a
                    // list holding the premium SKU in PURCHASED state stores true.
                    Globals.savePreferences(Constants.ITEM_SKU_PREMIUM, false, Constants.INAPP_XML_FILENAME, activity);
                    for (Purchase purchase : purchases) {
                        String purchaseId = purchase.getSku();
                        int purchaseState = purchase.getPurchaseState();

                        if (Constants.ITEM_SKU_PREMIUM.equals(purchaseId)) {
                            // Only the PURCHASED state counts as premium, so a pending purchase
                            // stores false. The value goes to the inapp preferences file that
                            // Globals.isPremiumUser reads.
                            Globals.savePreferences(Constants.ITEM_SKU_PREMIUM, (purchaseState == Purchase.PurchaseState.PURCHASED), Constants.INAPP_XML_FILENAME, activity);
                        } else if (Constants.ITEM_SKU_TEST.equals(purchaseId)) {

                        }
                    }
                }

                // Runs even when the list was null, so ads follow whatever premium flag is stored.
                initAds();
                // The menu was built before the flag was stored; its title follows the flag.
                invalidateOptionsMenu();

            }
        };

        executeBillingRequest(queryToExecute);
    }

    /**
     * Method called when purchases has been updated.
     *
     * @param billingResult   BillingResult object.
     * @param purchaseDetails list of Purchase objects related to the update of purchase.
     */
    @Override
    public void onPurchasesUpdated(final BillingResult billingResult, final List<Purchase> purchaseDetails) {

    }

    /**
     * Method called to init the purchase flow.
     *
     * @param productId SKU or product identifier to be purchased.
     */
    @Override
    public void initiatePurchaseFlow(final String productId) {


    }

    /**
     * Method to handle purchase after user confirmed the transaction.
     *
     * @param purchase Purchase object.
     */
    @Override
    public void handlePurchase(final Purchase purchase) {

    }

    /**
     * Method to consume a purchase.
     *
     * @param purchaseToken String of the purchase token to consume.
     */
    @Override
    public void consumePurchase(final String purchaseToken) {

    }

    /**
     * Method to acknowledge a purchase.
     *
     * @param purchaseToken                       String of the purchase token to acknowledge.
     * @param acknowledgePurchaseResponseListener AcknowledgePurchaseResponseListener object.
     */
    @Override
    public void acknowledgePurchase(final String purchaseToken, final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {

    }

    /**
     * Method to end the connection of the billing client.
     * Here we will initialize to null and end the connection.
     */
    @Override
    public void endBillingConnection() {
        // The null check makes a second call do nothing, for example when releaseResources runs
        // again.
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Returns the access state at call time. When access is missing it opens the system screen for
     * Do Not Disturb access and still returns false, because the user has not acted yet.
     */
    private boolean checkNotificationPolicyAccess() {
        boolean hasAccess=Globals.checkNotificationPolicyAccess(activity);
        if (!hasAccess)
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));

        return hasAccess;
    }

    public void getConsentStatus() {

        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        // The request takes an array, here holding the single publisher id constant.
        String[] publisherIds = {Constants.ADS_PUBLISHER_IDS};

        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(final ConsentStatus consentStatus) {

                final boolean isRequestLocationInEeaOrUnknown = ConsentInformation.getInstance(activity)
                        .isRequestLocationInEeaOrUnknown();

                // Stored in the general preferences so onCreateOptionsMenu can later decide
                // whether to show the change-consent item.
                Globals.savePreferences(Constants.IS_EEA_OR_UNKNOWN_XML_KEY, isRequestLocationInEeaOrUnknown, Constants.GENERAL_XML_FILENAME, activity);
                // Rebuilds the menu so the change-consent item's visibility reflects the value
                // just stored.
                invalidateOptionsMenu();

                if (isRequestLocationInEeaOrUnknown) {

                    // Only inside the EEA, or where the location is unknown, does the stored
                    // consent matter. UNKNOWN asks the user through the form, and any other enum
                    // value sets up no ads.
                    switch (consentStatus) {
                        case PERSONALIZED:
                            initAds(true);
                            break;
                        case NON_PERSONALIZED:
                            initAds(false);
                            break;
                        case UNKNOWN:
                            displayConsentForm();
                            break;
                    }
                } else {
                    // Outside the EEA ads are always personalized.
                    initAds(true);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                Log.e(TAG, "Error updating consent info: " + errorDescription);
                // Falls back to the consent that AdsHelper saved from an earlier form.
                initDefaultAdsConfiguration();
            }
        });
    }

    public void displayConsentForm() {

        URL privacyUrl = null;
        // The URL constructor declares MalformedURLException, so the call must be caught even with
        // a fixed literal; on failure privacyUrl stays null.
        try {
            privacyUrl = new URL("https://app-site.example/p/privacy-policy-general.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {

                        try {
                            // Any exception from show falls back to non-personalized ads, so a
                            // banner is still requested.
                            consentForm.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            initAds(false);
                        }
                    }

                    @Override
                    public void onConsentFormOpened() {

                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Choosing ad-free opens the premium screen while non-personalized ads
                        // load in the meantime.
                        if (userPrefersAdFree) {
                            startPremiumActivity(res.getString(R.string.go_premium_be_happy), res.getString(R.string.go_premium));
                            initAds(false);
                        } else {

                            boolean isPersonalized = AdsHelper.isPersonalizedAds(consentStatus);
                            // Saves the choice so initDefaultAdsConfiguration can reuse it when a
                            // later consent lookup fails.
                            AdsHelper.setConsentStatus(activity, isPersonalized);
                            initAds(isPersonalized);
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // A form error only logs, so no ad is requested on this path.
                        Log.e(TAG, "Error loading consent form: " + errorDescription);
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();

        // Loading is asynchronous; the form is shown from onConsentFormLoaded.
        consentForm.load();
    }

    public void initDefaultAdsConfiguration() {
        ConsentStatus consentStatus = AdsHelper.getConsentStatus(activity);
        boolean isPersonalized = AdsHelper.isPersonalizedAds(consentStatus);

        // A saved UNKNOWN status always gives non-personalized ads, whatever isPersonalizedAds
        // returns.
        if (consentStatus.equals(ConsentStatus.UNKNOWN)) {
            initAds(false);
        } else {
            initAds(isPersonalized);
        }
    }

    /**
     * Entry point once billing has stored the premium flag. A premium user gets a hidden banner
     * and no ad request, while others go through the consent lookup, which ends in
     * initAds(boolean).
     */
    public void initAds() {

        if (Globals.isPremiumUser(activity)) {
            AdView adView = findViewById(R.id.adView);
            adView.setVisibility(View.GONE);
        } else {
            getConsentStatus();
        }
    }

    public void initAds(boolean isPersonalized) {

        try {
            // The SDK is initialized on every call. The completion listener is empty, and loadAd
            // below does not wait for it.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {

                }
            });

            // Assigning the field here is what later lets refreshAd, onPause and releaseResources
            // act on the banner.
            mAdView = findViewById(R.id.adView);
            mAdView.setVisibility(View.VISIBLE);
            mAdView.loadAd(AdsHelper.getAdRequest(isPersonalized));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onResume. If the user became premium, for example after returning from the
     * premium screen, the ad is destroyed and hidden. The field is set to null so later pause and
     * destroy calls skip it, and the menu is rebuilt to show the premium title.
     */
    public void refreshAd() {
        try {
            if (mAdView != null) {
                if (Globals.isPremiumUser(activity)) {
                    mAdView.destroy();
                    mAdView.setVisibility(View.GONE);
                    mAdView = null;
                    invalidateOptionsMenu();
                } else {
                    // For users who are not premium, the ad paused in onPause is resumed.
                    mAdView.resume();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        // All views set up in initViews use this one listener, so the view id picks the action.
        switch (v.getId()) {

            case R.id.sPersistentService:
                // The switch has already toggled when the click arrives, so isChecked is the new
                // value.
                servicePersistent=sPersistentService.isChecked();
                Globals.savePreferences("service_persistent", servicePersistent, Constants.GENERAL_XML_FILENAME, activity);
                break;
            // The live running state, not the switch or the saved flag, decides the direction. The
            // preference written and the switch shown are the state after the toggle.
            case R.id.vServiceStatus:
                // Toggles the service: a running service is stopped, a stopped one is started
                serviceEnabled=PSService.isRunning();
                // Example: with the service running, isRunning gives true, so false is saved, the
                // switch is unchecked and the service is stopped.
                Globals.savePreferences(Constants.SERVICE_ENABLED_XML_KEY, !serviceEnabled, Constants.GENERAL_XML_FILENAME, activity);
                sServiceEnabled.setChecked(!serviceEnabled);
                if(serviceEnabled)
                    Processor.stopPSService(activity);
                else
                   Processor.startPSService(activity);
                break;
            case R.id.sServiceEnabled:
                // The switch state drives the change here, whereas the status panel goes by the
                // live running state.
                serviceEnabled=sServiceEnabled.isChecked();
                Globals.savePreferences(Constants.SERVICE_ENABLED_XML_KEY, serviceEnabled, Constants.GENERAL_XML_FILENAME, activity);
                if(serviceEnabled)
                Processor.startPSService(activity);
                else
                Processor.stopPSService(activity);
                break;
            case R.id.bRingtone:
                // Opens the system picker with the current ringtone preselected; the choice comes
                // back in onActivityResult under PICK_RINGTONE.
                Intent intentRingtone = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intentRingtone.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                intentRingtone.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, res.getString(R.string.ringtone));
                intentRingtone.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, SoundHelper.getRingtoneUri(ringtonePath,RingtoneManager.TYPE_RINGTONE));
                startActivityForResult(intentRingtone, PICK_RINGTONE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Results for other request codes, and cancelled picks, are ignored.
        if (requestCode == PICK_RINGTONE) {
            if (resultCode == RESULT_OK) {

                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                // A null URI, which the picker returns when the silent option is chosen, shows an
                // error toast and keeps the previous path.
                if (uri != null) {
                    ringtonePath=uri.toString();
                    Globals.savePreferences(Constants.RINGTONE_PATH_XML_KEY, ringtonePath, Constants.GENERAL_XML_FILENAME, activity, Constants.RINGTONE_PATH_DEFAULT);
                    bRingtone.setText(SoundHelper.getRingtoneName(ringtonePath,RingtoneManager.TYPE_RINGTONE,activity));
                } else {
                    Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // All cleanup is done in releaseResources, so any other caller gets the same teardown.
        releaseResources();
    }


    @Override
    public void releaseResources() {
        try {
            // Unregistering throws if the receiver is not registered; catching it lets the
            // remaining cleanup still run.
            unregisterReceiver(notificationReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // A persistent service keeps running after the screen closes; otherwise it is stopped with
        // the activity.
        if(!servicePersistent)
            Processor.stopPSService(this);
        // Also ends a connection that is still being set up, so its callbacks never come.
        endBillingConnection();
        // mAdView is only set once an ad load was attempted, hence the null check.
        if (mAdView != null)
            mAdView.destroy();

    }

    /**
     * An inner, non-static class, so onReceive can call refreshViews on this activity's views.
     */
    private class Receiver extends BroadcastReceiver {

        public Receiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A null action would throw in the string switch; the catch below turns that into
                // a printed trace.
                switch (intent.getAction()) {
                    case Constants.BROADCAST_ACTION_ON_SENSOR_CHANGED:
                        float dist= intent.getExtras().getFloat("DISTANCE", -1);
                        boolean isNear=intent.getExtras().getBoolean("IS_NEAR", false);
                        break;
                    case Constants.BROADCAST_ACTION_SERVICE_STATUS_CHANGED:
                        // Redraws the panel from the status that PSService stores in a static
                        // field.
                        refreshViews();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void initViews() {

        // The panel, both switches and the ringtone button all report clicks to this activity's
        // onClick.
        vServiceStatus = findViewById(R.id.vServiceStatus);
        vServiceStatus.setOnClickListener(this);
        iServiceStatus = findViewById(R.id.iServiceStatus);
        // Loaded once here and reused; refreshViews only starts or ends it.
        mRotateAnim = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.rotate);
        mRotateAnim.setTarget(iServiceStatus);
        tServiceStatus = findViewById(R.id.tServiceStatus);
        tServiceStatusInfo = findViewById(R.id.tServiceStatusInfo);

        sServiceEnabled = findViewById(R.id.sServiceEnabled);
        // The switches show the saved settings, not whether the service is actually running.
        sServiceEnabled.setChecked(serviceEnabled);
        sServiceEnabled.setOnClickListener(this);

        sPersistentService = findViewById(R.id.sPersistentService);
        sPersistentService.setChecked(servicePersistent);
        sPersistentService.setOnClickListener(this);
        bRingtone = findViewById(R.id.bRingtone);
        bRingtone.setText(SoundHelper.getRingtoneName(ringtonePath,RingtoneManager.TYPE_RINGTONE,activity));
        bRingtone.setOnClickListener(this);

        // Draws the initial panel state before any status broadcast arrives.
        refreshViews();
    }

    private void refreshViews() {
        String statusTitle="";
        String statusInfo="";
        String imagePath="";
        String statusDrawable="";

        // Reads PSService.serviceStatus directly, so the panel shows the last status the service
        // set.
        switch (PSService.serviceStatus) {
            case Constants.SERVICE_ENABLED:
                statusTitle = res.getString(R.string.service_status_enabled);
                statusInfo = res.getString(R.string.service_status_info_enabled);
                // Resource names are plain strings resolved at runtime by getIdentifier, so
                // renaming a drawable or mipmap file also means changing these literals, and the
                // compiler will not catch a mismatch.
                imagePath= "ic_lightbulb_outline_white_48dp";
                statusDrawable = "green_500_square_drawable";
                break;
            case Constants.SERVICE_ALARM_STARTED:
                statusTitle = res.getString(R.string.service_status_alarm_started);
                statusInfo = res.getString(R.string.service_status_info_alarm_started);
                // The rotation starts on alarm; only SERVICE_DISABLED ends it.
                mRotateAnim.start();
                imagePath="ic_warning_white_48dp";
                statusDrawable="red_500_square_drawable";
                break;

            case Constants.SERVICE_LISTENER_STARTED:
                statusTitle = res.getString(R.string.service_status_listener_started);
                statusInfo = res.getString(R.string.service_status_info_listener_started);
                imagePath="ic_more_horiz_white_48dp";
                statusDrawable="orange_500_square_drawable";
                break;

            case Constants.SERVICE_DISABLED:
                statusTitle = res.getString(R.string.service_status_disabled);
                statusInfo = res.getString(R.string.service_status_info_disabled);
                mRotateAnim.end();
                imagePath="ic_power_settings_new_white_48dp";
                statusDrawable="blue_grey_500_square_drawable";
                break;
        }

        // Background images are looked up among drawables and icons among mipmaps, both within
        // this app's package.
        vServiceStatus.setBackgroundResource(res.getIdentifier(statusDrawable,"drawable",getPackageName()));
        iServiceStatus.setImageResource(res.getIdentifier(imagePath,"mipmap",getPackageName()));
        tServiceStatus.setText(statusTitle);
        tServiceStatusInfo.setText(statusInfo);
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Resuming is where a change to premium status made on another screen is applied to the
        // banner.
        refreshAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        //Cargar menú
        getMenuInflater().inflate(R.menu.menu_main_activity, menu);
        // This runs again after each invalidateOptionsMenu, so both items follow the currently
        // stored premium and location flags.
        MenuItem itemPremium = menu.findItem(R.id.goPremium);
        MenuItem itemChangeConsent = menu.findItem(R.id.changeConsent);
        final boolean isPremiumUser = Globals.isPremiumUser(this);
        final boolean isEeaOrUnknown = Globals.isRequestLocationInEeaOrUnknown(this);
        itemPremium.setTitle(isPremiumUser ? R.string.premium_user : R.string.go_premium);
        // The change-consent item shows only for users in the EEA or of unknown location who are
        // not premium.
        itemChangeConsent.setVisible(isEeaOrUnknown && !isPremiumUser);

        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Bundle bundle;

        // The home button closes this activity.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.goPremium:
                startPremiumActivity(res.getString(R.string.go_premium_be_happy), res.getString(R.string.go_premium));
                break;
            case R.id.changeConsent:
                displayConsentForm();
                break;
            case R.id.donate:
                startDonateActivity();
                break;
            case R.id.checkNotificationPolicyAccess:
                // The toast appears only when access is already granted. Otherwise the settings
                // screen has been opened instead.
                if(checkNotificationPolicyAccess())
                    Globals.showToastMessage(res.getString(R.string.no_problems_found), this.activity);
                break;
                case R.id.moreApps:
            // External store pages open only when online; offline, a toast with the not-online
            // text is shown.
            if(Globals.isConnected(activity))
                Globals.startExternalActivity("https://play.google.com/store/apps/dev?id=0000000000000000000"
                        ,Intent.ACTION_VIEW, activity);
            else
                Globals.showToastMessage(
                        Globals.getStringFromResources(R.string.not_online, activity),activity);
            break;
            case R.id.rate:
                if(Globals.isConnected(activity))
                    Globals.startExternalActivity(Constants.PLAY_STORE_APP_LINK
                            ,Intent.ACTION_VIEW, activity);
                else
                    Globals.showToastMessage(
                            Globals.getStringFromResources(R.string.not_online, activity),activity);
                break;
            case R.id.help:
                // The help screen receives its title, detail text, troubleshooting link texts and
                // tutorials link under fixed bundle keys.
                bundle = new Bundle();
                bundle.putString("HELP_TITLE", res.getString(R.string.app_name));
                bundle.putString("HELP_DETAIL", res.getString(R.string.app_help_info));
                bundle.putString("HELP_LINK", "https://app-site.example/p/troubleshooting-general.html");
                bundle.putString("HELP_LINK_TITLE", res.getString(R.string.troubleshooting));
                bundle.putString("HELP_LINK_DETAIL", res.getString(R.string.troubleshooting_info));
                bundle.putString("HELP_TUTORIALS_LINK", Constants.TUTORIALS_PLAYLIST_LINK);
                Globals.startGenericActivity(activity, bundle
                        , Intent.FLAG_ACTIVITY_NEW_TASK, HelpActivity.class);
                break;
            case R.id.emailSupport:
                // Email support also requires a connection, and the message body starts empty.
                if(Globals.isConnected(activity))
                    Globals.startEmailActivity(activity, new String[]{"support@app-site.example"}
                            , Globals.getSupportEmailSubject(activity), "");
                else
                    Globals.showToastMessage(
                            Globals.getStringFromResources(R.string.not_online, activity),activity);
                break;
            case R.id.share:
                Globals.startExternalActivity(Constants.WEB_APP_LINK,activity);
                break;
        }

        // Returns false for every item, including the ones handled above.
        return false;
    }

    /**
     * Used both from the menu and from the consent form's ad-free choice; the title and message
     * travel in the bundle.
     */
    public void startPremiumActivity(final String title, final String message) {
        Bundle bundle = new Bundle();
        bundle.putString("PREMIUM_TITLE", title);
        bundle.putString("PREMIUM_MESSAGE", message);

        Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK
                , PremiumActivity.class);
    }

    public void startDonateActivity() {
        // Opens the donate screen with no extras.
        Globals.startGenericActivity(activity, null, Intent.FLAG_ACTIVITY_NEW_TASK
                , DonateActivity.class);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses a loaded ad while the screen is hidden; refreshAd resumes it in onResume.
        if (mAdView != null)
            mAdView.pause();
    }


}
