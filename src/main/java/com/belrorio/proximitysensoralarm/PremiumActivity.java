/*
 * Shows the premium offer screen and runs the Play Billing purchase of the single premium in-app
 * product. onCreate fills the title and message from the intent extras, then builds the billing
 * client with this activity as the purchase listener and connects. When setup succeeds, it queries
 * the premium SKU, keeps the returned details and writes the store's price onto the button. A tap
 * launches the billing flow from those details, and onPurchasesUpdated receives the outcome, saves
 * the premium flag and acknowledges the purchase. Each billing call goes through
 * executeBillingRequest, which reconnects first when the connection flag is false, and onDestroy
 * ends the connection.
 */
package com.belrorio.proximitysensoralarm;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belrorio.proximitysensoralarm.util.Constants;
import com.belrorio.proximitysensoralarm.util.Globals;

import java.util.ArrayList;
import java.util.List;

/**
 * The PremiumActivity lets the user buy the premium version, which removes the ads.
 */
public class PremiumActivity extends Activity implements PurchasesUpdatedListener, BillingDynamics, View.OnClickListener, ActivityDynamics
{
    public static final String TAG = "PremiumActivity";

    /**
     * The same activity, kept so the anonymous Runnables and listeners can pass it as a Context;
     * it is set in onCreate before any billing call runs.
     */
    private Activity activity;

    //In-Apps
    private BillingClient mBillingClient;
    /**
     * Stays null until the first successful SKU query; initiatePurchaseFlow then treats the store
     * as offline.
     */
    private List<SkuDetails> mSkuDetailsList;
    /**
     * Becomes true only when setup finishes with OK and false on a disconnect; a setup that ends
     * with an error code leaves it as it was. executeBillingRequest reads it to choose between
     * running a request now and reconnecting first.
     */
    private boolean mIsBillingServiceConnected;

    //Views
    Button bPremium;

    //TextViews
    TextView tPremiumTitle;
    TextView tPremiumMessage;

    //Android resources
    Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Views are bound before the extras are applied, and billing starts last, so the price
        // callback always finds bPremium already set.
        super.onCreate(savedInstanceState);

        //No title on screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Set the content
        setContentView(R.layout.activity_premium);

        this.activity = this;

        //Initialize the resources
        this.res = getResources();

        //init the views
        initViews();

        //Get the intent data
        Intent intent = getIntent();

        // Without extras, the layout's own title and message stay; with extras but a missing key,
        // getString returns null for that text.
        if(intent != null && intent.getExtras() != null)
        {
            tPremiumTitle.setText(intent.getExtras().getString("PREMIUM_TITLE"));
            tPremiumMessage.setText(intent.getExtras().getString("PREMIUM_MESSAGE"));
        }

        //Initialize the billing client
        initBillingClient();
    }

    @Override
    public void initBillingClient()
    {
        // enablePendingPurchases lets the store report purchases that still await payment;
        // handlePurchase skips them because their state is not PURCHASED.
        mBillingClient = BillingClient.newBuilder(this.activity).enablePendingPurchases().setListener(this).build();

        // The product query is chained to a successful setup, so a failed connection leaves
        // mSkuDetailsList null and the button's layout text unchanged.
        startBillingConnection(new Runnable() {
            @Override
            public void run()
            {
                Log.d(TAG, "Setup successful. Querying inventory.");

                getBillingProducts();
            }
        });
    }

    @Override
    public void startBillingConnection(final Runnable executeOnSuccess)
    {
        // Connects asynchronously. executeOnSuccess runs inside the setup callback, and only for
        // an OK code, so a request handed over here is dropped after a failed setup and only the
        // code is logged. A null Runnable just connects.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    mIsBillingServiceConnected = true;

                    if (executeOnSuccess != null)
                    {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                // After this, the next executeBillingRequest opens a new connection before running
                // its request.
                mIsBillingServiceConnected = false;
            }
        });
    }

    @Override
    public void executeBillingRequest(Runnable runnable)
    {
        // Example: once the service has disconnected, a tap's acknowledge or query is not run
        // against the dead connection but passed to startBillingConnection and run after setup
        // returns OK. The runnable must be non-null on the connected path.
        if (mIsBillingServiceConnected)
        {
            runnable.run();
        }

        else
        {
            startBillingConnection(runnable);
        }
    }

    @Override
    public void getBillingProducts()
    {
        List<String> skuList = new ArrayList<>();

        // Only the premium SKU is asked for, as a one-time in-app product.
        skuList.add(Constants.ITEM_SKU_PREMIUM);

        querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList);
    }

    @Override
    public void querySkuDetailsAsync(final String itemType, final List<String> skuList)
    {
        executeBillingRequest(new Runnable() {
            @Override
            public void run()
            {
                SkuDetailsParams.Builder parameters = SkuDetailsParams.newBuilder();
                parameters.setSkusList(skuList).setType(itemType);

                mBillingClient.querySkuDetailsAsync(parameters.build(),new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
                    {
                        // The list is replaced only on OK with a non-null list; an error keeps the
                        // earlier list, or null, so a later tap can still close the screen as
                        // offline.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null)
                        {
                            mSkuDetailsList = skuDetailsList;

                            //The button shows the store's price for the user's locale
                            for (SkuDetails item : skuDetailsList)
                            {
                                // Matching by SKU id means a returned list without the premium
                                // entry leaves the button text as it was.
                                if(Constants.ITEM_SKU_PREMIUM.equals(item.getSku()))
                                {
                                    bPremium.setText(item.getPrice());
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Until SKU details have loaded, the user gets the not_online toast and the screen closes.
     */
    @Override
    public void initiatePurchaseFlow(final String sku)
    {
        if(this.mSkuDetailsList == null || this.mSkuDetailsList.isEmpty())
        {
            Globals.showToastMessage(res.getString(R.string.not_online), this.activity);

            // finish only schedules the close, so the return below is what keeps the billing flow
            // from launching.
            finish();

            return;
        }

        executeBillingRequest(new Runnable()
        {
            @Override
            public void run()
            {
                SkuDetails skuDetails = null;

                // The first entry whose SKU equals the requested one is used; without a match
                // skuDetails stays null and goes to the builder as is.
                for(SkuDetails details : mSkuDetailsList)
                {
                    if(sku.equals(details.getSku()))
                    {
                        skuDetails = details;
                        break;
                    }
                }

                BillingFlowParams parameters = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();

                // The outcome of the purchase arrives later through onPurchasesUpdated.
                mBillingClient.launchBillingFlow(activity, parameters);
            }
        });
    }

    /**
     * Premium is not consumed: it is saved as the flag Globals.isPremiumUser reads, and
     * acknowledged so that the store keeps it.
     */
    @Override
    public void handlePurchase(Purchase purchase)
    {
        // A PENDING purchase falls through, so no flag is saved and no thanks toast is shown.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
        {
            // The flag is written before, and independently of, the acknowledge result, so the
            // premium state does not wait on that callback.
            Globals.savePreferences(Constants.ITEM_SKU_PREMIUM, true, Constants.INAPP_XML_FILENAME, this.activity);

            // A purchase the store already marks as acknowledged is not acknowledged a second
            // time.
            if (!purchase.isAcknowledged())
            {
                acknowledgePurchase(purchase.getPurchaseToken(), new AcknowledgePurchaseResponseListener()
                {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                    {
                        // Only the code is logged; a failed acknowledgement is not retried here.
                        Log.d(TAG, "Acknowledged. Response code: " + billingResult.getResponseCode());
                    }
                });
            }

            Globals.showToastMessage(res.getString(R.string.inapp_thanks), this.activity);
        }
    }

    @Override
    public void consumePurchase(String purchaseToken)
    {
        //NOT USED
    }

    @Override
    public void acknowledgePurchase(final String purchaseToken, final AcknowledgePurchaseResponseListener listener)
    {
        // Routed through executeBillingRequest, so the acknowledge call reconnects first when the
        // service has dropped.
        executeBillingRequest(new Runnable()
        {
            @Override
            public void run()
            {
                AcknowledgePurchaseParams parameters = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();

                mBillingClient.acknowledgePurchase(parameters, listener);
            }
        });
    }

    @Override
    public void queryPurchases(String skuType)
    {
        //NOT USED
    }

    @Override
    public void endBillingConnection()
    {
        if (mBillingClient != null)
        {
            // The client is nulled so a second call is a no-op; no billing call can follow this,
            // because mBillingClient is null afterwards.
            mBillingClient.endConnection();

            mBillingClient = null;
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        // A non-OK code, such as a cancelled flow or an error, or a null list, is ignored and the
        // screen stays open. Each purchase in the list is handled even though this screen sells
        // only the premium SKU.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
        {
            for (Purchase purchase : purchases)
            {
                Log.i(TAG, "Purchased SKU: " + purchase.getSku());
                handlePurchase(purchase);
            }
        }
    }

    private void initViews()
    {
        bPremium = findViewById(R.id.bPremium);
        bPremium.setOnClickListener(this);

        tPremiumTitle = findViewById(R.id.tPremiumTitle);
        tPremiumMessage = findViewById(R.id.tPremiumMessage);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        releaseResources();
    }

    @Override
    public void onClick(View view)
    {
        // initViews registers this listener on the premium button alone.
        if(view.getId() == R.id.bPremium)
        {
            initiatePurchaseFlow(Constants.ITEM_SKU_PREMIUM);
        }
    }

    @Override
    public void releaseResources()
    {
        // Called from onDestroy, after super.onDestroy, to close the billing connection with the
        // screen.
        endBillingConnection();
    }

}
